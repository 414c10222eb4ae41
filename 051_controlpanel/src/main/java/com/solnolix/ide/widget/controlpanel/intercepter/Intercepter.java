package com.solnolix.ide.widget.controlpanel.intercepter;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;

import java.io.Serializable;

/**
 * Intercepter is needed to extend the standard behavior during the change model
 * property value. When
 * <Code>ControlModel.populate(String attributeName, Object newValue)</Code> is
 * called, each intercepter of the control item can modify the value before it
 * is assigned.
 */

public interface Intercepter extends Serializable {
	/**
	 * Intercept method is called when
	 * <Code>ControlModel.populate(String attributeName, Object newValue)</Code>
	 * executed. <Code>newValue</Code> can be returned "as is", can be modified
	 * or can be a "totally" other value.
	 * 
	 * @param controlModel
	 *            control panel model
	 * @param controlGroup
	 *            control group. Can be <Code>null</Code>.
	 * @param controlItem
	 *            control item. Always is NOT <Code>null</Code>.
	 * @param oldValue
	 *            old value set in the control panel.
	 * @param newValue
	 *            new value to set up
	 * @return Returns the value to set, modified or not.
	 */
	public Object intercept(ControlModel controlModel,
			ControlGroup controlGroup, ControlItem controlItem,
			Object oldValue, Object newValue);
}
