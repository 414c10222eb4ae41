/*
 * XML form of the parser params. It adds the file or resource name to load, the XmlUtils document
 * that parse stores once loaded, and the current DOM node from which group and item parsing read
 * attributes. copy shares the document and node references, but lets the copy's node be moved on
 * its own.
 */
package com.solnolix.ide.widget.controlpanel.model.parser;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;

import org.w3c.dom.Node;

public class XmlParserParams extends ParserParams {

    private static final String DEFAULT_NAME = "default";

    private Node _node;

    private XmlUtils _xml;

    private String _fileName;

    /**
     * Uses the base ControlGroup and ControlItem classes, a null model class and the file name
     * "default".
     */
    public XmlParserParams() {
        super(ControlGroup.class, ControlItem.class, null);

        setFileName(DEFAULT_NAME);
    }

    /**
     * Rejects a blank file name here and again in setFileName, so every constructor ends with a
     * non-blank name.
     */
    public XmlParserParams(Class<? extends ControlGroup> groupClass, Class<? extends ControlItem> itemClass,
                           Class<? extends ControlModel> modelClass, String fileName) {
        super(groupClass, itemClass, modelClass);

        if (Utils.isNothing(fileName))
            throw new IllegalArgumentException("Filename cannot be null");

        setFileName(fileName);
    }

    /**
     * Relies on setFileName to reject a blank name; the model class stays null, so parse falls
     * back to BaseManagerModel.
     */
    public XmlParserParams(String fileName) {
        super(ControlGroup.class, ControlItem.class, null);

        setFileName(fileName);
    }

    /**
     * Goes through the four-argument constructor, then carries over the node and document, which
     * parseGroup needs for reading items.
     */
    @Override
    public ParserParams copy() {
        XmlParserParams parserParams = new XmlParserParams(getGroupClass(), getItemClass(), getModelClass(), getFileName());

        parserParams.setNode(getNode());
        parserParams.setXml(getXml());

        return parserParams;
    }

    public String getFileName() {
        return _fileName;
    }

    public Node getNode() {
        return _node;
    }

    public XmlUtils getXml() {
        return _xml;
    }

    public void setFileName(String value) {
        if (Utils.isNothing(value))
            throw new IllegalArgumentException("Filename cannot be null");

        _fileName = value;
    }

    public void setNode(Node value) {
        _node = value;
    }

    public void setXml(XmlUtils value) {
        _xml = value;
    }
}
