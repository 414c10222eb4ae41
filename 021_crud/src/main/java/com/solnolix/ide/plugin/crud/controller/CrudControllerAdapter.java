/*
 * Drives record-by-record navigation in the dialog. The shared DataSetData holds the data set and
 * the current index, and the DataSetTable is the table the dialog came from. populate must run
 * before any navigation, because it creates both the provider and the model that updateModel
 * refreshes. Each of first, prev, next and last checks its enablement method, moves the index,
 * refreshes the values, tells the dialog to update its controls and may move the table selection.
 * Every command returns true whether or not it moved.
 */
package com.solnolix.ide.plugin.crud.controller;

import com.solnolix.ide.plugin.crud.config.CrudConfig;
import com.solnolix.ide.plugin.crud.model.provider.DataSetData;
import com.solnolix.ide.plugin.crud.model.provider.DataSetModelProvider;
import com.solnolix.ide.plugin.crud.view.CrudDialogView;
import com.solnolix.ide.widget.controlpanel.controller.ControlPanelControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.storage.StorageManager;

public class CrudControllerAdapter extends ControlPanelControllerAdapter {
    /**
     * Command names matched by the ViewAction annotations on the handler methods below.
     */
    public static final String FIRST_CMD = "crudfirstcmd";
    public static final String PREV_CMD = "crudprevcmd";
    public static final String NEXT_CMD = "crudnextcmd";
    public static final String LAST_CMD = "crudlastcmd";
    public static final String CLOSE_CMD = "closecruddialog";

    /**
     * Handed out by getData; navigation changes its index in place, so every holder sees the new
     * position.
     */
    private DataSetData _data;
    private DataSetTable _dataSetTable;
    private DataSetModelProvider _provider;

    public CrudControllerAdapter(DataSetData data, DataSetTable dataSetTable) {
        super();
        _data = data;
        _dataSetTable = dataSetTable;
    }

    /**
     * Registers this adapter so its ViewAction methods receive the view's commands. It then
     * initialises the panel with the model's selected group, which needs the model that populate
     * set.
     */
    public void addControllerAdapters(View view) {
        view.registerControllerAdapter(this);
        getControlPanelView().init(view, getModel().getSelectControlGroup());
    }

    @ViewAction(name = CLOSE_CMD)
    public boolean close(Controller controller, Object source, String name) {
        ((CrudDialogView) getControlPanelView()).dispose();

        return true;
    }

    @ViewAction(name = FIRST_CMD)
    public boolean first(Controller controller, Object source, String name) {
        if (isFirstEnabled()) {
            _data.setIndex(0);
            updateModel();
            ((CrudDialogView) getControlPanelView()).updateControls();
            follow();
        }

        return true;
    }

    /**
     * Reads the setting on every move, so a changed preference takes effect without reopening the
     * dialog.
     */
    private void follow() {
        boolean follow = StorageManager.instance().getBooleanProperty(
                CrudConfig.CRUD_FOLLOW_RECORD_PROP,
                CrudConfig.DEF_CRUD_FOLLOW_RECORD);

        if (follow)
            _dataSetTable.setSelectedRow(_data.getIndex());
    }

    public DataSetData getData() {
        return _data;
    }

    public void init(View view) {
        addControllerAdapters(view);

    }

    /**
     * True only when index is above 0; with 5 records and index 3, first and prev are both
     * enabled.
     */
    public boolean isFirstEnabled() {
        return _data != null
                && _data.getDataSet() != null
                && _data.getDataSet().getRecordCount() > 0
                && (_data.getIndex() > 0);
    }

    /**
     * With 5 records, last and next are enabled for index 0 to 3 and disabled at 4. With 0 records
     * the bound is -1, so they stay disabled.
     */
    public boolean isLastEnabled() {
        return _data != null
                && _data.getDataSet() != null
                && (_data.getIndex() < (_data.getDataSet().getRecordCount() - 1));
    }

    public boolean isNextEnabled() {
        return _data != null
                && _data.getDataSet() != null
                && (_data.getIndex() < (_data.getDataSet().getRecordCount() - 1));
    }

    public boolean isPrevEnabled() {
        return _data != null
                && _data.getDataSet() != null
                && _data.getDataSet().getRecordCount() > 0
                && (_data.getIndex() > 0);
    }

    @ViewAction(name = LAST_CMD)
    public boolean last(Controller controller, Object source, String name) {
        if (isLastEnabled()) {
            _data.setIndex(_data.getDataSet().getRecordCount() - 1);
            updateModel();
            ((CrudDialogView) getControlPanelView()).updateControls();
            follow();
        }

        return true;
    }

    @ViewAction(name = NEXT_CMD)
    public boolean next(Controller controller, Object source, String name) {
        if (isNextEnabled()) {
            // isNextEnabled keeps the incremented index at most recordCount - 1.
            _data.setIndex(_data.getIndex() + 1);
            updateModel();
            ((CrudDialogView) getControlPanelView()).updateControls();
            follow();
        }

        return true;
    }

    public void populate(Controller controller) throws Exception {
        // updateModel relies on this field, so it must be set here before any navigation command
        // runs.
        _provider = new DataSetModelProvider();
        setModel(_provider.getControlModel(_data));
    }

    @ViewAction(name = PREV_CMD)
    public boolean prev(Controller controller, Object source, String name) {
        if (isPrevEnabled()) {
            _data.setIndex(_data.getIndex() - 1);
            updateModel();
            ((CrudDialogView) getControlPanelView()).updateControls();
            follow();
        }

        return true;
    }

    /**
     * Rewrites the values of the existing model in place instead of rebuilding it, so the controls
     * built by populate are kept.
     */
    public void updateModel() {
        _provider.updateModel(getModel(), _data);
    }

}
