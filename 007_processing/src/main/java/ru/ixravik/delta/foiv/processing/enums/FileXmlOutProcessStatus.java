/*
 * Processing statuses for outgoing files, each with an id, a display name, a description and a
 * StatusType severity. When the enum loads, a static map indexes the constants by id so that
 * getById can rebuild a constant from a stored number.
 */
package ru.ixravik.delta.foiv.processing.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Статус обработки исходящего файла КО (справочник)
 */
public enum FileXmlOutProcessStatus {

    REGISTERED(1, "Зарегистрирован", "Информация о файле помещена в БД", StatusType.INFO),
    SENT(2, "Отправлен", "Файл отправлен в ФОИВ в составе АФ", StatusType.INFO),
    ACCEPTED_FOIV(3, "Принят ФОИВ", "", StatusType.SUCCESS),
    NOT_ACCEPTED_FOIV(4, "Не принят ФОИВ", "", StatusType.ERROR),
    /**
     * PASSED has id 5 but ordinal 4, so stored values must come from getId and not from ordinal():
     * getById(5) returns PASSED, and a saved ordinal of 4 would be misread as NOT_ACCEPTED_FOIV.
     */
    PASSED(5, "Передан", "Файл передан для отправки", StatusType.INFO);


    private final int id;

    private final String name;

    private final String desc;

    private final StatusType type;

    /**
     * Keys are the ids as decimal strings, matching the conversion that getById uses.
     */
    private static final Map<String, FileXmlOutProcessStatus> byId = new HashMap<>();

    static {
        for (FileXmlOutProcessStatus e : FileXmlOutProcessStatus.values()) {
            // put returns the constant it displaced, so a repeated id aborts class initialization.
            if (byId.put(Integer.toString(e.getId()), e) != null) {
                throw new IllegalArgumentException("duplicate id: " + e.getId());
            }
        }
    }

    public static FileXmlOutProcessStatus getById(int id) {
        return  byId.get(Integer.toString(id));
    }

    FileXmlOutProcessStatus(final int id, final String name, final String desc, final StatusType type) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.type = type;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getDesc() { return this.desc; }

    public StatusType getType() {
        return this.type;
    }
}
