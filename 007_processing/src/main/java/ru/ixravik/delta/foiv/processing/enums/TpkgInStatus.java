package ru.ixravik.delta.foiv.processing.enums;

/**
 * Статус обработки входящего транспортного пакета (PROCESSING_TPKG_IN.STATUS).
 */
public enum TpkgInStatus {

    RECEIVED(1, "Получен"),
    PROCESSED(2, "Обработан");

    private final int id;

    private final String name;

    TpkgInStatus(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
