/*
 * Control model for driver groups, bound to the property name "drivermanagergroups". The
 * constructor passes that name to the parent, and the getter and setter add only the annotations
 * that expose the group list under it.
 */
package com.solnolix.ide.plugin.drivermanager.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexList;

/**
 * Control model for the driver manager.
 * <p/>
 */
public class DriverManagerModel extends ControlModel {
    /**
     * The controller also uses this name as the action for selecting a group.
     */
    public static final String DRIVER_MANAGER_GROUPS = "drivermanagergroups";

    public DriverManagerModel() {
        super(DRIVER_MANAGER_GROUPS);
    }

    @Override
    @Getter(name = DRIVER_MANAGER_GROUPS)
    public IndexList<ControlGroup> getControlGroups() {
        return super.getControlGroups();
    }

    @Override
    @Setter(name = DRIVER_MANAGER_GROUPS)
    public void setControlGroups(IndexList<ControlGroup> value) {
        super.setControlGroups(value);
    }
}
