/*
 * Validates text fields of a reporting form. Most checks return null when a value passes, or
 * otherwise a Russian message, often prefixed with "!". Several checks work on the string alone:
 * security registration numbers, ISIN codes with a Luhn check, dates and taxpayer numbers. The
 * punctuation check runs regex and bracket-balance passes that append to one shared error list.
 * The account check reads twelve balance figures through PsdFuncHelper and resolves the account's
 * type, area and close date from a directory map or MetaDAO. It then compares balances and
 * turnovers exactly with BigDecimal, and a synchronized static map caches compiled regex patterns.
 */
package ru.ixravik.delta.core;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static; apart from the pattern cache the class keeps no state between calls.
 */
class Valid {
    private static final Logger log = LoggerFactory.getLogger(Valid.class);
    /**
     * Cache of compiled patterns keyed by flags and regex text; it is read and written only inside
     * the synchronized getPattern, because HashMap is not thread-safe.
     */
    private static Map<String, java.util.regex.Pattern> storage = new HashMap<String, java.util.regex.Pattern>();

    /**
     * The twelve balance figures of one account: incoming balance, active turnover, passive
     * turnover and outgoing balance, each in rubles, in currency and as a total. The title is both
     * the indicator name passed to zUniv and the label used in error messages.
     */
    private enum SummType {
        I_SUM_R("входящий остаток в рублях"),
        I_SUM_V("входящий остаток в валюте"),
        I_SUMM("входящий остаток итого"),
        O_ACT_R("обороты по активу в рублях"),
        O_ACT_V("обороты по активу в валюте"),
        O_ACT("обороты по активу итого"),
        O_PAS_R("обороты по пассиву в рублях"),
        O_PAS_V("обороты по пассиву в валюте"),
        O_PAS("обороты по пассиву итого"),
        SUM_R("исходящий остаток в рублях"),
        SUM_V("исходящий остаток в валюте"),
        SUMM("исходящий остаток итого");
        final String title;

        SummType(final String title) {
            this.title = title;
        }
    }

    /**
     * Removes hyphens, then dispatches on the remaining length. Lengths 9 and 13 get
     * position-by-position checks, 11 must start with RU, 12 with RU or 4B02, and any other length
     * is rejected; null means valid. Example: "1-01-00001-A" becomes "10100001A" (length 9); "1",
     * "01" and "00001" parse to non-zero numbers and 'A' is an allowed letter, so null is
     * returned.
     */
    static String _gosreg(String text) {
        // Проверка государственного регистрационного номера выпуска ценных бумаг
        text = text.replace("-", "");
        switch (text.length()) {
            case 9:
            case 13:
                String nr = "Для " + text.length() + "-ти разрядного кода: ";
                // isNotZeroInteger rejects both non-numeric text and all-zero groups such as "00".
                if (!isNotZeroInteger(text.substring(0, 1)))    //1-й обязательный разряд (Х1)
                    return nr + "Неправильный 1-й разряд (Х1) - требуется цифра от 1 до 9";


                if (!isNotZeroInteger(text.substring(1, 3)))    //Х2, Х3 - обязательные
                    return nr + "Неправильный 2-й разряд (Х2), 3-й разряд (Х3) - требуется комбинация цифр от 01 до 99";

                if (!isNotZeroInteger(text.substring(3, 8)))    //Х4, Х5, Х6, Х7, Х8 - обязательные
                    return nr + "Неправильный 4-й, 5-й, 6-й, 7-й, 8-й разряды (Х4, Х5, Х6, Х7, Х8 ) - требуется комбинация цифр от 00001 до 99999";

                char low = text.charAt(8);
                if ((low < 'A') || (low > 'Z'))
                    return nr + "Неправильный 9-ый разряд (Х9) - требуется буква A, B, C, D, E, F, G, H, J, K, L, N, P, R, T, U, V, W, X, Y, Z";

                // The A–Z range test above lets these five letters through, so they have to be
                // excluded here.
                if ((low == 'I') || (low == 'O') || (low == 'Q') || (low == 'M') || (low == 'S'))
                    return nr + "Неправильный 9-ый разряд - буквенным значениям государственного регистрационного номера выпуска эмиссионных ценных бумаг не могут быть присвоены буквы I, O, Q, M, S.";

                // Index 3 is X4, the first digit of the five-digit group.
                if ((low == 'B') || (low == 'C')) {
                    if (text.charAt(3) != '0')  // если Х9 имеет значение В или С, то Х4 должен иметь значение 0 (цифра ноль)
                        return nr + "Неправильный 9-ый разряд (Х9) - если Х9 имеет значение В или С, то Х4 должен иметь значение 0 (цифра ноль)";
                }
                // Only the 13-character form carries three more digits and a trailing D; the
                // 9-character form ends at X9.
                if (text.length() == 13) {
                    if (!isNotZeroInteger(text.substring(9, 12)))   // Х10, Х11, Х12
                        return nr + "Неправильный 10-й, 11-й, 12-й разряды (Х10, Х11, Х12) - требуется комбинация цифр от 001 до 999";

                    if (text.charAt(12) != 'D')                     //        Х13 - заполняется буквой D
                        return nr + "Неправильный 13-ый разряд (Х13) - требуется буква D";
                }
                break;
            case 11:

                if (!(text.startsWith("RU")))
                    return "Для 11-ти разрядного кода: Неправильный разряд 1-й, 2-й разряды (Х1, Х2) - требуется комбинация символов RU (латинские буквы)";
                break;
            case 12:

                if (!((text.startsWith("RU")) || (text.startsWith("4B02"))))
                    return "Для 12-ти разрядного кода: Неправильный 1-й, 2-й, 3-й, 4-й разряды (Х1, Х2, Х3, Х4) - требуется комбинация символов 4B02 (B-латинская буква, 402 - цифры) или 1-й, 2-й разряды (Х1, Х2) должны быть RU (латинские буквы)";
                break;
            default:
                return "Неправильная длина значащей части показателя";
        }
        return null;
    }

    /**
     * Requires exactly 12 characters, each a digit or an uppercase Latin letter. Each letter
     * becomes its two-digit value (ch - 55 maps 'A' to 10 and 'Z' to 35), so the string passed to
     * checkByLuhn grows past 12 whenever letters occur; for example, "RU" becomes "2730".
     */
    static String _isin(String text) {
        if (text.length() != 12)
            return "Недопустимая длина значащей части показателя, должна быть 12";

        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            char ch = text.charAt(i);
            if (ch >= '0' && ch <= '9') {
                code.append(ch);
            } else {
                if (ch >= 'A' && ch <= 'Z') {
                    code.append(ch - 55);
                } else
                    return "Недопустимое значение показателя";
            }
        }
        return checkByLuhn(code.toString()) ? null : "Неправильный контрольный разряд";
    }

    /**
     * Runs the punctuation checks in a fixed order, and each check adds at most one message to
     * errors. The messages are joined with a tab before each one, and null means no check fired.
     */
    static String _11(String text) {
        List<StringBuilder> errors = new ArrayList<StringBuilder>();
        // [,:;][^\s]|\.[^\s,]  - за знаком должен быть пробел, кроме случаев когда за точкой следует зпт (после зпт не проверяется)
        checkSpelling(errors, text, "[\\s]+[\\.,:;]", "!не должно быть пробела перед знаками препинания точка (.), запятая(,), двоеточие (:), точка с запятой (;)");
        // The first alternative flags ',', ':' or ';' followed by a non-space; the second flags
        // '.' followed by anything other than a space or a comma. A mark at the very end of the
        // text has nothing after it, so it is not flagged.
        checkSpelling(errors, text, "[,:;][^\\s]|\\.[^\\s,]", "!должен быть пробел после знаков препинания точка (.), запятая(,), двоеточие (:), точка с запятой (;), за исключением случая, когда за знаком точка следует знак запятая (.,), тогда пробела быть не должно");
        checkQuotes(errors, text, '\'');
        checkQuotes(errors, text, '"');
        // Quotes are checked before parentheses, so the order of the messages follows the order of
        // these calls.
        checkBrackets(errors, text, '(', ')');
        // Whitespace directly before or after a hyphen is flagged, so both "a -b" and "a- b" fail.
        checkSpelling(errors, text, "\\s\\-|\\-\\s", "!не должно быть пробела перед и после знака тире (-)");
        if (errors.size() != 0) {
            StringBuilder error = new StringBuilder();
            for (StringBuilder element : errors) {
                error.append('\t').append(element);
            }
            return error.toString();
        }
        return null;
    }

    /**
     * Indexes of the two separators in a DD.MM.YYYY string.
     */
    private static final int position_delim[] = {2, 5};
    /**
     * Days per month, indexed by month - 1; February stays 0 here because _4x computes it from the
     * year.
     */
    private static final int days[] = {31, 0, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Returns null for a valid date. On failure it returns the message when withText is true and
     * an empty string otherwise, so callers must test for null rather than for emptiness.
     */
    static String _4x(String text, boolean withText) {
        // параметр withText в зависимости от значения станет формировать текст ошибки или не станет
        if (text.length() != 10) {
            return withText ? "!Общая длина даты должна составлять 10 символов" : "";       //Длина в диапазоне попадаем?..
        }
        char value[] = text.toCharArray();
        // The first separator seen is remembered. A second separator that differs is set to 0 so
        // it reaches the default branch; "DD.MM/YYYY" is therefore rejected even though both marks
        // are allowed on their own.
        char delim = 0;
        for (int index : position_delim) {                                       //Позиция разделителей соблюдена?..
            char ch = value[index];

            if (delim == 0) delim = ch;
            else if (delim != ch) ch = 0;

            switch (ch) {
                case '-':
                case '.':
                case '/':
                    break;

                default:
                    return withText ? "!Некорректный формат даты (" + text + "), требуется ДД.ММ.ГГГГ, ДД-ММ-ГГГГ или ДД/ММ/ГГГГ" : "";
            }
        }

        {
            // to_int returns 0 for non-digit text, so a missing or non-numeric year, month or day
            // fails the same way as a zero one.
            int y = to_int(value, 6, 9);
            if (y > 0) {                                                        //Есть год?..

                int m = to_int(value, 3, 4);
                if (m > 0 && m <= 12) {                                         //Есть месяц?..

                    int d = to_int(value, 0, 1);
                    // Leap-year rule: a year divisible by 4 but not by 100, or divisible by 400,
                    // gives February 29 days; any other year gives 28.
                    int max_days = m == 2 ? (y % 4 == 0 && y % 100 != 0 || y % 400 == 0 ? 29 : 28)
                            : days[m - 1];

                    if (d > 0 && d <= max_days) {                               //Есть день?..
                        return null;
                    }
                }
            }
        }
        return withText ? "!Некорректное значение даты: " + text : "";
    }

    /**
     * Parses value[i..end], both ends inclusive, as a decimal number and returns 0 if any
     * character is not a digit. Leading zeros add nothing: for "07" the result is still 0 after
     * the first digit, skips the multiply, then becomes 7.
     */
    private static int to_int(char[] value, int i, int end) {
        int result = 0;
        while (i <= end) {
            char ch = value[i++];
            if (ch < '0' || ch > '9') {
                return 0;
            }
            if (result > 0) result *= 10;
            result += ch;
            result -= '0';
        }
        return result;
    }

    /**
     * Checks the twelve balance figures of one account. Each figure is read as a string via zUniv
     * and parsed to a double; a figure that does not parse adds a message and leaves its slot
     * empty. The arithmetic checks need all twelve values, so one such failure disables them. All
     * messages are concatenated, each preceded by a tab, and null means no problem was found.
     */
    static String _9(String account, Map<String, Map<String, String>> svSprMap, PsdFuncHelper psdFuncHelper) {
        // загружаем показатели в другую структуру, так как получаем строки, а не числа
        Map<SummType, Double> values = new HashMap<SummType, Double>();

        // код баланса, из которого берутся показатели для проверки
        String dStr = psdFuncHelper.zGetVar("$CodeBal4Valid$", "BAL");

        // формируем мапу - ключ признак какой показатель, значение его численное значение
        StringBuilder error = new StringBuilder();
        for (SummType summType : SummType.values()) {
            String result = psdFuncHelper.zUniv(dStr, account, summType.title);
            try {
                values.put(summType, Double.parseDouble(result));
            } catch (NumberFormatException e) {
                // показатель не является числом
                error.append("\t").append("!Счет ").append(account)
                        .append(" значение \"").append(summType.title).append("\" не числовое: ").append(result);
            }
        }
        StoreDataModel dataModel = psdFuncHelper.getDataModel();

        // здесь получаем данные из справочника
        Map<String, String> colMap = svSprMap.get(account);
        String apCode = (colMap != null) ? colMap.get("ApArea") : null,
                area, dateClose;

        // A missing or empty ApArea becomes two spaces so both substring calls still work; the
        // first character is the type code and the second is the area.
        if (apCode == null || apCode.length() == 0) apCode = "  ";
        area = apCode.substring(1, 2);
        apCode = apCode.substring(0, 1);
        // arrcode holds the close date in the form yyyy-MM-dd HH:mm:ss.S, which is the pattern
        // parsed below.
        dateClose = (colMap != null) ? colMap.get("arrcode") : null;

        // dataModel.getDt() must yield an ISO yyyy-MM-dd date, because "T00:00" is appended to
        // make midnight of the report date.
        LocalDateTime ldtClose = (dateClose != null)
                ? LocalDateTime.parse(dateClose, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S")) :
                null,
                ldtCurr = LocalDateTime.parse(dataModel.getDt() + "T00:00");

        // An account whose directory close date is on or after the day before the report date
        // counts as open and skips the database. Otherwise MetaDAO supplies AP, AREA and DCLOSE as
        // of the report date; only the first row is used, and any extra rows are just logged.
        if (ldtClose == null || ldtClose.compareTo(ldtCurr.minusDays(1)) < 0) {
            List<Map<String, Object>> res = MetaDAO.getBSfromSVSPR(account, dataModel.getDtAsDate());
            if (res.size() > 0) {
                // получаем AP, AREA, DCLOSE по счету
                Map<String, Object> keyEntry = res.get(0);
                apCode = (String) keyEntry.get("AP");
                area = (String) keyEntry.get("AREA");
                ldtClose = ((Timestamp) keyEntry.get("DCLOSE")).toLocalDateTime();
                if (res.size() > 1) {
                    log.error("getBSfromSVSPR: количество записей {}", res.size());
                }
            }
            // The close date must fall no earlier than one month and one day before the report
            // date; in that case the three outgoing doubles must sum to zero, checked only when
            // all twelve figures parsed. Otherwise, including when no close date was found, the
            // account counts as missing and apCode becomes null, which skips every check below.
            if (ldtClose != null && ldtClose.compareTo(ldtCurr.minusMonths(1).minusDays(1)) >= 0) {
                // счет закрыт не ранее месяца назад - исходящие остатки должны быть нулевыми
                if (values.size() == SummType.values().length && (values.get(SummType.SUM_R) + values.get(SummType.SUM_V) +
                        values.get(SummType.SUMM)) != 0.0) {
                    error.append("\t").append("!Счет ").append(account).append(" закрыт ")
                            .append(ldtClose.format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")))
                            .append(" и должен иметь нулевые исходящие остатки");
                }
            } else {
                // значит нет счета в справочнике или он не открыт
                error.append("\t").append("!Счет ").append(account).append(" отсутствует в справочнике или не открыт для этого типа банков");
                apCode = null;
            }

        }
        // Type code 4 is first replaced by the account's AP value from the same balance code via
        // zUnis. A code other than 1 or 2 skips the turnover equations but still gets the sum and
        // sign checks further down.
        if (apCode != null && values.size() == SummType.values().length) {
            if (apCode.equals("4")) {
                apCode = psdFuncHelper.zUnis(dStr, account, "AP");
            }
            // Type 1: incoming + active turnover − passive turnover must equal outgoing, e.g. 100
            // + 30 − 20 = 110. Area "Д" skips the ruble and currency lines and checks only the
            // totals.
            if (apCode.equals("1")) {
                if (!area.equals("Д")) {
                    // dec goes through BigDecimal.valueOf, so decimal fractions compare exactly.
                    // Here 0.1 + 0.2 equals 0.3, which a double sum would not, and compareTo
                    // ignores scale, so 1.0 equals 1.00.
                    if (dec(values, SummType.I_SUM_R).add(dec(values, SummType.O_ACT_R))
                            .subtract(dec(values, SummType.O_PAS_R)).compareTo(dec(values, SummType.SUM_R)) != 0) {
                        error.append("\t").append("!Счет ").append(account).append(" несоответствие остатков оборотам по рублевой части");
                    }
                    if (dec(values, SummType.I_SUM_V).add(dec(values, SummType.O_ACT_V))
                            .subtract(dec(values, SummType.O_PAS_V)).compareTo(dec(values, SummType.SUM_V)) != 0) {
                        error.append("\t").append("!Счет ").append(account).append(" несоответствие остатков оборотам по валютной части");
                    }
                }
                if (dec(values, SummType.I_SUMM).add(dec(values, SummType.O_ACT))
                        .subtract(dec(values, SummType.O_PAS)).compareTo(dec(values, SummType.SUMM)) != 0) {
                    error.append("\t").append("!Счет ").append(account).append(" несоответствие остатков оборотам по итого");
                }
            } else if (apCode.equals("2")) {
                // Type 2 uses the opposite signs: incoming − active turnover + passive turnover
                // must equal outgoing, e.g. 100 − 20 + 30 = 110.
                if (!area.equals("Д")) {
                    if (dec(values, SummType.I_SUM_R).subtract(dec(values, SummType.O_ACT_R))
                            .add(dec(values, SummType.O_PAS_R)).compareTo(dec(values, SummType.SUM_R)) != 0) {
                        error.append("\t").append("!Счет ").append(account).append(" несоответствие остатков оборотам по рублевой части");
                    }
                    if (dec(values, SummType.I_SUM_V).subtract(dec(values, SummType.O_ACT_V))
                            .add(dec(values, SummType.O_PAS_V)).compareTo(dec(values, SummType.SUM_V)) != 0) {
                        error.append("\t").append("!Счет ").append(account).append(" несоответствие остатков оборотам по валютной части");
                    }
                }
                if (dec(values, SummType.I_SUMM).subtract(dec(values, SummType.O_ACT))
                        .add(dec(values, SummType.O_PAS)).compareTo(dec(values, SummType.SUMM)) != 0) {
                    error.append("\t").append("!Счет ").append(account).append(" несоответствие остатков оборотам по итого части");
                }

            } else if (apCode.equals("4")) {
            }
            // Unless the area is "Д", each of the four totals must equal its ruble part plus its
            // currency part.
            if (!area.equals("Д")) {
                if (dec(values, SummType.I_SUM_R).add(dec(values, SummType.I_SUM_V))
                        .compareTo(dec(values, SummType.I_SUMM)) != 0) {
                    error.append("\t").append("!Счет ").append(account).append(" несоответствие входящих остатков сумме");
                }
                if (dec(values, SummType.O_ACT_R).add(dec(values, SummType.O_ACT_V))
                        .compareTo(dec(values, SummType.O_ACT)) != 0) {
                    error.append("\t").append("!Счет ").append(account).append(" несоответствие оборотов по активу сумме");
                }
                if (dec(values, SummType.O_PAS_R).add(dec(values, SummType.O_PAS_V))
                        .compareTo(dec(values, SummType.O_PAS)) != 0) {
                    error.append("\t").append("!Счет ").append(account).append(" несоответствие оборотов по пассиву сумме");
                }
                if (dec(values, SummType.SUM_R).add(dec(values, SummType.SUM_V))
                        .compareTo(dec(values, SummType.SUMM)) != 0) {
                    error.append("\t").append("!Счет ").append(account).append(" несоответствие исходящих остатков сумме");
                }
            }
            // проверяем, что все значения не отрицательные
            for (SummType summType : SummType.values()) {
                // Every slot is present here because the enclosing test required twelve parsed
                // values, so unboxing never meets a missing entry.
                if (values.get(summType) < 0) {
                    error.append("\t").append("!Счет ").append(account).append(' ').append(summType.title).append(" не должен быть отрицательным");
                }
            }
        }
        if (error.length() != 0) return error.toString();

        return null;
    }

    /**
     * With verify true, returns "1" when the check digits match and "-1" otherwise. With verify
     * false, returns the computed check digits as text: one digit for a 10-character number, two
     * for a 12-character one. Text that Long.parseLong rejects, and any other length, gives "-1".
     */
    static String _inn(String inn, boolean verify) {
        try {
            Long.parseLong(inn);
            switch (inn.length()) {
                case 10: //ИНН юрлица
                    if (verify) {
                        // For 10 characters, index 9 is the check digit computed over the first
                        // nine digits with the INN_10 weights.
                        if (digit(inn, 9) == innr(inn, INN_10)) {
                            return "1";
                        } else {
                            return "-1";
                        }
                    } else {
                        return String.valueOf(innr(inn, INN_10));
                    }
                case 12: //ИНН физлица
                    if (verify) {
                        // For 12 characters, index 10 is checked over the first ten digits with
                        // INN_11, and index 11 over the first eleven with INN_12.
                        if (digit(inn, 10) == innr(inn, INN_11) && digit(inn, 11) == innr(inn, INN_12))
                            return "1";
                        else
                            return "-1";
                    } else {
                        // INN_12 weights the eleventh character as computed by INN_11.
                        int n11 = innr(inn, INN_11);
                        // The first ten digits plus the computed eleventh are fed to INN_12, and
                        // the pair is printed as two digits. For example, n11 = 3 with a twelfth
                        // digit of 7 gives "37", and n11 = 0 with 5 gives "05".
                        return String.format("%02d", n11 * 10 + innr(inn.substring(0, 10) + n11, INN_12));
                    }
            }
        } catch (NumberFormatException e) {

        }
        return "-1";
    }

    /**
     * Weight tables; the length of each table sets how many leading digits innr reads.
     */
    private static final int INN_10[] = {2, 4, 10, 3, 5, 9, 4, 6, 8};
    private static final int INN_11[] = {7, 2, 4, 10, 3, 5, 9, 4, 6, 8};
    private static final int INN_12[] = {3, 7, 2, 4, 10, 3, 5, 9, 4, 6, 8};

    /**
     * Multiplies the first m.length digits by their weights, then reduces the sum mod 11 and then
     * mod 10, so a remainder of 10 becomes 0. For example, a sum of 21 gives 21 % 11 = 10 and then
     * 0.
     */
    private static int innr(String inn, int m[]) {
        int sum = 0;
        for (int i = m.length; i-- > 0;) sum += m[i] * (inn.charAt(i) - '0');
        return sum % 11 % 10;
    }

    private static int digit(String value, int i) {
        return value.charAt(i) - '0';
    }

    /**
     * Unboxes the stored double, so the key must be present. valueOf uses the double's shortest
     * decimal text rather than its exact binary value.
     */
    private static BigDecimal dec(Map<SummType, Double> values, SummType type) {
        return BigDecimal.valueOf(values.get(type));
    }

    /**
     * Adds one message holding the text around the first match. The break stops after that match,
     * so repeated offences produce a single message.
     */
    private static void checkSpelling(List<StringBuilder> errors, String text, String regex, String
            message) {
        Matcher m = getPattern(regex).matcher(text);
        while (m.find()) {
            errors.add(new StringBuilder(message).append(": ").append(getInvalidSubstring(text, m.start(), m.end())));
            break;
        }
    }

    /**
     * A quote uses the same character on both sides, and checkBrackets treats such a mark as
     * alternating between opening and closing.
     */
    private static void checkQuotes(List<StringBuilder> errors, String text, char mark) {
        checkBrackets(errors, text, mark, mark);
    }

    /**
     * Scans each occurrence of the marks and stops at the first problem, adding one message and
     * returning. For quotes the balance toggles between 0 and 1: the 1st, 3rd, … occurrence opens,
     * the 2nd, 4th, … closes, and the balance never goes negative. For brackets it adds 1 per left
     * and subtracts 1 per right, so a right bracket before any left drives it to −1, which is
     * reported at once. Any character at or below ' ' counts as whitespace.
     */
    private static void checkBrackets(List<StringBuilder> errors, String text, char leftMark, char rightMark) {
        boolean isQuotes = leftMark == rightMark;
        // Quote characters are matched with Pattern.LITERAL. Bracket characters are escaped inside
        // a character class, giving [\(\)] for parentheses.
        Matcher m = isQuotes
                ? getPattern(String.valueOf(leftMark), Pattern.LITERAL).matcher(text)
                : getPattern("[\\" + leftMark + "\\" + rightMark + "]").matcher(text);
        int balans = 0;
        while (m.find()) {
            balans = isQuotes
                    ? 1 - balans
                    : balans + (m.group().charAt(0) == leftMark ? 1 : -1);
            if (balans < 0) {
                errors.add(new StringBuilder("!нарушен баланс скобок ").append(leftMark).append(rightMark).append(": ").append(getInvalidSubstring(text, m.start())));
                return;
            }
            // An opening mark needs whitespace or the start of the text before it and must not be
            // followed by whitespace: "a(b)" fails the first rule and "( b)" the second.
            if (isQuotes ? balans == 1 : m.group().charAt(0) == leftMark) {
                //открывающая скобка или кавычка
                //проверяем пробел слева, кроме самого начала
                if (m.start() > 0 && text.charAt(m.start() - 1) > ' ') {
                    errors.add(new StringBuilder("!должен быть пробел перед ").append(isQuotes ? "открывающей кавычкой: " : "левой скобкой: ").append(getInvalidSubstring(text, m.start())));
                    return;
                }
                //проверяем отсутствие пробела справа, кроме самого конца
                if (m.start() + 1 < text.length() && text.charAt(m.start() + 1) <= ' ') {
                    errors.add(new StringBuilder("!не должно быть пробела между ").append(isQuotes ? "открывающей кавычкой" : "левой скобкой").append(" и текстом: ").append(getInvalidSubstring(text, m.start())));
                    return;
                }
            } else {
                //закрывающая скобка или кавычка
                //проверяем отсутствие пробела слева
                if (m.start() > 0 && text.charAt(m.start() - 1) <= ' ') {
                    // A closing mark must not follow whitespace. It must be followed by
                    // whitespace, the end of the text or one of . , : ;. So "(a )" fails here,
                    // "(a)b" fails below, and "(a)." passes.
                    errors.add(new StringBuilder("!не должно быть пробела между текстом и ").append(isQuotes ? "закрывающей кавычкой: " : "правой скобкой: ").append(getInvalidSubstring(text, m.start())));
                    return;
                }
                //проверяем пробел или знак препинания справа, кроме конца
                if (m.start() + 1 < text.length() && text.charAt(m.start() + 1) > ' ' && ".,:;".indexOf(text.charAt(m.start() + 1)) == -1) {
                    errors.add(new StringBuilder("!должен быть пробел или знак препинания после ").append(isQuotes ? "закрывающей кавычки: " : "правой скобки: ").append(getInvalidSubstring(text, m.start())));
                    return;
                }
            }
        }
        // For quotes a leftover 1 means an odd count; for brackets a positive balance means more
        // left brackets than right ones.
        if (balans != 0)
            if (isQuotes) {
                errors.add(new StringBuilder("!должно быть четное (парное) количество ").append(leftMark == '"' ? "двойных" : "одинарных").append(" кавычек"));
            } else {
                errors.add(new StringBuilder("!нарушен баланс скобок ").append(leftMark).append(rightMark).append(": количество левых скобок ").append(balans < 0 ? "меньше" : "больше").append(" чем правых"));
            }
    }

    /**
     * Synchronized because the cache is a shared HashMap. The flags are put before the regex in
     * the key, so a literal quote and a regex with the same text get separate entries. Each
     * pattern is compiled once and then reused.
     */
    private synchronized static java.util.regex.Pattern getPattern(String regex, int flags) {
        String key = String.valueOf(flags) + ':' + regex;
        java.util.regex.Pattern pattern = storage.get(key);
        if (pattern == null) {
            storage.put(key, pattern = Pattern.compile(regex, flags));
        }
        return pattern;
    }

    private static java.util.regex.Pattern getPattern(String regex) {
        return getPattern(regex, 0);
    }

    /**
     * False for non-numeric text and for any value that parses to zero, such as "000".
     */
    private static boolean isNotZeroInteger(String s) {
        try {
            return Integer.parseInt(s) != 0;
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * Returns the error span widened by up to 10 characters on each side and clamped to the text.
     * For example, errStartPos 3 and errEndPos 5 in a 30-character text give substring(0, 15).
     */
    private static String getInvalidSubstring(String text, int errStartPos, int errEndPos) {
        return text.substring(Math.max(errStartPos - 10, 0), Math.min(errEndPos + 10, text.length()));
    }

    private static String getInvalidSubstring(String text, int errPos) {
        return getInvalidSubstring(text, errPos, errPos);
    }

    /**
     * Doubles every second digit counting from the right, skipping the last digit. oddOrEven
     * records the parity of the length, so the doubled indexes are the even ones for an even
     * length and the odd ones for an odd length. A doubled value above 9 has 9 subtracted. Example
     * "18": length 2, index 0 doubles 1 to 2, index 1 adds 8, the sum is 10, so the number is
     * valid. A zero sum is always rejected.
     */
    private static boolean checkByLuhn(String number) {
        long digits = number.length();
        long oddOrEven = digits & 1;
        long sum = 0;
        for (int index = 0; index < digits; index++) {
            long digit = (long) (number.charAt(index) - '0');
            if (((index & 1) ^ oddOrEven) == 0) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum == 0 ? false : (sum % 10) == 0;
    }
}
