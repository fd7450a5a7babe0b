/*
 * Incoming file types, each with a fixed numeric id and a Russian display name: ED has id 1 and
 * KVIT has id 2.
 */
package ru.ixravik.delta.foiv.processing.enums;

/**
 * Типы входящих файлов (справочник)
 */
public enum FileInTypes {

    // электронный документ ФОИВ
    ED(1, "Электронный документ ФОИВ"),
    // квитанция ФОИВ
    KVIT(2, "Квитанция ФОИВ");

    private final int id;

    private final String name;

    FileInTypes(final int id, final String name) {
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
