package ru.ixravik.delta.foiv.common.model.logger;

import java.util.Optional;

/**
 * Статус завершения действия в журнале оболочки. RUN is the state of an action that has begun and
 * not yet ended.
 */
public enum ActionStates {

    ACTION_ERROR(1),
    WARNING(2),
    EXECUTED(3),
    RUN(4),
    ;

    /**
     * Код статуса в журнале оболочки, передается как actionStateId.
     */
    private final int id;

    ActionStates(int id) {
        this.id = id;
    }

    /**
     * Matches the constant name ignoring case; null or an unknown name yields empty.
     */
    public static Optional<ActionStates> fromString(String value) {

        if (value == null) return Optional.empty();

        try {
            return Optional.of(ActionStates.valueOf(value.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public int getId() {
        return id;
    }
}
