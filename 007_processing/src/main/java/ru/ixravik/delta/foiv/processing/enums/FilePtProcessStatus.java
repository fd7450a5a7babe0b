/*
 * Processing statuses for confirmation files, each with an id, a display name, a description and a
 * StatusType. All of them are INFO. When the enum loads, a static map indexes the constants by id
 * so that getById can rebuild a constant from a stored number.
 */
package ru.ixravik.delta.foiv.processing.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Статус обработки файла подтверждения (справочник)
 */
public enum FilePtProcessStatus {

    REGISTERED(1, "Зарегистрировано", "Информация о файле помещена в БД", StatusType.INFO),
    MANIPULATED(2, "Обработано", "Cквитировано с ЭД ФОИВ и изменен статус ЭД ФОИВ", StatusType.INFO);


    private final int id;

    private final String name;

    private final String desc;

    private final StatusType type;

    /**
     * Keys are the ids as decimal strings, built with the same Integer.toString call that getById
     * uses.
     */
    private static final Map<String, FilePtProcessStatus> byId = new HashMap<>();

    static {
        for (FilePtProcessStatus e : FilePtProcessStatus.values()) {
            // A second constant with the same id makes put return the first one, so class
            // initialization fails.
            if (byId.put(Integer.toString(e.getId()), e) != null) {
                throw new IllegalArgumentException("duplicate id: " + e.getId());
            }
        }
    }

    /**
     * Returns null for any id other than 1 or 2.
     */
    public static FilePtProcessStatus getById(int id) {
        return  byId.get(Integer.toString(id));
    }

    FilePtProcessStatus(final int id, final String name, final String desc, final StatusType type) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.type = type;
    }

    public int getId() { return this.id; }

    public String getName() {
        return this.name;
    }

    public String getDesc() { return this.desc; }

    public StatusType getType() {
        return this.type;
    }
}
