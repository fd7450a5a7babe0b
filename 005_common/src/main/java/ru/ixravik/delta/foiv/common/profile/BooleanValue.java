/*
 * Switch-style profile value holding a Boolean. The constructor fixes it as required, BOOLEAN,
 * SWITCH, size 0, with empty regex and error text.
 */
package ru.ixravik.delta.foiv.common.profile;

import ru.ixravik.delta.foiv.common.profile.enums.ValueType;
import ru.ixravik.delta.foiv.common.profile.enums.ViewType;

@lombok.Getter
@lombok.Setter
@lombok.ToString
public class BooleanValue extends ValueBase {
	
	private Boolean value;

	public BooleanValue(boolean value, String title, String tooltip, boolean disabled) {
		super(
			title,
			tooltip,
			true,
			ValueType.BOOLEAN, 
				ViewType.SWITCH, 
				0, 
				disabled, 
				"",
				""
			);
		this.value = value;
	}

	public BooleanValue() {}
}
