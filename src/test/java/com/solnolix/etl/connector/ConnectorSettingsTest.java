/*
 * Runs the connector dialog's model provider for each file connector class and checks that the
 * panel it builds selects the settings group whose key is the prefix that connector's parameters
 * read.
 */
package com.solnolix.etl.connector;

import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.ide.plugin.connector.model.ConnectorControlModel;
import com.solnolix.ide.plugin.connector.model.provider.ConnectorData;
import com.solnolix.ide.plugin.connector.model.provider.ConnectorModelProvider;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The settings panel of each file connector, as the connector dialog builds it from the
 * connector's settings XML: its group carries the key prefix the connector's parameters read.
 */
class ConnectorSettingsTest {
    /**
     * Each row is the class name after "com.solnolix.etl.connector." and the expected group key,
     * for example excel.ExcelXlsxConnector with "excel".
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource({"json.JsonConnector,json", "json.JsonDatasetConnector,jsondataset", "parquet.ParquetConnector,parquet",
            "text.KeyValueConnector,keyvalue", "text.TextConnector,text", "excel.ExcelXlsxConnector,excel",
            "xml.XmlObjectConnector,xmlobject"})
    void connectorDialogFindsSettingsOfConnector(final String connector, final String prefix) {
        final ConnectorControlModel model = new ConnectorControlModel();
        model.setConnectorClassName("com.solnolix.etl.connector." + connector);

        final ControlModel panel = new ConnectorModelProvider().updateModel(model, new ConnectorData(new GenericFileDriver()));

        assertNotNull(panel, connector);
        // Only the group at the panel's selected index is checked, so the provider must both find
        // the group and select it.
        assertEquals(prefix, panel.getControlGroups().get(panel.getControlGroups().getSelectedIndex()).getKey());
    }
}
