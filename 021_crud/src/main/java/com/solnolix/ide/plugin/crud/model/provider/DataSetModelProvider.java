/*
 * Builds and refreshes the dialog's model: one control group with one non-editable control per
 * data set field, each labelled with the field name. getControlModel picks each control's type
 * from the field's kind and the stored settings, then fills values from the record at the current
 * index. updateModel keeps those controls and only rewrites their values after the index changes.
 * getProps gathers the date, time and decimal settings that SqlUtils uses to turn raw values into
 * display text.
 */
package com.solnolix.ide.plugin.crud.model.provider;

import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.ide.plugin.crud.config.CrudConfig;
import com.solnolix.ide.plugin.crud.model.DataSetControlModel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider;
import com.solnolix.ide.widget.controlpanel.model.type.CodeControlType;
import com.solnolix.ide.widget.controlpanel.model.type.ControlType;
import com.solnolix.ide.widget.controlpanel.model.type.ImageControlType;
import com.solnolix.ide.widget.controlpanel.model.type.StringControlType;
import com.solnolix.resource.Resource;
import com.solnolix.storage.StorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSetModelProvider implements
        ControlModelProvider<DataSetControlModel, DataSetData> {

    /**
     * Missing data, or a data set with no fields, yields null rather than a model with an empty
     * group.
     */
    public DataSetControlModel getControlModel(DataSetData data) {
        if (data == null || data.getDataSet() == null
                || data.getDataSet().getFieldCount() == 0)
            return null;

        DataSetControlModel dataSetControlModel = new DataSetControlModel();

        ControlGroup controlGroup = new ControlGroup();

        List<ControlItem> controlItems = new ArrayList<ControlItem>();

        controlGroup.setControlItems(controlItems);

        int colCount = data.getDataSet().getFieldCount();


        DataSetRecord record = null;

        // A negative index gives a model whose controls all hold null.
        if (data.getIndex() >= 0) {
            record = data.getDataSet().getRecord(
                    data.getIndex());
        }

        // These settings are read once per model build, so control types change only when a new
        // model is built.
        int clobAfterSize = StorageManager.instance().getIntProperty(
                CrudConfig.CRUD_VIEW_AS_CLOB_AFTER_SIZE_PROP,
                CrudConfig.DEF_CRUD_VIEW_AS_CLOB_AFTER_SIZE);

        int blobHeight = StorageManager.instance().getIntProperty(
                CrudConfig.CRUD_BLOB_HEIGHT_PROP,
                CrudConfig.DEF_CRUD_BLOB_HEIGHT);

        boolean blobAsClob = StorageManager.instance().getBooleanProperty(
                CrudConfig.CRUD_BLOB_AS_CLOB_PROP,
                CrudConfig.DEF_CRUD_BLOB_AS_CLOB);

        int prevWidth = StorageManager.instance().getIntProperty(
                CrudConfig.CRUD_PREVIEW_WIDTH_PROP,
                CrudConfig.DEF_CRUD_PREVIEW_WIDTH);

        int prevHeight = StorageManager.instance().getIntProperty(
                CrudConfig.CRUD_PREVIEW_HEIGHT_PROP,
                CrudConfig.DEF_CRUD_PREVIEW_HEIGHT);

        for (int i = 0; i < colCount; i++) {
            FieldDef fieldDef = data.getDataSet().getFieldDef(i);

            Object value = record != null ? record.get(i) : null;

            ControlItem controlItem = new ControlItem();

            controlItem.setLabel(fieldDef.getName());

            ControlType controlType = null;

            // A field gets a wrapping code control if it is a CLOB, a BLOB while blobAsClob is
            // set, or a character field whose size or precision exceeds clobAfterSize. With the
            // default 100, a size-150 character field qualifies.
            if (fieldDef.isClob()
                    || (fieldDef.isBlob() && blobAsClob)
                    || (fieldDef.isChar()
                    && (fieldDef.getFieldSize() > clobAfterSize || fieldDef
                    .getPrecision() > clobAfterSize))) {
                controlType = new CodeControlType();

                ((CodeControlType) controlType).setLang("None");

                ((CodeControlType) controlType)
                        .setHasLangPanel(true);

                ((CodeControlType) controlType).setTextWrap(true);

                controlType.setPrefY(blobHeight);
            } else if (fieldDef.isBlob()) {
                controlType = new ImageControlType();

                controlType.setPrefY(blobHeight);

                ((ImageControlType) controlType)
                        .setPreviewWidth(prevWidth);

                ((ImageControlType) controlType)
                        .setPreviewHeight(prevHeight);

            } else {
                controlType = new StringControlType();

                // Only string controls get a display-formatted value here; code and image controls
                // receive the raw value.
                value = SqlUtils.value2DisplayValue(
                        fieldDef.getSqlDataType(), value, getProps());
            }

            // Every control is non-editable, so the dialog shows record values without editing
            // them.
            controlType.setPrefX(0);
            controlType.setEditable(false);

            controlType.getValue().setValue(value);

            controlItem.setControlType(controlType);

            controlItems.add(controlItem);

        }
        // Selecting index 0 makes this single group the one that updateModel and the controller
        // fetch through getSelectControlGroup.
        dataSetControlModel.addControlGroup(controlGroup);

        dataSetControlModel.getControlGroups().setSelectedIndex(0);

        return dataSetControlModel;

    }

    /**
     * A new map is built on each call, so updateModel re-reads the format settings for every field
     * it refreshes.
     */
    private Map<String, String> getProps() {
        Map<String, String> props = new HashMap<String, String>();

        props.put(
                "datetime",
                StorageManager.instance().getStringProperty(
                        "general.date_time_format",
                        Resource.DEF_DATE_TIME_FORMAT.getValue()));

        props.put(
                "date",
                StorageManager.instance().getStringProperty(
                        "general.date_format",
                        Resource.DEF_DATE_FORMAT.getValue()));

        props.put("time", StorageManager.instance().getStringProperty(
                "general.time_format", Resource.DEF_TIME_FORMAT.getValue()));

        // Defaults to true when no value is stored, and is passed as the string "true" or "false".
        props.put(
                "decimalasint",
                new Boolean(StorageManager.instance().getBooleanProperty(
                        "datasetviewer.decimalasint",
                        true))
                        .toString());

        return props;
    }

    /**
     * Assumes the item order matches the field order built by getControlModel, so item i receives
     * field i of the record at the data's index.
     */
    public void updateModel(ControlModel dataSetControlModel, DataSetData data) {
        ControlGroup controlGroup = dataSetControlModel
                .getSelectControlGroup();

        int controlItemsSize = controlGroup.getControlItems() != null ? controlGroup
                .getControlItems().size() : 0;

        // A model without items is left unchanged.
        if (controlItemsSize == 0)
            return;

        DataSetRecord record = null;

        if (controlGroup.getControlItems().size() >= 0) {
            record = data.getDataSet().getRecord(data.getIndex());

            for (int i = 0; i < controlItemsSize; i++) {
                FieldDef fieldDef = data.getDataSet().getFieldDef(i);
                Object value = record.get(i);

                // Unlike getControlModel, which formats every string-control value, this formats
                // only types that SqlUtils reports as needing translation.
                if (SqlUtils.requiresTranslation(fieldDef.getSqlDataType())) {
                    value = SqlUtils.value2DisplayValue(
                            fieldDef.getSqlDataType(), value, getProps());
                }

                ControlItem controlItem = controlGroup
                        .getControlItems().get(i);

                dataSetControlModel
                        .setValue(
                                dataSetControlModel.getKey(controlGroup,
                                        controlItem), value);
            }
        }
    }
}
