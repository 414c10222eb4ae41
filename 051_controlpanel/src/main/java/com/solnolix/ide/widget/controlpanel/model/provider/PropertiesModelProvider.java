/*
 * Builds a PropertiesModel from a PropertiesData map, with one control group that holds one
 * control item per map entry. Each property name is split by getLabelAndControlType into a type
 * prefix and a label. The entry's value is handed as a string to the chosen control type, which
 * parses it. The model's mapping ties each item's key back to the property name it came from.
 */
package com.solnolix.ide.widget.controlpanel.model.provider;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.PropertiesModel;
import com.solnolix.ide.widget.controlpanel.model.type.BooleanControlType;
import com.solnolix.ide.widget.controlpanel.model.type.CalendarControlType;
import com.solnolix.ide.widget.controlpanel.model.type.ControlType;
import com.solnolix.ide.widget.controlpanel.model.type.DateTimeControlType;
import com.solnolix.ide.widget.controlpanel.model.type.NumberControlType;
import com.solnolix.ide.widget.controlpanel.model.type.StringControlType;
import com.solnolix.resource.Resource;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.DateTimeConstraints;
import com.solnolix.ui.common.NumberConstraints;
import com.solnolix.util.TypedKeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the ControModelProvider for map of the properties.
 */
public class PropertiesModelProvider implements ControlModelProvider<PropertiesModel, PropertiesData> {
    /**
     * {@inheritDoc}
     */
    @Override
    public PropertiesModel getControlModel(PropertiesData providerData) {
        // Returns null if any input is missing; PropertiesData holds null properties when cloning
        // the map failed.
        if (providerData == null || providerData.getProperties() == null || providerData.getAttrName() == null)
            return null;

        PropertiesModel model = new PropertiesModel(providerData.getAttrName(), providerData.getProperties());
        ControlGroup group = new ControlGroup();

        List<ControlItem> items = new ArrayList<ControlItem>();
        // The list is attached before it is filled, so each item added in the loop ends up in the
        // group.
        group.setControlItems(items);

        for (String ctrlType : providerData.getProperties().keySet()) {
            Object ctrlValue = providerData.getProperties().get(ctrlType);
            ControlItem item = new ControlItem();
            // Stores the original property name under the item's key, because the label shown to
            // the user is rewritten and cannot be mapped back to the name.
            model.getMapping().put(item.getKey(), ctrlType);
            TypedKeyValue<String, ControlType<?, ?>> labelAndCtrlType = getLabelAndControlType(ctrlType);
            item.setLabel(labelAndCtrlType.getKey());
            ControlType<?, ?> controlType = labelAndCtrlType.getValue();
            // A null property value stays null; any other value goes through toString and the
            // control type's own string parser.
            controlType.setValue(ctrlValue != null ? ctrlValue.toString() : null);
            item.setControlType(controlType);
            items.add(item);
        }

        model.addControlGroup(group);
        // Selects the first group of the model as the current one.
        model.getControlGroups().setSelectedIndex(0);

        return model;
    }

    /**
     * Gets a control label corresponding to the property name.
     * <p/>
     * For instance name=string_First Name will return First Name control label with type string.
     * <p/>
     * Supported types are
     * <ul>
     * <li>{@link com.solnolix.ide.widget.controlpanel.model.type.StringControlType}</li>
     * <li>{@link com.solnolix.ide.widget.controlpanel.model.type.NumberControlType}</li>
     * <li>{@link com.solnolix.ide.widget.controlpanel.model.type.CalendarControlType}</li>
     * <li>{@link com.solnolix.ide.widget.controlpanel.model.type.DateTimeControlType}</li>
     * <li>{@link com.solnolix.ide.widget.controlpanel.model.type.BooleanControlType}</li>
     * </ul>
     *
     * @param name Property name.
     */
    private TypedKeyValue<String, ControlType<?, ?>> getLabelAndControlType(String name) {
        // String.split drops trailing empty tokens. For example, "string_First_Name" gives
        // ["string", "First", "Name"], and "name_" gives just ["name"].
        String[] tokens = name.split("_");

        // A name without underscores becomes a plain string control, and the whole name is used as
        // its label.
        if (tokens.length == 1) {
            ControlType<?, ?> ctrlType = new StringControlType();
            return new TypedKeyValue<String, ControlType<?, ?>>(name, ctrlType);
        }

        String newType = tokens[0];
        String label = "";

        for (int i = 1; i < tokens.length; i++) {
            label += tokens[i] + " ";
        }

        // Tokens are joined with spaces, and trim removes the trailing space, so ["string",
        // "First", "Name"] yields "First Name".
        label = label.trim();

        ControlType<?, ?> ctrlType = null;
        // The prefix is matched ignoring case, so "STRING_x" and "string_x" behave the same.
        if ("string".equalsIgnoreCase(newType))
            ctrlType = new StringControlType();
        else if ("integer".equalsIgnoreCase(newType)) {
            ctrlType = new NumberControlType();
            NumberConstraints constraints = new NumberConstraints();
            // Both integer and long get a number control with format "#"; the number prefix gets a
            // number control with no constraints set here.
            constraints.setFormat("#");
            ((NumberControlType) ctrlType).setControlConstraints(constraints);
        } else if ("long".equalsIgnoreCase(newType)) {
            ctrlType = new NumberControlType();
            NumberConstraints constraints = new NumberConstraints();
            constraints.setFormat("#");
            ((NumberControlType) ctrlType).setControlConstraints(constraints);
        } else if ("number".equalsIgnoreCase(newType))
            ctrlType = new NumberControlType();
        else if ("date".equalsIgnoreCase(newType)) {
            ctrlType = new CalendarControlType();
            DateTimeConstraints constraints = new DateTimeConstraints();
            // The date format comes from the stored setting general.date_format, falling back to
            // the resource default. The cast works because CalendarControlType extends
            // DateTimeControlType.
            constraints.setFormat(StorageManager.instance().getStringProperty("general.date_format",
                    Resource.DEF_DATE_FORMAT.getValue()));
            ((DateTimeControlType) ctrlType).setControlConstraints(constraints);

        } else if ("time".equalsIgnoreCase(newType)) {
            // Time and timestamp both use DateTimeControlType and differ only in the format
            // setting they read.
            ctrlType = new DateTimeControlType();
            DateTimeConstraints constraints = new DateTimeConstraints();
            constraints.setFormat(StorageManager.instance().getStringProperty("general.time_format",
                    Resource.DEF_TIME_FORMAT.getValue()));
            ((DateTimeControlType) ctrlType).setControlConstraints(constraints);
        } else if ("timestamp".equalsIgnoreCase(newType)) {
            ctrlType = new DateTimeControlType();
            DateTimeConstraints constraints = new DateTimeConstraints();
            constraints.setFormat(StorageManager.instance().getStringProperty("general.date_time_format",
                    Resource.DEF_DATE_TIME_FORMAT.getValue()));
            ((DateTimeControlType) ctrlType).setControlConstraints(constraints);
        } else if ("boolean".equalsIgnoreCase(newType))
            ctrlType = new BooleanControlType();
        else {
            // For an unknown prefix the whole name is the label, with underscores replaced by
            // spaces. For example, "first_name" becomes "first name" in a string control.
            label = name.replaceAll("_", " ");
            ctrlType = new StringControlType();
        }
        return new TypedKeyValue<String, ControlType<?, ?>>(label, ctrlType);
    }
}
