package com.solnolix.ide.node.alias.view;

import com.solnolix.ide.view.IdePanel;

/**
 * An {@link IdePanel} that shows a GUI to view or edit an alias node.
 *
 */
public interface AliasNodeEditor extends IdePanel
{

    /**
     * Callers holding only this interface use it to refresh the connection control.
     */
    public void updateConnectionControl();
}
