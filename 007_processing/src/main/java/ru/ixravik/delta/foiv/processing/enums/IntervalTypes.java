/*
 * Reporting interval kinds, each with an id, a display name and a length in whole hours.
 */
package ru.ixravik.delta.foiv.processing.enums;

/**
 * Типы интервалов (справочник), интервал в часах
 */
public enum IntervalTypes {

    // неделя
    WEEK(1, "Неделя", 168),
    // месяц
    MONTH(2, "Месяц", 744);

    private final int id;

    private final String name;

    /**
     * Length in hours: WEEK is 7 × 24 = 168, and MONTH is fixed at 31 × 24 = 744 whatever the real
     * month length.
     */
    private final Integer interval;

    IntervalTypes(final int id, final String name, final Integer interval) {
        this.id = id;
        this.name = name;
        this.interval = interval;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Integer getInterval() {
        return this.interval;
    }

}
