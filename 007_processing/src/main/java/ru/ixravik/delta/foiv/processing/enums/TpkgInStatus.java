/*
 * Maps each incoming package state to a fixed integer id, RECEIVED 1 and PROCESSED 2, read through
 * getId.
 */
package ru.ixravik.delta.foiv.processing.enums;

/**
 * Статус обработки входящего транспортного пакета (PROCESSING_TPKG_IN.STATUS).
 */
public enum TpkgInStatus {

    RECEIVED(1),
    PROCESSED(2);

    private final int id;

    TpkgInStatus(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
