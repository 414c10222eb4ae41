package com.solnolix.ide.widget.controlpanel.controller;

import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesModelProvider;
import com.solnolix.mvc.controller.Controller;

/**
 * The <Code>PropertiesPanelControllerAdapter</Code> is an implementation of the
 * <Code>ControlPanelControllerAdapter</Code>. This class used to create a panel
 * that handle a list of properties and nothing more.
 * <p>
 * Basically, controller provide a set of properties in a form of a
 * <code>PropertiesData</code> class. To populate a model
 * <code>PropertiesModelProvider</code> is used.
 * <p>
 * For more information check <code>ControlPanelControllerAdapter</code>
 * documentation.
 * 
 */
public class PropertiesPanelControllerAdapter extends
		ControlPanelControllerAdapter {
	/**
	 * Held by reference. populate builds the model from it, and getData returns this same
	 * instance.
	 */
	private PropertiesData _data;

	/**
	 * Creates an instance of <code>PropertiesPanelControllerAdapter</code>
	 * class.
	 * 
	 * @param data
	 *            input data used by the controller. Should never be
	 *            <code>null</code>.
	 */
	public PropertiesPanelControllerAdapter(PropertiesData data) {
		_data = data;
	}

	/**
	 * Gets a set of properties used during the populate.
	 * 
	 * @return a set of properties used during the populate.
	 */
	public PropertiesData getData() {
		return _data;
	}

	/**
	 * {@inheritDoc}
	 */
	public void populate(Controller controller) throws Exception {
		PropertiesModelProvider modelProvider = new PropertiesModelProvider();

		// Each call builds a new model that replaces any earlier one. populate must run before
		// init, which uses the model.
		setModel(modelProvider.getControlModel(_data));
	}
}
