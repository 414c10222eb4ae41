/*
 * Describes a control whose value is a Number constrained by NumberConstraints. String input is
 * converted with Double.valueOf, and text that does not parse is logged at level 3 instead of
 * being thrown.
 */
package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.resource.Resource;
import com.solnolix.ui.common.NumberConstraints;
import com.solnolix.util.log.Logger;

public class NumberControlType extends ControlType<Number, NumberConstraints> {
	public static final String NUMBER_TYPE = "number";

	public NumberControlType() {
		super(NUMBER_TYPE);

		setValue(new ControlValue<Number>());
		setControlConstraints(new NumberConstraints());
	}

	@Override
	public int getDefaultPrefY() {
		return 21;
	}

	@Override
	public void setDefaultValue(final String value) {
		if (value == null)
			return;

		try {
			// If the text fails to parse, the previous default stays, for example "1.5" gives 1.5
			// but "x" leaves the old value.
			_defaultValue = Double.valueOf(value);
		} catch (Exception ex) {
			Logger.log(3, this,
					Resource.ERROR_GENERAL.getValue(), ex);
		}
	}

	@Override
	public void setValue(final String value) {
		final ControlValue<Number> cv = new ControlValue<Number>();
		cv.setValue(null);

		if (value != null) {
			try {
				// "12" becomes 12.0, while unparseable text leaves the new ControlValue holding
				// null, and that value is still stored below.
				cv.setValue(Double.valueOf(value));
			} catch (Exception ex) {
				Logger.log(3, this,
						Resource.ERROR_GENERAL.getValue(), ex);
			}
		}

		setValue(cv);
	}
}
