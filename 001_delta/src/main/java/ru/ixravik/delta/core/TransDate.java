/*
 * Converts a date or time string between formats, with params giving the value, its input format
 * and its output format. Two fixed day-month-year orders are rearranged directly by substring. In
 * every other case both formats are rewritten into java.time pattern letters, and the output
 * format is checked for date and time letters. Those letters decide whether the value is parsed as
 * a LocalDateTime, a LocalTime, a count of seconds or a LocalDate. Any parse or format failure is
 * logged and gives "".
 */
package ru.ixravik.delta.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.delta.core.utils.StringUtils;

class TransDate {
    private   static final Logger      log                  = LoggerFactory.getLogger(TransDate.class);

    /**
     * Finds the separators in the input format whose characters are copied into the value.
     */
    private   static final Pattern     TRANSDATE_PATTERN    = Pattern.compile("[./-]");
    private   static final Locale      LOCALE_RU_RUSSIA     = new Locale("ru", "Russia");

    /**
     * Filled by convert_datetime_format from the output format and read by execute to choose the
     * parse type.
     */
    private static class DateTimeParse {
        boolean date;
        boolean time;
    }

    /**
     * params holds the value, its input format and the output format. The result is "" when the
     * value is empty, when its length differs from the input format (unless that format is "sec"
     * or "iso8601"), or when parsing fails.
     */
    static String execute(final List<String> params) {
        // The value is trimmed before its length is compared with the input format, so surrounding
        // spaces do not count.
        String in_date = params.get(0).trim();                        // - дата (time)
        String in_date_format = params.get(1);                        // - формат даты (time) ввода

        if (in_date.isEmpty() || in_date.length() != in_date_format.length())
            if (!in_date_format.equals("sec")
                    && (in_date.isEmpty() || in_date_format.compareToIgnoreCase("iso8601") != 0))
                return "";

        String out_date_format = params.get(2);                       // - формат даты (time) вывода

        // Path without parsing: characters 8–9, 5–6 and 0–3 are taken as day, month and year and
        // joined with '-', whatever separators the value had.
        if (in_date_format.equals("yyyy-mm-dd") && out_date_format.equals("dd-mm-yyyy")) {
            return in_date.substring(8, 10) + "-" + in_date.substring(5, 7) + "-" + in_date.substring(0, 4);
        }
        if (in_date_format.equals("dd-mm-yyyy") && out_date_format.equals("yyyy-mm-dd")) {
            return in_date.substring(6, 10) + "-" + in_date.substring(3, 5) + "-" + in_date.substring(0, 2);
        }

        // Разделители даты берутся из формата ввода
        {
            // Each '.', '/' or '-' in the input format overwrites the value's character at the
            // same position, so a value written with other separators still matches. The lengths
            // were checked equal above, and "sec" and "iso8601" contain no separator, so nothing
            // is written for them.
            char[] in_dateChars = in_date.toCharArray();
            final Matcher m = TRANSDATE_PATTERN.matcher(in_date_format);

            while (m.find()) {
                in_dateChars[m.start()] = in_date_format.charAt(m.start());
            }

            in_date = String.valueOf(in_dateChars);
        }

        DateTimeFormatter in_formatter  = null;
        {
            // "sec" keeps its text, which the time branch below tests to read the value as a count
            // of seconds.
            if (in_date_format.compareToIgnoreCase("iso8601") == 0) {
                in_formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            } else if (in_date_format.compareToIgnoreCase("sec") != 0) {
                in_date_format = convert_datetime_format(in_date_format.toCharArray(), null);
            }
        }

        final DateTimeParse parse_out_date_format = new DateTimeParse();
        // Only the output format may use % codes, so only it passes through convert_from_cpp.
        // Example: "%d.%m.%Y" becomes "dd.mm.YYYY", then "dd.MM.yyyy" with the date flag set.
        out_date_format = convert_datetime_format(
                convert_from_cpp(
                        out_date_format.toCharArray()),
                parse_out_date_format);

        try {
            if (in_formatter == null)
                in_formatter  = DateTimeFormatter.ofPattern(in_date_format, LOCALE_RU_RUSSIA);

            final DateTimeFormatter out_formatter = DateTimeFormatter.ofPattern(out_date_format, LOCALE_RU_RUSSIA);

            // time is set by an h, H or %H in the output format. date is set only by an
            // uppercase Y or %Y.
            if (parse_out_date_format.time) {
                // Example: output "%H:%M" becomes "HH:mm", which sets time but not date, so the
                // value reaches the seconds or LocalTime branch.
                if (parse_out_date_format.date) {
                    return LocalDateTime.parse(in_date, in_formatter).format(out_formatter).toString();
                }

                // A count of 3661 formats as 01:01 under HH:mm; counts outside one day make
                // ofSecondOfDay throw, which ends in "".
                if (in_date_format.equals("sec")) {
                    int secu = MainLogic.to_int(in_date);
                    if (secu < 0)
                        secu = -secu;
                    return LocalTime.ofSecondOfDay(secu).format(out_formatter).toString();
                }

                return LocalTime.parse(in_date, in_formatter).format(out_formatter).toString();
            }

            return LocalDate.parse(in_date, in_formatter).format(out_formatter).toString();
        } catch (Exception e) {
            // Invalid patterns from ofPattern and values that do not parse both arrive here, are
            // logged with the params, and give "".
            log.error("zTransDate.{}: {}", params, e.getMessage());
        }

        return "";
    }

    /**
     * Expands C-style % codes in place. %Y becomes YYYY, and a % before d, m, s, H, M or S is
     * replaced by that letter, so %d gives dd. %% gives a single %, and other % pairs are kept.
     */
    private static char[] convert_from_cpp(char[] buffer) {
        boolean percent = false;

        for (int index = 0; index < buffer.length; index++) {
            if (percent) {
                percent = false;

                switch (buffer[index]) {
                    case 'Y':
                        {
                            // The two-character %Y becomes four Y's, so the array grows by two and
                            // index moves past the inserted letters.
                            char[] _buffer = new char[buffer.length + 2];

                            System.arraycopy(buffer, 0, _buffer, 0, index - 1);
                            int i = 4;
                            while (i-- > 0)
                                _buffer[index - 1 + i] = 'Y';

                            if (index < buffer.length) {
                                System.arraycopy(buffer, index + 1, _buffer, index + 3, buffer.length - index - 1);
                            }

                            buffer = _buffer;
                            index += 2;
                        }
                        break;
                    case 'd':      // dd
                    case 'm':      // mm
                    case 's':
                    case 'H':      // 24 часа
                    case 'M':      // минута
                    case 'S':      // секунда
                        buffer[index - 1] = buffer[index];
                        break;
                    case '%':      // %
                        {
                            // Drops the second %, shrinking the array by one.
                            char[] _buffer = new char[buffer.length - 1];

                            System.arraycopy(buffer, 0, _buffer, 0, index);
                            if (index < _buffer.length) {
                                System.arraycopy(buffer, index + 1, _buffer, index, buffer.length - index - 1);
                            }

                            buffer = _buffer;
                        }
                        break;
                }
            } else {
                percent = buffer[index] == '%';
            }
        }

        return buffer;
    }

    /**
     * Maps this code's letters to java.time letters: lowercase m (month) and uppercase M (minute)
     * trade places, and s and S trade places. (char) 0 serves as a temporary marker so a swap does
     * not merge both letters into one. The flags are set only when dateTimeParse is given.
     */
    private static String convert_datetime_format(
            char[] format,
            final DateTimeParse dateTimeParse
    ) {
        boolean replace;

        // Меняем местами m и M: минута и месяц
        replace = StringUtils.replace(format, 'm', (char) 0);
        StringUtils.replace(format, 'M', 'm');
        if (replace) {
            StringUtils.replace(format, (char) 0, 'M');
        }

        // In java.time Y is the week-based year, so it becomes y, the year of era.
        replace = StringUtils.replace(format, 'Y', 'y');
        if (dateTimeParse != null) {
            dateTimeParse.date = replace;
        }

        // Lowercase h is a 12-hour field in java.time, so it becomes the 24-hour H.
        replace = StringUtils.replace(format, 'h', 'H');
        if (dateTimeParse != null) {
            dateTimeParse.time = replace || String.valueOf(format).indexOf('H') >= 0;
        }

        // Меняем местами s и S
        replace = StringUtils.replace(format, 'S', (char) 0);
        StringUtils.replace(format, 's', 'S');
        if (replace) {
            StringUtils.replace(format, (char) 0, 's');
        }

        return String.valueOf(format);
    }
}
