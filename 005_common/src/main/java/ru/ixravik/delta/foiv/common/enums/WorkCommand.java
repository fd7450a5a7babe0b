package ru.ixravik.delta.foiv.common.enums;

/**
 * Команда на выполнение обработки
 */
public enum WorkCommand{
    /**
     * Ordinals follow declaration order, from START at 0 to BREAKID at 5.
     */
    START
    ,SUSPEND
    ,RESUME
    ,STOP
    ,STOPNUM
    ,BREAKID
}
