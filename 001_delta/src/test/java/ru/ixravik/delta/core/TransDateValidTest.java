/*
 * Exercises the formula functions TransDate and Valid by passing whole formula strings to the
 * inherited eval helper and comparing the string it returns. TransDate cases cover format
 * conversion, seconds input, ISO 8601 input, percent-style output and the empty result on bad
 * input. Valid cases cover tax-number control digits, ISIN and state registration number checks,
 * and date and text checks under numeric type codes.
 */
package ru.ixravik.delta.core;

import static org.assertj.core.api.Assertions.assertThat;


import org.junit.jupiter.api.Test;

/**
 * Функции TransDate и Valid так, как их вызывают формулы (MainLogic.Evaluate)
 */
class TransDateValidTest extends MainLogicTestBase {

    /**
     * Letter case in the format matters: lowercase mm is read as the month and uppercase MM as the
     * minute, so one pattern can hold both.
     */
    @Test
    void transDateConvertsFormats() {
        // m - месяц, M - минута, Y - год, h - час
        assertThat(eval("TransDate('31122023','ddmmYYYY','YYYY-mm-dd')")).isEqualTo("2023-12-31");
        // An output format in percent style is accepted as well as the letter style.
        assertThat(eval("TransDate('31.12.2023','dd.mm.YYYY','%d/%m/%Y')")).isEqualTo("31/12/2023");
        // разделители значения берутся из формата ввода
        assertThat(eval("TransDate('31/12/2023','dd.mm.YYYY','YYYYmmdd')")).isEqualTo("20231231");
        // Date and time parts in one value convert together, as long as the value has the same
        // length as the input format.
        assertThat(eval("TransDate('31.12.2023 10:20','dd.mm.YYYY hh:MM','YYYY-mm-dd hh:MM')")).isEqualTo("2023-12-31 10:20");
        // With the sec input format the value is a count of seconds: 3661 = 3600 + 60 + 1, giving
        // 01 hour, 01 minute, 01 second.
        assertThat(eval("TransDate('3661','sec','hh:MM:SS')")).isEqualTo("01:01:01");
        // Lowercase yyyy is accepted for the year as well as uppercase YYYY.
        assertThat(eval("TransDate('2023-12-31','yyyy-mm-dd','dd-mm-yyyy')")).isEqualTo("31-12-2023");
    }

    /**
     * iso8601 names the input layout directly, so no pattern has to be spelled out for the
     * T-separated value.
     */
    @Test
    void transDateReadsIso8601AndWritesPercentHours() {
        // The seconds in the input are dropped because the output format has no field for them.
        assertThat(eval("TransDate('2024-01-02T03:04:05','iso8601','dd.mm.YYYY hh:MM')")).isEqualTo("02.01.2024 03:04");
        // Only the time fields are written when the output format asks only for %H and %M.
        assertThat(eval("TransDate('31.12.2023 10:20','dd.mm.YYYY hh:MM','%H:%M')")).isEqualTo("10:20");
    }

    /**
     * Failures give an empty string, not an error.
     */
    @Test
    void transDateGivesEmptyOnLengthMismatchOrBadDate() {
        // Input '3112' has 4 characters against the 8 of 'ddmmYYYY', so the length check fails
        // before any parsing.
        assertThat(eval("TransDate('3112','ddmmYYYY','YYYY')")).isEmpty();
        // Day 32 has the right length but is not a real date, so the result is empty as well.
        assertThat(eval("TransDate('32.12.2023','dd.mm.YYYY','YYYY')")).isEmpty();
    }

    /**
     * With the inn type, Valid returns "1" for a correct control digit and "-1" for a wrong one.
     * With innr it returns the computed control digits.
     */
    @Test
    void validInnChecksAndComputesControlDigits() {
        // The 10-digit and 12-digit forms both pass; changing only the last digit makes each one
        // fail.
        assertThat(eval("Valid('7707083893','inn')")).isEqualTo("1");
        assertThat(eval("Valid('7707083894','inn')")).isEqualTo("-1");
        assertThat(eval("Valid('500100732259','inn')")).isEqualTo("1");
        assertThat(eval("Valid('500100732250','inn')")).isEqualTo("-1");
        // For the 10-digit number, innr returns the single control digit "3" even though the input
        // ends in 0, so the input's own last digit is ignored.
        assertThat(eval("Valid('7707083890','innr')")).isEqualTo("3");
        // For 12 digits, innr returns two digits. The input ending in 00 gives the same "59",
        // which shows the last two input digits do not affect the result.
        assertThat(eval("Valid('500100732259','innr')")).isEqualTo("59");
        assertThat(eval("Valid('500100732200','innr')")).isEqualTo("59");
    }

    /**
     * An empty result means the value passed. A failure returns a message, checked here by its
     * text or a fragment of it.
     */
    @Test
    void validIsinAndGosreg() {
        assertThat(eval("Valid('RU0009029540','isin')")).isEmpty();
        assertThat(eval("Valid('RU0009029541','isin')")).isEqualTo("Неправильный контрольный разряд");
        // Both the short form and the long hyphenated form of the registration number are
        // accepted.
        assertThat(eval("Valid('10301481B','gosreg')")).isEmpty();
        assertThat(eval("Valid('1-01-00028-A-001D','gosreg')")).isEmpty();
        // The final letter is checked against a list of forbidden letters.
        assertThat(eval("Valid('10301481I','gosreg')")).contains("не могут быть присвоены буквы I, O, Q, M, S");
        // A digit the rules require to be 0 is checked on its own, separately from the letter.
        assertThat(eval("Valid('10311481B','gosreg')")).contains("Х4 должен иметь значение 0");
    }

    /**
     * Types '4' and '44' check dates and type '11' checks text. Each returns "1" or "0".
     */
    @Test
    void validDateAndText() {
        // Leap years follow the Gregorian rule: 2024 is divisible by 4, 1900 is divisible by 100
        // but not by 400, and 2000 is divisible by 400.
        assertThat(eval("Valid('29.02.2024','4')")).isEqualTo("1");
        assertThat(eval("Valid('29.02.1900','4')")).isEqualTo("0");
        assertThat(eval("Valid('29.02.2000','44')")).isEqualTo("1");
        // Type '44' rejects a value that mixes separators ('.' then '-') even though the day,
        // month and year are valid.
        assertThat(eval("Valid('01.02-2020','44')")).isEqualTo("0");
        assertThat(eval("Valid('Текст (в скобках), текст.','11')")).isEqualTo("1");
        // A space before a comma fails, while the same punctuation spaced normally in the line
        // above passes.
        assertThat(eval("Valid('Текст ,текст','11')")).isEqualTo("0");
        // An unpaired double quote makes the text invalid.
        assertThat(eval("Valid('Текст \"кавычка','11')")).isEqualTo("0");
    }
}
