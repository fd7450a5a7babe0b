/*
 * Lists the possible outcomes of a form check, each with a numeric id and a display text. toString
 * gives the id as text, and the parse overloads turn a string or an Integer id back into a
 * constant, falling back to a given default or to NO.
 */
package ru.ixravik.delta.core.data;

/**
 * <p>
 * Результат проверки формы.
 * </p>
 */


public enum FormStatus {
    NO(0,"Невозможно определить результат контроля")
    , RED(1,"Выявлены ошибки!")
    , GREEN(2, "Ошибок не выявлено")
    , YELLOW(3, "Выявлены предупреждения")
         ;


    /**
     * Returns the id rather than the name, so GREEN prints as "2" and parse("2") gives GREEN back.
     */
    @Override
    public String toString() {
        return String.valueOf(id);
    }

    /**
     * A null or empty string returns the default, and so does an unknown id such as "7". A
     * non-numeric string throws NumberFormatException from Integer.valueOf.
     */
    public static FormStatus parse(String str, FormStatus defaultFormState) {
        if (str != null && !str.isEmpty()) {
            int id = Integer.valueOf(str);
            for(FormStatus formState : values()) {
                if (formState.getId() == id) return formState;
            }
        }
        return defaultFormState;
    }

    public static FormStatus parse(String str) {
        return parse(str,NO);
    }

    public static FormStatus parse(Integer id, FormStatus defaultFormState) {
        if (id != null) {
            for(FormStatus formState : values()) {
                if (formState.getId() == id) return formState;
            }
        }
        return defaultFormState;
    }

    public static FormStatus parse(Integer id) {
        return parse(id,NO);
    }

    private final int id;
    private final String name;

    FormStatus(final int id,
               final String name
    ) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
