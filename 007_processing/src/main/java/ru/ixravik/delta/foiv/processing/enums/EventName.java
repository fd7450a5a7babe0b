/*
 * Names of processing events, each holding a Russian display label that getName returns.
 */
package ru.ixravik.delta.foiv.processing.enums;

/**
 * Наименования Событий (справочник)
 */
public enum EventName {

    FILE_DOWNLOADED("Загружен"),
    FILE_ACCEPTED("Принят в обработку"),
    FILENAME_CHECKED("Проверена корректность наименования"),
    MESSAGES_MANIPULATED("ЭС обработаны СКАД «Сигнатура»"),
    ENVELOPE_CREATED("Упакован"),
    FILE_PASSED("Передан для криптообработки и отправки"),
    ANSWER_SENT("Отправлен"),
    FILE_UNZIPPED("Извлечен файл"),
    REQUEST_RECEIVED("Размещен в каталоге приема пакетов"),
    FILE_CREATED("Сформирован"),
    /**
     * This label is a format template with one %s slot, so it needs an argument, for example
     * through String.format, before it reads as finished text.
     */
    FILE_ADDED("Добавлен в ТА %s");

    private String name;

    EventName (String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
