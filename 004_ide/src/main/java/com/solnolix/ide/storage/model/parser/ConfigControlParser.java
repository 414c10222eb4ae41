/*
 * Parses IDE configuration XML. The control panel parser reads each group or item, and then two
 * optional boolean attributes, local and localifclient, are read from the params' current node.
 * Both methods cast the params and the results to the config subtypes, so they rely on
 * ConfigControlParserParams naming ConfigControlGroup and ConfigControlItem as the classes to
 * build.
 */
package com.solnolix.ide.storage.model.parser;

import com.solnolix.ide.storage.model.ConfigControlGroup;
import com.solnolix.ide.storage.model.ConfigControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlControlParser;

public class ConfigControlParser extends XmlControlParser {
    public static final String IS_LOCAL = "local";
    public static final String IS_LOCAL_IF_CLIENT = "localifclient";


    public ControlGroup parseGroup(ParserParams parserParams) throws Exception {
        ConfigControlParserParams params = (ConfigControlParserParams) parserParams;

        // The base parser builds the group class held in params; a class other than
        // ConfigControlGroup makes this cast throw ClassCastException.
        ConfigControlGroup controlGroup = (ConfigControlGroup) super.parseGroup(params);

        // A null from the base parser is passed back without reading any attributes.
        if (controlGroup == null)
            return null;

        Boolean isLocal = params.getXml().getBooleanAttribute(params.getNode(), IS_LOCAL);
        Boolean isLocalIfClient = params.getXml().getBooleanAttribute(params.getNode(), IS_LOCAL_IF_CLIENT);
        // A missing attribute gives a null Boolean, which maps to false. Example: local="true"
        // with no localifclient attribute sets local to true and local-if-client to false.
        controlGroup.setLocal(isLocal != null ? isLocal.booleanValue() : false);
        controlGroup.setLocalIfClient(isLocalIfClient != null ? isLocalIfClient.booleanValue() : false);

        return controlGroup;
    }

    public ControlItem parseItem(ParserParams parserParams) throws Exception {
        ConfigControlParserParams params = (ConfigControlParserParams) parserParams;

        // The same cast rule applies as for groups, with ConfigControlItem as the required item
        // class.
        ConfigControlItem controlItem = (ConfigControlItem) super.parseItem(params);

        // A null item is returned as is, and the flag attributes are not read.
        if (controlItem == null)
            return controlItem;

        Boolean isLocal = params.getXml().getBooleanAttribute(params.getNode(), IS_LOCAL);
        Boolean isLocalIfClient = params.getXml().getBooleanAttribute(params.getNode(), IS_LOCAL_IF_CLIENT);
        controlItem.setLocal(isLocal != null ? isLocal.booleanValue() : false);
        controlItem.setLocalIfClient(isLocalIfClient != null ? isLocalIfClient.booleanValue() : false);

        return controlItem;
    }
}
