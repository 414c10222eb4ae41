package com.solnolix.ide.widget.controlpanel.model;

import com.solnolix.ide.widget.controlpanel.intercepter.Intercepter;
import com.solnolix.ide.widget.controlpanel.model.type.ControlType;
import com.solnolix.ide.widget.controlpanel.validator.Validator;
import com.solnolix.resource.Resource;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.Serializable;
import java.util.List;

/**
 * Control panel model item.
 * 
 */
public class ControlItem implements Serializable {
	/**
	 * "i" plus a UUID name. ControlModel appends it to the group key to form the attribute name.
	 */
	private String _key = "i" + Utils.getUUIDName();
	private String _text;
	private String _label;
	private Object _data = null;

	private List<Intercepter> _intercepters;
	private List<Validator> _validator;

	/**
	 * -1 until setBehavior is called.
	 */
	private int _behavior = -1;

	private ControlType<?, ?> _controlType;

	/**
	 * {@inheritDoc}
	 */
	
	public ControlItem clone() {
		ControlItem item = newControlItem();

		// Unlike ControlGroup.clone, the key is copied, so the original and the copy share an item
		// key.
		cloneControlItem(item);

		try {
			// The control type is cloned, not shared. Any failure is logged and null is returned,
			// and ControlGroup.clone drops null items.
			ControlType<?, ?> ct = (ControlType<?, ?>) ClassUtils
					.clone(getControlType());
			item.setControlType(ct);
		} catch (Exception e) {
			Logger.log(3, this, Resource.ERROR_GENERAL.getValue(),
					e);
			return null;
		}

		return item;
	}

	/**
	 * Clones control item
	 * 
	 * @param item
	 *            target item
	 */
	public void cloneControlItem(ControlItem item) {
		item.setKey(getKey());
		item.setText(getText());
		item.setLabel(getLabel());
		// The intercepter and validator lists are shared by reference, so changing a list affects
		// both items.
		item.setIntercepters(getIntercepters());
		item.setValidators(getValidators());
		// Associated data is not carried over; the copy starts with null data.
		item.setBehavior(getBehavior());
	}

	/**
	 * @return the control item behavior
	 */
	public int getBehavior() {
		return _behavior;
	}

	/**
	 * @return the control item type
	 */
	public ControlType<?, ?> getControlType() {
		return _controlType;
	}

	/**
	 * @return the data associated with the control panel item
	 */
	public Object getData() {
		return _data;
	}

	/**
	 * @return Returns the list of intercepters
	 */
	public List<Intercepter> getIntercepters() {
		return _intercepters;
	}

	/**
	 * @return Control item key
	 */
	public String getKey() {
		return _key;
	}

	/**
	 * @return Return the label associated with UI element
	 */
	public String getLabel() {
		return _label;
	}

	/**
	 * @return Return the control panel item localized text
	 */
	public String getText() {
		return _text;
	}

	/**
	 * @return the list of validators
	 */
	public List<Validator> getValidators() {
		return _validator;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		// The hash follows the key; setKey changes it.
		return _key.hashCode();
	}

	/**
	 * @return new ControlItem class
	 */
	public ControlItem newControlItem() {
		return new ControlItem();
	}

	/**
	 * Sets the control item behavior
	 * 
	 * @param value
	 *            behavior
	 */
	public void setBehavior(int value) {
		_behavior = value;
	}

	/**
	 * Sets the control type
	 * 
	 * @param value
	 *            control item type
	 */
	public void setControlType(ControlType<?, ?> value) {
		_controlType = value;
	}

	/**
	 * Associated data to store with the control item
	 * 
	 * @param value
	 *            associated data
	 */
	public void setData(Object value) {
		_data = value;
	}

	/**
	 * Sets the list of intercepters
	 * 
	 * @param value
	 *            list of intercepters
	 */
	public void setIntercepters(List<Intercepter> value) {
		_intercepters = value;
	}

	/**
	 * Sets key
	 * 
	 * @param value
	 *            key
	 */
	public void setKey(String value) {
		// Empty keys are rejected because the key is the suffix of the model attribute name.
		if (Utils.isNothing(value))
			throw new IllegalArgumentException("Key cannot be null");

		_key = value;
	}

	/**
	 * Sets the label associated with UI element
	 * 
	 * @param value
	 *            UI element label
	 */
	public void setLabel(String value) {
		_label = value;
	}

	/**
	 * Sets localized text
	 * 
	 * @param value
	 *            text
	 */
	public void setText(String value) {
		_text = value;
	}

	/**
	 * Sets the list of validators
	 * 
	 * @param value
	 *            list of validators
	 */
	public void setValidators(List<Validator> value) {
		_validator = value;
	}
}
