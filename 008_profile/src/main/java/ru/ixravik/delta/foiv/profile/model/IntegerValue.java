/*
 * Integer value type with the shared title, tooltip, validation and view settings, fixed to
 * ValueType.INTEGER.
 */
package ru.ixravik.delta.foiv.profile.model;

import io.swagger.v3.oas.annotations.media.Schema;

import ru.ixravik.delta.foiv.profile.model.enums.ValueType;
import ru.ixravik.delta.foiv.profile.model.enums.ViewType;

@Schema(description = "Целочисленное значение")
public class IntegerValue extends ValueBase {
    private Integer value;

    public IntegerValue(final String title,
                        final String tooltip,
                        final Boolean required,
                        final ViewType viewType,
                        final int size,
                        final Boolean disabled,
                        final String regex,
                        final String error) {
        super(title, tooltip, required, ValueType.INTEGER, viewType, size, disabled, regex, error);
        // Starts at 0 here, while the no-argument constructor leaves value null.
        this.value = 0;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Accepts null; BankDesc.setPar passes null when its text is missing or not a number,
     * replacing the starting 0.
     */
    public void setValue(final Integer value) {
        this.value = value;
    }

    public IntegerValue() {
        super();
    }
}
