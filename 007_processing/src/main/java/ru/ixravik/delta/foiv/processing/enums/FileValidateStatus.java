/*
 * Validation outcomes, each with an id, a display name, a description and a StatusType. Only VALID
 * is SUCCESS; the missing-XSD, missing-XML and general error outcomes are all ERROR.
 */
package ru.ixravik.delta.foiv.processing.enums;

/**
 * Статус валидации (справочник)
 */
public enum FileValidateStatus {

    VALID(1, "Соответствует", "", StatusType.SUCCESS),
    ABSENT(2, "Отсутствует XSD", "", StatusType.ERROR),
    ABSENTXML(3, "Отсутствует XML", "", StatusType.ERROR),
    ERROR(4, "Ошибка", "", StatusType.ERROR);

    /**
     * No lookup by id is defined here, so mapping a stored id back to a constant means scanning
     * values().
     */
    private final int id;

    private final String name;

    private final String desc;

    private final StatusType type;

    FileValidateStatus(final int id, final String name, final String desc, final StatusType type) {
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
