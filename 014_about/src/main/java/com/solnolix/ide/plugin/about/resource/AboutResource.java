/*
 * Holds the About plugin's UI strings. getValue looks each constant up through SystemConfig, while
 * toString returns only the text given at declaration.
 */
package com.solnolix.ide.plugin.about.resource;

import com.solnolix.config.SystemConfig;

public enum AboutResource {
	ABOUT_TITLE("About"),
	DETAILS_TITLE("Details"),
	EXT_TITLE("Extensions"),
	CREDITS_TITLE("Credits"),
	ABOUT_PREFIX("About "),
	NEVER_STATUS("Never"),
	NO_LICENSE_STATUS("No license"),
	VERSION_LABEL("Version: "),
	JAVA_LABEL("Java: "),
	MODE_LABEL("Mode: "),
	EXP_LABEL("License expires: "),
	LICENSED_TO_LABEL("Licensed to: "),
	TYPE_LABEL("License type: ");

	private String _value;

	private AboutResource(final String value) {
		_value = value;
	}

	public String getValue() {
		return SystemConfig.instance().getObjectProperty(this);
	}

	public String toString() {
		return _value;
	}
}
