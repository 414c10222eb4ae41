package com.solnolix.ide.node.file.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.common.controller.CommonControllerAdapter;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.service.FolderNodeService;
import com.solnolix.ide.node.file.view.FolderNodeEditor;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.Utils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The editor controller adapter of folder nodes.
 * 
 */
public class FolderNodeEditorControllerAdapter
    extends CommonControllerAdapter
{
    public static final String SORT_BY_CMD = "sortbycmd";
    public static final String SORT_BY_NAME_CMD = "sortbynamecmd";
    public static final String SORT_BY_TYPE_CMD = "sortbytypecmd";
    public static final String SORT_BY_SIZE_CMD = "sortbysizecmd";
    public static final String SORT_BY_DATE_CMD = "sortbydatecmd";
    public static final String RENAME_FOLDER_CMD = "renamefoldercmd";

    /**
     * Null until setIdeControllerAdapter is called; getNode and doRename dereference it, so it
     * must be set first.
     */
    private IdeControllerAdapter _ideControllerAdapter = null;

    /**
     * Creates an instance of the controller adapter.
     */
    public FolderNodeEditorControllerAdapter()
    {
        // Each sort keystroke calls the same method as its view action, passing a null controller.
        Action sortByNameAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sortByName(null, this, SORT_BY_NAME_CMD);
            }
        };

        Action sortByTypeAction = new AbstractAction()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                sortByType(null, this, SORT_BY_TYPE_CMD);
            }
        };

        Action sortBySizeAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sortBySize(null, this, SORT_BY_SIZE_CMD);
            }
        };

        Action sortByDateAction = new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sortByDate(null, this, SORT_BY_DATE_CMD);
            }
        };

        addKeyStroke(ContentNodeConfig.getSortByNameKeyStroke(),
            sortByNameAction);

        addKeyStroke(ContentNodeConfig.getSortByTypeKeyStroke(),
            sortByTypeAction);

        addKeyStroke(ContentNodeConfig.getSortBySizeKeyStroke(),
            sortBySizeAction);

        addKeyStroke(ContentNodeConfig.getSortByDateKeyStroke(),
            sortByDateAction);
    }

    /**
     * Folder can be renamed only if a new name is not empty and is not
     * equal to the current name of the folder.
     * 
     * @param name
     *            the new folder name
     */
    public void doRename(String name)
    {
        // equals is case-sensitive, so a change in case alone is still sent to the service.
        if (Utils.isNothing(name) || getNode().getName().equals(name))
            return;

        try
        {
            // The service is chosen by the current node's proxy class name.
            FolderNodeService<?> service = (FolderNodeService<?>) ServiceFactory
                .getService(FolderNodeService.class, _ideControllerAdapter
                    .getCurrentNode().getServiceProxyClassName(null));

            String ret = service.rename(getNode(), name);

            // A null result means the rename did not happen; the node keeps its old names and the
            // message shows old and new.
            if (ret == null)
            {
                DefaultOptionsHandler.instance().handleOptions(
                    null,
                    Utils.format(
                        FileNodeResource.CANNOT_RENAME_FILE_MSG.getValue(),
                        new String[] { getNode().getName(), name }),
                    0, null);

                return;
            }

            // The node changes only after the service succeeds: both name fields get the new name,
            // and the full name gets the service's result.
            getNode().setName(name);
            getNode().setFolderName(name);
            getNode().setFullFileName(ret);

            getIdeControllerAdapter().refreshNode();
        }
        catch (Exception ex)
        {
            // The node's name is still the old one here, because it changes only after a
            // successful rename.
            DefaultExceptionHandler.instance().handleException(
                3,
                this,
                Utils.format(
                    FileNodeResource.ERROR_RENAMING_FILE.getValue(),
                    new String[] { getNode().getName(), name }), ex);
        }
    }

    /**
     * Gets the IDE controller adapter.
     * 
     * @return the IDE controller adapter
     */
    public IdeControllerAdapter getIdeControllerAdapter()
    {
        return _ideControllerAdapter;
    }

    /**
     * Gets the folder node.
     * 
     * @return the folder node
     */
    public FolderNode getNode()
    {
        // Casts without checking, so the current node must be a FolderNode or this throws
        // ClassCastException.
        return (FolderNode) _ideControllerAdapter.getCurrentNode();
    }

    @ViewAction(name = RENAME_FOLDER_CMD)
    public boolean rename(Controller controller, Object source,
        String attributeName)
    {
        ((FolderNodeEditor) getEditor()).rename();

        return true;
    }

    /**
     * Sets the IDE controller adapter.
     * 
     * @param value
     *            the IDE controller adapter
     */
    public void setIdeControllerAdapter(IdeControllerAdapter value)
    {
        _ideControllerAdapter = value;
    }

    /**
     * The mode is stored on the node before sorting, so it stays in effect for later sorts.
     * Callers pass one of the FolderNode.SORT_BY_* modes.
     */
    private void sort(int sortMode)
    {
        getNode().setFolderSortMode(sortMode);
        getNode().sort();
        getEditor().updateTable();
    }

    /**
     * Action that triggers the 'Sort by date' command.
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
    @ViewAction(name = SORT_BY_DATE_CMD)
    public boolean sortByDate(Controller controller, Object source,
        String attributeName)
    {
        sort(FolderNode.SORT_BY_DATE);

        return true;
    }

    /**
     * Action that triggers the 'Sort by name' command.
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
    @ViewAction(name = SORT_BY_NAME_CMD)
    public boolean sortByName(Controller controller, Object source,
        String attributeName)
    {
        sort(FolderNode.SORT_BY_NAME);

        return true;
    }

    /**
     * Action that triggers the 'Sort by size' command.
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
    @ViewAction(name = SORT_BY_SIZE_CMD)
    public boolean sortBySize(Controller controller, Object source,
        String attributeName)
    {
        sort(FolderNode.SORT_BY_SIZE);

        return true;
    }

    /**
     * Action that triggers the 'Sort by type' command.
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
    @ViewAction(name = SORT_BY_TYPE_CMD)
    public boolean sortByType(Controller controller, Object source,
        String attributeName)
    {
        sort(FolderNode.SORT_BY_TYPE);

        return true;
    }
}
