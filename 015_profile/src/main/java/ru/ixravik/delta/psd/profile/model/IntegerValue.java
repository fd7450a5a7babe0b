/*
 * Integer setting that adds a value to ValueBase's metadata, with the value type fixed to INTEGER.
 */
package ru.ixravik.delta.psd.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.psd.profile.model.enums.ValueType;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

@Schema(description = "Целочисленное значение")
public class IntegerValue extends ValueBase {
    private Integer value;

    public IntegerValue(String title, String tooltip, Boolean required
            , ViewType viewType, int size, Boolean disabled
            , String regex, String error)
    {
        // Delegates to the full constructor with value 0, so an instance built without a value
        // starts at 0, not null.
        this(title,tooltip,required
                , viewType,size,disabled
                , regex ,error, 0);
    }


    public IntegerValue(String title, String tooltip, Boolean required
            , ViewType viewType, int size, Boolean disabled
            , String regex, String error
            , Integer value)
    {
        super(title,tooltip, required, ValueType.INTEGER, viewType, size, disabled, regex, error);
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

    public void setValue(final Integer value) {
        this.value = value;
    }

    /**
     * Passes nothing to the field, so unlike the other constructors the value stays null here.
     */
    public IntegerValue() {
    }
}
