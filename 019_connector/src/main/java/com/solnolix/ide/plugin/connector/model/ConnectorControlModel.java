/*
 * Control model that stores the selected connector as a class name under the connectors attribute.
 * Its control groups are kept under connectorgroups, the group name passed to the parent. The
 * Getter and Setter annotations expose both values by these names, and the group accessors only
 * delegate to ControlModel so that they can carry the annotations.
 */
package com.solnolix.ide.plugin.connector.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexList;

/**
 * Connector model.
 */
public class ConnectorControlModel extends ControlModel {
    public static final String CONNECTOR_GROUPS = "connectorgroups";
    public static final String CONNECTORS = "connectors";

    public ConnectorControlModel() {
        super(CONNECTOR_GROUPS);
    }

    @Getter(name = CONNECTORS)
    public String getConnectorClassName() {
        // Returns null until a connector is chosen; persist then does nothing.
        return (String) getAttributeValue(CONNECTORS);
    }

    @Override
    @Getter(name = CONNECTOR_GROUPS)
    public IndexList<ControlGroup> getControlGroups() {
        return super.getControlGroups();
    }

    @Setter(name = CONNECTORS)
    public void setConnectorClassName(final String connectorClassName) {
        setAttributeValue(CONNECTORS, connectorClassName);
    }

    @Override
    @Setter(name = CONNECTOR_GROUPS)
    public void setControlGroups(IndexList<ControlGroup> value) {
        super.setControlGroups(value);
    }
}
