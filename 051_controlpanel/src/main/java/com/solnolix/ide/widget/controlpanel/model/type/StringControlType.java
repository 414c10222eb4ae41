/*
 * Describes the base string-valued control with TextConstraints. ListControlType and
 * RichTextControlType pass their own type name through the protected constructor, which sets up
 * the same empty value and constraints.
 */
package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ui.common.TextConstraints;

public class StringControlType extends ControlType<String, TextConstraints> {
	public static final String STRING_TYPE = "string";

	public StringControlType() {
		super(STRING_TYPE);

		setValue(new ControlValue<String>());
		setControlConstraints(new TextConstraints());
	}

	/**
	 * Both constructors must create the value and constraints so that subclasses start in the same
	 * state as a plain string control.
	 */
	protected StringControlType(final String type) {
		super(type);

		setValue(new ControlValue<String>());
		setControlConstraints(new TextConstraints());
	}

	@Override
	public int getDefaultPrefY() {
		return 21;
	}

	@Override
	public void setDefaultValue(final String value) {
		if (value == null)
			return;

		// Because null input returns early, the previous default is kept rather than cleared.
		_defaultValue = value;
	}

	@Override
	public void setValue(final String value) {
		final ControlValue<String> cv = new ControlValue<String>();
		cv.setValue(null);

		if (value != null)
			cv.setValue(value);

		setValue(cv);
	}
}
