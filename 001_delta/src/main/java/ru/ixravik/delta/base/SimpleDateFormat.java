/*
 * Runs parse and format on the instance monitor, so a shared instance is never used by two threads
 * at once. format(Date), inherited from DateFormat, goes through the three-argument format
 * overridden here, so it is covered as well.
 */
package ru.ixravik.delta.base;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * SimpleDateFormat не потое-безопасен
 * Данный класс сделан для реализации потоко-безопасности
 */
public class SimpleDateFormat extends java.text.SimpleDateFormat {
    private static final long serialVersionUID = -8169583941410181965L;

    public SimpleDateFormat(String string) {
        super(string);
    }

    @Override
    public synchronized Date parse(final String string) throws ParseException {
        return super.parse(string);
    }

    @Override
    public synchronized Date parse(final String string, final ParsePosition pos) {
        return super.parse(string, pos);
    }

    @Override
    public synchronized StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }
}
