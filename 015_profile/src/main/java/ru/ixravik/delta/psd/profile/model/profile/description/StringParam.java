package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Описание строкового параметра плагина для отображения на форме
 */
@Data
@NoArgsConstructor
public class StringParam {
    private NodeType nodeType = NodeType.VALUE;
    private ParamType type = ParamType.STRING;
    private String value;
    private String title;
    private boolean required;
    private ParamPresType presType;
    /** максимальная длина значения, 0 - без ограничения */
    private int size;
    private boolean disabled;
    /** шаблон проверки значения и текст ошибки при несоответствии */
    private String regex;
    private String error;

    public StringParam(String value, String title, boolean required, ParamPresType presType,
            int size, boolean disabled, String regex, String error) {
        this.value = value;
        this.title = title;
        this.required = required;
        this.presType = presType;
        this.size = size;
        this.disabled = disabled;
        this.regex = regex;
        this.error = error;
    }

    public StringParam(String value, String title, boolean required, ParamPresType presType) {
        this(value, title, required, presType, 0, false, "", "");
    }

    /**
     * Необязательное однострочное поле ввода без проверки значения
     */
    public static StringParam getDefInput(String value, String title) {
        return new StringParam(value, title, false, ParamPresType.INPUT);
    }

    /**
     * Обязательное однострочное поле ввода с проверкой значения
     */
    public static StringParam getDefInputRequired(String value, String title, String regex, String error) {
        return new StringParam(value, title, true, ParamPresType.INPUT, 0, false, regex, error);
    }
}
