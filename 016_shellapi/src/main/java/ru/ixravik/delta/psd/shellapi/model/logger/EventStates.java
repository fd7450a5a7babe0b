package ru.ixravik.delta.psd.shellapi.model.logger;

import lombok.Getter;

/**
 * Статусы обработки сообщения (события) действия плагина в журнале оболочки.
 */
public enum EventStates {
    /** ошибка */
    ACTION_ERROR(1),
    /** предупреждение */
    WARNING(2),
    /** выполнено */
    EXECUTED(3);

    /** код статуса в журнале оболочки, передается как eventStateId */
    @Getter
    private final int id;

    EventStates(final int id) {
        this.id = id;
    }
}
