/*
 * Text setting on top of ValueBase, with the value type fixed to STRING; the value starts as ""
 * and visible as true. The shorter constructors fill the rest with ViewType.INPUT unless a view is
 * given, plus size 0, disabled false, and empty pattern and error text.
 */
package ru.ixravik.delta.psd.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.psd.profile.model.enums.ValueType;
import ru.ixravik.delta.psd.profile.model.enums.ViewType;

@Schema(description = "Строковое значение")
public class StringValue extends ValueBase {

    private String value = "";
    private Boolean visible = true;

    public StringValue(String title, String tooltip, Boolean required
            , ViewType viewType , int size, Boolean disabled
            , String regex, String error)
    {
        super(title,tooltip, required, ValueType.STRING, viewType,size,disabled, regex ,error);
    }

    public StringValue(String title, String tooltip, Boolean required) {
        super(title,tooltip, required, ValueType.STRING, ViewType.INPUT, 0, false, "", "");
    }

    public StringValue(String title, String tooltip, Boolean required, ViewType viewType) {
        super(title,tooltip, required, ValueType.STRING, viewType, 0, false, "", "");
    }

    /**
     * The pattern and error text are passed on as ValueBase's regex and error.
     */
    public StringValue(String title, String tooltip, Boolean required, String pattern, String error) {
        super(title,tooltip, required, ValueType.STRING, ViewType.INPUT, 0, false, pattern, error);
    }

    public String getValue() {
        return this.value;
    }

    public Boolean getVisible() {
        return this.visible;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setVisible(final Boolean visible) {
        this.visible = visible;
    }

    /**
     * Prints only value and visible and leaves out ValueBase's metadata.
     */
    public String toString() {
        return "StringValue(value=" + this.getValue() + ", visible=" + this.getVisible() + ")";
    }

    /**
     * Keeps the "" and true initial values.
     */
    public StringValue() {
    }
}
