/*
 * Fills a scenario variable's object from its XML definition. The first "item" child of the
 * variable node goes to the control parser, and the parsed result becomes the variable's object,
 * which EtlScenarioModelProvider later reuses as the variable's control item when it is a
 * ControlItem. One params holder is reused and overwritten on every call.
 */
package com.solnolix.ide.plugin.etlrunner.model;

import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlControlParser;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.util.XmlUtils;

import org.w3c.dom.Node;

public class EtlRunnerFactory extends EtlFactory {

    public static final String ITEM = "item";

    private XmlControlParser _itemParser = new XmlControlParser();
    private XmlParserParams _params = new XmlParserParams();

    @Override
    public void parseVariableObject(XmlUtils xml, Node variableNode, Variable var) {
        Node node = xml.getFirstNodeNamed(variableNode, ITEM);

        // A variable without an item child keeps its object unchanged.
        if (node == null)
            return;

        _params.setXml(xml);
        _params.setNode(node);

        // A parse failure is logged with the scenario-parsing message, and the variable keeps
        // whatever object it had.
        try {
            var.setObject(_itemParser.parseItem(_params));
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(
                    3, this,
                    EtlResource.SCENARIO_PARSING_ERROR_MSG.getValue(), ex);
        }
    }
}
