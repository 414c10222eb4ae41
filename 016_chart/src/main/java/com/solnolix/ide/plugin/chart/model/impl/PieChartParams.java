/*
 * Reads pie chart settings from an ObjectStorage and exposes them through getters. init must run
 * first, or every getter returns its field default (null or false). validate then checks that the
 * two fields the chart is built from are filled in.
 */
package com.solnolix.ide.plugin.chart.model.impl;

import com.solnolix.ide.plugin.chart.model.ChartParams;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import org.jfree.util.Rotation;

/**
 * PieChart parameters.
 * 
 */

public class PieChartParams implements ChartParams {

	/**
	 * Storage keys are this prefix joined straight to a property name with no separator, so the
	 * title is read from "pietitle" and the range field from "pierangefield".
	 */
	private static final String GROUP_NAME = "pie";
	
	private static final String TITLE_PROP = "title";

	private static final String DOMAIN_FIELD_PROP = "domainfield";

	private static final String RANGE_FIELD_PROP = "rangefield";

	private static final String ORIENTATION_PROP = "orientation";

	private static final String SHOW_LEGEND_PROP = "legend";
	
	private static final String THREE_D_PROP = "3dchart";
	
	private boolean _is3Dchart;

	private boolean _useSelectedDataSet;

	private String _title;

	private String _domainField;

	private String _rangeField;

	private Rotation _orientation;

	private boolean _showLegend;
	
	private static final String FIELDS_ARE_MISSING_MSG = "\"Domain Field\" and \"Range field\" must be specified.";
	
	public String getDomainField() {
		return _domainField;
	}

	public Rotation getOrientation() {
		return _orientation;
	}

	public String getRangeField() {
		return _rangeField;
	}

	public String getTitle() {
		return _title;
	}

	@Override
	public void init(ObjectStorage storage) {
		_title = storage.getString(GROUP_NAME + TITLE_PROP);
		_domainField = storage.getString(GROUP_NAME + DOMAIN_FIELD_PROP);
		_rangeField = storage.getString(GROUP_NAME + RANGE_FIELD_PROP);
		// Only the exact string "1" selects clockwise rotation. Any other stored value, and a
		// missing one, gives anticlockwise.
		_orientation = "1".equals(storage.getString(GROUP_NAME + ORIENTATION_PROP)) ? Rotation.CLOCKWISE
				: Rotation.ANTICLOCKWISE;
		_showLegend = Utils.str2Boolean(storage
				.getString(GROUP_NAME + SHOW_LEGEND_PROP), true);
		_is3Dchart = Utils.str2Boolean(storage
				.getString(GROUP_NAME + THREE_D_PROP), false);
		// This key has no constant but still gets the group prefix, so it is read from
		// "pieuseselected".
		_useSelectedDataSet = Utils.str2Boolean(storage
				.getString(GROUP_NAME + "useselected"), false);
	}

	public boolean is3dChart() {
		return _is3Dchart;
	}
	
	public boolean showLegend() {
		return _showLegend;
	}
	
	@Override
	public boolean useSelectedDataSet(){
		return _useSelectedDataSet;
	}
	
	@Override
	public String validate() {
		// A blank domain or range field yields the message. A null return means both are present
		// and the parameters are valid.
		if (Utils.isNothing(_domainField) || Utils.isNothing(_rangeField))
			return FIELDS_ARE_MISSING_MSG;
		
		return null;
	}
}
