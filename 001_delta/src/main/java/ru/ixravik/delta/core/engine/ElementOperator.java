/*
 * Expression element wrapping one CoreOperator, exposing its text as the name and its priority for
 * ordering against other elements.
 */
package ru.ixravik.delta.core.engine;

public class ElementOperator extends Element {
    private final CoreOperator oper;

    @Override
    public String getName() {
        return oper.toString();
    }

    @Override
    public int getPriority() {
        return oper.getPriority();
    }

    int ordinal() {
        return oper.ordinal();
    }

    ElementOperator(final CoreOperator oper) {
        this.oper = oper;
    }

    public CoreOperator getOper() {
        return oper;
    }
}
