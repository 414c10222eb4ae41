/*
 * Persists each editor's snippet tree as one XML file and rebuilds the tree from it. populate
 * parses the whole file into CodeExample nodes. persist rewrites the file from the root of the
 * node it is given. delete reads the stored tree, detaches the node with the matching uid and
 * writes the tree back. All three run under one static lock, so calls from every instance are
 * serialized and a read never sees a file half written by another call.
 */
package com.solnolix.ide.plugin.snippets.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.plugin.snippets.model.CodeExample;
import com.solnolix.util.TreeNode;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps the snippet tree of each editor in the XML file
 * "&lt;data folder&gt;/snippets/&lt;editor id&gt;.xml": a "folder" element per folder and a "snippet"
 * element per snippet, with the code as the element text.
 */
public class SnippetsServiceXmlImpl implements SnippetsService {
    private static final String FOLDER = "folder";
    private static final String SNIPPET = "snippet";
    private static final String UID = "uid";
    private static final String NAME = "name";
    private static final String LANG = "lang";

    /**
     * Static, so the lock is shared by all instances and all editor ids, not held per file.
     */
    private static final Object LOCK = new Object();

    @Override
    public CodeExample populate(final String id) throws Exception {
        synchronized (LOCK) {
            return read(getFile(id));
        }
    }

    /**
     * Writes the whole tree the node belongs to.
     */
    @Override
    public CodeExample persist(final String id, final CodeExample node) throws Exception {
        synchronized (LOCK) {
            // The whole tree the node belongs to replaces the file, so any stored node that is
            // missing from this tree is gone after the call.
            write(getFile(id), node.getRoot());
        }

        return node;
    }

    @Override
    public void delete(final String id, final CodeExample node) throws Exception {
        synchronized (LOCK) {
            final File file = getFile(id);
            final CodeExample root = read(file);

            if (root == null)
                return;

            // The node is looked up by uid in the tree just read rather than taken as passed in,
            // so the caller's own tree is left untouched.
            final CodeExample stored = root.find(node.getUid());

            // An unknown uid does nothing, and so does the root, which has no parent to be removed
            // from.
            if (stored == null || stored.getParent() == null)
                return;

            stored.getParent().remove(stored);

            write(file, root);
        }
    }

    private File getFile(final String id) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "sql editor/1" gives "sql_editor_1.xml"; a null id gives "null.xml".
        // The data folder name is joined to "snippets/" with no separator added.
        return new File(SystemConfig.instance().getDataFolderName() + "snippets/"
                + String.valueOf(id).replaceAll("[^A-Za-z0-9._-]", "_") + ".xml");
    }

    private CodeExample read(final File file) throws Exception {
        // A missing file is not an error; callers get null, meaning nothing is stored yet.
        if (!file.isFile())
            return null;

        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);

        return read(document.getDocumentElement());
    }

    private CodeExample read(final Element element) {
        final boolean isFolder = FOLDER.equals(element.getTagName());

        final int type = isFolder ? TreeNode.FOLDER_TYPE : TreeNode.ITEM_TYPE;

        // Without a uid attribute the node is built by the constructor that takes no uid.
        final CodeExample node = element.hasAttribute(UID)
                ? new CodeExample(element.getAttribute(UID), type, element.getAttribute(NAME))
                : new CodeExample(type, element.getAttribute(NAME));

        if (element.hasAttribute(LANG))
            node.setLang(element.getAttribute(LANG));

        // The snippet's code is the element's whole text content, so a snippet written with no
        // code reads back as an empty string, not null.
        if (!isFolder) {
            node.setCode(element.getTextContent());
            return node;
        }

        final NodeList children = element.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            // Only element children are read, which skips the whitespace text nodes the indenting
            // writer puts between elements.
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                node.add(read((Element) children.item(i)));
        }

        return node;
    }

    private void write(final File file, final CodeExample root) throws Exception {
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        document.appendChild(toElement(document, root));

        file.getParentFile().mkdirs();

        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    private Element toElement(final Document document, final CodeExample node) {
        final Element element = document.createElement(node.isFolder() ? FOLDER : SNIPPET);

        element.setAttribute(UID, node.getUid());
        // A null name is written as an empty attribute and so reads back as "".
        element.setAttribute(NAME, node.getName() != null ? node.getName() : "");

        if (node.getLang() != null)
            element.setAttribute(LANG, node.getLang());

        // Folders write their children recursively. A snippet's code goes into a CDATA section so
        // characters such as < and & are kept as they are; a snippet's own children are never
        // written.
        if (node.isFolder()) {
            for (final TreeNode child : node.getChildren())
                element.appendChild(toElement(document, (CodeExample) child));
        } else if (node.getCode() != null)
            element.appendChild(document.createCDATASection(node.getCode()));

        return element;
    }
}
