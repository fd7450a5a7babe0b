package ru.ixravik.delta.common.utulity;

/**
 * Назначение подключения к БД: схема НСИ или схема ПСД.
 */
public enum DbDest {
    NSI("nsi", "НСИ"),
    PSD("psd", "ПСД");

    private final String id;
    private final String title;

    DbDest(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
