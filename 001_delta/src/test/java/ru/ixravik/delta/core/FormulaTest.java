package ru.ixravik.delta.core;

import ru.ixravik.delta.core.services.ConfigX;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.ParseException;

/**
 * Разбор и вычисление формул так, как их ведут /core/evaluate (MainLogic.Evaluate)
 * и POST /core/metadata/check (CoreFactory.check).
 */
class FormulaTest {

    static {
        // As inside the application, where CoreServiceImpl clears it before Config's pool is made.
        ConfigX.runJVM = false;
    }

    @TempDir
    Path dir;

    private MainLogic logic;

    @BeforeEach
    void init() {
        logic = new MainLogic(dir.toFile(), () -> "tester");
        logic.init("044525000", "2024-01-01", false);
        logic.init_params(null, "F0409101", null, null, null, null, false);
    }

    @AfterEach
    void cleanup() {
        logic.cleanup();
    }

    private String eval(String formula) {
        return logic.Evaluate(formula);
    }

    @Test
    void operatorPrecedenceBracketsAndOperandOrder() {
        assertThat(eval("1+2*3")).isEqualTo("7");
        assertThat(eval("(1+2)*3")).isEqualTo("9");
        assertThat(eval("2+3^2")).isEqualTo("11");
        assertThat(eval("10-3-2")).isEqualTo("5");
        assertThat(eval("8/2/2")).isEqualTo("2");
        assertThat(eval("1+1=2")).isEqualTo("1");
        assertThat(eval("1<2{and}3<2")).isEqualTo("0");
        assertThat(eval("1>2{or}2>1")).isEqualTo("1");
    }

    @Test
    void numberKindsDivisionAndTextOperands() {
        assertThat(eval("10/4")).isEqualTo("2.5");
        assertThat(eval("1.5+1.25")).isEqualTo("2.75");
        assertThat(eval("7/0")).isEqualTo("0");
        // SetBigPrec переводит на BigDecimal, \ отбрасывает результат функции
        assertThat(eval("SetBigPrec(2)\\1/3")).isEqualTo("0.33");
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
        assertThat(eval("SetVar('x',5)\\GetVar('x')+1")).isEqualTo("6");
        assertThat(eval("/*комментарий*/Len('abc')")).isEqualTo("3");
        assertThat(eval("{Len('ab')+1}")).isEqualTo("3");
    }

    @Test
    void checkAcceptsValidFormula() {
        assertThatCode(() -> CoreFactory.check("IIF(Len('ab')=2,Concat('a','b'),'')"))
                .doesNotThrowAnyException();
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

    private static void assertParseError(String formula, String message) {
        assertThatThrownBy(() -> CoreFactory.check(formula))
                .isInstanceOf(ParseException.class)
                .hasMessageContaining(message);
    }
}
