/*
 * Connects a container folder's editor to the IDE controller. Each stored value marks the current
 * node dirty when its path names an existing attribute, then refreshes the editor. The save action
 * persists the node, clears the dirty flag, redisplays the node and refreshes the editor. The IDE
 * controller adapter and the editor must both be set before either path runs.
 */
package com.solnolix.ide.node.common.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.ContainerFolderNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;

public class ContainerFolderNodeControllerAdapter extends
        CommonControllerAdapter {
    public static final String SAVE_NODE = "savecontainerfoldernode";

    private IdeControllerAdapter _ideControllerAdapter = null;

    public Object convertForStorage(final Controller controller,
                                    final String path, Object value) {

        // While the controller is initializing, values pass through untouched, so loading a node
        // does not mark it dirty.
        if (isInitializing())
            return value;

        // Only paths that name an attribute of the current node set the dirty flag; other paths
        // just refresh the editor.
        if (getIdeControllerAdapter().getCurrentNode() != null &&
                getIdeControllerAdapter().getCurrentNode().attributeExists(path))
            getIdeControllerAdapter().getCurrentNode().setDirty(true);

        getEditor().updateUi();

        return value;
    }

    public IdeControllerAdapter getIdeControllerAdapter() {
        return _ideControllerAdapter;
    }

    public ContainerFolderNode getNode() {
        return (ContainerFolderNode) _ideControllerAdapter.getCurrentNode();
    }

    /**
     * Returns false instead of failing when no adapter or no current node is present.
     */
    public boolean isDirty() {
        return getIdeControllerAdapter() != null &&
                getIdeControllerAdapter().getCurrentNode() != null ?
                getIdeControllerAdapter().getCurrentNode().isDirty() : false;
    }

    @ViewAction(name = SAVE_NODE)
    public boolean save(final Controller controller, final Object source,
                        final String viewAction) {

        final IdeModel model = (IdeModel) controller.getMasterModel();
        // The node to persist is taken from the master model's root node.
        final IdeNode currentNode = model.getRootNode().getCurrentNode();

        try {
            // Null params here: in IdeNodeServiceXmlImpl, persistRoot takes null as the cue to
            // rewrite the whole tree from the root node.
            currentNode.persistNode(null);
            getIdeControllerAdapter().getCurrentNode().setDirty(false);
            getIdeControllerAdapter().displayNode();
            getEditor().updateUi();
        } catch (final Exception ex) {
            // The dirty flag is cleared only after persistNode returns, so a failed save leaves
            // the node dirty and reports the error here.
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    IdeResource.ERROR_PERSISTING_NODE.getValue(), ex);
        }

        // Reports the action as handled even when persisting failed.
        return true;
    }

    public void setIdeControllerAdapter(final IdeControllerAdapter ideControllerAdapter) {
        _ideControllerAdapter = ideControllerAdapter;
    }
}
