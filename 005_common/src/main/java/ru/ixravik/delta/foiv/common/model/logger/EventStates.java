package ru.ixravik.delta.foiv.common.model.logger;

import java.util.Optional;

/**
 * Статус сообщения (события) в журнале оболочки.
 */
public enum EventStates {

    ACTION_ERROR(1),
    WARNING(2),
    EXECUTED(3),
    ;

    /**
     * Код статуса в журнале оболочки, передается как eventStateId.
     */
    private final int id;

    EventStates(int id) {
        this.id = id;
    }

    /**
     * Matches the constant name ignoring case; null or an unknown name yields empty.
     */
    public static Optional<EventStates> fromString(String value) {

        if (value == null) return Optional.empty();

        try {
            return Optional.of(EventStates.valueOf(value.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public int getId() {
        return id;
    }
}
