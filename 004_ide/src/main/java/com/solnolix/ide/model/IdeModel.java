/*
 * Keeps an IDE tree's state in ModelImpl attribute slots: the root node under NODES, an app list
 * under APPS and a search string under SEARCH_STR, each reached through an annotated getter and
 * setter pair. populate fills the root from RootNodeService and clone builds a filtered copy.
 * copyFrom and refreshCurrentNode pass straight to the root, so they expect a root to be set
 * first.
 */
package com.solnolix.ide.model;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.node.root.service.RootNodeService;
import com.solnolix.ide.plugin.App;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.security.PermissionsProvider;
import com.solnolix.service.ServiceFactory;

import java.util.List;
import java.util.Map;

public class IdeModel extends ModelImpl {

    public static final String SEARCH_STR = "searchstr";
    public static final String NODES = "nodes";
    public static final String APPS = "apps";

    public IdeModel() {
    }

    public IdeModel clone(Map<Class<? extends IdeNode>, Boolean> allowedClasses,
                          PermissionsProvider permissionProvider, boolean onlyPersistable) {
        IdeModel model = new IdeModel();
        // A root that is null, or whose child list is null or empty, gives the copy a new empty
        // RootNode; otherwise the root clones itself with the given filters. Only the root is
        // copied, not the apps or the search string.
        if (getRootNode() == null || getRootNode().getChildren() == null || getRootNode().getChildren().size() == 0)
            model.setRootNode(new RootNode());
        else
            model.setRootNode((RootNode) getRootNode().clone(allowedClasses, permissionProvider, onlyPersistable));

        return model;
    }

    public void copyFrom(IdeModel model) throws Exception {
        getRootNode().copyFrom(model.getRootNode());
    }

    @Getter(name = APPS)
    public List<App> getApps() {
        return (List<App>) getAttributeValue(APPS);
    }

    @Getter(name = NODES)
    public RootNode getRootNode() {
        return (RootNode) getAttributeValue(NODES);
    }

    @Getter(name = SEARCH_STR)
    public String getSearchStr() {
        return (String) getAttributeValue(SEARCH_STR);
    }

    public void populate() throws Exception {
        // Replaces any previous root with the result of populateNode called with two null
        // arguments.
        setRootNode((RootNode) ServiceFactory.getService(RootNodeService.class)
                .populateNode(null, null));
    }

    public void refreshCurrentNode() {
        getRootNode().refreshCurrentNode();
    }

    @Setter(name = APPS)
    public void setApps(List<App> value) {
        setAttributeValue(APPS, value);
    }

    @Setter(name = NODES)
    public void setRootNode(RootNode value) {
        setAttributeValue(NODES, value);
    }

    @Setter(name = SEARCH_STR)
    public void setSearchStr(String value) {
        setAttributeValue(SEARCH_STR, value);
    }
}
