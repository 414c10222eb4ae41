/*
 * Declares setup that builds the component list for a control group and may throw.
 */
package com.solnolix.ide.widget.controlpanel.view;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;

import java.util.List;

public interface ControlPanelSettings<C> {
	List<C> init(final ControlGroup group) throws Exception;
}
