/*
 * Singleton element for an open bracket, named "(". The private constructor leaves ELEMENT as its
 * only instance.
 */
package ru.ixravik.delta.core.engine;

class ElementBracket extends Element {
    static final Element ELEMENT = new ElementBracket();

    @Override
    public String getName() {
        return "(";
    }

    private ElementBracket() {
    }
}
