/*
 * Exposes two bound properties of the transformator control panel: the list of control groups and
 * the chosen transformator class name. Each has a getter and setter pair whose @Getter/@Setter
 * name matches one of the two constants. The group list is handed to the ControlModel superclass,
 * which is constructed under TRANSFORMATOR_GROUPS. The class name is held as a plain attribute
 * keyed by TRANSFORMATORS.
 */
package com.solnolix.ide.plugin.transformator.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexList;

/**
 * A model of the transformator control panel.
 */
public class TransformatorControlModel extends ControlModel {

    public static final String TRANSFORMATOR_GROUPS = "transformatorgroups";
    public static final String TRANSFORMATORS = "transformator";

    public TransformatorControlModel() {
        super(TRANSFORMATOR_GROUPS);
    }

    @Override
    @Getter(
            name = TRANSFORMATOR_GROUPS
    )
    public IndexList<ControlGroup> getControlGroups() {
        return super.getControlGroups();
    }

    @Getter(
            name = TRANSFORMATORS
    )
    public String getTransformatorClassName() {
        // Cast to String, so a non-string stored under this key throws ClassCastException.
        return (String) getAttributeValue(TRANSFORMATORS);
    }

    @Override
    @Setter(
            name = TRANSFORMATOR_GROUPS
    )
    public void setControlGroups(IndexList<ControlGroup> value) {
        super.setControlGroups(value);
    }

    @Setter(
            name = TRANSFORMATORS
    )
    public void setTransformatorClassName(String value) {
        setAttributeValue(TRANSFORMATORS, value);
    }
}
