package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ui.common.ControlConstraints;
import com.solnolix.util.Utils;

import java.io.Serializable;
import java.util.Map;

/**
 * Abstract implementation of control type.
 *
 * @param <V> Value class.
 * @param <C> Constraints class.
 */
public abstract class ControlType<V, C extends ControlConstraints> implements Serializable {

    private String _type;
    /**
     * prefX and prefY start at 0 until they are set.
     */
    private int _prefX;
    private int _prefY;
    private boolean _editable;
    private boolean _enabled;
    private boolean _persistable;
    private ControlValue<V> _value;
    private C _controlConstraints;

    /**
     * Protected so that subclass setDefaultValue implementations can store their parsed value
     * directly.
     */
    protected V _defaultValue;

    /**
     * Optional parameters set in the control tag
     */
    private Map<String, String> _params;

    /**
     * Creates instance of {@link ControlType}.
     *
     * @param type Type  of the controls such as string, lookup, calendar and so on.
     *             <p/>
     *             Type cannot be null or empty.
     */
    public ControlType(String type) {
        // A non-empty type is required because hashCode depends on it.
        if (Utils.isNothing(type))
            throw new IllegalArgumentException("Type cannot be null");

        // Every control starts editable, enabled and persistable. InfoControlType turns editable
        // and persistable off.
        _editable = true;
        _enabled = true;
        _persistable = true;
        _type = type;
    }

    /**
     * Gets fully qualified class name of the corresponding control.
     */
    public String getControlClassName() {
        // Subclasses override this, for example CustomControlType, which names a separate control
        // class.
        return getClass().getName();
    }

    /**
     * Gets control constraints.
     *
     * @return See {@link ControlConstraints} or its inheritors.
     */
    public C getControlConstraints() {
        return _controlConstraints;
    }

    /**
     * Gets default prefY value if it is not set in the xml.
     */
    public abstract int getDefaultPrefY();

    public V getDefaultValue() {
        return _defaultValue;
    }

    public Map<String, String> getParams() {
        return _params;
    }

    public int getPrefX() {
        return _prefX;
    }

    public int getPrefY() {
        return _prefY;
    }

    public String getType() {
        return _type;
    }

    public ControlValue<V> getValue() {
        return _value;
    }

    @Override
    public int hashCode() {
        return _type.hashCode();
    }

    public boolean isEditable() {
        return _editable;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public boolean isPersistable() {
        return _persistable;
    }

    public void setControlConstraints(C controlConstraints) {
        _controlConstraints = controlConstraints;
    }

    /**
     * Sets the correct object based on the type and string representation of default value for the corresponding control.
     * @param defaultValue String representation of the default value.
     */
    public abstract void setDefaultValue(String defaultValue);

    public void setEditable(boolean defaultValue) {
        _editable = defaultValue;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public void setParams(Map<String, String> defaultValue) {
        _params = defaultValue;
    }

    public void setPersistable(boolean persistable) {
        _persistable = persistable;
    }

    public void setPrefX(int defaultValue) {
        _prefX = defaultValue;
    }

    public void setPrefY(int defaultValue) {
        _prefY = defaultValue;
    }

    public void setType(String type) {
        // Applies the same non-empty rule as the constructor.
        if (Utils.isNothing(type))
            throw new IllegalArgumentException("Type cannot be null");

        _type = type;
    }

    /**
     * Sets value.
     * @param value The value.
     */
    public void setValue(ControlValue<V> value) {
        // Replaces the holder itself. The string overloads always pass a fresh holder, never null.
        _value = value;
    }

    /**
     * Sets the correct object based on the type and string representation of the value.
     *
     * @param value String representation of the value.
     */
    public abstract void setValue(String value);
}
