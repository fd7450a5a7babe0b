package ru.ixravik.delta.psd.db.enums;

/**
 * Список возможных типов статуса
 */
public enum StatusType {
    /**
     * No attached data; ordinals follow the declared order INFO, SUCCESS, WARNING, ERROR.
     */
    INFO,
    SUCCESS,
    WARNING,
    ERROR
}
