/*
 * Boolean control type that keeps its value as a ControlValue<Boolean>. The constructor presets an
 * empty value and plain constraints. The string setters turn text into a Boolean with
 * Boolean.parseBoolean.
 */
package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.resource.Resource;
import com.solnolix.ui.common.ControlConstraints;
import com.solnolix.util.log.Logger;

/**
 * Represents boolean control type.
 */
public class BooleanControlType extends ControlType<Boolean, ControlConstraints> {
    public static final String BOOLEAN_TYPE = "boolean";

    public BooleanControlType() {
        super(BOOLEAN_TYPE);
        setValue(new ControlValue<Boolean>());
        setControlConstraints(new ControlConstraints());
    }

    /**
     * {@inheritDoc}
     *
     * Here it returns -1.
     */
    @Override
    public int getDefaultPrefY() {
        // Keeps the base contract for a prefY that is not set in the xml.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(String defaultValue) {
        // A null default leaves any earlier default as it is.
        if (defaultValue == null)
            return;

        try {
            // parseBoolean yields true only for "true" in any case; any other text, including an
            // empty string, gives false.
            _defaultValue = Boolean.parseBoolean(defaultValue);
        } catch (Exception ex) {
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(String value) {
        ControlValue<Boolean> cv = new ControlValue<Boolean>();
        // A null input leaves the value null rather than false.
        cv.setValue(null);

        if (value != null) {
            try {
                cv.setValue(Boolean.parseBoolean(value));
            } catch (Exception ex) {
                Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);
            }
        }
        // Replaces the stored ControlValue with a new object instead of changing the existing one.
        setValue(cv);
    }
}
