/*
 * Work directions, each paired with a numeric id: outgoing is 1 and incoming is 2.
 */
package ru.ixravik.delta.foiv.processing.enums;

/**
 * Направление работы (справочник)
 */
public enum Direction {

    // исходящие
    OUT(1),
    // входящие
    IN(2);

    private int id;

    Direction(final int id) {
        this.id = id;
    }

    public int getId() { return this.id; }
}
