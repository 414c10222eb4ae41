/*
 * Connects a text editor view of a file node to the file service: it loads the file's content in a
 * background task, shows it in the editor, and writes the editor text back on save. Most
 * text-editing calls are passed straight through to the node editor. The open and save steps share
 * the _truncated flag: openFile sets it from the loaded size, and saveFile reads it to decide
 * whether to save. The save can be started either by a key stroke bound in the constructor or as
 * the SAVE_FILE_CMD view action.
 */
package com.solnolix.ide.node.file.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.file.FileNodeText;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.service.FileNodeTextService;
import com.solnolix.ide.node.file.view.FileNodeTextEditor;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.lang.ParserTypeFactory;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Extends {@link FileNodeEditorControllerAdapter} and implements
 * {@link TextEditor}.
 * 
 */
public class FileNodeTextEditorControllerAdapter
    extends
    FileNodeEditorControllerAdapter<FileNodeTextEditor, FileNodeText>
    implements TextEditor
{
    /**
     * Command name that links saveFile to its view action; the key-stroke action also passes it as
     * the attribute name.
     */
    public static final String SAVE_FILE_CMD = "savefilecmd";

    /**
     * True while the text shown is only the first part of the file; it is then not saved.
     */
    private boolean _truncated = false;

    public FileNodeTextEditorControllerAdapter(FileNodeTextEditor nodeEditor)
    {
        super(nodeEditor);

        // The key-stroke path calls saveFile with no controller and the Swing action itself as
        // source; saveFile reads neither of them.
        Action saveFileAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveFile(null, this, SAVE_FILE_CMD);
            }
        };

        // The shortcut comes from ContentNodeConfig, so it is set by configuration rather than in
        // this class.
        addKeyStroke(ContentNodeConfig.getSaveFileKeyStroke(), saveFileAction);
    }

    public void doRequestFocus(boolean lastpos)
    {
        getNodeEditor().doRequestFocus(lastpos);
    }

    public Point getCursorPosition()
    {
        return getNodeEditor().getCursorPosition();
    }

    public String getEditorId()
    {
        return getNodeEditor().getEditorId();
    }

    public String getSelectedText()
    {
        return getNodeEditor().getSelectedText();
    }

    public String getText()
    {
        return getNodeEditor().getText();
    }

    public TextEditor getTextEditor()
    {
        return getNodeEditor().getTextEditor();
    }

    public String getTitle()
    {
        return FileNodeResource.SELECT_FILE_TITLE.getValue();
    }

    public String getWordAtCursor(Set<Character> chars)
    {
        return getNodeEditor().getWordAtCursor(chars);
    }

    public boolean isEditable()
    {
        return getNodeEditor().isEditable();
    }

    @Override
    public void openFile(boolean fromNode)
    {
        // The execute step does the service work and stores its results in the two fields below;
        // done and onException then update the editor.
        ConcurrentAdapter concurrentAdapter = new ConcurrentAdapter()
        {
            // Key is the file text and value is a size that is compared against the configured
            // limit; null after execute means the service gave nothing to show.
            TypedKeyValue<String, Long> value = null;

            ParserTypeFactory parserTypeFactory = null;

            public void canceled()
            {
            }

            public void done()
            {
                // A null result shows a cannot-open message and leaves the editor text and
                // _truncated unchanged.
                if (value == null)
                {
                    DefaultOptionsHandler.instance().handleOptions(
                        null,
                        FileNodeResource.CANNOT_OPEN_FILE_MSG.getValue(),
                        0, null);

                    return;
                }

                // The limit is the configured maximum times 1024, and a maximum of 0 or less turns
                // truncation off. For example, with a maximum of 512 the limit is 524288, so a
                // size of 600000 marks the text as truncated.
                boolean truncated = ContentNodeConfig.getMaxFileSize() > 0
                    && value.getValue() > ContentNodeConfig.getMaxFileSize() * 1024;

                _truncated = truncated;

                // Truncated text records the size returned by the service as the loaded size;
                // otherwise the node's own file size is used.
                if (truncated)
                    getNode().setLoadedFileSize(value.getValue());
                else
                    getNode().setLoadedFileSize(getNode().getFileSize());

                // The parser type is chosen from the node's file language, and the truncated flag
                // is passed to the view along with the text.
                getNodeEditor().setText(
                    value.getKey(),
                    parserTypeFactory.getParserType(getNode().getFileLang()),
                    truncated);

                getNodeEditor().updateUi();
            }

            @SuppressWarnings("unchecked")
            public void execute() throws Exception
            {
                // The service implementation is picked by the node's service proxy class name.
                FileNodeTextService service = ServiceFactory
                    .getService(FileNodeTextService.class, getNode()
                        .getServiceProxyClassName(null));

                // Fetched in the background step and read later by done when it chooses the parser
                // type.
                parserTypeFactory = (ParserTypeFactory) ObjectFactory
                    .instance().get(ParserTypeFactory.class.getName(), true);

                // The service result is cast without a check; done then reads its key as String
                // and its value as Long.
                value = (TypedKeyValue<String, Long>) service.open(getNode(), null);
            }

            public void onException(Throwable ex)
            {
                DefaultExceptionHandler.instance().handleException(
                    3, this,
                    FileNodeResource.ERROR_OPENING_FILE.getValue(), ex);

                // The editor UI is refreshed on failure as well as on success.
                getNodeEditor().updateUi();
            }
        };

        // The flag is true only when the open did not come from the node and the show-progress
        // setting is on.
        ConcurrentFeature concurrentFeature = new ConcurrentFeature(
            !fromNode && ContentNodeConfig.isShowProgress());
        concurrentFeature.setMessage(FileNodeResource.OPENING_FILE_MSG
            .getValue());

        concurrentAdapter.executeAndWait(concurrentFeature);
    }

    public void refreshEditor()
    {
        getNodeEditor().refreshEditor();
    }

    public void replace(TextEditorSearch filter)
    {
        getNodeEditor().replace(filter);
    }

    public void replaceAll(TextEditorSearch filter)
    {
        getNodeEditor().replaceAll(filter);
    }

    /**
     * Always returns true. A truncated text is not saved. Save errors go to the exception handler
     * instead of being thrown, and the editor text is kept.
     */
    @ViewAction(name = SAVE_FILE_CMD)
    public boolean saveFile(Controller controller, Object source,
        String attributeName)
    {
        // Returning early keeps the partial text from being written over the file.
        if (_truncated)
            return true;

        try
        {
            FileNodeTextService service = ServiceFactory
                .getService(FileNodeTextService.class, getNode()
                    .getServiceProxyClassName(null));

            // The whole current editor text is sent, read through getText from the node editor.
            service.save(getText(), getNode());
        }
        catch (Exception ex)
        {
            DefaultExceptionHandler.instance().handleException(
                3, this,
                FileNodeResource.ERROR_SAVING_FILE.getValue(), ex);

            return true;
        }

        return true;
    }

    public void search(TextEditorSearch filter)
    {
        getNodeEditor().search(filter);
    }

    public void setCursorPosition(Point point, boolean schedule)
    {
        getNodeEditor().setCursorPosition(point, schedule);
    }

    public void setText(String text)
    {
        getNodeEditor().setText(text);
    }
}
