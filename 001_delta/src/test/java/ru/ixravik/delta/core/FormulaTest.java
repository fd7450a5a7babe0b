/*
 * Exercises the formula language through MainLogic.Evaluate, inherited from MainLogicTestBase, and
 * the syntax checker CoreFactory.check. Evaluate returns every result as a string, so numbers,
 * truth values as 1 or 0, and the $Error$ marker are all compared as text. The tests cover
 * operator precedence and grouping, whole, decimal and text operands, built-in functions, and
 * steps chained by backslash that share variables. They also cover the messages that check raises
 * for malformed input.
 */
package ru.ixravik.delta.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;


import org.junit.jupiter.api.Test;

import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.ParseException;

/**
 * Разбор и вычисление формул так, как их ведут /core/evaluate (MainLogic.Evaluate)
 * и POST /core/metadata/check (CoreFactory.check).
 */
class FormulaTest extends MainLogicTestBase {

    @Test
    void operatorPrecedenceBracketsAndOperandOrder() {
        assertThat(eval("1+2*3")).isEqualTo("7");
        assertThat(eval("(1+2)*3")).isEqualTo("9");
        assertThat(eval("2+3^2")).isEqualTo("11");
        // Subtraction and division group from the left: 10-3-2 is (10-3)-2 = 5, and 8/2/2 is
        // (8/2)/2 = 2.
        assertThat(eval("10-3-2")).isEqualTo("5");
        assertThat(eval("8/2/2")).isEqualTo("2");
        // Comparisons yield 1 or 0 and bind looser than arithmetic, so 1+1=2 is (1+1)=2; {and} and
        // {or} combine the comparison results.
        assertThat(eval("1+1=2")).isEqualTo("1");
        assertThat(eval("1<2{and}3<2")).isEqualTo("0");
        assertThat(eval("1>2{or}2>1")).isEqualTo("1");
    }

    @Test
    void numberKindsDivisionAndTextOperands() {
        // Dividing whole numbers can give a fraction, 10/4 = 2.5, and division by zero yields 0
        // rather than an error.
        assertThat(eval("10/4")).isEqualTo("2.5");
        assertThat(eval("1.5+1.25")).isEqualTo("2.75");
        assertThat(eval("7/0")).isEqualTo("0");
        // SetBigPrec переводит на BigDecimal, \ отбрасывает результат функции
        assertThat(eval("SetBigPrec(2)\\1/3")).isEqualTo("0.33");
        // + with a text operand concatenates, turning 1 into text; * with text gives the string
        // $Error$.
        assertThat(eval("'a'+1")).isEqualTo("a1");
        assertThat(eval("'ab'||'cd'")).isEqualTo("abcd");
        assertThat(eval("'a'='a'")).isEqualTo("1");
        assertThat(eval("'a'<>'a'")).isEqualTo("0");
        assertThat(eval("'a'*2")).isEqualTo("$Error$");
    }

    @Test
    void functionsNestedArgumentsVariablesAndComments() {
        assertThat(eval("IIF(Len('ab')=2,'two','no')")).isEqualTo("two");
        assertThat(eval("Concat('a',1+1,'b')")).isEqualTo("a2b");
        assertThat(eval("substr('abcdef',2,3)")).isEqualTo("bcd");
        assertThat(eval("Decode(5,1,'a',2,'b','c')")).isEqualTo("c");
        // Backslash-joined steps run in order and only the last value is returned, so x is set to
        // 5 before GetVar reads it: 5+1 = 6.
        assertThat(eval("SetVar('x',5)\\GetVar('x')+1")).isEqualTo("6");
        assertThat(eval("/*комментарий*/Len('abc')")).isEqualTo("3");
        // A whole expression in braces evaluates to its contents, here 2+1.
        assertThat(eval("{Len('ab')+1}")).isEqualTo("3");
    }

    @Test
    void getUserInfoReadsEnvironmentVariableByItsName() {
        // The $env$ prefix makes GetUserInfo return the named environment variable of the JVM.
        assertThat(eval("GetUserInfo('$env$PATH')")).isEqualTo(System.getenv("PATH"));
    }

    @Test
    void largeWholeProductAndLeapFebruary() {
        // The product, 1.2e19, exceeds Long.MAX_VALUE, which is about 9.22e18, yet the result is
        // exact, so whole-number products do not wrap around.
        assertThat(eval("4000000000*3000000000")).isEqualTo("12000000000000000000");
        // The second argument is a ddMMyyyy date; with mode 1 the result is the day count of that
        // month, 29 in leap 2024 and 28 in 2023.
        assertThat(eval("GetDayInfo('','01022024',1)")).isEqualTo("29");
        assertThat(eval("GetDayInfo('','01022023',1)")).isEqualTo("28");
    }

    @Test
    void checkReportsSyntaxErrors() {
        assertParseError("Foo(1)", "Неподдерживаемая функция");
        assertParseError("Len(1,2)", "Превышено количество параметров");
        assertParseError("Substr('a')", "Недостаточно параметров");
        assertParseError("1+2)", "Закрывающихся скобок больше чем открывающихся");
        assertParseError("1+", "Отсутствует операнд");
        assertParseError("Len('a')Len('b')", "Отсутствует операция");
        assertParseError("'abc", "Отсутствует парная '");
    }

    /**
     * check only parses the formula without evaluating it, and throws ParseException whose message
     * names the problem found.
     */
    private static void assertParseError(String formula, String message) {
        assertThatThrownBy(() -> CoreFactory.check(formula))
                .isInstanceOf(ParseException.class)
                .hasMessageContaining(message);
    }
}
