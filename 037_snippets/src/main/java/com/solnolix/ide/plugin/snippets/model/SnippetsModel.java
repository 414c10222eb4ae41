package com.solnolix.ide.plugin.snippets.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.TreeNode;
import com.solnolix.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Model of the snippets dialog: the snippet tree of one editor (its id), the selected node, the
 * copied node and the search string.
 */
public class SnippetsModel implements Serializable {
    public static final String SNIPPETS_ROOT = "snippetsroot";
    public static final String SNIPPETS_NAME = "snippetsname";
    public static final String SNIPPETS_CODE = "snippetscode";
    public static final String SNIPPETS_SEARCH_STR = "snippetssearchstr";

    public static final String ROOT_NAME = "Snippets";
    public static final String NEW_FOLDER_NAME = "New Folder";
    public static final String NEW_ITEM_NAME = "New Snippet";

    private String _id;

    private String _lang;

    private CodeExample _root;

    private CodeExample _currentNode;

    private CodeExample _copied;

    private String _searchStr;

    /**
     * Starts with an empty root folder.
     */
    public SnippetsModel() {
        setRoot(new CodeExample(TreeNode.FOLDER_TYPE, ROOT_NAME));
    }

    /**
     * Adds a folder next to the selected snippet, or into the selected folder, and selects it.
     *
     * @return the new folder
     */
    public CodeExample addFolder() {
        return addNode(new CodeExample(TreeNode.FOLDER_TYPE, NEW_FOLDER_NAME));
    }

    /**
     * Adds a snippet next to the selected snippet, or into the selected folder, and selects it.
     *
     * @return the new snippet
     */
    public CodeExample addItem() {
        final CodeExample node = new CodeExample(TreeNode.ITEM_TYPE, NEW_ITEM_NAME);
        node.setLang(_lang);

        return addNode(node);
    }

    public boolean canCopy() {
        return _currentNode != null && _currentNode != _root;
    }

    public boolean canDelete() {
        return _currentNode != null && _currentNode != _root;
    }

    /**
     * Only a snippet holds code.
     *
     * @return true when the selected node is a snippet
     */
    public boolean canEdit() {
        return _currentNode != null && !_currentNode.isFolder();
    }

    public boolean canPaste() {
        return _copied != null && _currentNode != null;
    }

    /**
     * Remembers a copy of the selected node for paste.
     *
     * @return true when a node was copied
     */
    public boolean copy() {
        if (!canCopy())
            return false;

        _copied = _currentNode.copy();

        return true;
    }

    /**
     * Removes the selected node from the tree and selects its parent.
     */
    public void delete() {
        if (!canDelete())
            return;

        final CodeExample parent = (CodeExample) _currentNode.getParent();

        if (parent != null)
            parent.remove(_currentNode);

        setCurrentNode(parent != null ? parent : _root);
    }

    @Getter(name = SNIPPETS_CODE)
    public String getCode() {
        return _currentNode != null ? _currentNode.getCode() : null;
    }

    public CodeExample getCurrentNode() {
        return _currentNode;
    }

    public String getId() {
        return _id;
    }

    public String getLang() {
        return _lang;
    }

    @Getter(name = SNIPPETS_NAME)
    public String getName() {
        return _currentNode != null ? _currentNode.getName() : null;
    }

    @Getter(name = SNIPPETS_ROOT)
    public CodeExample getRoot() {
        return _root;
    }

    @Getter(name = SNIPPETS_SEARCH_STR)
    public String getSearchStr() {
        return _searchStr;
    }

    /**
     * Adds a copy of the copied node like addFolder does and selects it.
     *
     * @return the pasted node
     */
    public CodeExample paste() {
        return addNode(_copied.copy());
    }

    /**
     * Finds the next node after the selected one, in tree order and wrapping around, whose name
     * or code contains the search string, ignoring case, and selects it.
     *
     * @return the node found, or null
     */
    public CodeExample search() {
        if (Utils.isNothing(_searchStr))
            return null;

        final String str = _searchStr.toLowerCase();

        final List<CodeExample> nodes = new ArrayList<CodeExample>();
        collect(_root, nodes);

        final int start = Math.max(nodes.indexOf(_currentNode), 0);

        for (int i = 1; i <= nodes.size(); i++) {
            final CodeExample node = nodes.get((start + i) % nodes.size());

            if (contains(node.getName(), str) || contains(node.getCode(), str)) {
                setCurrentNode(node);

                return node;
            }
        }

        return null;
    }

    /**
     * Sets the code of the selected snippet.
     *
     * @param code the code
     */
    @Setter(name = SNIPPETS_CODE)
    public void setCode(final String code) {
        if (canEdit())
            _currentNode.setCode(code);
    }

    public void setCurrentNode(final CodeExample node) {
        _currentNode = node;
    }

    public void setId(final String id) {
        _id = id;
    }

    public void setLang(final String lang) {
        _lang = lang;
    }

    /**
     * Renames the selected node; the root keeps its name.
     *
     * @param name the name
     */
    @Setter(name = SNIPPETS_NAME)
    public void setName(final String name) {
        if (canDelete() && !Utils.isNothing(name))
            _currentNode.setName(name);
    }

    /**
     * Replaces the tree and selects its root.
     *
     * @param root the root folder
     */
    @Setter(name = SNIPPETS_ROOT)
    public void setRoot(final CodeExample root) {
        _root = root;
        _currentNode = root;
    }

    @Setter(name = SNIPPETS_SEARCH_STR)
    public void setSearchStr(final String searchStr) {
        _searchStr = searchStr;
    }

    private CodeExample addNode(final CodeExample node) {
        final CodeExample current = _currentNode != null ? _currentNode : _root;

        if (current.isFolder())
            current.add(node);
        else
            current.getParent().add(current.indexOf() + 1, node);

        setCurrentNode(node);

        return node;
    }

    private static void collect(final CodeExample node, final List<CodeExample> nodes) {
        nodes.add(node);

        for (final TreeNode child : node.getChildren())
            collect((CodeExample) child, nodes);
    }

    private static boolean contains(final String value, final String str) {
        return value != null && value.toLowerCase().contains(str);
    }
}
