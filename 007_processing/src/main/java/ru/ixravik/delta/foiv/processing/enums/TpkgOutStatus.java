package ru.ixravik.delta.foiv.processing.enums;

/**
 * Статус исходящего транспортного пакета (PROCESSING_TPKG_OUT.STATUS). Packages are read in
 * descending status order, so the open CREATED package has the lowest id and comes last.
 */
public enum TpkgOutStatus {

    CREATED(1, "Создан"),
    FORMED(2, "Сформирован"),
    SENT(3, "Отправлен"),
    ERROR(4, "Ошибка"),
    FORM_ERROR(5, "Ошибка формирования"),
    SEND_ERROR(6, "Ошибка отправки"),
    FATAL_ERROR(7, "Неустранимая ошибка"),
    UNKNOWN(8, "Состояние неизвестно");

    private final int id;

    private final String name;

    TpkgOutStatus(final int id, final String name) {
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
