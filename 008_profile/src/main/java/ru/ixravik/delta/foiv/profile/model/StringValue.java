/*
 * Free-text string parameter for the profile form, with value defaulting to empty and visible to
 * true. Every constructor fixes the value type to STRING. They differ only in what the caller
 * supplies: the full form takes view type, size, disabled flag, regex and error text. The shorter
 * forms default to INPUT view (except the one taking a view), size 0 meaning no limit, enabled,
 * and empty regex and error.
 */
package ru.ixravik.delta.foiv.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import ru.ixravik.delta.foiv.profile.model.enums.ValueType;
import ru.ixravik.delta.foiv.profile.model.enums.ViewType;

/**
 * Тип параметра со строковым значением<br/><br/>
 *
 */
@Getter
@Setter
@ToString
@Schema(description = "Строковое значение")
public class StringValue extends ValueBase {

    private String value = "";
    private Boolean visible = true;


    public StringValue(String title, String tooltip, Boolean required, ViewType viewType, int size, Boolean disabled, String regex, String error) {
        super(title, tooltip, required, ValueType.STRING, viewType, size, disabled, regex, error);
    }

    public StringValue(String title, String tooltip, Boolean required) {
        super(title, tooltip, required, ValueType.STRING, ViewType.INPUT, 0, false, "", "");
    }

    public StringValue(String title, String tooltip, Boolean required, ViewType viewType) {
        super(title, tooltip, required, ValueType.STRING, viewType, 0, false, "", "");
    }

    /**
     * Use this form when the input needs a format check; regex and error are passed through while
     * the view stays INPUT.
     */
    public StringValue(String title, String tooltip, Boolean required, String regex,  String error) {
        super(title, tooltip, required, ValueType.STRING, ViewType.INPUT, 0, false, regex, error);
    }

    /**
     * Пустой конструктор для преобразования из JSON
     */
    public StringValue() {
    }

}
