/*
 * Declares a control panel view that is initialised with a parent View and a group, takes a
 * controller adapter, and registers and unregisters its controls with a listener View.
 */
package com.solnolix.ide.widget.controlpanel.view;

import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.mvc.view.View;

public interface ControlPanelView {
	void init(View parent, ControlGroup group);

	void setControllerAdapter(final ControlPanelControllerAdapter listener);

	public void unRegisterControls(final View listener);

	public void registerControls(final View listener);
}
