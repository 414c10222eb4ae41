/*
 * Loads an image file node through FileNodeImageService and gives the result to the editor.
 * openFile calls the service in a ConcurrentAdapter. execute stores the service's result, and done
 * passes it to setImage and updateUi, or shows a cannot-open message when it is null. onException
 * reports the error and refreshes the editor. The result stays an Object here, and its form is
 * left to the service and the editor.
 */
package com.solnolix.ide.node.file.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.file.FileNodeImage;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.service.FileNodeImageService;
import com.solnolix.ide.node.file.view.FileNodeImageEditor;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;

/**
 * Controller adapter of the image editor: loads the image bytes through FileNodeImageService.
 */
public class FileNodeImageEditorControllerAdapter
        extends FileNodeEditorControllerAdapter<FileNodeImageEditor, FileNodeImage> {

    /**
     * Creates the adapter.
     *
     * @param nodeEditor the editor
     */
    public FileNodeImageEditorControllerAdapter(final FileNodeImageEditor nodeEditor) {
        super(nodeEditor);
    }

    /**
     * Reads the image in the background and hands the bytes to the editor.
     */
    @Override
    public void openFile(final boolean fromNode) {
        final ConcurrentAdapter concurrentAdapter = new ConcurrentAdapter() {
            // Holds the result between execute and done; it is still null in done when the service
            // returned no image.
            private Object _image = null;

            public void canceled() {
            }

            public void done() {
                if (_image == null) {
                    DefaultOptionsHandler.instance().handleOptions(null,
                            FileNodeResource.CANNOT_OPEN_FILE_MSG.getValue(), 0, null);

                    return;
                }

                getNodeEditor().setImage(_image);
                getNodeEditor().updateUi();
            }

            public void execute() throws Exception {
                final FileNodeImageService service = ServiceFactory
                        .getService(FileNodeImageService.class, getNode().getServiceProxyClassName(null));

                // No parameters are passed to open. The node is read twice through getNode, which
                // falls back to the IDE's current node when none is kept.
                _image = service.open(getNode(), null);
            }

            public void onException(final Throwable ex) {
                DefaultExceptionHandler.instance().handleException(3, this,
                        FileNodeResource.ERROR_OPENING_FILE.getValue(), ex);

                getNodeEditor().updateUi();
            }
        };

        // With fromNode true, progress is off whatever ContentNodeConfig says; otherwise the
        // config setting decides.
        final ConcurrentFeature concurrentFeature = new ConcurrentFeature(
                !fromNode && ContentNodeConfig.isShowProgress());
        concurrentFeature.setMessage(FileNodeResource.OPENING_FILE_MSG.getValue());

        concurrentAdapter.executeAndWait(concurrentFeature);
    }
}
