package ru.ixravik.delta.psd.shellapi.model.logger;

import lombok.Getter;

/**
 * Статусы завершения действия плагина в журнале оболочки.
 */
public enum ActionStates {
    /** ошибка */
    ACTION_ERROR(1),
    /** предупреждение */
    WARNING(2),
    /** выполнено */
    EXECUTED(3),
    /** выполняется */
    RUN(4);

    /** код статуса в журнале оболочки, передается как actionStateId */
    @Getter
    private final int id;

    ActionStates(final int id) {
        this.id = id;
    }
}
