/*
 * Processing statuses for receipt files, each with an id, a display name, a description and a
 * StatusType severity. A static map filled when the enum loads lets getById turn a stored numeric
 * id back into a constant.
 */
package ru.ixravik.delta.foiv.processing.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Статус обработки файла квитанции (справочник)
 */
public enum FileKvitProcessStatus {

    REGISTERED(1, "Зарегистрирована", "Информация о файле помещена в БД", StatusType.INFO),
    MANIPULATED(2, "Обработана", "Cквитирована с файлом КО и изменен статус файла КО", StatusType.INFO),
    /**
     * Id 3 is skipped, so getById(3) returns null, as does any other unlisted id.
     */
    ERROR(4, "Ошибка", "", StatusType.ERROR);

    private final int id;

    private final String name;

    private final String desc;

    private final StatusType type;

    /**
     * Keys are the ids as decimal strings, so getById(4) looks up "4".
     */
    private static final Map<String, FileKvitProcessStatus> byId = new HashMap<>();

    static {
        for (FileKvitProcessStatus e : FileKvitProcessStatus.values()) {
            // Map.put returns the entry it replaced, so a repeated id throws here while the class
            // initializes, and the enum then cannot be used at all.
            if (byId.put(Integer.toString(e.getId()), e) != null) {
                throw new IllegalArgumentException("duplicate id: " + e.getId());
            }
        }
    }

    public static FileKvitProcessStatus getById(int id) {
        return  byId.get(Integer.toString(id));
    }

    FileKvitProcessStatus(final int id, final String name, final String desc, final StatusType type) {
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
