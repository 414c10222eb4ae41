/*
 * Node selector field whose value is an Alias. Browsing passes through the root, aliases and alias
 * folder nodes, and only alias nodes are listed as selectable. Picking a node stores its
 * connection parameters as the value, and the value is shown by the alias name.
 */
package com.solnolix.ide.node.alias.ui.swing;

import com.solnolix.etl.common.Alias;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasFolderNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.alias.resource.AliasResource;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.widget.nodeselector.ui.swing.SelectObjectFromNodeFieldSwing;

import java.util.HashMap;
import java.util.Map;

/**
 * Intended for selecting connection alias.
 */
public class SelectAliasFieldSwing extends SelectObjectFromNodeFieldSwing<Alias> {
    @Override
    public Map<Class<? extends IdeNode>, Boolean> getAllowedNodes() {
        final Map<Class<? extends IdeNode>, Boolean> allowedNodes = new HashMap<>();
        allowedNodes.put(RootNode.class, true);
        allowedNodes.put(AliasesNode.class, true);
        allowedNodes.put(AliasFolderNode.class, true);
        allowedNodes.put(AliasNode.class, false);

        return allowedNodes;
    }

    @Override
    public Map<Class<? extends IdeNode>, Object> getSelectable() {
        final Map<Class<? extends IdeNode>, Object> selectable = new HashMap<>();
        selectable.put(AliasNode.class, null);

        return selectable;
    }

    @Override
    public String getTitle() {
        return AliasResource.SELECT_CONNECTION_TITLE.getValue();
    }

    @Override
    public void setNode(final IdeNode ideNode) {
        // The cast relies on getSelectable listing only AliasNode; the node's connection
        // parameters, not the node itself, become the value.
        setValue(((AliasNode) ideNode).getConnectionParams());

    }

    @Override
    public String value2Str(final Alias value) {
        // A null alias yields null rather than empty text.
        return value == null ? null : value.getName();
    }
}
