/*
 * Lists the chart plugin's message texts and icon paths, each built with a default string.
 * getValue looks the text up in SystemConfig by constant, while toString returns the built-in
 * default.
 */
package com.solnolix.ide.plugin.chart.resource;

import com.solnolix.config.SystemConfig;

/**
 * Chart resource bundle.
 * 
 */

public enum ChartResource {

	CONFIGURE_CHART_TITLE("Display Chart"),

	CHART_TITLE("Chart"),

	PREPARING_DATA("Prepearing data for the chart..."),

	NOTHING_TO_DISPLAY("There is no data for the char. Try changing parameters."),
	
	ERROR_PREPARING_DATA("Error preparing data."),

	/**
	 * The "%1" in this text and the next one marks where a field name goes.
	 */
	ERROR_DOMAIN_FIELD_NOT_FOUND("Domain field %1 not found."),

	ERROR_RANGE_FIELD_NOT_FOUND("Range field %1 not found."),

	ERROR_RANGE_FIELDS_NOT_FOUND("Range fields not found."),

	CHART_LABEL("Display Chart"),

	CHART_TYPE_LABEL("Chart Type:"),

	CHART_ICON("com/solnolix/ide/plugin/chart/images/chart.gif"),

	CHART_DISABLED_ICON("com/solnolix/ide/plugin/chart/images/chart_disabled.gif");

	private String _value;

	ChartResource(String value) {
		_value = value;
	}

	public String getValue() {
		// The stored default is not read here. Whatever SystemConfig holds for this constant is
		// returned.
		return SystemConfig.instance().getObjectProperty(this);
	}

	@Override
	public String toString() {
		return _value;
	}
}
