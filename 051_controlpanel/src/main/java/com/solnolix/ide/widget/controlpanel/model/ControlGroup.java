package com.solnolix.ide.widget.controlpanel.model;

import com.solnolix.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Control panel model group.
 * 
 */
public class ControlGroup implements Serializable {
	/**
	 * Each new instance gets "g" plus a UUID name. hashCode depends on it, and ControlModel
	 * prefixes item keys with it.
	 */
	private String _key;
	private String _name;
	private String _iconPath;

	private List<ControlItem> _items;

	/**
	 * Constructs default control group.
	 */
	public ControlGroup() {
		setDefaultKey();
	}

	/**
	 * {@inheritDoc}
	 */
	public ControlGroup clone() {
		// The copy keeps the fresh key from its constructor. Only the name and icon path carry
		// over, and then each item is cloned.
		ControlGroup group = newControlGroup();

		cloneControlGroup(group);

		if (getControlItems() == null)
			return group;

		List<ControlItem> items = new ArrayList<ControlItem>();

		for (ControlItem item : getControlItems()) {
			ControlItem ci = item.clone();
			// Items whose clone fails come back null and are dropped, so the copy may hold fewer
			// items.
			if (ci != null)
				items.add(ci);
		}

		group.setControlItems(items);

		return group;
	}

	/**
	 * Clones control group
	 * 
	 * @param controlGRoup
	 *            target group
	 */
	public void cloneControlGroup(ControlGroup controlGRoup) {
		controlGRoup.setName(getName());
		controlGRoup.setIconPath(getIconPath());
	}

	/**
	 * @return list of control items for the group
	 */
	public List<ControlItem> getControlItems() {
		return _items;
	}

	/**
	 * @return Icon path
	 */
	public String getIconPath() {
		return _iconPath;
	}

	/**
	 * @return Control panel key
	 */
	public String getKey() {
		return _key;
	}

	/**
	 * @return Return the localized name for the group
	 */
	public String getName() {
		return _name;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		// The hash follows the key, so calling setKey changes it while the group may sit in a
		// hashed collection.
		return _key.hashCode();
	}

	/**
	 * @return new ControlGroup class
	 */
	public ControlGroup newControlGroup() {
		return new ControlGroup();
	}

	/**
	 * Sets control items for the group
	 * 
	 * @param value
	 *            list of items
	 */
	public void setControlItems(List<ControlItem> value) {
		_items = value;
	}

	/**
	 * Sets default key.
	 * 
	 * @see #getKey()
	 */
	public void setDefaultKey() {
		_key = "g" + Utils.getUUIDName();
	}

	/**
	 * Sets the icon path
	 * 
	 * @param value
	 *            icon path
	 */
	public void setIconPath(String value) {
		_iconPath = value;
	}

	/**
	 * Sets control panel key.
	 * 
	 * @param value
	 *            key
	 * @see #getKey()
	 */
	public void setKey(String value) {
		// Empty keys are rejected because the key is the prefix of every item attribute name in
		// ControlModel.
		if (Utils.isNothing(value))
			throw new IllegalArgumentException("Key cannot be null");

		_key = value;
	}

	/**
	 * @param value
	 *            localized name for the group
	 */
	public void setName(String value) {
		_name = value;
	}
}
