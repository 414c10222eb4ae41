/*
 * Builds the dialog's rows from named components that are each registered with one controller
 * bundle, so the controller adapter can tie every number field and check box to the model property
 * of the same name. The two check boxes are added only when transaction is true. A running row
 * counter makes addField place a label in column 0 and its field in column 1, in call order. The
 * OK and Cancel buttons carry the adapter's command names and are registered the same way. The
 * bundle is initialised only after every component is in place, and dispose frees it before the
 * window goes.
 */
package com.solnolix.ide.plugin.sqldeveloper.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.sqldeveloper.controller.GridDefaultsDialogControllerAdapter;
import com.solnolix.ide.plugin.sqldeveloper.model.GridDefaultsModel;
import com.solnolix.ide.plugin.sqldeveloper.resource.SqlDeveloperResource;
import com.solnolix.ide.plugin.sqldeveloper.view.GridDefaults;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.ui.common.NumberConstraints;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.NumberField;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that edits the grid defaults of a tab: rows fetched, rows per page, columns per row,
 * maximum column width and, for the SQL editor, auto commit and close on commit. OK copies the
 * edits into the model, Cancel drops them.
 */
public class GridDefaultsDialogSwing extends TDialog implements GridDefaults {
    private static final long serialVersionUID = 1L;

    /**
     * Created before any field is built, because numberField and checkBox register their
     * components with it as soon as they make them.
     */
    private final ControllerBundle _controllerBundle;

    /**
     * Next grid-bag row to fill; with transaction true the rows run 0 to 3 for the number fields,
     * then 4 and 5 for the check boxes.
     */
    private int _row = 0;

    /**
     * Shows the dialog and returns when it is closed.
     *
     * @param model       the grid defaults
     * @param transaction true to edit auto commit and close on commit too
     */
    public static void showDialog(final GridDefaultsModel model, final boolean transaction) {
        // Declared outside the try so the error handler gets the dialog as parent if setVisible
        // fails, and null if the constructor throws.
        GridDefaultsDialogSwing dialog = null;

        try {
            dialog = new GridDefaultsDialogSwing(model, transaction);
            dialog.setVisible(true);
        } catch (Exception ex) {
            // Any failure while building or showing the dialog is reported here with the
            // dialog-creation message rather than passed on to the caller.
            DefaultExceptionHandler.instance().handleException(3, dialog,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(), ex);
        }
    }

    private GridDefaultsDialogSwing(final GridDefaultsModel model, final boolean transaction) {
        super(SqlDeveloperResource.GRID_DEFAULTS_TITLE.getValue(), true);

        final GridDefaultsDialogControllerAdapter adapter = new GridDefaultsDialogControllerAdapter(this, model);

        // The bundle takes the model from the adapter, not the model parameter directly.
        _controllerBundle = new ControllerBundleSwing(adapter, adapter.getModel());

        final JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(new EmptyBorder(10, 10, 5, 10));

        // Each field is named with a model constant, and that name is how the bundle links it to
        // its property.
        addField(fields, SqlDeveloperResource.MAX_N_OF_ROWS_LABEL.getValue(),
                numberField(GridDefaultsModel.MAX_NUMBER_OF_ROWS));
        addField(fields, SqlDeveloperResource.ROWS_PER_PAGE_LABEL.getValue(),
                numberField(GridDefaultsModel.ROWS_PER_PAGE));
        addField(fields, SqlDeveloperResource.COLUMNS_PER_ROW_LABEL.getValue(),
                numberField(GridDefaultsModel.COLS_PER_ROW));
        addField(fields, SqlDeveloperResource.MAX_COL_WIDTH_LABEL.getValue(),
                numberField(GridDefaultsModel.MAX_COL_WIDTH));

        if (transaction) {
            // A null label makes addField leave column 0 empty; the check box shows its own text
            // in column 1.
            addField(fields, null, checkBox(GridDefaultsModel.AUTO_COMMIT,
                    SqlDeveloperResource.AUTO_COMMIT_TITLE.getValue()));
            addField(fields, null, checkBox(GridDefaultsModel.CLOSE_ON_COMMIT,
                    SqlDeveloperResource.CLOSE_ON_COMMIT_TITLE.getValue()));
        }

        final JButton okButton = new JButton(UiResource.OK_LABEL.getValue());
        // Named with the adapter's OK command, in the same way the fields are named with model
        // properties.
        okButton.setName(GridDefaultsDialogControllerAdapter.OK_CMD);

        final JButton cancelButton = new JButton(UiResource.CANCEL_LABEL.getValue());
        cancelButton.setName(GridDefaultsDialogControllerAdapter.CANCEL_CMD);

        _controllerBundle.addComponent(okButton);
        _controllerBundle.addComponent(cancelButton);

        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        setLayout(new BorderLayout());
        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        setDefaultButton(okButton);

        // Runs last, once every field, check box and button has been registered with the bundle.
        _controllerBundle.init();
    }

    @Override
    public void dispose() {
        // Releases the bundle's bindings before the window itself is disposed.
        _controllerBundle.free();

        super.dispose();
    }

    /**
     * The label column has weightx 0 and no fill, while the field column has weightx 1 and
     * horizontal fill, so only the fields stretch when the dialog widens; the 10-pixel right inset
     * on the label separates the two columns.
     */
    private void addField(final JPanel panel, final String label, final Component field) {
        if (label != null) {
            final JLabel jLabel = new JLabel(label);
            jLabel.setFont(UiStyleSwing.LABEL_FONT);

            panel.add(jLabel, new GridBagConstraints(0, _row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(3, 0, 3, 10), 0, 0));
        }

        panel.add(field, new GridBagConstraints(1, _row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 0), 0, 0));

        // Advancing the row even for an unlabeled field keeps every component on its own row.
        _row++;
    }

    private Component checkBox(final String name, final String text) {
        final JCheckBox checkBox = new JCheckBox(text);
        checkBox.setName(name);

        // The bundle returns the registered object, which is cast back to Component for addField.
        return (Component) _controllerBundle.addComponent(checkBox);
    }

    private Component numberField(final String name) {
        // Built with the format "#" and the bounds 1 and 999999; setColumns(8) only sets the
        // preferred width.
        final NumberField field = new NumberField(new NumberConstraints(false, "#", 1, 999999));
        field.setName(name);
        field.setColumns(8);

        return (Component) _controllerBundle.addComponent(field);
    }
}
