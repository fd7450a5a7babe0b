/*
 * Control-result statuses, each pairing a numeric id with a description; the parse overloads map
 * text or Integer ids back to a constant and fall back to a default otherwise.
 */
package ru.ixravik.delta.core.data;

/**
 * Результат контроля
 */
public enum FormStatus {
    NO(0, "Невозможно определить результат контроля"),
    RED(1, "Выявлены ошибки!"),
    GREEN(2, "Ошибок не выявлено"),
    YELLOW(3, "Выявлены предупреждения");


    private final int id;
    private final String name;

    @Override
    public String toString() {
        // Renders the numeric id rather than the name, so GREEN prints "2", which parse reads
        // back.
        return String.valueOf(Integer.valueOf(id));
    }

    public static FormStatus parse(String text, FormStatus defaultFormStatus) {
        if (text == null || text.isEmpty())
            return defaultFormStatus;

        // Non-numeric text such as "abc" throws NumberFormatException here instead of returning
        // the default.
        return parse(Integer.valueOf(text), defaultFormStatus);
    }

    public static FormStatus parse(String text) {
        return parse(text, FormStatus.NO);
    }

    public static FormStatus parse(Integer id, FormStatus defaultFormStatus) {
        // A null id, or one with no matching constant such as 7, yields the default.
        if (id != null)
            for (FormStatus s : FormStatus.values())
                if (s.getId() == id.intValue())
                    return s;

        return defaultFormStatus;
    }

    public static FormStatus parse(Integer id) {
        return parse(id, FormStatus.NO);
    }

    FormStatus(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
