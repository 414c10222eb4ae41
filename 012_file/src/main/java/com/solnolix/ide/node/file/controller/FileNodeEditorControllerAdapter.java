package com.solnolix.ide.node.file.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.ContentNode;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.ide.node.file.RootDataFolderNode;
import com.solnolix.ide.node.file.RootFileFolderNode;
import com.solnolix.ide.node.file.RootFtpFolderNode;
import com.solnolix.ide.node.file.RootSftpFolderNode;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.service.FolderNodeService;
import com.solnolix.ide.node.file.view.FileNodeEditor;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Base controller adapter of the file node editors: preview, rename, copy and move of the file.
 * The node is the IDE's current node when the IDE controller adapter is set, and is kept until
 * free() is called.
 *
 * @param <E> the editor type
 * @param <N> the node type
 */
public abstract class FileNodeEditorControllerAdapter<E extends FileNodeEditor, N extends FileNode>
        extends PluginControllerAdapter {
    public static final String PREVIEW_FILE_CMD = "previewfilecmd";
    public static final String RENAME_FILE_CMD = "renamefilecmd";
    public static final String COPY_FILE_TO_CMD = "copyfiletocmd";
    public static final String MOVE_FILE_TO_CMD = "movefiletocmd";

    private final E _nodeEditor;

    private IdeControllerAdapter _ideControllerAdapter;

    private N _node;

    /**
     * Creates the adapter.
     *
     * @param nodeEditor the editor
     */
    public FileNodeEditorControllerAdapter(final E nodeEditor) {
        _nodeEditor = nodeEditor;
    }

    /**
     * Action that copies the file to a folder picked in the node selector.
     *
     * @return true
     */
    @ViewAction(name = COPY_FILE_TO_CMD)
    public boolean copyFileTo(final Controller controller, final Object source, final String attributeName) {
        selectFolder(false);

        return true;
    }

    /**
     * Renames the file. Nothing happens when the name is empty or unchanged.
     *
     * @param name the new file name
     */
    public void doRename(final String name) {
        final N node = getNode();

        if (node == null || Utils.isNothing(name) || name.equals(node.getName()))
            return;

        try {
            final String ret = getFolderNodeService(node).rename(node, name);

            if (ret == null) {
                DefaultOptionsHandler.instance().handleOptions(null,
                        Utils.format(FileNodeResource.CANNOT_RENAME_FILE_MSG.getValue(),
                                new String[]{node.getName(), name}), 0, null);

                return;
            }

            node.setName(name);
            node.setFullFileName(ret);

            getNodeEditor().updateLabels();
            makeCurrent(node);
            getIdeControllerAdapter().displayNode();
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    Utils.format(FileNodeResource.ERROR_RENAMING_FILE.getValue(),
                            new String[]{node.getName(), name}), ex);
        }
    }

    /**
     * Forgets the node and the IDE controller adapter; the editor tab has been closed.
     */
    public void free() {
        _node = null;
        _ideControllerAdapter = null;
    }

    /**
     * Gets the IDE controller adapter.
     *
     * @return the IDE controller adapter
     */
    public IdeControllerAdapter getIdeControllerAdapter() {
        return _ideControllerAdapter;
    }

    /**
     * Gets the node of this editor, or the IDE's current node when none is kept yet.
     *
     * @return the node
     */
    @SuppressWarnings("unchecked")
    public N getNode() {
        if (_node == null && _ideControllerAdapter != null)
            return (N) _ideControllerAdapter.getCurrentNode();

        return _node;
    }

    /**
     * Gets the editor.
     *
     * @return the editor
     */
    public E getNodeEditor() {
        return _nodeEditor;
    }

    /**
     * Gets the node classes that can be picked as the target folder of a copy or move.
     *
     * @return the folder classes
     */
    public Map<Class<? extends IdeNode>, Object> getSelectable() {
        final Map<Class<? extends IdeNode>, Object> selectable = new HashMap<Class<? extends IdeNode>, Object>();

        selectable.put(FolderNode.class, null);
        selectable.put(RootFileFolderNode.class, null);
        selectable.put(RootFtpFolderNode.class, null);
        selectable.put(RootSftpFolderNode.class, null);
        selectable.put(RootDataFolderNode.class, null);

        return selectable;
    }

    /**
     * Action that moves the file to a folder picked in the node selector.
     *
     * @return true
     */
    @ViewAction(name = MOVE_FILE_TO_CMD)
    public boolean moveFileTo(final Controller controller, final Object source, final String attributeName) {
        selectFolder(true);

        return true;
    }

    /**
     * Loads the file into the editor.
     *
     * @param fromNode true when the editor is opened from the node, false for a preview request
     */
    public abstract void openFile(boolean fromNode);

    /**
     * Action that reloads the file.
     *
     * @return true
     */
    @ViewAction(name = PREVIEW_FILE_CMD)
    public boolean previewFile(final Controller controller, final Object source, final String attributeName) {
        getNodeEditor().preview();

        return true;
    }

    /**
     * Action that asks for a new file name.
     *
     * @return true
     */
    @ViewAction(name = RENAME_FILE_CMD)
    public boolean renameFile(final Controller controller, final Object source, final String attributeName) {
        getNodeEditor().rename();

        return true;
    }

    /**
     * Sets the IDE controller adapter and keeps its current node as the node of this editor.
     *
     * @param value the IDE controller adapter
     */
    @SuppressWarnings("unchecked")
    public void setIdeControllerAdapter(final IdeControllerAdapter value) {
        _ideControllerAdapter = value;
        _node = value != null ? (N) value.getCurrentNode() : null;
    }

    /**
     * Copies the file into the folder, and deletes it from its own folder for a move.
     */
    private void copyTo(final FolderNode folder, final boolean move) {
        final N node = getNode();

        final String[] names = new String[]{node.getName(), folder.getFullFileName()};

        try {
            if (!getFolderNodeService(node).copy(folder, node)) {
                DefaultOptionsHandler.instance().handleOptions(null,
                        Utils.format(FileNodeResource.CANNOT_COPY_FILE_MSG.getValue(), names), 0, null);

                return;
            }

            if (move) {
                makeCurrent(node);
                getIdeControllerAdapter().deleteNode(node);
            }
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    Utils.format((move ? FileNodeResource.ERROR_MOVING_FILE : FileNodeResource.ERROR_COPYING_FILE).getValue(),
                            names), ex);
        }
    }

    @SuppressWarnings("unchecked")
    private FolderNodeService<?> getFolderNodeService(final FileNode node) throws Exception {
        return (FolderNodeService<?>) ServiceFactory.getService(FolderNodeService.class,
                node.getServiceProxyClassName(null));
    }

    /**
     * The IDE redraws and deletes its current node, so the node of this editor is selected first.
     */
    private void makeCurrent(final N node) {
        if (getIdeControllerAdapter().getCurrentNode() != node)
            getIdeControllerAdapter().selectNode(node);
    }

    /**
     * Shows the node selector with the file roots and their folders.
     */
    private void selectFolder(final boolean move) {
        if (getNode() == null)
            return;

        final Map<Class<? extends IdeNode>, Boolean> allowedNodes = new HashMap<Class<? extends IdeNode>, Boolean>();

        allowedNodes.put(RootNode.class, true);
        allowedNodes.put(ContentNode.class, true);

        for (final Class<? extends IdeNode> clazz : getSelectable().keySet())
            allowedNodes.put(clazz, true);

        final IdeModel ideModel = NodeSelectorUtils.getIdeModel(allowedNodes, null, false);

        if (ideModel == null)
            return;

        getNodeEditor().selectFolder(ideModel, new NodeSelectorCallback() {
            public boolean isSelectable(final IdeNode node) {
                return node instanceof FolderNode;
            }

            public void setNode(final IdeNode node) {
                if (node instanceof FolderNode)
                    copyTo((FolderNode) node, move);
            }

            public boolean isCloseOnOk() {
                return true;
            }

            public String getTitle() {
                return move ? FileNodeResource.MOVE_FILE_TO_TOOLTIP.getValue()
                        : FileNodeResource.COPY_FILE_TO_TOOLTIP.getValue();
            }
        });
    }
}
