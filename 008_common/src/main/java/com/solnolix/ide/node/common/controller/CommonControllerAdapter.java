/*
 * Controller adapter that keeps a container node editor for subclasses and hands view actions
 * straight to PluginControllerAdapter.
 */
package com.solnolix.ide.node.common.controller;

import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.common.view.ContainerNodeEditor;
import com.solnolix.mvc.controller.Controller;

public class CommonControllerAdapter extends PluginControllerAdapter {
    /**
     * Null until setEditor is called. Subclasses call updateUi on it, so it must be set before
     * values change or a save runs.
     */
    private ContainerNodeEditor _editor;

    public ContainerNodeEditor getEditor() {
        return _editor;
    }

    public void setEditor(final ContainerNodeEditor editor) {
        _editor = editor;
    }

    @Override
    public boolean viewAction(final Controller controller, final Object source,
                              final String viewAction) {
        return super.viewAction(controller, source, viewAction);
    }
}
