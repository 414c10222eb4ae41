/*
 * Describes a control whose value is a String and whose constraints are ListConstraints.
 * ControlComboBoxModel turns these constraints into selectable options.
 */
package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ui.common.ListConstraints;

public class SelectControlType extends ControlType<String, ListConstraints> {
	public static final String SELECT_TYPE = "select";

	public SelectControlType() {
		super(SELECT_TYPE);

		setValue(new ControlValue<String>());
		setControlConstraints(new ListConstraints());
	}

	@Override
	public int getDefaultPrefY() {
		return 21;
	}

	@Override
	public void setDefaultValue(final String value) {
		// A null default is ignored, so the previous default stays in place.
		if (value == null)
			return;

		_defaultValue = value;
	}

	@Override
	public void setValue(final String value) {
		// A new ControlValue is built on each call; null input still stores a value that holds
		// null.
		final ControlValue<String> cv = new ControlValue<String>();
		cv.setValue(null);

		if (value != null)
			cv.setValue(value);

		setValue(cv);
	}
}
