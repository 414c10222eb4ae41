/*
 * Opens PropertiesDialogSwing twice on the same map of four typed properties and finds each
 * control by its class: TTextField for the string, NumberField for the integer, JCheckBox for the
 * boolean and TCalendar for the date. The first round edits all four and clicks OK, then checks
 * the PropertiesData handed to the callback and that the caller's map still holds Acme. The second
 * round types into the name field and clicks close, after which the result must still be null.
 */
package com.solnolix.ide.widget.controlpanel;

import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.widget.controlpanel.model.provider.PropertiesData;
import com.solnolix.ide.widget.controlpanel.view.swing.PropertiesDialogSwing;
import com.solnolix.ui.swing.common.DateTimeField;
import com.solnolix.ui.swing.common.NumberField;
import com.solnolix.ui.swing.common.TCalendar;
import com.solnolix.ui.swing.common.TTextField;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The properties dialog: one control per typed property ("type_Label" names), OK hands the
 * edited values back, Cancel hands nothing back.
 */
class PropertiesDialogSwingTest {

    @Test
    void okHandsBackTheEditedValuesAndCancelNothing() throws Exception {
        // Makes sure the IdeConfig instance exists before any control is built.
        IdeConfig.instance();
        final Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("string_Customer_Name", "Acme");
        properties.put("integer_Max_Rows", 10);
        properties.put("boolean_Active", true);
        // The date starts empty; its control comes from the date_ prefix of the key.
        properties.put("date_Since", null);
        // The date text and the field's own format are kept so the final check formats the
        // returned Date the same way, whatever format the settings give.
        final AtomicReference<String> since = new AtomicReference<>();
        final AtomicReference<java.text.DateFormat> format = new AtomicReference<>();

        final AtomicReference<PropertiesData> result = new AtomicReference<>();
        final PropertiesDialogSwing dialog = ConnectionFixture.dialog(() -> PropertiesDialogSwing.showDialog(
                "Parameters", new PropertiesData(properties, "params"), result::set), PropertiesDialogSwing.class);
        run(() -> {
            final TTextField name = find(dialog, TTextField.class);
            assertEquals("Acme", name.getText());
            type(name, "Beta");
            type(find(dialog, NumberField.class), "25");
            find(dialog, JCheckBox.class).doClick();
            final DateTimeField day = find(dialog, TCalendar.class).getTextField();
            format.set(day.getDateFormat());
            // Today's date, written in the field's own format so commitEdit accepts it.
            since.set(format.get().format(new Date()));
            day.setText(since.get());
            try {
                day.commitEdit();
            } catch (java.text.ParseException ex) {
                throw new AssertionError(ex);
            }
            ((AbstractButton) find(dialog, "confirmpropsdialog")).doClick();
        });

        final Map<String, Object> edited = result.get().getProperties();
        assertEquals("Beta", edited.get("string_Customer_Name"));
        assertEquals(25, ((Number) edited.get("integer_Max_Rows")).intValue());
        assertEquals(false, edited.get("boolean_Active"));
        // Compared through the format, since the Date may carry a time the text did not show.
        assertEquals(since.get(), format.get().format((Date) edited.get("date_Since")));
        assertFalse(dialog.isShowing());
        // The dialog works on its own copy: the caller's map keeps Acme after OK.
        assertEquals("Acme", properties.get("string_Customer_Name"), "the caller's map is not changed");

        // Cleared so that a null afterwards shows Cancel handed nothing back.
        result.set(null);
        final PropertiesDialogSwing again = ConnectionFixture.dialog(() -> PropertiesDialogSwing.showDialog(
                "Parameters", new PropertiesData(properties, "params"), result::set), PropertiesDialogSwing.class);
        run(() -> {
            type(find(again, TTextField.class), "Gamma");
            ((AbstractButton) find(again, "closepropsdialog")).doClick();
        });
        assertNull(result.get());
        assertFalse(again.isShowing());
    }
}
