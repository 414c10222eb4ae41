/*
 * Declares a list view that reports the currently selected control group.
 */
package com.solnolix.ide.widget.controlpanel.view;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;

public interface ControlPanelList {
	ControlGroup getSelectedGroup();
}
