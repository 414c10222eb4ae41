/*
 * Opens the table search dialog for the current table, bound by default to F7. When invoked, it
 * returns at once unless the adapter is a table with rows, then reactivates a dialog already held
 * by StorageManager under the dialog's class name. Otherwise it builds a dialog through
 * ObjectFactory and reuses or creates the session-stored controller adapter. It binds that adapter
 * to the dialog and the table, then shows the dialog. Any failure on that path goes to the default
 * exception handler.
 */
package com.solnolix.ide.plugin.tablesearch;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.plugin.tablesearch.controller.TableSearchDialogControllerAdapter;
import com.solnolix.ide.plugin.tablesearch.view.TableSearchDialogView;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.common.Table;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * TableSearchAction is responsible for launching search dialog.
 */
public class TableSearchAction extends CommandAction {
    public TableSearchAction() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    public TypedKeyValue<String, TypedKeyValue<KeyStroke, Action>> getKeyMapping() {
        // Looks up the keystroke under the tablesearch.keystroke property and falls back to F7,
        // the same pair TableSearchConfig declares.
        return getKeyMapping("tablesearch.keystroke", "F7");
    }

    /**
     * {@inheritDoc}
     */
    public void invokeAction(Controller controller, Object view,
                             String actionName, PluginControllerAdapter controllerAdapter) {
        // Repeats the enablement check so a keystroke on a non-table or an empty table does
        // nothing.
        if (!isEnabled(controllerAdapter))
            return;

        TableSearchDialogView dialog = (TableSearchDialogView) StorageManager
                .instance().getProperty(TableSearchDialogView.class.getName());

        // A stored dialog is brought forward rather than opening a second one.
        if (dialog != null) {
            dialog.activate();
            return;
        }

        try {
            dialog = (TableSearchDialogView) ObjectFactory.instance().get(
                    TableSearchDialogView.class.getName());

            TableSearchDialogControllerAdapter dialogControllerAdapter = (TableSearchDialogControllerAdapter) StorageManager
                    .instance().getProperty(
                            TableSearchDialogControllerAdapter.class.getName());

            // The adapter is created once and stored with session scope, so later invocations
            // reuse it together with its filter model and the last search input.
            if (dialogControllerAdapter == null) {
                dialogControllerAdapter = new TableSearchDialogControllerAdapter();

                StorageManager.instance().setProperty(TableSearchDialogControllerAdapter.class.getName(),
                        new StorageProvider.StorageObject("session", dialogControllerAdapter));

            }

            // The cast holds because isEnabled returned true only for a Table; binding must come
            // before display so the search and close handlers find the dialog and table.
            dialogControllerAdapter.init(dialog, (Table) controllerAdapter);

            dialog.display(dialogControllerAdapter);
        } catch (Exception ex) {
            // The dialog argument is still null if ObjectFactory failed.
            DefaultExceptionHandler.instance().handleException(3,
                    dialog,
                    IdeResource.ERROR_CREATING_DIALOG.getValue(),
                    ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEnabled(PluginControllerAdapter controllerAdapter) {
        if (controllerAdapter != null && controllerAdapter instanceof Table) {
            Table table = (Table) controllerAdapter;

            // Returns true only with a model that has at least one row, so a table with 0 rows
            // returns false.
            return table.getTableModel() != null && table.getTableModel().getRowCount() > 0;
        }

        return false;
    }
}
