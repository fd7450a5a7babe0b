/*
 * Ten statuses, each pairing a constant with a Russian label that getStatus returns; a blank line
 * splits the first six from the last four.
 */
package ru.ixravik.delta.psd.db.enums;

public enum RowStatus {
    NEW("Новый"),
    ERROR("Ошибка"),
    DUPLICATION("Дублирование"),
    LOADED("Загружен"),
    DELETED("Удален"),
    CONTROL("Контроль"),

    SUCCESS("Успешно"),
    WARNINGS("Предупреждения"),
    ERRORS("Ошибки"),
    UNKNOWN("Неизвестно");

    private String status;

    RowStatus(final String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
