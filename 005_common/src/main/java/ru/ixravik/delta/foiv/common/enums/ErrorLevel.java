package ru.ixravik.delta.foiv.common.enums;

/**
 * Уровень критичности исключения
 */
public enum ErrorLevel {
    /**
     * Declaration order sets ordinals: ERROR is 0, WARN is 1.
     */
    ERROR,
    WARN,
    ;
}
