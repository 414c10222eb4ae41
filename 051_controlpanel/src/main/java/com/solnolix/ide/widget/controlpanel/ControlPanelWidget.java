package com.solnolix.ide.widget.controlpanel;

import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.widget.Widget;

/**
 * The control panel widget implementation. Widget is the external component. It
 * implements the <Code>com.solnolix.ide.widget.Widget</Code> interface.
 * 
 * For more details about the control panel, check
 * <Code>ControlPanelControllerAdapter</Code> and <Code>ControlPanelView</Code>
 * classes.
 */
public class ControlPanelWidget implements Widget {
	@Override
	public int compareTo(ExtensionModule ext) {
		// Ordering is delegated to ExtUtils, so this widget sorts by the shared rule rather than
		// one of its own.
		return ExtUtils.compareTo(this, ext);
	}

	@Override
	public String getConfigFileName() {
		return "com/solnolix/ide/widget/controlpanel/config/config.properties";
	}

	@Override
	public String getDisplayName() {
		return "Control Panel";
	}

	@Override
	public String getIconPath() {
		// This widget supplies no icon, license property, local unit class or XML config, and each
		// of those getters returns null.
		return null;
	}

	@Override
	public String getLicensePropertyName() {
		return null;
	}

	@Override
	public String getLocalUnitClassPath() {
		return null;
	}

	@Override
	public String getType() {
		return "Widget";
	}

	@Override
	public String getVendor() {
		return "Solnolix";
	}

	@Override
	public String getVersion() {
		return "3.1";
	}

	@Override
	public String getXmlConfigFileName() {
		return null;
	}

}
