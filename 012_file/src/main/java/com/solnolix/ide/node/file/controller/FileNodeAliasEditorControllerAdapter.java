/*
 * Loads the data sets of a file node through FileNodeAliasService and shows them in the editor as
 * named grids. It also builds a one-grid placeholder for use before the file is read. openFile
 * packs the editor's conditions, order-by and selected tab into one parameter pair, calls the
 * service in a ConcurrentAdapter's execute and hands the resulting list to the editor in done. The
 * node comes from getNode of the base adapter, so a node must be kept or current before openFile
 * runs. The DataSetTable methods keep no state and forward every call to the editor.
 */
package com.solnolix.ide.node.file.controller;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.file.FileNodeAlias;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.service.FileNodeAliasService;
import com.solnolix.ide.node.file.view.FileNodeAliasEditor;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * Controller adapter of the editor of files read as data sets (Excel workbooks): every data set of
 * the file (sheet) becomes a grid. The conditions and order-by of the editor apply to the grid
 * selected. The grid methods go to the editor, so data set commands work on the selected grid.
 */
public class FileNodeAliasEditorControllerAdapter
        extends FileNodeEditorControllerAdapter<FileNodeAliasEditor, FileNodeAlias> implements DataSetTable {

    /**
     * @param nodeEditor the editor
     */
    public FileNodeAliasEditorControllerAdapter(final FileNodeAliasEditor nodeEditor) {
        super(nodeEditor);
    }

    /**
     * @return one grid that asks to refresh, shown before the file is read
     */
    public List<TypedKeyValue<String, DataSet>> getEmptyData() {
        // The placeholder has a single VARCHAR column named by INFORMATION_FIELD, and the column
        // map is keyed by that same name, so a lookup by field name finds it.
        final FieldDef field = new FieldDef();

        field.setName(FileNodeResource.INFORMATION_FIELD.getValue());
        field.setSqlDataType(Types.VARCHAR);
        field.setNativeDataType("VARCHAR"); // NON-NLS

        final ListHashMap<String, FieldDef> fields = new ListHashMap<String, FieldDef>();

        fields.put(field.getName(), field);

        final DataSetRecord record = new DataSetRecord();

        // One record holding one value, the EMPTY_DATA text, matches the one column, so the grid
        // shows a single cell.
        record.add(FileNodeResource.EMPTY_DATA.getValue());

        final DataSetData data = new DataSetData();

        data.add(record);

        final DataSet dataSet = new DataSet();

        dataSet.setName(FileNodeResource.DATA_TAB.getValue());
        dataSet.setFields(fields);
        dataSet.setData(data);

        final List<TypedKeyValue<String, DataSet>> ret = new ArrayList<TypedKeyValue<String, DataSet>>();

        // The key of the pair and the data set name are both DATA_TAB, so the tab title and the
        // data set name agree.
        ret.add(new TypedKeyValue<String, DataSet>(FileNodeResource.DATA_TAB.getValue(), dataSet));

        return ret;
    }

    /**
     * Reads the data sets of the file in the background and shows them, the editor's conditions
     * and order-by applied to the data set of the selected grid.
     *
     * @param fromNode true when the editor is opened from the node (no progress shown then)
     */
    @Override
    public void openFile(final boolean fromNode) {
        final FileNodeAliasEditor editor = getNodeEditor();

        // The key of the outer pair is the conditions, and its value pairs the order-by with the
        // tab index. A negative index is clamped, so -1 becomes 0 and the first data set is used.
        final TypedKeyValue<String, TypedKeyValue<String, Integer>> params =
                new TypedKeyValue<String, TypedKeyValue<String, Integer>>(editor.getConditions(),
                        new TypedKeyValue<String, Integer>(editor.getOrderBy(),
                                Math.max(0, editor.getSelectedTabIndex())));

        final ConcurrentAdapter concurrentAdapter = new ConcurrentAdapter() {
            private List<TypedKeyValue<String, DataSet>> _data = null;

            public void canceled() {
            }

            public void done() {
                // When the service returns null, the editor keeps its current data and only a
                // cannot-open message is shown; updateUi is not called on this path.
                if (_data == null) {
                    DefaultOptionsHandler.instance().handleOptions(null,
                            FileNodeResource.CANNOT_OPEN_FILE_MSG.getValue(), 0, null);

                    return;
                }

                editor.setData(_data);
                editor.updateUi();
            }

            @SuppressWarnings("unchecked")
            public void execute() throws Exception {
                final FileNodeAliasService service = ServiceFactory.getService(FileNodeAliasService.class,
                        getNode().getServiceProxyClassName(null));

                // The cast is unchecked, so the service's result must be the list of named data
                // sets that setData in done expects.
                _data = (List<TypedKeyValue<String, DataSet>>) service.open(getNode(), params);
            }

            public void onException(final Throwable ex) {
                // Unlike the null-data path in done, the editor is still refreshed after the error
                // is reported.
                DefaultExceptionHandler.instance().handleException(3, this,
                        FileNodeResource.ERROR_OPENING_FILE.getValue(), ex);

                editor.updateUi();
            }
        };

        // Progress is requested only when the open is not from the node and ContentNodeConfig
        // allows it; with fromNode true the flag is false whatever the setting.
        final ConcurrentFeature concurrentFeature = new ConcurrentFeature(!fromNode && ContentNodeConfig.isShowProgress());
        concurrentFeature.setMessage(FileNodeResource.OPENING_FILE_MSG.getValue());

        concurrentAdapter.executeAndWait(concurrentFeature);
    }

    // ------------------------------------------------------------ DataSetTable of the editor

    public DataSet getDataSet() {
        return getNodeEditor().getDataSet();
    }

    public DataSetRowSorter getDataSetRowSorter() {
        return getNodeEditor().getDataSetRowSorter();
    }

    public Driver getDriver() {
        return getNodeEditor().getDriver();
    }

    public DataSet getSelectedDataSet() {
        return getNodeEditor().getSelectedDataSet();
    }

    public int getSelectedColumn() {
        return getNodeEditor().getSelectedColumn();
    }

    public int getSelectedRow() {
        return getNodeEditor().getSelectedRow();
    }

    public TableModel getTableModel() {
        return getNodeEditor().getTableModel();
    }

    public String getTableName() {
        return getNodeEditor().getTableName();
    }

    public Object getValueAt(final int row, final int column) {
        return getNodeEditor().getValueAt(row, column);
    }

    /**
     * The controller holds no data set of its own, so the new value lives only in the editor, and
     * the getters above read it back from there.
     */
    public void setDataSet(final DataSet value) {
        getNodeEditor().setDataSet(value);
    }

    public void setSelectedCell(final int row, final int column) {
        getNodeEditor().setSelectedCell(row, column);
    }

    public void setSelectedRow(final int row) {
        getNodeEditor().setSelectedRow(row);
    }
}
