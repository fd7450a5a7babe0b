/*
 * Tracks bracket nesting while a formula is parsed. Each push adds a stack entry, which carries a
 * start position only when one is given, and pop returns that position or -1. A comma can be
 * flagged at the current level, and check then reports through the supplied error callback that a
 * function name is required.
 */
package ru.ixravik.delta.core.engine;

import java.util.Stack;

/**
 * Уровни скобок: определение параметров для функций
 */
class BracketLevel {
    private static final String FUNCTION_NAME_REQUIRED = "Требуется имя функции";

    private final IError errors;
    private final Stack<Data> stack = new Stack<>();
    private Data current;
    /**
     * Counts pushes minus pops separately from the stack, so it still drops when pop finds the
     * stack empty and can go below zero.
     */
    private int level = 0;

    void push(int pos) {
        level++;
        stack.push(current = pos >= 0 ? new Data(pos) : null);
    }

    void push() {
        push(-1);
    }

    int pop() {
        level--;
        if (stack.size() > 0) {
            Data popped = stack.pop();
            current = stack.isEmpty() ? null : stack.peek();
            if (popped != null) {
                return popped.position;
            }
        }
        return -1;
    }

    void setComma() {
        if (current != null) {
            current.comma = true;
        }
    }

    void check(String requiredName) {
        if (current != null && current.comma) {
            errors.save(FUNCTION_NAME_REQUIRED, requiredName);
        }
    }

    BracketLevel(final IError errors) {
        this.errors = errors;
    }

    interface IError {
        void save(String message, String name);
    }

    private class Data {
        final int position;
        boolean comma;

        public Data(final int position) {
            this.position = position;
        }
    }

    int getLevel() {
        return level;
    }

}
