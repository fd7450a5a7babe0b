package ru.ixravik.delta.common.utulity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Static conversions between strings, Date, Timestamp and java.time types. The pattern letters in
 * the FMT constants mean the same in SimpleDateFormat and DateTimeFormatter, so each constant
 * works with both. Most methods return null for null input.
 */
public class DateUtil {

    /** Формат записи даты год-месяц-день */
    public final static String FMT_YMD = "yyyy-MM-dd";
    /** Формат записи даты день-месяц-год */
    public final static String FMT_DMY = "dd-MM-yyyy";

    /** Формат записи даты день.месяц.год */
    public final static String FMT_PDMY = "dd.MM.yyyy";

    /** Формат записи даты время день.месяц.год часы:минуты:секунды */
    public final static String FMT_DMY_HMS = "dd.MM.yyyy HH:mm:ss";

    /** Формат записи даты время день.месяц.год часы:минуты:секунды.миллисекунды */
    public final static String FMT_DMY_HMS_SSS = "dd.MM.yyyy HH:mm:ss.SSS";


    private DateUtil() {}

    /**
     * Преобразует строку в виде года-месяца-дня в дату
     * @param dateYmd строка в формате год-месяц-день
     * @return дата
     * @throws DateTimeParseException несоответствие формату
     */
    public static Date toDate(String dateYmd) throws DateTimeParseException {
        if (dateYmd == null) return null;
        // Parses strict ISO yyyy-MM-dd and returns midnight in the JVM default zone. The same
        // string therefore gives different instants on hosts with different zones. An empty string
        // throws rather than returning null.
        return Date.from(LocalDate.parse(dateYmd)
                .atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * Преобразует строку в заданном формате в дату
     * @param date строка
     * @param fmt формат строки
     * @return дата
     * @throws DateTimeParseException несоответствие формату
     */
    public static Date toDate(String date, String fmt) throws DateTimeParseException {
        if (date == null) return null;
        // Unlike the other helpers, fmt has no default here: a null fmt throws
        // NullPointerException. The pattern should contain only date fields, and the result is
        // midnight in the default zone.
        return Date.from(LocalDate.parse(date, DateTimeFormatter.ofPattern(fmt))
                .atStartOfDay()
                .atZone(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * Преобразует строку в заданном формате в дату-время
     * @param date строка
     * @param fmt формат строки
     * @return дата
     * @throws DateTimeParseException несоответствие формату
     */
    public static Date toDateTime(String date, String fmt) throws DateTimeParseException {
        if (date == null) return null;
        // The pattern must include time fields. A date-only pattern cannot produce a LocalDateTime
        // and fails to parse.
        return Date.from(LocalDateTime.parse(date, DateTimeFormatter.ofPattern(fmt))
                .atZone(ZoneId.systemDefault())
                .toInstant());
    }

    /**
     * Преобразует дату в строку формата день-месяц-год
     * @param date дата
     * @return строка
     * @throws IllegalArgumentException не удалось создать SimpleDateFormat
     * @throws DateTimeException не удалось преобразовать в LocalDate
     */
    public static String fromDate(Date date) throws IllegalArgumentException, DateTimeException {
        if (date == null) return null;
        // This overload always uses dd-MM-yyyy. The two-argument version with a null fmt uses
        // yyyy-MM-dd instead.
        return fromDate(date, FMT_DMY);
    }

    /**
     * Преобразует дату в строку символьного представления
     * @param date дата
     * @param fmt формат строки. если null, то считается, что год-месяц-день
     * @return строка
     * @throws IllegalArgumentException не удалось создать SimpleDateFormat
     */
    public static String fromDate(Date date, String fmt) throws IllegalArgumentException {
        if (date == null) return null;
        // A new formatter is created on every call because SimpleDateFormat is not thread-safe and
        // cannot be shared. It formats in the default zone and locale.
        return new SimpleDateFormat(fmt == null ? FMT_YMD : fmt).format(date);
    }

    /**
     * Преобразует java.sql.Timestamp в строку символьного представления
     * @param ts дата
     * @param fmt формат строки. если null, то считается, что год-месяц-день
     * @return строка
     * @throws IllegalArgumentException не удалось создать SimpleDateFormat
     */
    public static String fromSqlTs(Timestamp ts, String fmt) throws IllegalArgumentException {
        if (ts == null) return null;
        return new SimpleDateFormat(fmt == null ? FMT_YMD : fmt).format(ts);
    }

    /**
     * Преобразует дату-время в миллисекунды от начала эпохи
     * @param ldt дата-время
     * @return миллисекунды от начала эпохи
     */
    public static long fromLocalDateTime(LocalDateTime ldt) {
        // There is no null check, so a null argument throws NullPointerException. A local time
        // that falls in a daylight-saving gap is moved forward by the zone rules.
        return ldt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Преобразует дату-время в строку символьного представления
     * @param ldt дата-время
     * @param fmt формат строки. если null, то считается, что день-месяц-год час-минута-секунда
     * @return строка
     * @throws IllegalArgumentException не удалось создать DateTimeFormatter
     */
    public static String fromLocalDateTime(LocalDateTime ldt, String fmt) throws IllegalArgumentException {
        if (ldt == null) return null;
        return DateTimeFormatter.ofPattern(fmt == null ? FMT_DMY_HMS : fmt)
                .format(ldt);
    }

    /**
     * Преобразует строку в виде день-месяц-год час-минута-секунда в дату-время
     * @param ldt строка
     * @param fmt формат строки. если null, то считается, что день-месяц-год час-минута-секунда
     * @return дата-время, либо null, если исходная строка не определена
     * @throws DateTimeParseException не удалось преобразовать
     */
    public static LocalDateTime toLocalDateTime(String ldt, String fmt) throws DateTimeParseException {
        // A blank string is treated like null, unlike toDate, which throws on an empty string.
        if (ldt == null || ldt.isBlank()) return null;
        return LocalDateTime.parse(ldt, DateTimeFormatter.ofPattern(fmt == null ? FMT_DMY_HMS : fmt));
    }

    /**
     * Преобразует строку в дату
     * @param ldt строка
     * @param fmt формат строки. если null, то считается, что год-месяц-день
     * @return дата, либо null, если исходная строка не определена
     * @throws DateTimeParseException не удалось преобразовать
     */
    public static LocalDate toLocalDate(String ldt, String fmt) throws DateTimeParseException {
        if (ldt == null || ldt.isBlank()) return null;
        return LocalDate.parse(ldt, DateTimeFormatter.ofPattern(fmt == null ? FMT_YMD : fmt));
    }

    public static LocalDate toLocalDate(Date dt) {
        if (dt == null) return null;
        // Converting through a yyyy-MM-dd string gives the calendar date in the default zone. It
        // also works for java.sql.Date, whose toInstant throws UnsupportedOperationException.
        return toLocalDate(fromDate(dt, FMT_YMD), FMT_YMD);
    }

    /**
     * Преобразует дату в строку символьного представления
     * @param ld дата
     * @param fmt формат строки. если null, то считается, что день.месяц.год
     * @return строка, либо null, если исходная дата не определена
     * @throws IllegalArgumentException не удалось преобразовать
     */
    public static String fromLocalDate(LocalDate ld, String fmt) throws IllegalArgumentException {
        if (ld == null) return null;
        // The default here is dd.MM.yyyy, which differs from the yyyy-MM-dd default of fromDate
        // and toLocalDate.
        return DateTimeFormatter.ofPattern(fmt == null ? FMT_PDMY : fmt).format(ld);
    }

}
