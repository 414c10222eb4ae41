/*
 * Connects the snippets dialog, a SnippetsModel held in a PojoWrapper, and a SnippetsService
 * obtained from ServiceFactory. The constructor captures the editor's text, copies the editor's id
 * and language into the model, and loads the stored tree through the service. The dialog reaches
 * the @ViewAction methods by command name. Each of those methods returns true whether or not it
 * acted, checks its can* guard, changes the model and then asks the dialog to redraw. Save and
 * delete go through the service. A lock failure is shown as an options prompt instead of a general
 * error.
 */
package com.solnolix.ide.plugin.snippets.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.snippets.model.CodeExample;
import com.solnolix.ide.plugin.snippets.model.SnippetsModel;
import com.solnolix.ide.plugin.snippets.resource.SnippetsResource;
import com.solnolix.ide.plugin.snippets.service.SnippetsService;
import com.solnolix.ide.plugin.snippets.view.SnippetsDialog;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.CodeTextEditor;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.util.TreeNode;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentResource;

import java.beans.PropertyChangeSupport;

public class SnippetsControllerAdapter extends ControllerAdapterImpl {

    public static final String SAVE_SNPIPPETS = "savesnippetscmd";
    public static final String CLOSE_SNPIPPETS = "closesnippetscmd";
    public static final String SEARCH_SNPIPPETS = "searchsnippetscmd";
    public static final String COPY_SNPIPPETS = "copysnippetscmd";
    public static final String CUT_SNPIPPETS = "cutsnippetscmd";
    public static final String PASTE_SNPIPPETS = "pastesnippetscmd";
    public static final String ADD_ITEM_SNPIPPETS = "additemsnippetscmd";
    public static final String ADD_FOLDER_SNPIPPETS = "addfoldersnippetscmd";
    public static final String DELETE_SNPIPPETS = "deletesnippetscmd";
    public static final String COPY_TO_EDITOR_SNPIPPETS = "copytoeditorsnippetscmd";
    public static final String COPY_FROM_EDITOR_SNPIPPETS = "copyfromeditorsnippetscmd";

    private PojoWrapper<SnippetsModel> _model;

    private TextEditor _editor;
    private SnippetsDialog _dialog;
    /**
     * The text is captured once, at construction, so copyFromEditor stores this snapshot and not
     * the editor's later contents.
     */
    private String _text;

    public SnippetsControllerAdapter(SnippetsDialog dialog, CodeTextEditor editor) throws Exception {
        _editor = editor;
        // A non-empty selection takes priority; only when it is empty is the editor's full text
        // used.
        _text = editor.getSelectedText();

        if (Utils.isNothing(_text))
            _text = editor.getText();

        _dialog = dialog;

        _model = new PojoWrapper<SnippetsModel>(SnippetsModel.class);

        // The id must be set before populate runs, because populate loads the tree by this id.
        getSnippetsModel().setId(editor.getEditorId());
        getSnippetsModel().setLang(editor.getLang());

        populate();
    }


    @ViewAction(name = ADD_FOLDER_SNPIPPETS)
    public boolean addFolder(Controller controller, Object source, String command) {
        // The current node's type is read before the folder is added. If the node is an item, the
        // dialog receives the new node's index; otherwise it receives -1.
        boolean isItem = getSnippetsModel().getCurrentNode().getType() == com.solnolix.util.TreeNode.ITEM_TYPE;

        CodeExample node = getSnippetsModel().addFolder();

        _dialog.addNode(node, isItem ? node.indexOf() : -1);

        return true;
    }

    @ViewAction(name = ADD_ITEM_SNPIPPETS)
    public boolean addItem(Controller controller, Object source, String command) {
        boolean isItem = getSnippetsModel().getCurrentNode().getType() == com.solnolix.util.TreeNode.ITEM_TYPE;

        // This uses the same rule as addFolder: an item as the current node gives the new node's
        // index, and anything else gives -1.
        CodeExample node = getSnippetsModel().addItem();

        _dialog.addNode(node, isItem ? node.indexOf() : -1);

        return true;
    }

    public boolean canCopy() {
        return getSnippetsModel().canCopy();
    }

    public boolean canCopyFromEditor() {
        // For example, with no selection and an empty document, _text is empty and this returns
        // false whatever canEdit says.
        return !Utils.isNothing(_text) && canEdit();
    }

    public boolean canCopyToEditor() {
        return getEditor().isEditable() && !Utils.isNothing(getSnippetsModel().getCurrentNode().getCode());
    }

    public boolean canDelete() {
        return getSnippetsModel().canDelete();
    }

    public boolean canEdit() {
        return getSnippetsModel().canEdit();
    }

    public boolean canPaste() {
        return getSnippetsModel().canPaste();
    }

    @ViewAction(name = CLOSE_SNPIPPETS)
    public boolean close(Controller controller, Object source, String command) {

        _dialog.dispose();

        return true;
    }

    @ViewAction(name = COPY_SNPIPPETS)
    public boolean copy(Controller controller, Object source, String command) {
        // Each handler returns true even when its guard blocks it, so the caller cannot tell a
        // skipped action from a performed one.
        if (!canCopy())
            return true;

        if (getSnippetsModel().copy())
            _dialog.updateControls();

        return true;
    }

    @ViewAction(name = COPY_FROM_EDITOR_SNPIPPETS)
    public boolean copyFromEditor(Controller controller, Object source, String command) {
        if (!canCopyFromEditor())
            return true;

        // The code is changed only in the model; nothing is persisted until save calls the
        // service.
        getSnippetsModel().setCode(_text);

        return true;
    }

    @ViewAction(name = COPY_TO_EDITOR_SNPIPPETS)
    public boolean copyToEditor(Controller controller, Object source, String command) {
        if (!canCopyToEditor())
            return true;

        // The dialog is closed first, and then the current node's code is written into the editor
        // through setText.
        _dialog.close();

        _editor.setText(getSnippetsModel().getCurrentNode().getCode());

        return true;
    }

    /**
     * Deletion happens only when the model's copy succeeds, so a failed copy leaves the node in
     * place.
     */
    public void cut(CodeExample codeExample) {
        if (getSnippetsModel().copy())
            delete(codeExample);
    }

    @ViewAction(name = CUT_SNPIPPETS)
    public boolean cut(Controller controller, Object source, String command) {
        if (!canDelete())
            return true;

        // This handler does not change the model itself; it only passes the current node to the
        // dialog's confirmCutNode.
        _dialog.confirmCutNode(getSnippetsModel().getCurrentNode());

        return true;
    }

    public void delete(CodeExample codeExample) {

        try {
            SnippetsService service =
                    ServiceFactory.getService(SnippetsService.class);

            // The stored snippets are changed first. The model and the dialog tree are updated only
            // after the service call returns without an exception.
            service.delete(getSnippetsModel().getId(), codeExample);
            // If the service throws, these steps are skipped, and both the model and the tree keep
            // the node.
            getSnippetsModel().delete();

            _dialog.deleteNode();

        } catch (Exception ex) {
            // A lock failure is recognised by comparing its message with ERROR_AQUIRING_LOCK and
            // is shown as an options prompt. Any other failure goes to the general handler with
            // the delete-failed message.
            if (!Utils.isParticularException(ex, ConcurrentResource.ERROR_AQUIRING_LOCK.getValue()))
                DefaultExceptionHandler.instance().handleException(3, this,
                        SnippetsResource.ERROR_DELETING_CODE_EXAMPLE.getValue(), ex);
            else
                DefaultOptionsHandler.instance().handleOptions(null,
                        ConcurrentResource.ERROR_AQUIRING_LOCK.getValue(),
                        1,
                        null);
        }
    }

    @ViewAction(name = DELETE_SNPIPPETS)
    public boolean delete(Controller controller, Object source, String command) {
        if (!canDelete())
            return true;

        // As with cut, deletion is left to the dialog's confirmDeleteNode; nothing is removed
        // here.
        _dialog.confirmDeleteNode(getSnippetsModel().getCurrentNode());

        return true;
    }

    public TextEditor getEditor() {
        return _editor;
    }

    public Model getModel() {
        return _model;
    }

    public SnippetsModel getSnippetsModel() {
        return _model.getPojo();
    }

    @ViewAction(name = PASTE_SNPIPPETS)
    public boolean paste(Controller controller, Object source, String command) {

        if (getSnippetsModel().canPaste()) {
            // The same index rule as addItem and addFolder applies to the pasted node.
            boolean isItem = getSnippetsModel().getCurrentNode().getType() == TreeNode.ITEM_TYPE;

            CodeExample node = getSnippetsModel().paste();

            _dialog.addNode(node, isItem ? node.indexOf() : -1);
        }

        return true;
    }

    private void populate() throws Exception {
        SnippetsService service =
                ServiceFactory.getService(SnippetsService.class);

        CodeExample root = service.populate(getSnippetsModel().getId());

        // A null root from the service leaves the model's existing root untouched.
        if (root != null)
            getSnippetsModel().setRoot(root);
    }

    @ViewAction(name = SAVE_SNPIPPETS)
    public boolean save(Controller controller, Object source, String command) {

        try {
            CodeExample codeExample = getSnippetsModel().getCurrentNode();
            // The current node's PropertyChangeSupport is captured before persisting and is
            // attached to the node the service returns. This carries the listeners held by that
            // support over to the returned node.
            PropertyChangeSupport propertyChangeSupport = codeExample.getPropertyChangeSupport();

            SnippetsService service =
                    ServiceFactory.getService(SnippetsService.class);

            CodeExample node = service.persist(getSnippetsModel().getId(), codeExample);

            node.setPropertyChangeSupport(propertyChangeSupport);

            // The old node is given the returned node through setNode, and then the model's
            // current node is switched to the returned one.
            codeExample.setNode(node);

            getSnippetsModel().setCurrentNode(node);

            _dialog.updateControls();
        } catch (Exception ex) {
            // The same lock-or-general error split as in delete applies, here with the save-failed
            // message; the current node is left unchanged.
            if (!Utils.isParticularException(ex, ConcurrentResource.ERROR_AQUIRING_LOCK.getValue()))
                DefaultExceptionHandler.instance().handleException(3, this,
                        SnippetsResource.ERROR_SAVING_CODE_EXAMPLE.getValue(), ex);
            else
                DefaultOptionsHandler.instance().handleOptions(null,
                        ConcurrentResource.ERROR_AQUIRING_LOCK.getValue(),
                        1,
                        null);
        }
        return true;
    }

    @ViewAction(name = SEARCH_SNPIPPETS)
    public boolean search(Controller controller, Object source, String command) {

        CodeExample node = getSnippetsModel().search();

        // The selection changes only when search returns a node; a null result leaves the tree as
        // it is.
        if (node != null)
            _dialog.selectNode(node);

        return true;
    }

    /**
     * The literal command names snippetsroot and snippetsname are not among the constants above
     * and only refresh the dialog's controls or node.
     */
    @ViewAction(name = "snippetsroot")
    public boolean updateControls(Controller controller, Object source, String command) {
        _dialog.updateControls();

        return true;
    }

    @ViewAction(name = "snippetsname")
    public boolean updateName(Controller controller, Object source, String command) {
        _dialog.refreshNode();

        return true;
    }


}
