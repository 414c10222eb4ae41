package com.solnolix.ide.widget.controlpanel.model;

import com.solnolix.util.IndexList;

import java.util.HashMap;
import java.util.Map;

/**
 * The Properties model holds model hierarchy. Actual data stored in the map
 * associated with the model.
 */

public class PropertiesModel extends ControlModel {
	private Map<String, Object> _properties;
	/**
	 * Maps item keys to property names. populate writes each item's value back under its mapped
	 * property.
	 */
	private Map<String, String> _mapping;

	/**
	 * Constructs a <Code>PropertiesModel</Code> class with specified groups
	 * attribute name and specified properties map.
	 * 
	 * @param attrName
	 *            attribute name. Should not be null.
	 * @param properties
	 *            properties
	 */
	public PropertiesModel(String attrName, Map<String, Object> properties) {
		super(attrName);

		_properties = properties;
		_mapping = new HashMap<String, String>();

		addAttribute(attrName, IndexList.class, "getControlGroups",
				"setControlGroups");
	}

	/**
	 * @return the mapping. The keys are ControlItem keys and values are
	 *         properties which map to the item.
	 */
	public Map<String, String> getMapping() {
		return _mapping;
	}

	/**
	 * {@inheritDoc}
	 */
	public void populate(String key, Object newValue) {
		super.populate(key, newValue);

		ControlItem controlItem = getControlItem(key);

		if (controlItem == null || controlItem.getControlType().getValue() == null)
			return;

		// Runs after the base populate, so the value written is whatever the intercepters left. It
		// is skipped when the control type has no value holder.
		_properties.put(_mapping.get(controlItem.getKey()), controlItem
				.getControlType().getValue().getValue());
	}
}
