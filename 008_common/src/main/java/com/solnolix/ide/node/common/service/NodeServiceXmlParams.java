package com.solnolix.ide.node.common.service;

import com.solnolix.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Params of the XML node services: the document being read or written and the "node" element
 * that belongs to the IDE node.
 */
public class NodeServiceXmlParams implements NodeServiceParams {
    private final XmlUtils _xmlUtils;

    private final Node _node;

    /**
     * Creates the params.
     *
     * @param xmlUtils the document helper
     * @param node     the element of the IDE node
     */
    public NodeServiceXmlParams(final XmlUtils xmlUtils, final Node node) {
        _xmlUtils = xmlUtils;
        _node = node;
    }

    /**
     * Gets the document helper.
     *
     * @return the document helper
     */
    public XmlUtils getXmlUtils() {
        return _xmlUtils;
    }

    /**
     * Gets the element of the IDE node.
     *
     * @return the element
     */
    public Node getNode() {
        return _node;
    }
}
