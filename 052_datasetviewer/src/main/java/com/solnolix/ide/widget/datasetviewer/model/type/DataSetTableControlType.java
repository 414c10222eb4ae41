package com.solnolix.ide.widget.datasetviewer.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.type.ControlType;
import com.solnolix.ide.widget.controlpanel.model.type.ControlValue;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ui.common.ControlConstraints;

/**
 * The <code>DataSetTableControlType</code> class represents
 * specifications for control values and constraints for a UI component.
 *
 * <p>
 * ControlValue contains information about control value and type.
 * <p>
 * ControlConstraints contains information about UI constraints for the
 * control.
 */
public class DataSetTableControlType extends ControlType<DataSetTable, ControlConstraints> implements ControlTypeParser {
    /**
     * Type name passed to the ControlType constructor.
     */
    public final static String DATA_SET_TABLE_TYPE = "datasettable";

    /**
     * Creates an instance of <code>DataSetTableControlType</code>.
     */
    public DataSetTableControlType() {
        super(DATA_SET_TABLE_TYPE);

        // Starts with an empty ControlValue and default ControlConstraints.
        setValue(new ControlValue());
        setControlConstraints(new ControlConstraints());
    }

    public int getDefaultPrefY() {
        // Always -1 for this control type.
        return -1;
    }

    /**
     * Reads nothing from params or parent and returns this same instance. Parsing never configures
     * the control.
     */
    public ControlType<?, ?> parse(ParserParams params, ControlType<?, ?> parent) throws Exception {
        return this;
    }

    /**
     * Sets the default value for control.
     *
     * @param value the default value for control.
     */
    public void setDefaultValue(String value) {
        // nothing
    }

    /**
     * Sets the value for control.
     *
     * @param value the value for control.
     */
    public void setValue(String value) {
        // nothing
    }
}
