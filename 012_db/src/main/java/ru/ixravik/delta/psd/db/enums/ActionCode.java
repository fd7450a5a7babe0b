package ru.ixravik.delta.psd.db.enums;

/**
 * Коды действий пользователя с формой. Имя константы пишется в ELO_FIN_DATAL.COLCODE,
 * описание выводится в списке действий формы.
 */
public enum ActionCode {
    FORM_SAVE("Сохранение формы"),
    DATA_DELETE("Удаление данных"),
    DATA_IMPORT_DELTA("Загрузка данных из CSV"),
    DATA_EXPORT_DELTA("Выгрузка данных в CSV");

    private String description;

    ActionCode(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Действие по имени константы (значению COLCODE); для неизвестного имени - IllegalArgumentException.
     */
    public static ActionCode fromName(final String name) {
        return valueOf(name);
    }
}
