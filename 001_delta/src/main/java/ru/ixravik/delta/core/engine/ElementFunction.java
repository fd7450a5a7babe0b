/*
 * Parsed function call. It wraps a CoreFunc together with the name as written in the script and
 * its offset in the formula text, and it may override the parameter count for variable-arity
 * functions.
 */
package ru.ixravik.delta.core.engine;

import java.util.List;

public class ElementFunction extends Element {

    private final CoreFunc coreFunc;
    private final String funcNameScript;
    private final int pos;
    /**
     * Null until setParamCount is called; getParamCount falls back to the function's own count
     * while it is null.
     */
    private Integer paramCount;
    private boolean skipResult;

    @Override
    public String getName() {
        return coreFunc.toString();
    }

    boolean equals(CoreFunc coreFunc) {
        return this.coreFunc.equals(coreFunc);
    }

    int ordinal() {
        return coreFunc.ordinal();
    }

    /**
     * Throws IllegalArgumentException for fixed-arity functions, whose count stays that of the
     * CoreFunc.
     */
    void setParamCount(int paramCount) {
        if (!coreFunc.isUnlimitedParams()) {
            throw new IllegalArgumentException("Только для функций с переменным числом параметров");
        }
        this.paramCount = paramCount;
    }

    public int getParamCount() {
        return paramCount != null ? paramCount : coreFunc.getParamCount();
    }

    /**
     * Expects the formula element last in the list and formats this call's offset against it, for
     * example "строка=2; столбец=5;". An empty list, or any other kind of element in last place,
     * throws IllegalArgumentException.
     */
    public String getPos(List<Element> elements) {
        if (elements.size() == 0) {
            throw new IllegalArgumentException("Список элементов пуст");
        }
        Element element = elements.get(elements.size() - 1);
        if (element instanceof ElementFormula) {
            return ((ElementFormula) element).getPosition(pos);
        }
        throw new IllegalArgumentException("Отсутствует информация о формуле");
    }

    ElementFunction(final CoreFunc coreFunc, final String funcNameScript, final int pos) {
        this.coreFunc = coreFunc;
        this.funcNameScript = funcNameScript;
        this.pos = pos;
    }

    public CoreFunc getCoreFunc() {
        return coreFunc;
    }

    public String getFuncNameScript() {
        return funcNameScript;
    }

    public int getPos() {
        return pos;
    }

    void setSkipResult(final boolean skipResult) {
        this.skipResult = skipResult;
    }

    public boolean isSkipResult() {
        return skipResult;
    }

}
