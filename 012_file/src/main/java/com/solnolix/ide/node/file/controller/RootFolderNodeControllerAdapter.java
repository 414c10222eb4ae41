/*
 * Adds dirty tracking and a save command to the root folder editor: edits to an attribute mark the
 * current node dirty, and the save action persists the node and then clears that mark.
 */
package com.solnolix.ide.node.file.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;

/**
 * The editor controller adapter of root folder nodes.
 * 
 */
public class RootFolderNodeControllerAdapter
    extends FolderNodeEditorControllerAdapter
{
    public static final String SAVE_NODE = "saverootfilenode";

    public Object convertForStorage(Controller controller, String attributeName,
        Object input)
    {
        // While initializing, values pass through without marking the node dirty.
        if (isInitializing())
            return input;

        // Only attributes that the current node has set the dirty flag.
        if (getIdeControllerAdapter().getCurrentNode() != null
            && getIdeControllerAdapter().getCurrentNode().attributeExists(
                attributeName))
            getIdeControllerAdapter().getCurrentNode().setDirty(true);

        getEditor().updateUi();

        return input;
    }

    public boolean isDitry()
    {
        // True only when the adapter and the current node exist and the node is both dirty and
        // editable.
        return getIdeControllerAdapter() != null
            && getIdeControllerAdapter().getCurrentNode() != null ? getIdeControllerAdapter()
            .getCurrentNode().isDirty()
            && getIdeControllerAdapter().getCurrentNode().isEditable() : false;
    }

    @ViewAction(name = SAVE_NODE)
    public boolean save(Controller controller, Object source,
        String attributeName)
    {
        IdeModel model = (IdeModel) (Object) controller.getMasterModel();

        // The node saved is read from the model's root node, while the dirty flag cleared below
        // belongs to the adapter's current node.
        IdeNode node = model.getRootNode().getCurrentNode();

        try
        {
            node.persistNode(null);
            getIdeControllerAdapter().getCurrentNode().setDirty(false);
            getIdeControllerAdapter().closeNode();
            getEditor().updateUi();
        }
        catch (Exception ex)
        {
            // On failure the node keeps its dirty flag and stays open.
            DefaultExceptionHandler.instance().handleException(
                3,
                this,
                IdeResource.ERROR_PERSISTING_NODE.getValue(), ex);
        }

        return true;
    }
}
