package com.solnolix.ide.widget.controlpanel.controller;

import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;

/**
 * Interface used as a callback when show a properties dialog.
 */

public interface PropertiesCallback {
	/**
	 * Sets data.
	 * 
	 * @param data
	 *            properties data to set
	 */
	public void setData(PropertiesData data);
}
