package ru.ixravik.delta.core;

import ch.obermuhlner.math.big.BigDecimalMath;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.ixravik.delta.base.OperationTime;
import ru.ixravik.delta.base.StackTrace;
import ru.ixravik.delta.core.engine.CoreFactory;
import ru.ixravik.delta.core.engine.CoreFunc;
import ru.ixravik.delta.core.engine.CoreOperator;
import ru.ixravik.delta.core.engine.Element;
import ru.ixravik.delta.core.engine.ElementFormula;
import ru.ixravik.delta.core.engine.ElementFunction;
import ru.ixravik.delta.core.engine.ElementGroup;
import ru.ixravik.delta.core.engine.ElementOperator;
import ru.ixravik.delta.core.engine.ElementParameter;
import ru.ixravik.delta.core.engine.ElementParameterComp;
import ru.ixravik.delta.core.services.__GM__;
import ru.ixravik.delta.core.utils.StringUtils;
import ru.ixravik.delta.exception.CancelByUserException;
import ru.ixravik.delta.exception.StopException;

public final class MainLogic extends MainLogicFunc {
    private static final Logger log = LoggerFactory.getLogger(MainLogic.class);

    // Внутренние переменные
    private final MathContext MATHCONTEXT_PRECISION = new MathContext(50, RoundingMode.HALF_UP);
    /**
     * -1 selects double arithmetic in c_expr; 0 and above select BigDecimal rounded to that many
     * decimals.
     */
    private int PrecFlag = -1;                                                                      // По умолчанию = -1 (без ограничений)

    boolean CtrlDebug = false;                                                                      // Признак отладки всех функций (ControlAdds + предыдущие)

    // Outside variable
    private final ThreadVariable tv = MainLogicMultiThreads.isMultiThreads() ? new ThreadVariable.MultiThread() : new ThreadVariable.SingleThread();
    public __GM__ __gm__;

    //#region CalculateM
    private static final char[] COMMA_PARAMETER_SYMBOLS = { ',', '[', ']', '(', ')' };

    private List<Element> elements = null;

    /**
     * Evaluates elements in postfix order over a stack of strings. Parameters push values, and
     * functions and operators consume top entries and push their result. Returns the top entry, or
     * "$Error$" when the stack ends empty.
     */
    private String CalculateM(List<Element> elements) {
        if (stats) statistic_begin();                                                                           // + Статистика
        boolean __gm__main = false;                                                                             // + Режим отладчика
        // The debugger is attached only if it is not already running, so a call made while it runs
        // never registers and never pauses.
        if (__gm__ != null && !__gm__.running()) {
            try {
                __gm__.ready(elements);
                __gm__main = true;
            } catch (InterruptedException cbue) {
                throw new CancelByUserException();                                                              // + Отладчик просил выйти из выполнения
            }
        }

        String lS_Oper1, lS_Oper2;
        int arg_count;
        List<String> pars;
        CoreFunc coreFunc;
        String result;
        StringBuffer sb = CtrlDebug ? new StringBuffer(1024) : null;

        StackPSD lS_St = new StackPSD();
        this.elements = elements;
        ElementFunction elementFunction;
        for (Element element : elements) {
            if (element instanceof ElementParameter) {
                statCountParameter.incrementAndGet();                                                           //statistic +1             
                lS_St.push(((ElementParameter) element).getValue());
            } else if (element instanceof ElementFunction) {
                elementFunction = (ElementFunction) element;
                coreFunc = elementFunction.getCoreFunc();
                arg_count = elementFunction.getParamCount();

                if (lS_St.size() < arg_count) {
                    log.error("CalculateM({}): количество аргументов '{}' не соответствует переданному '{}'", coreFunc, arg_count, String.join(",", lS_St));
                    return "$Error$";                                                                           // этого не должно быть - это ошибка в функции парсера
                }

                // The last arg_count entries, in push order, are the arguments. They stay on the
                // stack until debug output and the debugger have read pars.
                pars = (arg_count != 0) ? lS_St.subList(lS_St.size() - arg_count, lS_St.size()) : StackPSD.EMPTY_LIST;

                boolean logDebug = debug && (debugFilter == null || debugFilter.contains(coreFunc.toString()));
                if (logDebug) log.debug("CoreFunc.begin: {}; params[{}]={}", coreFunc, pars.size(), String.join(",", pars));

                if (stats) {
                    statistic_begin();
                    // These two begins are balanced by statistic_end and statistic_alien after the
                    // call.
                    statistic_begin();
                }

                OperationTime ot = logDebug ? OperationTime.now() : null;
                
                result = null;
                try {
                    result = c_func(coreFunc, pars);
                    if (result == null) {
                        result = "";
                    }
                } catch (OutOfMemoryError outOfMemoryError) {
                    throw new StopException(outOfMemoryError);
                } catch (StopException stopException) {
                    throw stopException;                                                                        // пробрасываем ошибку наверх
                } catch (CancelByUserException cancelByUserException) {                                         // Пользователь отменил расчет
                    throw cancelByUserException;
                } catch (Throwable e) {
                    log.error("{} {}", elementFunction.getPos(elements), StackTrace.getPrintStackTrace(e, getClass()));
                    result = "$Error$";
                }

                // An interrupt raised during the function cancels the calculation even if the
                // function returned normally.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancelByUserException();
                }

                if (ot != null) ot.finish();

                if (stats) {
                    statistic_end(coreFunc, result);
                    statistic_alien(CoreFunc.__CALCULATEM);
                }

                if (logDebug) log.debug("CoreFunc.end  : {}={}; time={}", coreFunc, result, ot);

                if (CtrlDebug) {
                    sb.setLength(0);
                    sb.append('\t').append(elementFunction.getFuncNameScript());

                    if (coreFunc.equals(CoreFunc.CTRLADDPARSEEL, CoreFunc.CTRLADDPARSEELEX)) {
                        // именно после исполнения функции CTRLADDPARSEEL в список добавлен элемент и его позиция изменилась
                        sb.append('#').append(tv.CtrlEl().size());
                    }

                    sb.append('(');

                    if (pars.size() != 0) {
                        boolean comma = false;
                        for (String parameter : pars) {
                            // Metadata keys are shown as the debug form of the group stored under
                            // them.
                            if (isMetadata(parameter)) {
                                parameter = "{" + CoreFactory.toJDebug(storageElements.get(parameter)) + "}";
                            }

                            if (comma) {
                                sb.append(',');
                            } else {
                                comma = true;
                            }

                            // Empty arguments print as "[]". Arguments containing commas, brackets
                            // or parentheses are bracketed, so the argument list stays
                            // unambiguous.
                            if (parameter.isEmpty()) {
                                sb.append("[]");
                            } else if (StringUtils.containAny(parameter, COMMA_PARAMETER_SYMBOLS)) {
                                sb.append("[").append(parameter).append("]");
                            } else {
                                sb.append(parameter);
                            }
                        }
                    }

                    sb.append(") = ");
                    // Results longer than 250 characters are cut to 250 followed by "...".
                    WriteDebugFile(sb.append(result.length() < 250 ? result : result.substring(0, 250) + "...").toString());
                }

                if (__gm__main) {                                                                                       // Работаем в режиме отладчика и это главный поток?
                    int pos = elementFunction.getPos();
                    if (__gm__.pos == -1 || __gm__.pos == pos) {                                                        // остановить на любой функции или именно на этой
                        try {
                            __gm__.stopped(pos, pars, result);
                        } catch (InterruptedException cbue) {
                            throw new CancelByUserException();                                                          // Отладчик просил выйти
                        }
                    }
                }

                // Arguments are removed only now, after pars has been used.
                if (arg_count != 0)                                                                                     // Убрать все аргументы
                {
                    lS_St.remove_last(arg_count);
                }
                if (!elementFunction.isSkipResult()) {                                                                  // иначе результат функции в стек не кладется
                    lS_St.push(result);
                }
            } else if (element instanceof ElementOperator) {
                CoreOperator oper = ((ElementOperator) element).getOper();

                // PLUS with fewer than two operands is a unary plus or a formula group. An empty
                // stack gets "0", and a single value is left as it is.
                if (oper.equals(CoreOperator.PLUS) && lS_St.size() < 2) { // + или группа формул 
                    if (lS_St.size() == 0) {
                        lS_St.push("0");
                    }
                    continue;
                }

                if (stats) {
                    statistic_begin();
                    statistic_begin();
                }

                if (oper.equals(CoreOperator.UNARY_MINUS)) {                                                              
                    // унарный минус считается как вычитание операнда из пустого значения
                    if (debug && debugFilter == null) {                                                  //debug+
                        lS_Oper1 = (lS_St.size() > 0) ? lS_St.pop() : "";
                        log.debug("-({}) ==> {}", lS_Oper1, lS_St.push(c_expr(lS_Oper1, "", CoreOperator.MINUS)));
                    } else {
                        // The left operand is "", which converts to 0, so the result is 0 minus
                        // the value. On an empty stack both operands are empty and the result is
                        // "".
                        lS_St.push(c_expr((lS_St.size() > 0) ? lS_St.pop() : "", "", CoreOperator.MINUS));
                    }
                } else {
                    // Both branches compute the same result; this one only adds logging. The first
                    // pop is the right operand, and a missing operand becomes "".
                    if (debug && debugFilter == null) {                                                  //debug+
                        lS_Oper1 = (lS_St.size() > 0) ? lS_St.pop() : "";
                        lS_Oper2 = (lS_St.size() > 0) ? lS_St.pop() : "";
                        log.debug("{} {} {} ==> {}", lS_Oper2, oper, lS_Oper1, lS_St.push(c_expr(lS_Oper1, lS_Oper2, oper)));
                    } else {
                        lS_St.push(c_expr((lS_St.size() > 0) ? lS_St.pop() : "", (lS_St.size() > 0) ? lS_St.pop() : "", oper));
                    }
                }

                if (stats) {                                                                                 // - Статистика
                    statistic_end(oper);
                    statistic_alien(CoreFunc.__CALCULATEM);
                }
            } else if (element instanceof ElementParameterComp) {
                statCountParameterComp.incrementAndGet();
                lS_St.push(((ElementParameterComp) element).getValue());
            } else if (element instanceof ElementGroup) {
                // Groups are not evaluated here. A unique key from the shared counter is pushed,
                // and the group's elements are stored under it in storageElements.
                String key = PREFIX_METADATA + Integer.toString(statCountGroup.incrementAndGet());
                lS_St.push(key);
                storageElements.put(key, ((ElementGroup) element).getElements());
            } else if (element instanceof ElementFormula) {
            // ничего не надо делать
            } else {
                throw new StopException(String.format("CalculateM: неподдерживаемый тип элемента '%s'", element.getClass().getName()));
            }
        }

        if (stats) statistic_end(CoreFunc.__CALCULATEM, "");
        // Values left below the top are ignored.
        if (lS_St.size() == 0) {
            return "$Error$";
        } else {
            return lS_St.peek();
        }
    }

    String CalculateM(List<Element> elements, Map<String, String> colMap) {
        // Component values from colMap are bound into the elements before evaluation; a null map
        // skips binding.
        if (colMap != null) CoreFactory.setComp(elements, colMap);

        if (debug && debugFilter == null) {
            StringBuilder sb = null;
            if (colMap != null) {
                sb = new StringBuilder();
                sb.append('[');

                for (String name : CoreFactory.getCompName(elements)) {
                    if (sb.length() > 1) sb.append(',');
                    sb.append("comp_".concat(name)).append('=').append(colMap.getOrDefault(name, "null"));
                }

                sb.append(']');
            }

            log.debug("CalculateM: elements={}, scode={}; colMap={}",
                elements, CoreFactory.getFormula(elements).getScode(), colMap == null ? "null" : sb.toString());
        }

        return CalculateM(elements);
    }

    String CalculateM(List<Element> elements, Map<String, String> colMap, String date, String kds) {
        // kds and the date are set on dataModel before evaluation.
        dataModel.setKds(kds);
        dataModel.setDt(date);
        return CalculateM(elements, colMap);
    }

    private String CalculateM(List<Element> elements, Map<String, String> colMap, CoreFunc coreFuncAlien) {
        try {
            if (stats) statistic_begin();
            return CalculateM(elements, colMap);
        } finally {
            if (stats) statistic_alien(coreFuncAlien);
        }
    }

    private String CalculateM_NoJDebug(List<Element> elements, Map<String, String> colMap, CoreFunc coreFuncAlien) {
        // CtrlDebug is cleared only for this evaluation and restored in finally, also on
        // exception.
        boolean CtrlDebugOriginal = CtrlDebug;

        try {
            CtrlDebug = false;
            return CalculateM(elements, colMap, coreFuncAlien);
        } finally {
            CtrlDebug = CtrlDebugOriginal;
        }
    }

    private String CalculateM2(List<Element> elements, Map<String, String> colMap, String strcode, String keyr) {
        CoreFactory.setComp(elements, colMap, strcode, keyr);
        return CalculateM(elements);
    }

    private String CalculateM(String formula, Map<String, String> hMap) {
        return CalculateM(parseOrGet(formula), hMap);
    }

    private String CalculateM(String formula, Map<String, String> hMap, CoreFunc coreFuncAlien) {
        try {
            if (stats) statistic_begin();
            return CalculateM(formula, hMap);
        } finally {
            if (stats) statistic_alien(coreFuncAlien);
        }
    }
    //#endregion
    //#region c_expr
    private static String getDoubleValue(double value) {
        // -0.0 also equals 0, so both print "0". "%f" with Locale.ENGLISH always gives a point and
        // six decimals, e.g. 1.0/3 is formatted as "0.333333" before zRoundStr.
        return (value == 0) ? "0" : zRoundStr(String.format(Locale.ENGLISH, "%f", value));
    }

    private String getBigDecimalValue(BigDecimal value) {
        // Rounds only when the value has more decimals than PrecFlag. With PrecFlag 2, 1.23456
        // becomes 1.23 and 1.5 is left untouched.
        if (PrecFlag != -1 && PrecFlag < value.scale()) {
            value = value.setScale(PrecFlag, RoundingMode.HALF_UP);
        }

        // With PrecFlag 0 the scale is kept; otherwise 1.50 prints as "1.5". toPlainString avoids
        // exponent form, so a stripped 100 (1E+2) still prints "100".
        if (PrecFlag != 0) {
            value = value.stripTrailingZeros();
        }

        return value.toPlainString();
    }

    /**
     * Holds one operand as a long or as a double/BigDecimal, with bLongValue saying which. The
     * setters leave the other fields stale, so call getDoubleValue only after a double conversion
     * and getBigDecimalValue only after a BigDecimal one.
     */
    private class CExprValue {
        long longValue;
        double doubleValue;
        BigDecimal bdValue;
        boolean bLongValue;
    
        void SetValue(long value) {
            longValue = value;
            bLongValue = true;
        }
    
        void SetValue(double value) {
            doubleValue = value;
            bLongValue = false;
        }
    
        void SetValue(BigDecimal value) {
            bdValue = value;
            bLongValue = false;
        }
    
        double getDoubleValue() {
            return bLongValue ? longValue : doubleValue;
        }
    
        BigDecimal getBigDecimalValue() {
            if (bLongValue) {
                if (longValue == 0) {
                    return BigDecimal.ZERO;
                } else if (longValue == 1) {
                    return BigDecimal.ONE;
                } else {
                    return new BigDecimal(longValue);
                }
            } else {
                return bdValue;
            }
        }
    }    

    /**
     * Scratch state reused by every c_expr call; each call overwrites these fields and
     * c_expr_error.
     */
    private CExprValue c_expr_value1 = new CExprValue();
    private CExprValue c_expr_value2 = new CExprValue();
    private boolean c_expr_error;

    /**
     * An empty string converts to 0, so a missing operand acts as zero, and "0" and "1" skip
     * parsing. c_expr_error is reset on every call and is set only for non-decimal text.
     */
    private void c_expr_convert(String value, CExprValue result, boolean isDouble, boolean bTryLong) {
        c_expr_error = false;

        switch (value.length()) {
            case 0:
                result.SetValue(0L);
                return;
            case 1: {
                switch (value.charAt(0)) {
                    case '0':
                        result.SetValue(0L);
                        return;
                    case '1':
                        result.SetValue(1L);
                        return;
                }
                break;
            }
        }

        if (StringUtils.isDecimal(value)) {
            if (isDouble) {
                if (bTryLong && StringUtils.isInteger(value, 18)) {
                    result.SetValue(Long.parseLong(value));
                } else {
                    result.SetValue(Double.parseDouble(value));
                }
            } else {
                // In BigDecimal mode bTryLong has no effect: only "", "0" and "1" become longs, so
                // the long-long path is taken only for those operands.
                result.SetValue(new BigDecimal(value));
            }
        } else {
            c_expr_error = true;
        }
    }

    /**
     * Operands arrive right operand first: oper1 was popped first and is the right side, oper2 is
     * the left side. So MINUS computes oper2 - oper1, and c_expr("3", "10", MINUS) means 10 - 3.
     */
    private String c_expr(String oper1, String oper2, CoreOperator oper) {
        /*
        - если 1 и 2 оба числа, то использовать тип Double.
        - если один из операндов строка, то для '+' возвращать конкатенацию.
        - определяется как идет операция с числами - если PrecFlag==-1, то работаем с числами Double иначе BigDecimal ограниченностью по Prec
        */
        statCountOperator.incrementAndGet();

        // Concatenation skips number parsing. The left operand goes first and the result is
        // wrapped in single quotes.
        if (CoreOperator.CONCAT.equals(oper)) {
            return "'" + zRemS(oper2) + zRemS(oper1) + "'";
        }

        // Two empty operands count as equal. Arithmetic on them yields an empty string, non-strict
        // comparisons "1", and strict comparisons and inequality "0".
        if (oper1.length() + oper2.length() == 0)
        {
            switch (oper) {
                case PLUS:
                case MINUS:
                case DIVISION:
                case MULTIPLICATION: 
                case DEGREE: return "";
                case EQUAL:
                case GREATER_AND_EQUAL:
                case LESS_AND_EQUAL: return "1";
                case GREATER:
                case LESS:
                case NON_EQUAL:
                case NON_EQUAL2: return "0";
                default:
                break;
            }
        }

        // PrecFlag -1 selects double arithmetic. Any other value selects BigDecimal, with PrecFlag
        // as the number of decimals.
        if (PrecFlag == -1) {
            c_expr_convert(oper1, c_expr_value1, true, true);

            if (!c_expr_error) {
                // The second operand is tried as a long only if the first became one. A fractional
                // first operand therefore sends both operands down the non-long path.
                c_expr_convert(oper2, c_expr_value2, true, c_expr_value1.bLongValue);

                if (!c_expr_error) {
                    // c_exprt_long receives only the operator. A null from it, like any numeric
                    // case not returned below, ends in the error message at the bottom.
                    if (c_expr_value1.bLongValue && c_expr_value2.bLongValue) {
                        String result = c_exprt_long(oper);
                        if (result != null) {
                            return result;
                        }
                    } else {
                        double doper1 = c_expr_value1.getDoubleValue();
                        double doper2 = c_expr_value2.getDoubleValue();

                        switch (oper) {
                            case PLUS: return getDoubleValue(doper1 + doper2);
                            case MINUS: return getDoubleValue(doper2 - doper1);
                            case DIVISION:
                                // Division by zero yields "0", or "-0" for a negative dividend,
                                // instead of an infinity or an error.
                                if (doper1 != 0) {
                                    if (doper2 == 0) {
                                        return "0";
                                    } else {
                                        return getDoubleValue(doper2 / doper1);
                                    }
                                } else {
                                    return (doper2 < 0) ? "-0" : "0";
                                }
                            case MULTIPLICATION: return getDoubleValue(doper2 * doper1);
                            case DEGREE: return getDoubleValue(Math.pow(doper2, doper1));
                            case EQUAL: return (doper2 == doper1) ? "1" : "0";
                            case GREATER_AND_EQUAL: return (doper2 >= doper1) ? "1" : "0";
                            case LESS_AND_EQUAL: return (doper2 <= doper1) ? "1" : "0";
                            case GREATER: return (doper2 > doper1) ? "1" : "0";
                            case NON_EQUAL:
                            case NON_EQUAL2: return (doper2 != doper1) ? "1" : "0";
                            case LESS: return (doper2 < doper1) ? "1" : "0";
                            case BIT_AND:
                            case BIT_OR: {
                                long loper1 = (long) doper1;
                                long loper2 = (long) doper2;

                                // The sum test detects fractional parts. For 1.5 and 0 the doubles
                                // sum to 1.5 but the truncated longs sum to 1, so the case breaks
                                // out and ends as "$Error$".
                                if (doper1 + doper2 == loper1 + loper2) { // в аргументах могли быть дробные части
                                    // Only two operands that are each 0 or 1 get a logical AND.
                                    // Any other pair falls through to the OR test, so 2 AND 1
                                    // gives 2|1 = 3 and therefore "0". The result is "1" only when
                                    // the OR is exactly 1.
                                    if (oper == CoreOperator.BIT_AND && (loper1 == 1 || loper1 == 0) && (loper2 == 1 || loper2 == 0)) {
                                        return (loper1 & loper2) == 1 ? "1" : "0";
                                    }
                                    return (loper1 | loper2) == 1 ? "1" : "0";
                                }
                                break;
                            }
                            default:
                            break;
                        }
                    }
                }
            }
        } else {
            c_expr_convert(oper1, c_expr_value1, false, true);

            if (!c_expr_error) {
                c_expr_convert(oper2, c_expr_value2, false, c_expr_value1.bLongValue);

                if (!c_expr_error) {
                    if (c_expr_value1.bLongValue && c_expr_value2.bLongValue) {
                        String result = c_exprt_long(oper);
                        if (result != null) {
                            return result;
                        }
                    } else {
                        BigDecimal a = c_expr_value1.getBigDecimalValue();
                        BigDecimal b = c_expr_value2.getBigDecimalValue();

                        switch (oper) {
                            case PLUS: return getBigDecimalValue(b.add(a));
                            case MINUS: return getBigDecimalValue(b.subtract(a));
                            case DIVISION:
                                if (a.signum() != 0) {
                                    if (b.signum() == 0) {
                                        return "0";
                                    } else {
                                        // The quotient keeps PrecFlag decimals, e.g. with PrecFlag
                                        // 2, 1/3 becomes 0.33.
                                        return getBigDecimalValue(b.divide(a, PrecFlag, RoundingMode.HALF_UP));
                                    }
                                } else {
                                    return (b.signum() < 0) ? "-0" : "0";
                                }
                            case MULTIPLICATION: return getBigDecimalValue(b.multiply(a));
                            // The power is computed to 50 significant digits and then rounded to
                            // PrecFlag by getBigDecimalValue.
                            case DEGREE: return getBigDecimalValue(BigDecimalMath.pow(b, a, MATHCONTEXT_PRECISION));
                            case EQUAL: return (b.compareTo(a) == 0) ? "1" : "0";
                            case GREATER_AND_EQUAL: return (b.compareTo(a) >= 0) ? "1" : "0";
                            case LESS_AND_EQUAL: return (b.compareTo(a) <= 0) ? "1" : "0";
                            case GREATER: return (b.compareTo(a) > 0) ? "1" : "0";
                            case NON_EQUAL:
                            case NON_EQUAL2: return (b.compareTo(a) == 0) ? "0" : "1";
                            case LESS: return (b.compareTo(a) < 0) ? "1" : "0";
                            case BIT_AND:
                            case BIT_OR: {
                                // Precision 1 with scale 0 admits only single-digit integers.
                                // Values like 10 or 0.5 break out and end as "$Error$".
                                if (a.precision() == 1 && a.scale() == 0 && b.precision() == 1 && b.scale() == 0) {
                                    long loper1 = a.longValue();
                                    long loper2 = b.longValue();

                                    if (oper == CoreOperator.BIT_AND && (loper1 == 1 || loper1 == 0) && (loper2 == 1 || loper2 == 0)) {
                                        return (loper1 & loper2) == 1 ? "1" : "0";
                                    }
                                    return (loper1 | loper2) == 1 ? "1" : "0";
                                }
                                break;
                            }
                            default:
                            break;
                        }
                    }
                }
            }
        }

        // Reached on a non-numeric operand, or on any numeric case that returned nothing above.
        // Text operands support only concatenation and (in)equality; every other operator is
        // reported through MakeMessage.
        if (c_expr_error) {
            String oper1rs = zRemS(oper1);
            String oper2rs = zRemS(oper2);

            switch (oper) {
                case PLUS: return oper2rs + oper1rs;
                case EQUAL: return oper2rs.equals(oper1rs) ? "1" : "0";
                case NON_EQUAL:
                case NON_EQUAL2: return oper2rs.equals(oper1rs) ? "0" : "1";
                default:
                break;
            }
        }

        MakeMessage(String.format("Ошибка операции '%s' '%s' '%s'", oper2, oper, oper1), "c_expr");
        return "$Error$";
    }

    //#endregion
}
