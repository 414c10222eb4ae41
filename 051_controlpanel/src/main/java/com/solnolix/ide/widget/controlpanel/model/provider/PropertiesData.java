package com.solnolix.ide.widget.controlpanel.model.provider;

import com.solnolix.resource.Resource;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.log.Logger;

import java.util.Map;

/**
 * Implementation of the provider data for properties.
 */
public class PropertiesData implements ProviderData {
    /**
     * Holds the result of ClassUtils.clone rather than the caller's map. If cloning throws, the
     * error is logged and the properties stay null, and PropertiesModelProvider then returns null
     * for this data.
     */
    private Map<String, Object> _properties;
    private String _attrName;

    /**
     * Creates an instance of {@link com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData}
     *
     * @param properties Map of the properties.
     * @param attrName   The name of the property used to group properties.
     */
    public PropertiesData(Map<String, Object> properties, String attrName) {
        // A failed clone is not rethrown. The instance is still built, with null properties and
        // the given attribute name.
        try {
            _properties = (Map<String, Object>) ClassUtils.clone(properties);
        } catch (Exception ex) {
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
            _properties = null;
        }
        _attrName = attrName;
    }

    public String getAttrName() {
        return _attrName;
    }

    public Map<String, Object> getProperties() {
        return _properties;
    }
}
