/*
 * Connects a DataSet to a DataSetViewer: each init overload wraps the data set in a new
 * DataSetTableModel and passes it to the viewer, optionally with a column width and extents. The
 * viewer must be supplied through setDataSetViewer before any init call, because _viewer is used
 * without a null check. A null data set is replaced by a one-cell placeholder, so the viewer
 * always receives a model.
 */
package com.solnolix.ide.widget.datasetviewer.controller;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetData;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.widget.datasetviewer.resource.DataSetViewerResource;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableModel;
import com.solnolix.ide.widget.datasetviewer.view.DataSetViewer;
import com.solnolix.util.ListHashMap;

import java.sql.Types;

public class DataSetViewerControllerAdapter extends PluginControllerAdapter {
    private DataSetViewer _viewer;

    public DataSetViewer getDataSetViewer() {
        return _viewer;
    }

    /**
     * Uses the EMPTY_TITLE and EMPTY_DATA resource texts, which appear on screen only when ds is
     * null.
     */
    public void init(DataSet ds) {
        init(ds, DataSetViewerResource.EMPTY_TITLE.getValue(), DataSetViewerResource.EMPTY_DATA.getValue());
    }

    public void init(DataSet ds, int colWidth) {
        init(ds, DataSetViewerResource.EMPTY_TITLE.getValue(), DataSetViewerResource.EMPTY_DATA.getValue(), colWidth);
    }

    public void init(DataSet ds, int horizontalExtent, int verticalExtent, int colWidth) {
        init(ds, DataSetViewerResource.EMPTY_TITLE.getValue(), DataSetViewerResource.EMPTY_DATA.getValue(), horizontalExtent, verticalExtent, colWidth);
    }

    public void init(DataSet ds, String title, String data) {
        _viewer.init(update(ds, title, data));
    }

    public void init(DataSet ds, String title, String data, int colWidth) {
        _viewer.init(update(ds, title, data), colWidth);
    }

    public void init(DataSet ds, String title, String data, int horizontalExtent, int verticalExtent, int colWidth) {
        _viewer.init(update(ds, title, data), horizontalExtent, verticalExtent, colWidth);
    }

    public void setDataSetViewer(DataSetViewer value) {
        _viewer = value;
    }

    /**
     * Builds a fresh model on every call. A non-null ds is passed through unchanged, while null
     * yields one VARCHAR column named title holding one record with data; for example, title "X"
     * and data "Y" give a 1x1 table with header X and cell Y.
     */
    private DataSetTableModel update(DataSet ds, String title, String data) {
        final DataSetTableModel tabelModel = new DataSetTableModel();

        if (ds == null) {
            ds = new DataSet();

            final ListHashMap<String, FieldDef> fields = new ListHashMap<String, FieldDef>();

            final FieldDef fieldDef = new FieldDef();
            fieldDef.setSqlDataType(Types.VARCHAR);
            fieldDef.setNativeDataType("VARCHAR"); //NON-NLS
            fieldDef.setName(title);

            fields.put(fieldDef.getName(), fieldDef);
            ds.setFields(fields);

            final DataSetData dsData = new DataSetData();
            final DataSetRecord record = new DataSetRecord();
            record.add(data);

            dsData.add(record);
            ds.setData(dsData);
        }

        tabelModel.setDataSet(ds);

        return tabelModel;
    }
}
