/*
 * Parses version strings as dd.MM.yyyy dates and compares them in date order. versionToDate is the
 * one parser; the public methods differ only in how a bad version is reported: as false, as a
 * thrown ParseException, or as equal (0).
 */
package ru.ixravik.delta.psd.nsi.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NsiCoUtil {
    /**
     * Проверка, что версия - дата в формате dd.MM.yyyy
     * @param version
     */
    public static boolean versionIsValid(String version){
        try {
            // The parsed date is discarded; only whether parsing throws matters.
            versionToDate(version);
        } catch (ParseException e){
            return false;
        }
        return true;
    }

    public static int compareVerion(String version1, String version2) throws ParseException {
        return versionToDate(version1).compareTo(versionToDate(version2));
    }

    public static int compareVerionIgnore(String version1, String version2) {

        try {
            return versionToDate(version1).compareTo(versionToDate(version2));
        } catch (ParseException e){
            return 0; //некорректные версии считаются равными
        }
    }

    /**
     * Конвертация строки в дату.
     */
    private static Date versionToDate(String version) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // Non-lenient parsing rejects out-of-range fields, so 31.02.2020 fails instead of rolling
        // over into March.
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(version, pos);
        // The index check rejects trailing text: for "01.02.2020x" parsing stops at index 10 while
        // the length is 11, so it throws.
        if (date == null || pos.getIndex() != version.length()) {
            throw new ParseException("Unparseable date: " + version, pos.getIndex());
        }
        return date;
    }
}
