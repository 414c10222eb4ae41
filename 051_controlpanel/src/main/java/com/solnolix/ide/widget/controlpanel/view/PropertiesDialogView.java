/*
 * Declares a properties dialog that can be disposed.
 */
package com.solnolix.ide.widget.controlpanel.view;

public interface PropertiesDialogView {
	void dispose();
}
