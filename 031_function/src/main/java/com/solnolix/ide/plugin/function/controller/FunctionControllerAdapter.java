/*
 * Drives the function dialog for one DataSetTable. populate loads a FunctionControlModel from the
 * provider, and changes to the function attribute make the provider update the model and refresh
 * the view. The calculate command instantiates the chosen FunctionExecutor, fills its parameters
 * from the model and runs it through a ConcurrentAdapter. That adapter's execute picks the table's
 * selected or full data set and, on the client, supplies default field names when none are given.
 * It then calculates, and done writes the result string back into the model.
 */
package com.solnolix.ide.plugin.function.controller;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.DataSet;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.function.config.FunctionConfig;
import com.solnolix.ide.plugin.function.model.FunctionControlModel;
import com.solnolix.ide.plugin.function.model.FunctionExecutor;
import com.solnolix.ide.plugin.function.model.FunctionParams;
import com.solnolix.ide.plugin.function.model.provider.FunctionData;
import com.solnolix.ide.plugin.function.model.provider.FunctionModelProvider;
import com.solnolix.ide.plugin.function.resource.FunctionResource;
import com.solnolix.ide.plugin.function.view.FunctionDialogView;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;

/**
 * Function dialog controller.
 */
public class FunctionControllerAdapter extends ControlPanelControllerAdapter {
  public static final String CLOSE_CMD = "closefunctiondialog";
  public static final String POPULATE_CMD = "functionpopulatecmd";
  public static final String CALCULATE_FUNCTION_CMD = "calculatefunctioncmd";

  private final DataSetTable _dataSetTable;
  private final FunctionModelProvider _provider;
  private final FunctionData _data;

  /**
   * Carries one calculation into ConcurrentAdapter; _result starts empty, so done publishes an
   * empty string if no result was assigned.
   */
  private class FunctionServiceAdapter<P extends FunctionParams> extends ConcurrentAdapter {
    private FunctionExecutor<P> _functionExecutor;
    private P _params;
    private String _result;

    FunctionServiceAdapter(FunctionExecutor<P> functionExecutor, P params) {
      _functionExecutor = functionExecutor;
      _params = params;
      _result = "";
    }

    public void canceled() {
    }

    @Override
    public void done() {
      // The result attribute name is the group name followed by result, so a group named stats
      // gets its output under statsresult.
      getModel().populate(_params.getGroupName() + FunctionParams.RESULT_PROP, _result);
    }

    @Override
    public void execute() throws Exception {
      DataSet dataSet = _params.useSelectedDataSet() ? _dataSetTable.getSelectedDataSet() :_dataSetTable.getDataSet();

      // Fields are defaulted only on the client and only when the parameters name none.
      if (Utils.isNothing(_params.getFields()) && SystemConfig.instance().isClient()) {
        if (!_params.useSelectedDataSet()) {
          // Without a selection, the default is the one field of the selected column, or of column
          // 0 when getSelectedColumn is negative, for example -1.
          _params.setFields(_dataSetTable.getDataSet().getFieldDef(_dataSetTable.getSelectedColumn() >= 0 ?
                  _dataSetTable.getSelectedColumn() : 0).getName());

        } else {

          // With a selection, every field of the selected data set is joined with commas through
          // Utils.concat.
          String fields = "";

          for (int i = 0; i < dataSet.getFieldCount(); i++) {
            fields = Utils.concat(fields, dataSet.getFieldDef(i).getName(), ",");
          }

          _params.setFields(fields);
        }
      }

      _result = _functionExecutor.calculate(dataSet, _dataSetTable.getDriver(), _params);
    }

    public void onException(Throwable e) {
      DefaultExceptionHandler.instance().handleException(
          3,
          this.getClass(),
          FunctionResource.ERROR_PREPARING_DATA.getValue(),
          e);
    }
  }

  public FunctionControllerAdapter(DataSetTable dataSetTable) {
    _dataSetTable = dataSetTable;
    _data = new FunctionData();
    _provider = new FunctionModelProvider();
  }

  public void addControllerAdapters(View view) {
    view.registerControllerAdapter(this);
    getControlPanelView().init(view, getModel().getSelectControlGroup());
  }

  @ViewAction(name = CALCULATE_FUNCTION_CMD)
  public boolean calculateFunction(Controller controller, Object source, String attributeName) {
    FunctionControlModel model = (FunctionControlModel)getModel();

    // The function attribute holds the executor class name; with no model or no selection nothing
    // runs, and the command still returns true.
    if (model != null && model.getFunctionExecutorClassName() != null) {
      FunctionExecutor<FunctionParams> functionExecutor = (FunctionExecutor<FunctionParams>) ObjectFactory.instance().get(
          model.getFunctionExecutorClassName(),
          true);

      if (functionExecutor != null) {
        // Each executor supplies its own parameter object, which init fills from the current model
        // values.
        FunctionParams params = functionExecutor.getFunctionParams();
        params.init(model);
        FunctionServiceAdapter<FunctionParams> serviceAdapter = new FunctionServiceAdapter<FunctionParams>(
            functionExecutor,
            params);
        // The showprogress setting chooses whether this run shows progress, with the
        // preparing-data message as its text.
        ConcurrentFeature concurrentFeature = new ConcurrentFeature(FunctionConfig.isShowProgress());
        concurrentFeature.setMessage(FunctionResource.PREPARING_DATA.getValue());
        serviceAdapter.executeAndWait(concurrentFeature);
      }
    }

    return true;
  }

  /**
   * Closing disposes the control panel view, which must be a FunctionDialogView for the cast to
   * succeed.
   */
  @ViewAction(name = CLOSE_CMD)
  public boolean close(Controller controller, Object source, String attributeName) {
    ((FunctionDialogView)getControlPanelView()).dispose();
    return true;
  }

  public void free() {
  }

  public KeyValueComboBoxModel getFunctionModel() {
    return new KeyValueComboBoxModel(_provider.getFunctionExecutors());
  }

  public void init(View view) {
    addControllerAdapters(view);
  }

  public void populate(Controller controller) throws Exception {
    // Replaces the model with one the provider builds from the shared _data.
    setModel(_provider.getControlModel(_data));
  }

  @ViewAction(name = FunctionControlModel.FUNCTION)
  public boolean populate(Controller controller, Object source, String attributeName) {
    // Runs when the function attribute changes; the isUpdating check keeps a change raised during
    // an ongoing provider update from starting another.
    if (!_provider.isUpdating()) {
      _provider.updateModel(getModel(), _data);
      updateView(controller, getModel().getSelectControlGroup());
    }

    return true;
  }
}
