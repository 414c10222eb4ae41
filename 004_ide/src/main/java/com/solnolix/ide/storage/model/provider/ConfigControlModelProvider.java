/*
 * Builds one ConfigControlModel from the XML config files named by a list of extension modules.
 * Each distinct, non-empty file name is parsed once. Groups without an icon take the icon of the
 * extension that first named the file. Each parsed model is then added to the result with
 * addControlModel, in list order. A file that fails is logged and skipped, so the other files
 * still load.
 */
package com.solnolix.ide.storage.model.provider;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.storage.model.ConfigControlModel;
import com.solnolix.ide.storage.model.parser.ConfigControlParser;
import com.solnolix.ide.storage.model.parser.ConfigControlParserParams;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.ide.widget.controlpanel.model.provider.ControlModelProvider;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;

import java.util.HashSet;
import java.util.List;

public class ConfigControlModelProvider implements ControlModelProvider<ConfigControlModel, ConfigControlData> {
    public ConfigControlModel getControlModel(ConfigControlData data) throws Exception {
        ConfigControlModel model = new ConfigControlModel();

        List<ExtensionModule> extensions = data.getExtensions();

        // A null or empty list returns an empty model and creates no parser.
        if (extensions == null || extensions.size() == 0)
            return model;

        // One parser instance serves every file; each file gets its own params object.
        ConfigControlParser parser = new ConfigControlParser();

        // Holds the file names already taken. HashSet.add returns false for a repeat, and the loop
        // then skips it. Example: extensions naming a.xml, b.xml and a.xml parse a.xml and b.xml
        // once each, and the icon fallback for a.xml uses the first extension.
        HashSet<String> parsed = new HashSet<String>();

        for (ExtensionModule extension : extensions) {
            // Extensions without a config file name add nothing; a file named by several
            // extensions (the commands of one plug-in, the XML formatters) is merged once.
            if (Utils.isNothing(extension.getXmlConfigFileName()) || !parsed.add(extension.getXmlConfigFileName()))
                continue;

            ConfigControlParserParams parserParams = new ConfigControlParserParams(extension.getXmlConfigFileName());

            try {
                ControlModel controlModel = parser.parse(parserParams);

                // A parsed model without a group list is still added; only the icon pass is
                // skipped.
                if (controlModel.getControlGroups() != null) {
                    for (ControlGroup controlGroup : controlModel.getControlGroups()) {
                        if (Utils.isNothing(controlGroup.getIconPath()))
                            //fall back to the extension icon if none was set in the config file
                            controlGroup.setIconPath(extension.getIconPath());
                    }
                }

                // Reached only if parsing and the icon pass both completed. An exception anywhere
                // in the try leaves this file's model out and is logged at level 3.
                model.addControlModel(controlModel);
            } catch (Exception ex) {
                //something is wrong with the config file
                DefaultExceptionHandler.instance().logException(3, this,
                        Resource.ERROR_POPULATE_MODEL.getValue(), ex);
            }
        }

        return model;
    }
}
