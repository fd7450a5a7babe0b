/*
 * Processing statuses for incoming XML files, each with an id, a display name, a description and a
 * StatusType. RECEIVED is INFO, ACCEPTED_KO is SUCCESS, and the other two are ERROR. When the enum
 * loads, a static map indexes the constants by id for getById.
 */
package ru.ixravik.delta.foiv.processing.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Статус обработки входящего файла ЭС ФОИВ (справочник)
 */
public enum FileXmlInProcessStatus {

    RECEIVED(1, "Получен", "Информация о файле помещена в БД", StatusType.INFO),
    ACCEPTED_KO(2, "Принят КО", "", StatusType.SUCCESS),
    NOT_ACCEPTED_KO(3, "Не принят КО", "", StatusType.ERROR),
    ERROR(4, "Ошибка", "", StatusType.ERROR);

    private final int id;

    private final String name;

    private final String desc;

    private final StatusType type;

    /**
     * Keys are the ids as decimal strings, so getById(2) looks up "2".
     */
    private static final Map<String, FileXmlInProcessStatus> byId = new HashMap<>();

    static {
        for (FileXmlInProcessStatus e : FileXmlInProcessStatus.values()) {
            // put returns any constant already stored under the same key, so a duplicate id throws
            // during class initialization.
            if (byId.put(Integer.toString(e.getId()), e) != null) {
                throw new IllegalArgumentException("duplicate id: " + e.getId());
            }
        }
    }

    /**
     * Returns null for ids outside 1 to 4, for example 0 or 5.
     */
    public static FileXmlInProcessStatus getById(int id) {
        return  byId.get(Integer.toString(id));
    }


    FileXmlInProcessStatus(final int id, final String name, final String desc, final StatusType type) {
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
