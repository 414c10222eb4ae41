package com.solnolix.ide.widget.controlpanel.model;

import com.solnolix.ide.widget.controlpanel.intercepter.Intercepter;
import com.solnolix.ide.widget.controlpanel.validator.Validator;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.Null;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base control model class.
 */
public abstract class ControlModel extends ModelImpl implements ObjectStorage {
	/**
	 * Both indexes are derived from the groups list. Item keys are the group key plus the item
	 * key, e.g. "gA" + "iB" gives "gAiB".
	 */
	private Map<String, ControlGroup> _groupIndex;
	private Map<String, ControlItem> _itemIndex;

	/**
	 * When true, populate skips intercepters and validate always passes.
	 */
	private boolean _disableExtensions;

	private String _groupsAttrName;

	/**
	 * Creates an instance of <code>ControlModel</code> class.
	 * 
	 * @param groupsAttrName
	 *            groups attribute name
	 */
	public ControlModel(String groupsAttrName) {
		_groupsAttrName = groupsAttrName;
		_disableExtensions = false;
		_groupIndex = new HashMap<String, ControlGroup>();
		_itemIndex = new HashMap<String, ControlItem>();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object access(String attributeName) {
		// Names missing from the item index fall back to plain model attributes.
		if (!_itemIndex.containsKey(attributeName))
			return super.access(attributeName);

		ControlItem controlItem = getControlItem(attributeName);

		// An indexed item without a value holder yields Null.NULL rather than null.
		if (controlItem == null || controlItem.getControlType().getValue() == null)
			return Null.NULL;

		return controlItem.getControlType().getValue().getValue();
	}

	/**
	 * Adds control group to the model.
	 * 
	 * @param controlGroup
	 *            control group to add
	 */
	public void addControlGroup(ControlGroup controlGroup) {
		IndexList<ControlGroup> groups = getControlGroups();
		// Appends at the end; a missing list counts as size 0.
		addControlGroup(groups != null ? groups.size() : 0, controlGroup);
	}

	/**
	 * Adds control group to the model.
	 * 
	 * @param index
	 *            index at which the specified element is to be inserted.
	 * @param controlGroup
	 *            control group to add
	 */
	public void addControlGroup(int index, ControlGroup controlGroup) {
		IndexList<ControlGroup> groups = getControlGroups();

		if (groups == null) {
			groups = new IndexArrayList<ControlGroup>();
			setControlGroups(groups);
		}

		// The list must exist before updateIndex, which does nothing while the groups list is
		// null.
		groups.add(index, controlGroup);

		updateIndex(controlGroup, false);

		// The group just added becomes the selected one.
		groups.setSelectedIndex(index);

		propertyChange(new PropertyChangeEvent(this, _groupsAttrName, null,
				groups));
	}

	/**
	 * Adds control model to the model.
	 * 
	 * @param controlModel
	 *            control model to add
	 */
	public void addControlModel(ControlModel controlModel) {
		// Null or empty models are ignored. Groups are added by reference, each addition selects
		// that group, and the last one added ends up selected.
		if (controlModel == null || controlModel.getControlGroups() == null
				|| controlModel.getControlGroups().size() == 0)
			return;

		IndexList<ControlGroup> groups = controlModel.getControlGroups();

		for (ControlGroup controlGroup : groups)
			addControlGroup(controlGroup);
	}

	/**
	 * @return Gets a control group for the control item.
	 * 
	 * @param controlItem
	 *            control item. Can be <Code>null</Code>.
	 * 
	 * @param attributeName
	 *            attribute Name. Should be not <Code>null</Code>.
	 */
	public ControlGroup getControlGroup(ControlItem controlItem,
			String attributeName) {
		if (controlItem == null || Utils.isNothing(attributeName))
			return null;

		String itemKey = controlItem.getKey();

		// Recovers the group key by cutting the item key off the end: "gAiB" with item key "iB"
		// gives "gA". A name shorter than the item key throws StringIndexOutOfBoundsException.
		String key = attributeName.substring(0, attributeName.length()
				- itemKey.length());

		return _groupIndex.get(key);
	}

	/**
	 * @return control group for the key
	 */
	public ControlGroup getControlGroup(String controlGroupKey) {
		return _groupIndex.get(controlGroupKey);
	}

	/**
	 * @return list of all control groups
	 */
	@SuppressWarnings("unchecked")
	public IndexList<ControlGroup> getControlGroups() {
		return (IndexList<ControlGroup>) getAttributeValue(_groupsAttrName);
	}

	/**
	 * @return control item for the key
	 */
	public ControlItem getControlItem(String controlItemKey) {
		return _itemIndex.get(controlItemKey);
	}

	/**
	 * @return the group index.
	 */
	public Map<String, ControlGroup> getGroupIndex() {
		return _groupIndex;
	}

	/**
	 * @return the group attribute name.
	 */
	public String getGroupsAttrName() {
		return _groupsAttrName;
	}

	/**
	 * Gets the (optional) item data.
	 * 
	 * @param key
	 *            full key
	 * @return the data value for the item or <Code>null</Code> if data was not
	 *         set up
	 */
	public Object getItemData(String key) {
		ControlItem controlItem = getControlItem(key);

		return controlItem != null ? controlItem.getData() : null;
	}

	/**
	 * @return the item index
	 */
	public Map<String, ControlItem> getItemIndex() {
		return _itemIndex;
	}

	/**
	 * @return Key in a form <Code>group.getKey + item.getKey()</Code>
	 */
	public String getKey(ControlGroup controlGroup, ControlItem controlItem) {
		return controlGroup.getKey() + controlItem.getKey();
	}

	/**
	 * @return the selected control group
	 */
	public ControlGroup getSelectControlGroup() {
		IndexList<ControlGroup> controlGroups = getControlGroups();

		if (controlGroups == null || controlGroups.size() == 0)
			return null;

		// Relies on the selected index being valid whenever the list is non-empty. The add, remove
		// and set methods keep it that way.
		return controlGroups.get(controlGroups.getSelectedIndex());
	}

	/**
	 * Gets the string value for the key. Key is supposed to be in a form
	 * <Code>group.getKey + item.getKey()</Code>
	 * 
	 * @param key
	 *            key in a form <Code>group.getKey + item.getKey()</Code>
	 * @return the string value for the attribute name or <Code>null</Code> if
	 *         key did not point to the any valid value
	 */
	public String getString(String key) {
		Object obj = getValue(key);

		// Both null and Null.NULL map to null.
		return obj != null && obj != Null.NULL ? obj.toString() : null;
	}

	/**
	 * Gets the value for the key. Key is supposed to be in a form
	 * <Code>group.getKey + item.getKey()</Code>
	 * 
	 * @param key
	 *            key in a form <Code>group.getKey + item.getKey()</Code>
	 * @return the value for the attribute name or <Code>Null.NULL</Code> if
	 *         the item has no value
	 */
	public Object getValue(String key) {
		return access(key);
	}

	/**
	 * {@inheritDoc}
	 */
	public void populate(String key, Object newValue) {
		// Keys missing from the item index are stored as plain model attributes, and no
		// intercepters run.
		if (!_itemIndex.containsKey(key)) {
			super.populate(key, newValue);
			return;
		}

		ControlItem controlItem = getControlItem((key));

		// A write to an item without a value holder is silently dropped.
		if (controlItem == null || controlItem.getControlType().getValue() == null)
			return;

		Object oldValue = controlItem.getControlType().getValue().getValue();

		// An unchanged value runs no intercepters and fires no event.
		if (Utils.equals(oldValue, newValue))
			return;

		Object value = newValue;

		// Each intercepter receives the previous one's result, in list order.
		if (!_disableExtensions && controlItem.getIntercepters() != null) {
			for (Intercepter i : controlItem.getIntercepters()) {
				value = i.intercept(this, getControlGroup(controlItem, key),
						controlItem, oldValue, value);
			}

			// an intercepter rejected the new value: fire the change so the view
			// reverts to the old value
			if (!Utils.equals(value, newValue) && Utils.equals(value, oldValue))
				oldValue = newValue;
		}

		controlItem.getControlType().getValue().setValue(value);

		// After a rejection the event reports the rejected input as the old value. For example,
		// old "a", input "b", result "a" fires "b" to "a", so listeners restore "a".
		propertyChange(new PropertyChangeEvent(this, key, oldValue, value));
	}

	/**
	 * Removes control group from the model.
	 * 
	 * @param controlGroup
	 *            control group to remove
	 */
	public void removeControlGroup(ControlGroup controlGroup) {
		IndexList<ControlGroup> groups = getControlGroups();
		if (groups == null)
			return;

		// A group that is not in the list gives index -1, which the index overload ignores.
		removeControlGroup(groups.indexOf(controlGroup));
	}

	/**
	 * Removes the group at the specified position in the group list.
	 * 
	 * @param index
	 *            the index of the group to be removed
	 */
	public void removeControlGroup(int index) {
		IndexList<ControlGroup> groups = getControlGroups();
		if (groups == null || index < 0)
			return;

		// Read before removal so that its keys can be dropped from the indexes.
		ControlGroup controlGroup = groups.get(index);

		groups.remove(index);

		updateIndex(controlGroup, true);

		// Keeps the same position selected, or the previous one when the last group was removed.
		// For example, removing index 2 of 3 selects 1, and an empty list selects -1.
		groups.setSelectedIndex(groups.size() > 0 ? (index < groups.size() ? index : index - 1) : -1);

		propertyChange(new PropertyChangeEvent(this, _groupsAttrName, null,
				groups));
	}

	/**
	 * Sets the list of all control groups
	 */
	public void setControlGroups(IndexList<ControlGroup> groups) {
		// Selection resets to the first group, and both indexes are rebuilt from scratch.
		setAttributeValue(_groupsAttrName, groups);
		if (groups != null)
			groups.setSelectedIndex(groups.size() > 0 ? 0 : -1);

		updateIndex(false);
	}

	/**
	 * Disable/enable extensions. Disabled extension will prevent the execution
	 * of validation and intercepters execution.
	 */
	public void setDisableExtensions(boolean value) {
		_disableExtensions = value;
	}

	/**
	 * Sets the value for the attribute.
	 * 
	 * @param attributeName
	 *            attribute name
	 * @param newValue
	 *            new value for the attribute
	 */
	public void setValue(String attributeName, Object newValue) {
		populate(attributeName, newValue);
	}

	/**
	 * Updates the index.
	 * 
	 * @param removeIndex
	 *            If <Code>true</Code> index will be cleared ONLY
	 */
	private void updateIndex(final boolean removeIndex) {
		IndexList<ControlGroup> groups = getControlGroups();

		// Cleared even when the list is null, so no keys from the old list remain.
		_groupIndex.clear();
		_itemIndex.clear();

		if (removeIndex || groups == null)
			return;

		for (ControlGroup controlGroup : groups) {
			updateIndex(controlGroup, false);
		}
	}

	/**
	 * Updates index for the control group
	 * 
	 * @param controlGroup
	 *            control group
	 * @param removeIndex
	 *            If <Code>true</Code> index for this group will be removed
	 */
	private void updateIndex(final ControlGroup controlGroup,
			final boolean removeIndex) {
		IndexList<ControlGroup> groups = getControlGroups();

		if (groups == null)
			return;

		if (removeIndex) {
			_groupIndex.remove(controlGroup.getKey());
			if (controlGroup.getControlItems() != null) {
				for (ControlItem controlItem : controlGroup.getControlItems()) {
					String key = getKey(controlGroup, controlItem);
					_itemIndex.remove(key);
					// Each item key is also a model attribute, so it leaves both maps together,
					// mirroring the branch below.
					_attributes.remove(key);
				}
			}
		} else {
			_groupIndex.put(controlGroup.getKey(), controlGroup);

			if (controlGroup.getControlItems() != null) {
				for (ControlItem controlItem : controlGroup.getControlItems()) {
					String key = getKey(controlGroup, controlItem);
					_itemIndex.put(key, controlItem);
					// A fresh attribute entry is created for each item key and replaces any
					// previous one.
					_attributes.put(key, new Model.Attribute());
				}
			}
		}
	}

	/**
	 * Validates model. A model is valid if all validations for all items
	 * successfully pass.
	 * 
	 * @return <Code>true</Code> if all validation successfully pass and
	 *         <Code>false</Code> if not.
	 */
	public boolean validate() {
		// With extensions disabled, the model is valid without running any validator.
		if (_disableExtensions)
			return true;

		IndexList<ControlGroup> groups = getControlGroups();

		if (groups == null)
			return true;

		for (ControlGroup controlGroup : groups) {
			List<ControlItem> items = controlGroup.getControlItems();
			if (items == null)
				continue;

			for (ControlItem controlItem : items) {
				List<Validator> validations = controlItem.getValidators();
				if (validations == null)
					continue;

				for (Validator validation : validations) {
					// Stops at the first failing validator; the remaining items are not checked.
					if (!validation.validate(this, controlGroup, controlItem))
						return false;
				}
			}
		}

		return true;
	}
}
