package com.solnolix.ide.plugin.sqlhistory.view;

import com.solnolix.ide.plugin.sqlhistory.controller.SqlHistoryControllerAdapter;

/**
 * SQL History Dialog interface.
 *
 */
public interface SqlHistoryDialog {
    /**
     * Closes the dialog.
     */
    public void close();

    /**
     * Displays the dialog.
     *
     * @param controllerAdapter controllerAdapter
     * @throws Exception in case of an error
     */
    public void display(SqlHistoryControllerAdapter controllerAdapter) throws Exception;

    /**
     * Disposes the dialog.
     */
    public void dispose();

    /**
     * Selects SQL Search text field.
     */
    public void focusSearch();

    /**
     * Selects a statement at the specified index.
     *
     * @param index index
     */
    public void select(int index);

}
