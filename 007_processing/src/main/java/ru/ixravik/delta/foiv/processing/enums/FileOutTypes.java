/*
 * Outgoing file types, each with a fixed numeric id and a Russian display name: ED has id 1 and PT
 * has id 2.
 */
package ru.ixravik.delta.foiv.processing.enums;

/**
 * Типы исходящих файлов (справочник)
 */
public enum FileOutTypes {

    // электронный документ КО
    ED(1, "Электронный документ КО"),
    // подтверждение КО
    PT(2, "Подтверждение КО");

    private final int id;

    private final String name;

    FileOutTypes(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
