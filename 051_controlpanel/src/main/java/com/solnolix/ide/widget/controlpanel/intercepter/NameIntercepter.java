package com.solnolix.ide.widget.controlpanel.intercepter;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.Utils;

import java.beans.PropertyChangeEvent;

/**
 * The <Code>NameIntercepter</Code> checks if the group name is unique among
 * the groups of the model. If it is, the group is renamed, otherwise the old
 * value is kept.
 */

public class NameIntercepter implements Intercepter {

	/**
	 * {@inheritDoc}
	 */
	public Object intercept(ControlModel controlModel,
			ControlGroup controlGroup, ControlItem controlItem,
			Object oldValue, Object newValue) {
		// Without a group there is nothing to rename, so the value passes through unchanged.
		if (controlGroup != null) {
			if (nameExists(controlModel, controlGroup, newValue.toString())) {
				DefaultOptionsHandler.instance().handleOptions(
						null,
						ControlPanelResource.NAME_ALREADY_EXISTS.getValue(),
						1, null);

				// With no usable old value, the group's current name is returned instead.
				if (Utils.isNothing(oldValue))
					oldValue = controlGroup.getName();

				return oldValue;
			} else {
				// The group is renamed at once, and a groups change event is fired so that
				// anything listing group names picks up the new one.
				controlGroup.setName(newValue.toString());
				controlModel.propertyChange(new PropertyChangeEvent(this,
						controlModel.getGroupsAttrName(), null, controlModel
								.getControlGroups()));
			}
		}

		return newValue;
	}

	/**
	 * Checks for the name exists in the model.
	 * 
	 * @param controlModel
	 *            control panel model
	 * @param group
	 *            group
	 * @param newName
	 *            new name
	 * @return true if name exists and false if not
	 */
	private boolean nameExists(ControlModel controlModel, ControlGroup group, String newName) {
		// An empty name never counts as a duplicate.
		if (Utils.isNothing(newName))
			return false;

		for (ControlGroup controlGroup : controlModel.getControlGroups()) {
			// Case and surrounding spaces are ignored, and the group being renamed is skipped. For
			// example, " Main" collides with another group named "main".
			if (group != controlGroup	&& controlGroup.getName().trim()	.equalsIgnoreCase(newName.trim()))
				return true;
		}

		return false;
	}
}
