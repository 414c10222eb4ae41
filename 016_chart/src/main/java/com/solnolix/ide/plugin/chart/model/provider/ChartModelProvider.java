/*
 * Builds or refreshes a chart control model for the control panel. It picks the model's chart
 * executor class, or failing that the first key in the ChartUnit's select list. It creates the
 * executor through ObjectFactory and parses the executor's XML config file. Then it merges the
 * first parsed control group into the model and selects it. getControlModel runs this on a new
 * model and holds an updating flag meanwhile. Any parse or merge exception is logged and gives
 * null.
 */
package com.solnolix.ide.plugin.chart.model.provider;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.plugin.chart.model.ChartControlModel;
import com.solnolix.ide.plugin.chart.model.ChartExecutor;
import com.solnolix.ide.plugin.chart.model.ChartUnit;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlControlParser;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.util.List;

/**
 * Converts chart data to a control model.
 * 
 */

public class ChartModelProvider implements
		ControlModelProvider<ChartControlModel, ChartData> {

	/**
	 * True only while getControlModel runs. The finally block clears it even if updateModel
	 * throws.
	 */
	private boolean _isUpdating = false;
	
	private String getChartExecutorClassName() {
		List<KeyValue> list = getChartExecutors();

		// A null or empty executor list gives null here, which makes updateModel return null.
		if (list != null && list.size() > 0)
			return (String) list.get(0).getKey();

		return null;
	}
	
	public List<KeyValue> getChartExecutors() {
		UnitLoader unitLoader = SharedUnitLoader.instance();
		ChartUnit unit = unitLoader.getUnit(ChartExecutor.class);

		return unit.getSelect();
	}	

	@Override
	public ChartControlModel getControlModel(ChartData data) {
		_isUpdating = true;
		
		try{
		    return (ChartControlModel) updateModel(new ChartControlModel(), data);
		}
		finally{
			_isUpdating = false;
		}
	}
	
	public boolean isUpdating(){
		return _isUpdating;
	}

	public ControlModel updateModel(ControlModel model, ChartData data) {
		if (data == null)
			return null;

		ChartControlModel chartControlModel = (ChartControlModel) model;

		String chartExecutorClassName = null;

		// An executor class already on the model is kept, so repeated updates use the same
		// executor. Only a blank one is replaced by the default, which is written back to the
		// model.
		if (Utils.isNothing(chartControlModel.getChartExecutorClassName())) {
			chartExecutorClassName = getChartExecutorClassName();

			if (Utils.isNothing(chartExecutorClassName))
				return null;

			chartControlModel.setChartExecutorClassName(chartExecutorClassName);
		} else
			chartExecutorClassName = chartControlModel
					.getChartExecutorClassName();

		ChartExecutor<?> chartExecutor = ObjectFactory.instance().get(
				chartExecutorClassName, true);

		// An executor with no XML config file name has no controls to build, so no model is
		// produced.
		if (Utils.isNothing(chartExecutor.getXmlConfigFileName()))
			return null;

		XmlControlParser parser = new XmlControlParser();

		XmlParserParams params = new XmlParserParams(chartExecutor
				.getXmlConfigFileName());
		try {
			ControlModel controlModel = parser.parse(params);

			// Only the first parsed group is used. An empty group list throws here and ends in the
			// catch block below.
			ControlGroup controlGroup = controlModel.getControlGroups().get(0);

			ControlGroup exControlGroup = model.getControlGroup(controlGroup
					.getKey());

			// A group with the same key already in the model is selected rather than added again.
			// Otherwise the new group is appended and selected at the last index.
			if (exControlGroup != null)
				model.getControlGroups().setSelectedIndex(
						model.getControlGroups().indexOf(exControlGroup));
			else {
				model.addControlGroup(controlGroup);
				model.getControlGroups().setSelectedIndex(
						model.getControlGroups().size() - 1);
			}
		} catch (Exception ex) {
			DefaultExceptionHandler.instance().logException(
					3,
					this.getClass(),
					ControlPanelResource.ERROR_CREATING_CONTROL_PANEL
							.getValue(), ex);
			return null;
		}

		return model;
	}
}
