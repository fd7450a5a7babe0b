/*
 * Named comp parameter whose value starts empty and is filled in by setValue. toString shows it as
 * comp_ followed by the name, with "->value" appended only once the value is non-empty.
 */
package ru.ixravik.delta.core.engine;

public class ElementParameterComp extends Element {
    static final String EMPTY_VALUE = "";
    public static final String PREFIX = "comp_";
    private final String name;
    private String value = EMPTY_VALUE;

    @Override
    public String toString() {
        String result = PREFIX + getName();
        if (value.length() > 0) {
            result += "->" + value;
        }
        return result;
    }

    ElementParameterComp(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    void setValue(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
