package ru.ixravik.delta.core.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Утилиты работы со строками.
 */
public class StringUtils {

    /**
     * Проверяет пустая текстовая строка или нет.<br>
     * Строка считается пустой если null или нет ни одного символа
     *
     * @param cs - текстовая строка
     * @return boolean - результат проверки
     */
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Концепция обратная isEmpty
     */
    public static boolean isNotEmpty(final CharSequence cs) {
        return !isEmpty(cs);
    }

    /**
     * Проверяет число введено в стоку или нет.
     *
     * @param comma - признак точки в строке
     * @param sign  - признак знака + - в начале строки
     * @return boolean - результат проверки
     */
    private static boolean isNumber(final CharSequence value, boolean comma, boolean sign) {

        // Each flag means "already used or not allowed": comma true forbids a dot, sign true
        // forbids a sign. A sign is accepted only before the first digit or dot, and at least one
        // digit is required. With both flags false, "-", "." and "+." fail, while "-1.5", ".5" and
        // "5." pass.
        if (value == null) {
            return false;
        }

        int length = value.length();
        if (length == 0) return false;

        boolean result = false;

        for (int i = 0; i < length; i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                // After a digit no sign may follow.
                sign = result = true;
                continue;
            }
            if (c == '-' || c == '+') {
                if (sign) return false;
                else sign = true;
                continue;
            }
            if (c == '.') {
                if (comma) return false;
                else comma = sign = true;
                continue;
            }
            return false;
        }

        return result;

    }

    /**
     * Проверяет число натуральное или нет.
     *
     * @param value - значение
     * @return true - если число целое и натуральное, иначе false
     */
    public static boolean isNatural(final CharSequence value) {
        // Both flags set allows digits only; "0" and "007" pass.
        return isNumber(value, true, true);
    }

    /**
     * Проверяет число целое или нет.
     *
     * @param value - значение
     * @return true - если число целое, иначе false
     */
    public static boolean isInteger(final CharSequence value) {
        // Allows an optional leading sign and no dot: "-12" and "+0" pass, "1.0" fails.
        return isNumber(value, true, false);
    }

    /**
     * Проверяет что значение является целым числом и имеет ограниченную
     * длину. Длина ограничена если число не длиннее n-символов, а также
     * не может иметь пробелов и прочего.
     *
     * @param value  - значение
     * @param length - максимальная длина числа (без учета знака)
     * @return true - если число целое, иначе false
     */
    public static boolean isInteger(final CharSequence value, int length) {
        // charAt(0) cannot fail here because isInteger rejects empty input. The sign is not
        // counted: with length 3, "-123" passes and "1234" fails.
        if (isInteger(value)) {
            char c = value.charAt(0);
            int offset = (c == '-' || c == '+') ? 1 : 0;
            return (value.length() - offset) <= length;
        }
        return false;
    }

    /**
     * Проверяет число дробное или нет.
     *
     * @param value - значение
     * @return true - если строка является числом (целым или дробным), иначе false
     */
    public static boolean isDecimal(final CharSequence value) {
        // Allows an optional leading sign and at most one dot.
        return isNumber(value, false, false);
    }

    /**
     * Содержит данные паттерна для распознания даты.
     * Класс как бы сам себя дополняет двумя полями, паттерн и SimpleDateFormat.
     * <p>
     * Дату можно распознать числовую паттерном:
     * <code>String pattern = "(0?[1-9]|[1-3][0-9])\\.(0?[1-9]|1[0-2])\\.\\d{1,2}"</code><br>
     * или используя форматирование через <code>SimpleDateFormat(pattern)</code> по общераспространенному шаблону:
     * <code>"dd.MM.yy"</code><br>
     * Данный класс дополняет это 2 параметра необходимостью соответствия разделителей, поэтому
     * добавлен enum Delim.
     */
    private static class DatePattern {

        enum Delim {
            DOT, MIN, SLASH, NONE;

            /**
             * Определяет разделитель (.-/) в строке даты или его отсутствие.
             *
             * @param datestr - строка даты
             * @return Delim - вовзращаемое значение
             */
            static Delim getDelim(String datestr) {
                // '.' is checked first, so a string holding both '.' and '-' counts as DOT and can
                // match only the dotted patterns.
                if (datestr.indexOf('.') >= 0) return DOT;
                else if (datestr.indexOf('-') >= 0) return MIN;
                else if (datestr.indexOf('/') >= 0) return SLASH;
                else return NONE;
            }
        }

        /**
         * Паттерна для распознавания.
         */
        private final Pattern pattern;

        /**
         * Формат даты для парсинга.
         */
        private final DateFormat dateFormat;

        /**
         * Тип делимитера.
         */
        private final Delim delim;

        /**
         * Конструктор.
         *
         * @param regex  - регулярное выражение
         * @param format - формат даты
         */
        DatePattern(String regex, String format) {
            this.pattern = Pattern.compile(regex);
            this.dateFormat = new SimpleDateFormat(format);
            this.dateFormat.setLenient(false);
            // The delimiter comes from the format, not the regex; "yyyyMMdd" gives NONE.
            this.delim = Delim.getDelim(format);
        }

        /**
         * Возвращает дату фромат.
         *
         * @return DateFormat - формат даты
         */
        DateFormat getDateFormat() {
            return dateFormat;
        }

        /**
         * Проверяет дату по паттерну, предварительно убеждается
         * что делимитер правильный.
         *
         * @param str   - строка с датой
         * @param delim - разделитель текущей проверяемой строки
         * @return boolean  true - дату можно распознать данным паттерном
         */
        boolean matches(String str, Delim delim) {
            // The delimiter test is a cheap pre-filter; the regex must still match the whole
            // string.
            return this.delim == delim && this.pattern.matcher(str).matches();
        }

        /**
         * Трансформрует строку с датой в объект Date через
         * SimpleDateFormat, но сделанный заданием для паттерна.
         *
         * @param str - строка с датой
         * @return Date - дата
         */
        Date parse(String str) throws ParseException {
            synchronized (dateFormat) {
                return dateFormat.parse(str);
            }
        }
    }

    /**
     * Список форматов паттернов даты от наиболее похожего на дату к общему.
     * При проверке текущей строки начинается проверка с первого правила от
     * начала списка и до первого подходящего.
     */
    private static final List<DatePattern> dateFormatList = new ArrayList<>(8);

    /**
     * Добавляет к списку поддерживаемых паттернов даты новый правило и создает
     * и возвращает формат даты <code>SimpleDateFormat</code>  для трансформации даты.
     *
     * @param regex  - регулярное выражение
     * @param format - формат даты
     * @return DatePattern - паттерн проверки даты
     */
    private static DatePattern addDateFormat(String regex, String format) {
        DatePattern datePattern = new DatePattern(regex, format);
        // The order of addition is the order in which getDate tries the patterns.
        dateFormatList.add(datePattern);
        return datePattern;
    }

    /* Пока явно добавление паттернов */
    static {

        final String DOT = "\\.";

        final String DD = "(0?[1-9]|[1-3][0-9])";
        final String MM = "(0?[1-9]|1[0-2])";
        final String YY = "\\d{1,2}";
        final String YYYY = "[1-2]\\d{3}";

        // The regexes check digit shape only; building the Date is left to the paired
        // SimpleDateFormat.
        addDateFormat(DD + DOT + MM + DOT + YY, "dd.MM.yy").getDateFormat();
        addDateFormat(YYYY + DOT + MM + DOT + DD, "yyyy.MM.dd");

        addDateFormat(DD + "-" + MM + "-" + YYYY, "dd-MM-yyyy");
        addDateFormat(DD + "-" + MM + "-" + YY, "dd-MM-yy");

        addDateFormat(DD + "/" + MM + "/" + YYYY, "dd/MM/yyyy");
        addDateFormat(DD + "/" + MM + "/" + YY, "dd/MM/yy");
        addDateFormat(YYYY + "/" + MM + "/" + DD, "yyyy/MM/dd");

        // Only this entry can match strings with no '.', '-' or '/'.
        addDateFormat(YYYY + MM + DD, "yyyyMMdd");

    }

    /**
     * Строка преобразуется к дате-паттерну и трансформируется в класс <code>Date</code>
     *
     * @param datestr - строка даты
     * @return Date - дата
     * @throws ParseException неизвестный паттерн формата даты или
     *                        возникшие ошибки при парсинге даты
     */
    public static Date getDate(String datestr) throws ParseException {

        // null passes through as null, while a blank string is an error.
        if (datestr == null) return null;
        if (datestr.trim().length() == 0)
            throw new ParseException("Empty date string", 0);

        // The string is not trimmed, so " 01.02.03" matches no pattern and ends in the exception
        // below.
        DatePattern.Delim delim = DatePattern.Delim.getDelim(datestr);

        // The first pattern whose delimiter and regex both match wins, and its parse errors
        // propagate unchanged.
        for (DatePattern datePattern : dateFormatList) {
            if (datePattern.matches(datestr, delim))
                return datePattern.parse(datestr);
        }

        throw new ParseException("Неизвестный формат даты: " + datestr, 0);

    }


    /**
     * Конвертирует формат времени OLE в java.
     *
     * @param oleFmt - формат OLE
     * @return формат даты, который поддерживается java
     */
    public static String convertCOleDateTimeToJavaPattern(String oleFmt) {

        // Text between directives is copied as is. Each "%x" or "%#x" becomes its SimpleDateFormat
        // form: "%d.%m.%Y" gives "dd.MM.yyyy", and "%#d.%#m" gives "d.M".
        StringBuilder sb = new StringBuilder(16);

        for (int st = 0; st < oleFmt.length(); ) {

            int i = oleFmt.indexOf('%', st);

            // A lone '%' at the end is kept literally.
            if (i == -1 || i + 1 == oleFmt.length()) {
                sb.append(oleFmt.substring(st));
                break;
            }

            if (i > st) sb.append(oleFmt.substring(st, i));

            boolean sharp;
            // '#' picks the form without leading zeros (a single pattern letter), or the LONG
            // style for %x and %c. A trailing "%#" is kept literally.
            if (sharp = oleFmt.charAt(++i) == '#') {
                i++;
                if (i == oleFmt.length()) {
                    sb.append("%#");
                    break;
                }
            }

            switch (oleFmt.charAt(i)) {

                case '%':
                    sb.append('%');
                    break;

                case 'Y': // The 4-digit year with century as a number (for example, 1993).
                    // TODO anno domini
                    sb.append("yyyy");
                    break;
                case 'y': // The 2-digit year without century
                    sb.append("yy");
                    break;

                case 'm': // The month as a number (01 - 12).
                    sb.append(sharp ? "M" : "MM");
                    break;
                case 'b': // The abbreviated month name.
                    sb.append("MMM");
                    break;
                case 'B': // The full month name.
                    sb.append("MMMM");
                    break;

                case 'd': // The day of the month as a decimal number (01 - 31).
                    sb.append(sharp ? "d" : "dd");
                    break;
                case 'a': // The abbreviated day of the week.
                    sb.append("EEE");
                    break;
                case 'A': // The full day of the week.
                    sb.append("EEEE");
                    break;

                case 'j': // The day of the year as a decimal number (001 - 366).
                    sb.append(sharp ? "D" : "DDD");
                    break;
                case 'w': // The day of the week as a number (0 - 6) where 0 is Sunday.
                    sb.append("u");
                    break;

                // The week of the year as a decimal. If the week containing 1 January has four or more days
                // in that year, it is considered to be the first week of that year.
                // Otherwise, it is regarded as the last week of the previous year,
                // and the next week is the first week of the year.
                case 'U':
                case 'W': // The week of the year as a decimal. When the week of the year is considered,
                    // the first Monday in the calendar year is the first day of the first week.
                    sb.append(sharp ? "w" : "ww");
                    break;

                case 'H': // The hour, using a 24-hour clock (0 - 23).
                    sb.append(sharp ? "H" : "HH");
                    break;
                case 'I': // The hour, using a 12-hour clock (1 - 12).
                    sb.append(sharp ? "h" : "hh");
                    break;
                case 'p': // The locales equivalent of ante meridiem or post meridiem (AM/PM).
                    sb.append("a");
                    break;

                case 'M': // The minute as a number (00 - 59).
                    sb.append(sharp ? "m" : "mm");
                    break;
                case 'S': // The second as a number (00 - 59).
                    sb.append(sharp ? "s" : "ss");
                    break;

                // Locale patterns come from the JVM default locale at call time.
                case 'x': // A date representation appropriate to the locale. Dates must be after 01-Jan-1601.
                    SimpleDateFormat dateFormat = (SimpleDateFormat)
                            SimpleDateFormat.getDateInstance(sharp ? DateFormat.LONG : DateFormat.MEDIUM);
                    sb.append(dateFormat.toPattern());
                    break;

                case 'X': // A time representation appropriate to the locale.
                    // Always use 24 hours when utilizing Daylight Savings Time.
                    dateFormat = (SimpleDateFormat)
                            SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM);

                    sb.append(dateFormat.toPattern());
                    break;

                case 'c': // The date and time representation appropriate to the locale.
                    // Always uses 24 hours when utilizing Daylight Savings Time.
                    // Dates must be after 1-Jan-1601.
                    dateFormat = (SimpleDateFormat)
                            SimpleDateFormat.getDateTimeInstance(
                                    sharp ? DateFormat.LONG : DateFormat.MEDIUM, DateFormat.MEDIUM);

                    sb.append(dateFormat.toPattern());
                    break;

                case 'z': // Either the time-zone name or time-zone abbreviation
                case 'Z':
                    sb.append("z");
                    break;


            }

            // A directive letter with no case adds nothing; scanning resumes after it.
            st = i + 1;

        }

        return sb.toString();
    }

    /**
     * Разбивает текст на строки заданной максимальной длины с переносом по словам.
     *
     * @param text   - текст
     * @param maxlen - максимальная длина строки
     * @return массив строк
     */
    public static String[] split(String text, int maxlen) {

        if (maxlen < 1) {
            throw new IllegalArgumentException("максимальная длина строки должны быть больше нуля");
        }

        if (text == null || text.isEmpty()) {
            return new String[0];
        }

        // Text that already fits and has no LF is returned whole.
        if (text.length() <= maxlen && text.indexOf('\n') == -1) {
            return new String[]{text};
        }

        List<String> lines = new ArrayList<>(16);
        int st = 0;
        int lastPunct, lastEnd, lastNext;
        lastPunct = lastEnd = lastNext = -1;
        // Scans once. It remembers the last whitespace run (lastEnd/lastNext) and the last
        // punctuation mark inside the current window (lastPunct). Both are compared with st, so
        // positions left from an earlier line are ignored.
        for (int i = 0; i < text.length(); ) {
            char ch = text.charAt(i);
            // CR, LF and CRLF always end a line, even a short one. "a\n\nb" gives "a", "", "b",
            // and a trailing "\n" adds no empty last line.
            if (ch == '\r' || ch == '\n') {
                lines.add(text.substring(st, i));
                i++;
                if (ch == '\r' && i < text.length() && text.charAt(i) == '\n') {
                    i++;
                }
                st = i;
            } else if (ch <= ' ') { // любые спецПРОПУСКИ
                lastEnd = i;
                while (++i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) ;
                lastNext = i;
            } else if (i < st + maxlen && ",.:;!?+-=<>*/|\\".indexOf(ch) != -1) {
                lastPunct = i++;
            } else {
                i++;
            }
            // Once the window of maxlen characters is overrun, the line breaks at the last
            // whitespace, else just after the last punctuation mark, else hard at maxlen. With
            // maxlen 5, "hello world" gives "hello" and "world".
            if (i > st + maxlen) {
                // A break at st itself would give an empty line, hence the strict comparison.
                if (lastEnd > st) {
                    lines.add(text.substring(st, lastEnd));
                    st = lastNext;
                } else if (lastPunct > st) {
                    lines.add(text.substring(st, ++lastPunct));
                    // i is moved back so the characters after the punctuation mark are scanned
                    // again for the new line.
                    i = st = lastPunct;
                } else {
                    lines.add(text.substring(st, st + maxlen));
                    st = st + maxlen;
                }
            }
        }
        if (st < text.length()) {
            lines.add(text.substring(st));
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Дополняет строку до заданной длины.
     *
     * @param str   - исходная строка
     * @param len   - требуемая длина строки
     * @param align - выравнивание (1 - по правому краю, 2 - по центру, иначе по левому краю)
     * @return дополненная строка
     */
    public static String pad(String str, int len, int align) {
        // str must not be null; its length is read in every branch.
        if (len < 0) {
            throw new IllegalArgumentException("требуемая длина строки должны быть не меньше нуля");
        }
        StringBuilder buf = new StringBuilder(len);
        // Right alignment pads on the left. When str is longer than len, its last len characters
        // are kept: pad("abcdef", 4, 1) gives "cdef".
        if (align == 1) {
            for (int i = str.length(); i < len; i++) {
                buf.append(' ');
            }
            buf.append(str);
            return buf.substring(buf.length() - len);
        } else if (align == 2) {
            // This is negative when str is longer, so no padding is added. An odd remainder goes
            // to the right: pad("ab", 5, 2) gives " ab  ".
            int hl = (len - str.length()) / 2;
            for (int i = 0; i < hl; i++) {
                buf.append(' ');
            }
        }
        buf.append(str);
        for (int i = buf.length(); i < len; i++) {
            buf.append(' ');
        }
        // Left and center alignment keep the first len characters when str is too long.
        return buf.substring(0, len);
    }

    /**
     * Strip the symbols, which in a range [0, 31].
     */
    public static String strip(String value) {
        // Every char below 32 is removed, including tab, CR and LF; DEL and no-break space stay.
        if (value == null)
            return null;

        int length = value.length();
        if (length == 0)
            return value;

        char c, // current character
                buffer[] = new char[length];

        value.getChars(0, length, buffer, 0);

        // j is the write index; kept characters are compacted in place within the copy.
        int j = 0;

        for (int i = 0; i < length; i++) {

            c = buffer[i];

            if (c < 32) continue;

            if (i != j)
                buffer[j] = c;

            j += 1;

        }

        // The same instance is returned when nothing was removed.
        if (j != length)
            return new String(buffer, 0, j);

        return value;

    }

    /**
     * Replaces each substring of this buffer that matches the specified
     * oldChar with the specified newchar.
     *
     * @param oldChar - character to be replaced
     * @param newChar - new character
     * @return true - if anything is changed
     */
    public static boolean replace(char[] buffer, char oldChar, char newChar) {
        // Changes buffer in place and returns true if any occurrence was found, even when oldChar
        // equals newChar.
        boolean replace = false;
        for (int i = buffer.length; i-- > 0; ) {
            if (buffer[i] == oldChar) {
                buffer[i] = newChar;
                replace = true;
            }
        }
        return replace;
    }

    /**
     * Content any symbol from the char-list
     */
    public static boolean containAny(String value, char[] list) {
        // value must not be null; an empty list always gives false.
        char c;
        for (int i = value.length(); i-- > 0; ) {
            c = value.charAt(i);
            for (char d : list) {
                if (c == d) return true;
            }
        }
        return false;
    }

    final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask undoes sign extension: byte -1 becomes 255, which gives "FF", and 0x0A
            // gives "0A". Output is uppercase, two chars per byte.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String replaceNonBreakingSpace2Space(String value) {
        // Only U+00A0 is replaced; other Unicode space characters stay.
        return value.replace((char) 160, (char) 32);
    }
}
