package com.solnolix.ide.node.root;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.IdeNodeImpl;
import com.solnolix.ide.node.root.service.RootNodeService;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.service.Service;
import com.solnolix.util.TypedKeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The invisible top of the node tree. Its children are the top-level nodes, which are never null,
 * and it keeps the node currently selected in the IDE under the attribute "currentnode".
 */
public class RootNode extends IdeNodeImpl {
    public static final String CURRENT_NODE = "currentnode";

    private static final String NAME = "Root";

    public RootNode() {
        super();

        getAttribute(CURRENT_NODE).setPersistable(false);

        setChildren(new ArrayList<IdeNode>());
    }

    /**
     * Orders the top-level nodes: those with a distance to the root come first, nearest first;
     * the others follow in rank order.
     */
    @Override
    public void adjust() {
        if (getChildren() == null)
            return;

        Collections.sort(getChildren(), new Comparator<IdeNode>() {
            @Override
            public int compare(final IdeNode node1, final IdeNode node2) {
                final int distance1 = node1.getDistanceToRoot();
                final int distance2 = node2.getDistanceToRoot();

                if (distance1 >= 0 && distance2 >= 0)
                    return Integer.compare(distance1, distance2);

                if (distance1 >= 0)
                    return -1;

                if (distance2 >= 0)
                    return 1;

                return Integer.compare(node1.getRank(), node2.getRank());
            }
        });
    }

    @Override
    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        return null;
    }

    @Override
    public boolean canBeDeleted() {
        return false;
    }

    /**
     * The root is written only as the document holding its children, never as a node of its own.
     */
    @Override
    public boolean canBePersisted() {
        return false;
    }

    /**
     * The children are loaded by populateNode, so there is nothing to expand.
     */
    @Override
    public void expandNode() throws Exception {
    }

    /**
     * Frees the top-level nodes but keeps an (empty) child list.
     */
    @Override
    public void free() {
        if (getChildren() != null)
            getChildren().clear();
        else
            setChildren(new ArrayList<IdeNode>());
    }

    /**
     * @return the node currently selected in the IDE, or null
     */
    @Getter(name = CURRENT_NODE)
    public IdeNode getCurrentNode() {
        return (IdeNode) getAttributeValue(CURRENT_NODE);
    }

    @Override
    public String getDisplayName() {
        return NAME;
    }

    @Override
    public int getDistanceToRoot() {
        return 0;
    }

    @Override
    public String getEditorClass() {
        return null;
    }

    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Class<? extends Service> getServiceClass(final String method) {
        return RootNodeService.class;
    }

    @Override
    public String getTitle() {
        return NAME;
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getVersion() {
        return SystemConfig.instance().getVersion();
    }

    @Override
    public boolean isAddAllowed() {
        return false;
    }

    @Override
    public boolean isChildrenPersistable() {
        return true;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    /**
     * Announces the current node again, so that views showing it (its children, its name) are
     * redrawn after it was expanded or changed.
     */
    public void refreshCurrentNode() {
        attributeChanged(CURRENT_NODE, getCurrentNode());
    }

    /**
     * @param node the node selected in the IDE, or null
     */
    @Setter(name = CURRENT_NODE)
    public void setCurrentNode(final IdeNode node) {
        setAttributeValue(CURRENT_NODE, node);
    }

    @Override
    public boolean supportsFilter() {
        return false;
    }

    @Override
    public boolean supportsFilterForChildren() {
        return false;
    }
}
