/*
 * Carries the extension modules that ConfigControlModelProvider reads config file names and icons
 * from. The list reference is kept and returned as given.
 */
package com.solnolix.ide.storage.model.provider;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

import java.util.List;

public class ConfigControlData implements ProviderData {
    private List<ExtensionModule> _extensions;

    public ConfigControlData(List<ExtensionModule> extensions) {
        _extensions = extensions;
    }

    public List<ExtensionModule> getExtensions() {
        return _extensions;
    }
}
