package com.solnolix.ide.widget.controlpanel.controller;

import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.controlpanel.view.PropertiesDialogView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;

/**
 * The <Code>PropertiesDialogControllerAdapter</Code> is an extension of the
 * <Code>PropertiesPanelControllerAdapter</Code>.
 * <p>
 * The main purpose of this adapter is handling confirm and close buttons in the
 * dialog.
 * <p>
 * For more information check <code>ControlPanelControllerAdapter</code>
 * documentation.
 * 
 */
public class PropertiesDialogControllerAdapter extends
		PropertiesPanelControllerAdapter {
	/**
	 * Confirm and close action name.
	 */
	public static final String CONFIRM_AND_CLOSE_CMD = "confirmpropsdialog";

	/**
	 * Close action name.
	 */
	public static final String CLOSE_CMD = "closepropsdialog";

	/**
	 * Must be non-null by the time confirmAndClose runs; nothing checks it.
	 */
	private PropertiesCallback _callback;

	/**
	 * Creates an instance of <code>PropertiesDialogControllerAdapter</code>
	 * class.
	 * 
	 * @param data
	 *            input data used by the controller. Should never be
	 *            <code>null</code>.
	 * @param callback
	 *            The call back used to "send" results to the caller. Should
	 *            never be <code>null</code>.
	 */
	public PropertiesDialogControllerAdapter(PropertiesData data,
			PropertiesCallback callback) {
		super(data);

		_callback = callback;
	}

	/**
	 * {@inheritDoc}
	 */
	public void addControllerAdapters(View masterView) {
		// Unlike the base class, this registers no controls and does not initialise the controller
		// with the model.
		masterView.registerControllerAdapter(this);

		getControlPanelView().init(masterView, getModel().getSelectControlGroup());
	}

	/*
	 * Closes the dialog without passing the data to the callback.
	 */
	@ViewAction(name = CLOSE_CMD)
	public boolean close(Controller controller, Object source,
			String actionText) {
		((PropertiesDialogView) getControlPanelView()).dispose();

		// Nothing reaches the callback on this path, so edits made in the dialog are not reported.
		return true;
	}

	/*
	 * Closes the dialog and passes the data to the callback.
	 */
	@ViewAction(name = CONFIRM_AND_CLOSE_CMD)
	public boolean confirmAndClose(Controller controller, Object source,
			String actionText) {
		((PropertiesDialogView) getControlPanelView()).dispose();

		// The view is disposed before the callback receives the data, so the callback runs with
		// the dialog already gone.
		_callback.setData(getData());

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void init(View masterView) {
		// Replaces the base init: the model is neither added to the master model nor registered.
		addControllerAdapters(masterView);
	}
}
