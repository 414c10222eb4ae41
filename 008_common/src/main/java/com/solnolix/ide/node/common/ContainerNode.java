/*
 * Base for container nodes whose name is kept in the "nodename" attribute from construction.
 * Whenever adjust runs, their children are put back in order through IdeUtils.
 */
package com.solnolix.ide.node.common;

import com.solnolix.ide.node.IdeNodeImpl;
import com.solnolix.ide.util.IdeUtils;
import com.solnolix.mvc.model.Getter;

/**
 * A Container node implementation.
 * Its children are persisted and kept in order.
 */
public abstract class ContainerNode extends IdeNodeImpl {

    private static final String EDITOR_CLASS_NAME =
            "com.solnolix.ide.node.common.view.ContainerNodeEditor";

    public ContainerNode(final String name) {
        super();

        setAttributeValue("nodename", name);
    }

    @Override
    public void adjust() {
        // The child list is replaced by an ordered copy. IdeNodeServiceXmlImpl.parseXml relies on
        // this after it loads children.
        setChildren(IdeUtils.getOrdredNodes(getChildren()));
    }

    public String getEditorClass() {
        return EDITOR_CLASS_NAME;
    }

    @Getter(name = "nodename")
    public String getName() {
        return (String) getAttributeValue("nodename");
    }

    /**
     * Returning true makes IdeNodeServiceDbImpl.persistNode renumber sibling ranks when a child is
     * inserted.
     */
    public boolean isChildrenPersistable() {
        return true;
    }

    public boolean supportsFilter() {
        return false;
    }

    public boolean supportsFilterForChildren() {
        return false;
    }


}
