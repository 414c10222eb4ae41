/*
 * Handles the dialog for adding a folder under the IDE's current node. nameChanged records each
 * edit of the name field, and addFolder uses that name to create the folder through the folder
 * service, then inserts or reloads it in the tree and selects it. The editor is disposed only
 * after a successful add or on cancel; an empty name, an existing folder or an error keeps it
 * open. The node passed in is filled in and becomes the new child, unless the parent is reloaded,
 * in which case the matching reloaded child replaces it.
 */
package com.solnolix.ide.node.file.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.view.AddNodeEditor;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.service.FolderNodeService;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ConvertForStorage;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.Utils;

import java.util.Date;

/**
 * The editor controller adapter of folder nodes.
 * 
 */
public class FolderNodeAddEditorControllerAdapter
    extends ControllerAdapterImpl
{
    /**
     * Command and attribute names that bind the methods below to the add-folder view.
     */
    public static final String ADD_FOLDER_CMD = "addfoldercmd";
    public static final String CANCEL_ADD_FOLDER_CMD = "canceladdfoldercmd";
    public static final String NEW_FOLDER_NAME_ATTR = "newfoldernameattr";

    private final IdeControllerAdapter _ideControllerAdapter;

    /**
     * The node being added; not final because addFolder may replace it with the reloaded child
     * found by name.
     */
    private FolderNode _node;

    private final AddNodeEditor _editor;

    /**
     * Starts as the node's name and is replaced on each nameChanged call; addFolder reads it.
     */
    private String _folderName;

    /**
     * Creates an instance of controller adapter.
     * 
     * @param ideControllerAdapter
     *            the parent IDE controller adapter
     * @param node
     *            model's node
     * @param editor
     *            the editor
     */
    public FolderNodeAddEditorControllerAdapter(
        IdeControllerAdapter ideControllerAdapter, FolderNode node,
        AddNodeEditor editor)
    {
        _ideControllerAdapter = ideControllerAdapter;
        _node = node;
        _editor = editor;
        _folderName = _node.getName();
    }

    /**
     * Action that triggers the 'Add' command.
     * 
     * @param controller
     *            the controller
     * @param source
     *            the attribute value of the controller that triggered the
     *            command
     * @param attributeName
     *            the name of the attribute
     * 
     * @return true
     */
    @ViewAction(name = ADD_FOLDER_CMD)
    public boolean addFolder(Controller controller, Object source,
        String attributeName)
    {
        try
        {
            // The new folder goes inside the current node when that node is a folder, and
            // otherwise inside the current node's parent.
            FolderNode parent = _ideControllerAdapter.getCurrentNode() instanceof FolderNode ? (FolderNode) _ideControllerAdapter
                .getCurrentNode() : (FolderNode) _ideControllerAdapter.getCurrentNode().getParent();

            // An empty name returns without disposing the editor, so the dialog stays open.
            if (Utils.isNothing(_folderName))
                return true;

            FolderNodeService<?> service = (FolderNodeService<?>) ServiceFactory
                .getService(FolderNodeService.class, _ideControllerAdapter
                    .getCurrentNode().getServiceProxyClassName(null));

            // The name is set before the folder name, which copies it, and the parent is set
            // before the service call that creates the folder.
            _node.setName(_folderName);
            _node.setFolderName(_node.getName());
            _node.setParent(parent);

            String ret = service.addFolder(_node);

            // A null result is read as a folder that already exists; a message is shown and the
            // dialog stays open for another name.
            if (ret == null)
            {
                DefaultOptionsHandler.instance().handleOptions(
                    null,
                    FileNodeResource.FOLDER_ALREADY_EXISTS_MSG.getValue(),
                    1, null);

                return true;
            }

            // The returned string is stored as the node's full file name.
            _node.setFullFileName(ret);

            // A parent that is expandable but has no loaded children is reloaded instead of
            // edited, and the new node is then looked up among the reloaded children by name.
            if (parent.isExpandable()
                && (parent.getChildren() == null || parent.getChildren()
                    .size() == 0))
            {
                _ideControllerAdapter.refreshNode();
                _node = findNode(parent, _node);
            }
            else
            {
                // Otherwise the node is added directly, the parent is marked expandable, and the
                // new folder gets the current time in milliseconds as its date and is marked not
                // expandable.
                parent.setExpandable(true);
                parent.addChild(_node);

                _node.setFileDate(new Date().getTime());
                _node.setExpandable(false);
            }

            _ideControllerAdapter.selectNode(_node);
        }
        catch (Exception ex)
        {
            DefaultExceptionHandler.instance().handleException(
                3, this,
                FileNodeResource.ERROR_ADDING_FOLDER.getValue(), ex);
            return true;
        }

        // Reached only after a successful add, since every failure path returns earlier.
        _editor.dispose();

        return true;
    }

    /**
     * Action that triggers the 'Cancel' command.
     * 
     * @param controller
     *            the controller
     * @param source
     *            the attribute value of the controller that triggered the
     *            command
     * @param attributeName
     *            the name of the attribute
     * 
     * @return true
     */
    @ViewAction(name = CANCEL_ADD_FOLDER_CMD)
    public boolean cancel(Controller controller, Object source,
        String attributeName)
    {
        _editor.dispose();

        return true;
    }

    /**
     * Returns the first folder child whose name equals the node's name, or the root itself when
     * none matches, so the selection then falls on the parent.
     */
    private FolderNode findNode(FolderNode root, FolderNode node)
    {
        for (IdeNode ideChild : root.getChildren())
        {
            if (ideChild instanceof FolderNode
                && ((FolderNode) ideChild).getName().equals(node.getName()))
                return (FolderNode) ideChild;
        }

        return root;
    }

    @ConvertForStorage(name = NEW_FOLDER_NAME_ATTR)
    public Object nameChanged(Controller controller, String attributeName,
        Object input)
    {
        // The input is returned unchanged, so the stored attribute value is the name as typed.
        this._folderName = (String) input;

        return input;
    }
}
