package ru.ixravik.delta.foiv.processing.enums;

/**
 * Результат обработки документа, полученный по квитанции (статус приема/обработки).
 */
public enum ProcessResult {

    ACCEPTED("Принят"),
    NOT_ACCEPTED("Не принят");

    private final String name;

    ProcessResult(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
