package ru.ixravik.delta.foiv.processing.model;

/**
 * виды интервалов
 * START,SESSION,DAY,HOUR
 */
public enum IntervalTypeEnum {
    START, //отрезок от запуска приложения до остановки
    SESSION, //отрезок от установки соединения с GATE до разрыва соединения
    DAY, //день
    HOUR //час
}
