/*
 * Lists the formula operators, each with a priority and the text used for it in formulas, and maps
 * a token back to its constant. Priorities rise from the braced keywords (0 and 1) through
 * comparisons (2), the open bracket (3), the delimiter (4), additive operators (5), multiplicative
 * ones (6) and the exponent (7) to unary minus (8). Operators that share a priority, such as PLUS,
 * MINUS and CONCAT, are ranked equally by anything that compares getPriority.
 */
package ru.ixravik.delta.core.engine;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Перечень используемых операторов
 */
@JsonSerialize(using = CoreOperatorSerializer.class)
public enum CoreOperator {
    BIT_OR(0, "{or}"),
    BIT_AND(1, "{and}"),
    GREATER(2, ">"),
    GREATER_AND_EQUAL(2, ">="),
    LESS(2, "<"),
    LESS_AND_EQUAL(2, "<="),
    EQUAL(2, "="),
    NON_EQUAL(2, "<>"),
    NON_EQUAL2(2, "!="),
    OPEN_BRACKET(3, "("),
    DELIM(4, "\\"),
    PLUS(5, "+"),
    MINUS(5, "-"),
    CONCAT(5, "||"),
    MULTIPLICATION(6, "*"),
    DIVISION(6, "/"),
    DEGREE(7, "^"),
    /**
     * get never returns UNARY_MINUS: its one-character text has no case in the character switch
     * and falls to default.
     */
    UNARY_MINUS(8, "±");

    private final int priority;
    private final String text;
    /**
     * One above the highest operator priority, which is UNARY_MINUS at 8.
     */
    final static int PRIORITY_DEFAULT = 9;

    @Override
    public String toString() {
        return text;
    }

    boolean isUnary() {
        return equals(UNARY_MINUS);
    }

    static int size() {
        return values().length;
    }

    /**
     * Dispatches on token length first. Single characters go through a character switch, and
     * longer tokens are compared with the constants' own text, so "<>" and "!=" map to distinct
     * constants of equal priority. A null token, an unknown text or a length of 3 or above 5 gives
     * null.
     */
    static CoreOperator get(String token) {
        if (token == null)
            return null;
        switch (token.length()) {
            case 1:
                switch (token.charAt(0)) {
                    case '(':
                        return OPEN_BRACKET;
                    case '*':
                        return MULTIPLICATION;
                    case '+':
                        return PLUS;
                    case '-':
                        return MINUS;
                    case '/':
                        return DIVISION;
                    case '<':
                        return LESS;
                    case '=':
                        return EQUAL;
                    case '>':
                        return GREATER;
                    case '\\':
                        return DELIM;
                    case '^':
                        return DEGREE;
                    default:
                        return null;
                }
            case 2:
                if (token.equals(CoreOperator.CONCAT.text)) {
                    return CoreOperator.CONCAT;
                } else if (token.equals(CoreOperator.NON_EQUAL.text)) {
                    return CoreOperator.NON_EQUAL;
                } else if (token.equals(CoreOperator.NON_EQUAL2.text)) {
                    return CoreOperator.NON_EQUAL2;
                } else if (token.equals(CoreOperator.GREATER_AND_EQUAL.text)) {
                    return CoreOperator.GREATER_AND_EQUAL;
                } else if (token.equals(CoreOperator.LESS_AND_EQUAL.text)) {
                    return CoreOperator.LESS_AND_EQUAL;
                }
                break;
            // Lengths 4 and 5 can only match the braced keywords "{or}" and "{and}" respectively.
            case 4:
                if (token.equals(CoreOperator.BIT_OR.text)) {
                    return CoreOperator.BIT_OR;
                }
                break;
            case 5:
                if (token.equals(CoreOperator.BIT_AND.text)) {
                    return CoreOperator.BIT_AND;
                }
                break;
        }
        return null;
    }

    CoreOperator(final int priority, final String text) {
        this.priority = priority;
        this.text = text;
    }

    int getPriority() {
        return priority;
    }
}
