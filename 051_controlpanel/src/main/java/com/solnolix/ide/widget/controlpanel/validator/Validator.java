/*
 * Declares a serializable check of one control item against its group and the whole model,
 * returning a boolean.
 */
package com.solnolix.ide.widget.controlpanel.validator;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;

import java.io.Serializable;

public interface Validator extends Serializable {
	boolean validate(ControlModel model, ControlGroup group, ControlItem item);
}
