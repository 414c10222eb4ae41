/*
 * Contract a dialog view implements, driven through a controller adapter passed to display.
 */
package com.solnolix.ide.plugin.tablesearch.view;

import com.solnolix.ide.plugin.tablesearch.controller.TableSearchDialogControllerAdapter;

public interface TableSearchDialogView {
    /**
     * Declared to throw Exception, so callers must catch or propagate any checked exception.
     */
    void display(TableSearchDialogControllerAdapter controllerAdapter)
            throws Exception;

    void activate();

    void dispose();
}
