/*
 * Builds the control model for the connector dialog. It takes the connector class already stored
 * on the model, or else the first listed connector whose extension module names an XML config
 * file. It creates that connector through the object factory, parses its XML file, and merges the
 * first parsed control group into the model, selecting that group. getControlModel runs
 * updateModel on a fresh model and raises the updating flag while it runs. Missing input, no
 * usable connector and parse failures all end in null.
 */
package com.solnolix.ide.plugin.connector.model.provider;

import com.solnolix.etl.connector.ConnectorUnit;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.plugin.connector.model.ConnectorControlModel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlControlParser;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider;
import com.solnolix.ide.widget.controlpanel.resource.ControlPanelResource;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.util.List;

/**
 * ConnectorModelProvider is a control panel model provider for the connector
 * dialog.
 */
public class ConnectorModelProvider implements
        ControlModelProvider<ConnectorControlModel, ConnectorData> {
    /**
     * True only while getControlModel is running; the finally block clears it even when
     * updateModel throws.
     */
    private boolean _isUpdating = false;

    /**
     * Constructor.
     */
    public ConnectorModelProvider() {
    }

    private String getConnectorClassName() {
        final List<KeyValue> list = getConnectors();

        // The first listed connector with settings is the default, since one without them gives
        // no control model; null when there is none.
        if (list != null)
            for (KeyValue connector : list) {
                final Object object = ObjectFactory.instance().get((String) connector.getKey(), true);

                if (object instanceof ExtensionModule && !Utils.isNothing(((ExtensionModule) object).getXmlConfigFileName()))
                    return (String) connector.getKey();
            }

        return null;
    }

    /**
     * Reads the selectable connectors from the shared unit loader's DataSetConnector unit, which
     * the cast requires to be a ConnectorUnit.
     */
    public List<KeyValue> getConnectors() {
        final UnitLoader unitLoader = SharedUnitLoader.instance();

        final ConnectorUnit unit = (ConnectorUnit) unitLoader.getUnit(DataSetConnector.class);
        return unit.getSelect();
    }

    /**
     * Starts from an empty ConnectorControlModel, so the default connector is always chosen and
     * its group is always appended.
     */
    public ConnectorControlModel getControlModel(ConnectorData providerData) {
        _isUpdating = true;
        try {
            return (ConnectorControlModel) updateModel(
                    new ConnectorControlModel(), providerData);
        } finally {
            _isUpdating = false;
        }
    }

    public boolean isUpdating() {
        return _isUpdating;
    }

    public ControlModel updateModel(ControlModel model, ConnectorData providerData) {
        // Null data or a data object without a driver yields null before the model is touched.
        if (providerData == null || providerData.getDriver() == null)
            return null;

        final ConnectorControlModel connectorControlModel = (ConnectorControlModel) model;

        String connectorClassName = null;
        // A class name already on the model is reused, so repeated updates keep the same
        // connector; otherwise the default is stored on the model for later calls.
        if (Utils.isNothing(connectorControlModel.getConnectorClassName())) {
            connectorClassName = getConnectorClassName();
            if (Utils.isNothing(connectorClassName))
                return null;

            connectorControlModel.setConnectorClassName(connectorClassName);
        } else
            connectorClassName = connectorControlModel.getConnectorClassName();

        final DataSetConnector<?, ?> connector = (DataSetConnector<?, ?>) ObjectFactory
                .instance().get(connectorClassName, true);
        // The name taken from the model skipped the settings check in getConnectorClassName, so
        // the module and config file are checked here.
        if (!(connector instanceof ExtensionModule)
                || Utils.isNothing(((ExtensionModule) connector)
                .getXmlConfigFileName()))
            return null;

        final XmlControlParser parser = new XmlControlParser();
        final XmlParserParams params = new XmlParserParams(
                ((ExtensionModule) connector).getXmlConfigFileName());
        try {
            final ControlModel controlModel = parser.parse(params);

            // Only the first parsed group is used; an empty group list throws here and ends in the
            // catch block.
            final ControlGroup controlGroup = controlModel.getControlGroups()
                    .get(0);

            // Groups are matched by key. If the model holds [A, B] and the parsed key is B, index
            // 1 is selected; if the key is C, C is appended and index 2 is selected, so no group
            // is added twice.
            final ControlGroup exControlGroup = model.getControlGroup(controlGroup.getKey());
            if (exControlGroup != null)
                model.getControlGroups().setSelectedIndex(model.getControlGroups().indexOf(exControlGroup));
            else {
                model.addControlGroup(controlGroup);
                model.getControlGroups().setSelectedIndex(model.getControlGroups().size() - 1);
            }

            return model;
        } catch (Exception ex) {
            // Any parse or merge failure is logged through the default handler, and the caller
            // gets null instead of a partial model.
            DefaultExceptionHandler
                    .instance()
                    .logException(
                            3,
                            getClass(),
                            ControlPanelResource.ERROR_CREATING_CONTROL_PANEL
                                    .getValue(), ex);

            return null;
        }
    }
}
