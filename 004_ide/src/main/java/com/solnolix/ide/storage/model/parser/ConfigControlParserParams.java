/*
 * Parser parameters for config files. The model class is fixed to ConfigControlModel, and by
 * default the group and item classes are ConfigControlGroup and ConfigControlItem, which
 * ConfigControlParser casts to. copy builds a new instance with the same classes and file name,
 * then sets the current node and XML object on it.
 */
package com.solnolix.ide.storage.model.parser;

import com.solnolix.ide.storage.model.ConfigControlGroup;
import com.solnolix.ide.storage.model.ConfigControlItem;
import com.solnolix.ide.storage.model.ConfigControlModel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;

public class ConfigControlParserParams extends XmlParserParams {
    public ConfigControlParserParams(Class<? extends ControlGroup> groupClass, Class<? extends ControlItem> itemClass,
                                     String fileName) {
        // The raw casts drop the generic bounds before the classes go to the base constructor.
        super((Class) groupClass, (Class) itemClass, ConfigControlModel.class, fileName);
    }

    public ConfigControlParserParams(String fileName) {
        this(ConfigControlGroup.class, ConfigControlItem.class, fileName);
    }

    public ParserParams copy() {
        ConfigControlParserParams parserParams = new ConfigControlParserParams(getGroupClass(),
                getItemClass(), getFileName());

        // Node and XML are set after construction because the constructor takes only the classes
        // and the file name.
        parserParams.setNode(getNode());
        parserParams.setXml(getXml());

        return parserParams;
    }
}
