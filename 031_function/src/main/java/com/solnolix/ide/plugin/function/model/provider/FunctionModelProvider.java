/*
 * Builds the control model for the function panel. getControlModel creates a fresh
 * FunctionControlModel and fills it through updateModel. updateModel picks the first registered
 * executor when the model has none, creates it through ObjectFactory, parses its XML configuration
 * and merges the first parsed control group into the model. Executor names come from the
 * FunctionUnit held by the shared unit loader. A missing piece or failure makes updateModel return
 * null.
 */
package com.solnolix.ide.plugin.function.model.provider;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.plugin.function.model.FunctionControlModel;
import com.solnolix.ide.plugin.function.model.FunctionExecutor;
import com.solnolix.ide.plugin.function.model.FunctionUnit;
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

public class FunctionModelProvider implements ControlModelProvider<FunctionControlModel, FunctionData> {
  private boolean _isUpdating = false;

  @Override
  public FunctionControlModel getControlModel(final FunctionData data) {
    // The flag is true only while getControlModel runs, and the finally block clears it even when
    // updateModel throws.
    _isUpdating = true;
    try {
      return (FunctionControlModel) updateModel(new FunctionControlModel(), data);
    } finally {
      _isUpdating = false;
    }
  }

  private String getFunctionExecutorClassName() {
    final List<KeyValue> list = getFunctionExecutors();

    // The first entry's key becomes the default executor class name. A null or empty list yields
    // null, which makes updateModel return null.
    return (list != null && list.size() > 0) ? (String) list.get(0).getKey() : null;
  }

  @SuppressWarnings({"unchecked"})
  public List<KeyValue> getFunctionExecutors() {
    final UnitLoader unitLoader = SharedUnitLoader.instance();

    final FunctionUnit unit =
	(FunctionUnit) unitLoader.getUnit(FunctionExecutor.class);

    return unit.getSelect();
  }

  public boolean isUpdating() {
    return _isUpdating;
  }

  @SuppressWarnings("unchecked")
  public ControlModel updateModel(final ControlModel model,
                                  final FunctionData data) {
    if (data == null) //if data is null return null
      return null;

    final FunctionControlModel functionControlModel = (FunctionControlModel) model;

    String functionExecutorClassName = null;

    // The executor is chosen once and stored on the model, so later updates of the same model keep
    // using it.
    if (Utils.isNothing(functionControlModel.getFunctionExecutorClassName())) {
      //if executor class name has not been set yet
      functionExecutorClassName = getFunctionExecutorClassName();

      if (Utils.isNothing(functionExecutorClassName))
        return null; //return null if no executor class name

      functionControlModel.setFunctionExecutorClassName(functionExecutorClassName);
    } else
      functionExecutorClassName = functionControlModel.getFunctionExecutorClassName();

    final FunctionExecutor<?> functionExecutor = (FunctionExecutor<?>) ObjectFactory.instance()
	.get(functionExecutorClassName, true);

    if (Utils.isNothing(functionExecutor.getXmlConfigFileName()))
      return null; //return null if config is not defined in the executor

    final XmlControlParser parser = new XmlControlParser(); //create
    // XmlControlParser
    final XmlParserParams params = new XmlParserParams(
	((ExtensionModule) functionExecutor).getXmlConfigFileName());

    try {
      final ControlModel tmpModel = parser.parse(params);

      // Only the first group of the parsed model is used.
      final ControlGroup controlGroup =
	  tmpModel.getControlGroups().get(0);

      final ControlGroup exControlGroup =
	  model.getControlGroup(controlGroup.getKey());

      // A group whose key is already present is selected instead of added again, so repeated
      // updates don't duplicate it. Otherwise the group is appended and selected: with two groups,
      // it lands at index 2 and index 2 is selected.
      if (exControlGroup != null) { //set selected index if the group exists
        model.getControlGroups().setSelectedIndex(model.getControlGroups()
            .indexOf(exControlGroup));
      } else {
        model.addControlGroup(controlGroup);
        model.getControlGroups().setSelectedIndex(
            model.getControlGroups().size() - 1);
      }

      return model;
    } catch (Exception e) {
      // Parse errors are logged at level 3 with the control-panel creation message and then fall
      // through to return null.
      DefaultExceptionHandler.instance().logException(3, this.getClass(),
          ControlPanelResource.ERROR_CREATING_CONTROL_PANEL.getValue(), e);
    }

    return null;
  }

}
