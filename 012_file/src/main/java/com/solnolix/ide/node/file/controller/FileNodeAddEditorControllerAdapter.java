package com.solnolix.ide.node.file.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.service.FolderNodeService;
import com.solnolix.ide.node.file.view.FileNodeAddEditor;
import com.solnolix.io.FileResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.io.File;

/**
 * Controller adapter of the dialog that uploads a local file into the current folder, or into
 * the folder of the current file.
 */
public class FileNodeAddEditorControllerAdapter extends ControllerAdapterImpl {
    public static final String ADD_FILE_CMD = "addfilecmd";
    public static final String CANCEL_ADD_FILE_CMD = "canceladdfilecmd";

    private final IdeControllerAdapter _ideControllerAdapter;

    private final FileNodeAddEditor _editor;

    /**
     * Creates the adapter.
     *
     * @param ideControllerAdapter the IDE controller adapter
     * @param editor               the dialog
     */
    public FileNodeAddEditorControllerAdapter(final IdeControllerAdapter ideControllerAdapter,
                                              final FileNodeAddEditor editor) {
        _ideControllerAdapter = ideControllerAdapter;
        _editor = editor;
    }

    /**
     * Action that uploads the chosen file and selects its new node. The dialog stays open when
     * the file is missing, too large or cannot be added.
     *
     * @return true
     */
    @ViewAction(name = ADD_FILE_CMD)
    public boolean addFile(final Controller controller, final Object source, final String attributeName) {
        try {
            final TypedKeyValue<String, File> selected = _editor.getFile();
            final File file = selected.getValue();
            final int maxSize = ContentNodeConfig.getMaxUploadFileSize();

            // without a file the key holds the size limit
            if (file == null || (maxSize > 0 && file.length() > maxSize * 1024L)) {
                DefaultOptionsHandler.instance().handleOptions(null,
                        Utils.format(FileNodeResource.CANNOT_ADD_FILE_MAX_SIZE_MSG.getValue(),
                                new String[]{file == null ? selected.getKey() : String.valueOf(maxSize)}),
                        0, null);

                return true;
            }

            final IdeNode current = _ideControllerAdapter.getCurrentNode();
            final FolderNode parent = (FolderNode) (current instanceof FolderNode ? current : current.getParent());

            final String name = Utils.isNothing(selected.getKey()) ? file.getName() : selected.getKey();

            final FolderNodeService<?> service = (FolderNodeService<?>) ServiceFactory.getService(
                    FolderNodeService.class, parent.getServiceProxyClassName(null));

            final FileResource fileResource = service.addFile(parent, name, file);

            if (fileResource == null) {
                DefaultOptionsHandler.instance().handleOptions(null,
                        FileNodeResource.CANNOT_ADD_FILE_MSG.getValue(), 0, null);

                return true;
            }

            IdeNode node = service.getFileNode(fileResource);

            if (parent.isExpandable() && (parent.getChildren() == null || parent.getChildren().size() == 0)) {
                // the children were never loaded: load them with the new file
                _ideControllerAdapter.refreshNode();
                node = findNode(parent, node.getName());
            } else {
                // an uploaded file replaces a file of the same name
                final IdeNode existing = findNode(parent, node.getName());

                if (existing != parent)
                    parent.deleteChild(existing);

                parent.setExpandable(true);
                parent.addChild(node);
                parent.sort();
            }

            _ideControllerAdapter.selectNode(node);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    FileNodeResource.ERROR_ADDING_FILE.getValue(), ex);

            return true;
        }

        _editor.dispose();

        return true;
    }

    /**
     * Action that closes the dialog.
     *
     * @return true
     */
    @ViewAction(name = CANCEL_ADD_FILE_CMD)
    public boolean cancel(final Controller controller, final Object source, final String attributeName) {
        _editor.dispose();

        return true;
    }

    /**
     * Returns the file child with the given name, or the folder itself when there is none.
     */
    private IdeNode findNode(final FolderNode folder, final String name) {
        if (folder.getChildren() != null) {
            for (final IdeNode child : folder.getChildren()) {
                if (child instanceof FileNode && child.getName().equals(name))
                    return child;
            }
        }

        return folder;
    }
}
