/*
 * Control model for IDE configuration, built under the key "ideconfigcontrolgroups". It registers
 * that key as an IndexList attribute that is read and written through getControlGroups and
 * setControlGroups.
 */
package com.solnolix.ide.storage.model;

import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.util.IndexList;

public class ConfigControlModel extends ControlModel {
    public static final String IDE_CONFIG_CONTROL_GROUPS = "ideconfigcontrolgroups";

    public ConfigControlModel() {
        super(IDE_CONFIG_CONTROL_GROUPS);

        addAttribute(IDE_CONFIG_CONTROL_GROUPS, IndexList.class, "getControlGroups", "setControlGroups");
    }

}
