/*
 * Switch-style value that is always required, has size 0 and empty regex and error text, and
 * carries a visibility flag alongside its Boolean value.
 */
package ru.ixravik.delta.foiv.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.foiv.profile.model.enums.ValueType;
import ru.ixravik.delta.foiv.profile.model.enums.ViewType;

@Schema(description = "Значение переключатель")
public class BooleanValue extends ValueBase {
    private Boolean value;
    /**
     * Starts true even through the no-argument constructor, where value itself stays null.
     */
    private Boolean visible = true;

    /**
     * The primitive argument is boxed, so this path never stores a null value.
     */
    public BooleanValue(boolean value, String title, String tooltip, boolean disabled) {
        super(title, tooltip, true, ValueType.BOOLEAN, ViewType.SWITCH, 0, disabled, "", "");
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setValue(final Boolean value) {
        this.value = value;
    }

    public void setVisible(final Boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "BooleanValue(value=" + this.getValue() + ", visible=" + this.getVisible() + ")";
    }

    public BooleanValue() {
        super();
    }
}
