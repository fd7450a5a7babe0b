package ru.ixravik.delta.psd.profile.model.profile.description;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Описание целочисленного параметра плагина для отображения на форме
 */
@Data
@NoArgsConstructor
public class IntegerParam {
    private NodeType nodeType = NodeType.VALUE;
    private ParamType type = ParamType.INTEGER;
    private Integer value;
    private String title;
    private boolean required;
    private ParamPresType presType;
    /** максимальная длина значения, 0 - без ограничения */
    private int size;
    private boolean disabled;
    /** шаблон проверки значения и текст ошибки при несоответствии */
    private String regex;
    private String error;

    public IntegerParam(Integer value, String title, boolean required, ParamPresType presType,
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
}
