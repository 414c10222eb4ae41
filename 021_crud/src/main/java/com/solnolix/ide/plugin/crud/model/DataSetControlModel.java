/*
 * A ControlModel constructed with the name DATA_SET_GROUPS. Its getter and setter only delegate to
 * the superclass. Their Getter and Setter annotations expose the control group list under that
 * same name.
 */
package com.solnolix.ide.plugin.crud.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexList;

public class DataSetControlModel extends ControlModel {
    public static final String DATA_SET_GROUPS = "datasetgroups";

    public DataSetControlModel() {
        super(DATA_SET_GROUPS);
    }

    @Getter(name = DATA_SET_GROUPS)
    public IndexList<ControlGroup> getControlGroups() {
        return super.getControlGroups();
    }

    @Setter(name = DATA_SET_GROUPS)
    public void setControlGroups(IndexList<ControlGroup> list) {
        super.setControlGroups(list);
    }
}
