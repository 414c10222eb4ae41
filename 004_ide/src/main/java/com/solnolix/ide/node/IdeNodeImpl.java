/*
 * Base implementation of an IDE tree node: each node keeps a parent link, a lazily created child
 * list, an optional filter, an error message and a per-instance id from Utils.getUUID that alone
 * decides equals and hashCode. Expanding, populating, persisting and deleting are handed to an
 * IdeNodeService looked up by method name in getService; after the call the node takes over the
 * returned node's state and calls baseline. Searching walks the tree depth first with a shared
 * visited map, first over loaded nodes, then expanding unloaded ones, then moving on to later
 * siblings. For nodes that implement SecuritySubject, access checks build a NodePermission from
 * the persisted id and pass it to the security manager. Many mutators return early when the
 * current thread is interrupted, so cancelled work leaves the tree as it was.
 */
package com.solnolix.ide.node;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.node.common.service.IdeNodeService;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.security.PermissionsProvider;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.SecuritySubject;
import com.solnolix.service.Service;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.Utils;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IdeNodeImpl extends ModelImpl implements IdeNode {
    private static final String ERROR_ICON_PATH = "com/solnolix/ide/images/error.gif";

    /**
     * Column names returned by getFields; getRow supplies the single matching value.
     */
    private static final String[] FIELDS = new String[]{"Name"};

    private IdeNode _parent = null;
    private List<IdeNode> _children = null;
    private String _error = null;
    /**
     * Set per instance and replaced by clone and copy, so a clone never equals its source even
     * when both share a persisted id.
     */
    private String _uniqueId = Utils.getUUID();
    private List<App> _apps;
    private int _rank = -1;
    /**
     * Null means no class restriction; read by allowedToExpand and carried into deep clones.
     */
    private Map<Class<? extends IdeNode>, Boolean> _allowedClasses = null;
    private NodeFilter _filter = null;

    public IdeNodeImpl() {
        super();
        // The persisted id lives in the model's attribute map, but it is flagged non-persistable;
        // its value comes from the service results in persistNode.
        Model.Attribute att = getAttribute("persistedid");
        att.setPersistable(false);
    }

    public void addChild(IdeNode value) {
        // On an interrupted thread the child is silently dropped and its parent link is left
        // untouched.
        if (value == null || Thread.currentThread().isInterrupted())
            return;

        if (_children == null)
            _children = new ArrayList<IdeNode>();

        // Inserting at the current size appends, so children keep their insertion order.
        _children.add(_children.size(), value);
        value.setParent(this);
    }

    public void adjust() {

    }

    public boolean allowedToExpand() {
        if (Thread.currentThread().isInterrupted())
            return false;

        Map<Class<? extends IdeNode>, Boolean> map = getAllowedClasses();

        // Because && binds tighter than ||, a null map allows expansion, and otherwise this class
        // must be present and mapped to TRUE; a key mapped to FALSE, or a missing key, denies it.
        return map == null || map.containsKey(
                getClass())
                && Boolean.TRUE
                .equals(map.get(getClass()));
    }

    public boolean canBeRefreshed() {
        return false;
    }

    public void clearFilter() {
        // Nodes supporting neither kind of filter are left alone; the node's own filter is cleared
        // only when supportsFilter is true, and the clear reaches every descendant through each
        // child's own clearFilter.
        if (!supportsFilterForChildren() && !supportsFilter())
            return;

        if (supportsFilter())
            _filter = null;

        if (!supportsFilterForChildren())
            return;

        if (_children != null) {
            for (IdeNode node : _children) {
                node.clearFilter();
            }
        }
    }

    public Object clone()
            throws CloneNotSupportedException {
        IdeNode clone;

        // Parent and children are detached before the shallow super.clone, so the copy starts with
        // no parent and no children instead of sharing this node's list; the finally block
        // restores them even if cloning throws.
        List<IdeNode> children = getChildren();
        IdeNode parent = getParent();

        try {
            setChildren(null);
            setParent(null);

            clone = (IdeNode) super.clone();
        } finally { // put things back
            setParent(parent);
            setChildren(children);
        }

        clone.setUniqueId(Utils.getUUID());
        clone.setPersistedId(getPersistedId());

        return clone;
    }

    /**
     * Returns null when a restriction map is given and this class is not among its keys; a
     * CloneNotSupportedException is logged and also yields null.
     */
    public IdeNode clone(
            Map<Class<? extends IdeNode>, Boolean> allowedClasses,
            PermissionsProvider permissionProvider, boolean onlyPersistable) {
        if (allowedClasses != null && !allowedClasses.containsKey(getClass()))
            return null;

        try {
            IdeNode ret = null;

            List<IdeNode> children = getChildren();
            IdeNode parent = getParent();

            try {
                setChildren(null);
                setParent(null);

                ret = (IdeNode) this.clone();
            } finally { // put things back
                setParent(parent);
                setChildren(children);
            }

            ret.setAllowedClasses(allowedClasses);

            // The clone always gets its own list, empty rather than null even for a leaf;
            // searchNode treats a null list as not yet expanded and an empty one as expanded.
            children = new ArrayList<IdeNode>();
            ret.setChildren(children);

            // Each security-aware clone, at every depth, registers its permission with the
            // provider while the tree is being built.
            if (ret instanceof SecuritySubject && permissionProvider != null)
                permissionProvider
                        .addPermission(((SecuritySubject) ret).getPermission());

            if (getChildren() == null || getChildren().size() == 0)
                return ret;

            // Iterates the source's children: non-persistable children are skipped when
            // onlyPersistable is set, and so are classes absent from the map; each kept child is
            // cloned recursively and reparented to the clone.
            for (IdeNode child : getChildren()) {
                if ((onlyPersistable && !child.canBePersisted())
                        || (allowedClasses != null && !allowedClasses
                        .containsKey(child.getClass())))
                    continue;

                IdeNode newChild = child.clone(allowedClasses, permissionProvider,
                        onlyPersistable);

                if (newChild != null) {
                    newChild.setParent(ret);
                    children.add(newChild);
                }
            }

            return ret;

        } catch (CloneNotSupportedException ex) {
            DefaultExceptionHandler.instance().logException(
                    3, this,
                    IdeResource.ERROR_CREATING_NODE.getValue(), ex);

            return null;
        }
    }

    public int compareTo(ExtensionModule ext) {
        return ExtUtils.compareTo(this, ext);
    }

    /**
     * The clone has no children and no parent, its persisted id is cleared so it counts as
     * unsaved, and it gets a new unique id; the "Copy of " prefix only shows where a subclass
     * overrides the empty setName.
     */
    public IdeNode copy() {
        IdeNode copy = null;

        try {
            copy = (IdeNode) this.clone();
            copy.setName("Copy of " + getName());
            copy.setPersistedId(null);
            copy.setUniqueId(Utils.getUUID());
            copy.setParent(null);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(
                    3, this,
                    IdeResource.ERROR_CREATING_NODE.getValue(), ex);
            return null;
        }

        return copy;
    }

    /**
     * Keeps this node's parent but adopts the other node's child list object itself and repoints
     * each child's parent here; the argument must be an IdeNode or the cast throws.
     */
    public void copyFrom(Model model) throws Exception {
        IdeNode parent = this.getParent();
        List<IdeNode> children = ((IdeNode) model).getChildren();
        super.copyFrom(model);
        this.setParent(parent);
        this.setChildren(children);

        if (children != null) {
            for (IdeNode node : children) {
                node.setParent(this);
            }
        }
    }

    public void deleteChild(IdeNode value) {
        // List.remove relies on equals, so the child is matched by unique id, not by identity.
        if (getChildren() != null)
            getChildren().remove(value);
    }

    /**
     * Without a service nothing is deleted and false is returned; on success the node is also
     * unlinked from its parent's child list.
     */
    public boolean deleteNode(NodeServiceParams params) throws Exception {
        IdeNodeService<NodeServiceParams> service = getService("deleteNode");

        if (service == null)
            return false;

        boolean ret = service.deleteNode(this, params);

        if (ret && getParent() != null)
            getParent().deleteChild(this);

        return ret;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Nodes of different concrete classes are never equal, even with the same unique id.
        if (getClass() != obj.getClass())
            return false;
        IdeNodeImpl other = (IdeNodeImpl) obj;
        if (_uniqueId == null) {
            if (other._uniqueId != null)
                return false;
        } else if (!_uniqueId.equals(other._uniqueId))
            return false;
        return true;
    }

    public void expandNode() throws Exception {
        // Clears the existing children before the service call so the service fills a fresh list;
        // if the service returns a different node, its state and children are copied in.
        IdeNodeService<NodeServiceParams> service = getService("expandNode");

        if (service == null)
            return;

        if (_children != null) {
            _children.clear();
        }

        IdeNode node = service.expandNode(this);

        // An interrupted expansion skips copyFrom and baseline, so the node keeps whatever the
        // service left in it.
        if (Thread.currentThread().isInterrupted())
            return;

        if (node != this) {
            this.copyFrom(node);
        }

        baseline();
    }

    public void free() {
        if (_children != null)
            _children.clear();

        _children = null;
    }

    public String getActions() {
        return null;
    }

    public String getAddNodeEditorClass() {
        return null;
    }

    public Map<Class<? extends IdeNode>, Boolean> getAllowedClasses() {
        return _allowedClasses;
    }

    public List<App> getApps() {
        return _apps;
    }

    @Override
    public Object getAttributeValue(String name) {
        // If the attribute is marked as fromParent, take the value of the
        // attribute of the parent node
        Model.Attribute attribute = getAttribute(name);

        // Resolution is recursive: a parent marked fromParent defers to its own parent, so the
        // value comes from the nearest ancestor that is not marked, and a node with no parent uses
        // its own value.
        if (getParent() != null && attribute.getParams() != null
                && attribute.getParams() instanceof AttrParams) {
            AttrParams attrParams = (AttrParams) attribute.getParams();

            if (attrParams.isFromParent()) {
                return getParent().getAttributeValue(name);
            }
        }

        return super.getAttributeValue(name);
    }

    public List<IdeNode> getChildren() {
        return _children;
    }

    public String getConfigFileName() {
        return null;
    }

    public String getDefaultIconPath() {
        return null;
    }

    /**
     * Null for a node that has never been persisted; isPermited treats a null permission as
     * granted.
     */
    private Permission getEditPermission() {
        String id = getPersistedId();
        if (id == null)
            return null;

        return new NodePermission(getName(), id, "edit");
    }

    public String getError() {
        return _error;
    }

    public String getErrorIconPath() {
        return ERROR_ICON_PATH;
    }

    private Permission getExpandPermission() {
        String id = getPersistedId();
        if (id == null)
            return null;

        return new NodePermission(getName(), id, "expand");
    }

    public String[] getFields() {
        return IdeNodeImpl.FIELDS;
    }

    public String getLocalUnitClassPath() {
        return null;
    }

    public IdeNode getParent() {
        return _parent;
    }

    /**
     * Built without an action name, unlike the view, edit and expand variants.
     */
    public Permission getPermission() {
        String id = getPersistedId();
        if (id == null)
            return null;

        return new NodePermission(getName(), id);
    }

    @Getter(name = "persistedid")
    public String getPersistedId() {
        return (String) getAttributeValue("persistedid");
    }

    public int getRank() {
        return _rank;
    }

    /**
     * Recurses through parent links until it reaches a node with no parent.
     */
    public IdeNode getRootNode() {
        if (getParent() == null)
            return this;

        return getParent().getRootNode();
    }

    public String[] getRow() {
        return new String[]{getName()};
    }

    @SuppressWarnings("unchecked")
    public IdeNodeService<NodeServiceParams> getService(String method)
            throws Exception {
        // Returning null on interruption makes every service-backed operation a no-op for a
        // cancelled thread.
        if (Thread.currentThread().isInterrupted())
            return null;

        Class<? extends Service> clazz = getServiceClass(method);

        if (clazz == null)
            return null;

        String type = getServiceProxyClassName(method);

        // A blank proxy name selects the factory's default lookup for the class; otherwise the
        // name is passed along as the second argument.
        if (Utils.isNothing(type))
            return (IdeNodeService<NodeServiceParams>) ServiceFactory
                    .getService(clazz);
        else
            return (IdeNodeService<NodeServiceParams>) ServiceFactory
                    .getService(clazz, type);
    }

    public String getServiceProxyClassName(String method) {
        return null;
    }

    public String getType() {
        return "Node";
    }

    public String getUniqueId() {
        return _uniqueId;
    }

    private Permission getViewPermission() {
        String id = getPersistedId();
        if (id == null)
            return null;

        return new NodePermission(getName(), id, "view");
    }

    /**
     * Counts only children that pass the permission check; the filter used by isVisible is not
     * consulted.
     */
    public int getVisibleCount() {
        if (_children == null || _children.size() == 0)
            return 0;

        int count = 0;

        for (IdeNode node : _children) {
            if (node.isPermitted())
                count++;
        }

        return count;
    }

    public String getXmlConfigFileName() {
        return null;
    }

    /**
     * Equals 31 plus the id's hash, or 31 for a null id, consistent with equals comparing only the
     * unique id.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((_uniqueId == null) ? 0 : _uniqueId.hashCode());
        return result;
    }

    public void insertChild(IdeNode value, int index) {
        if (value == null || Thread.currentThread().isInterrupted())
            return;

        if (_children == null)
            _children = new ArrayList<IdeNode>();

        // List.add throws when index is outside 0..size, and the child's parent is then not set.
        _children.add(index, value);
        value.setParent(this);
    }

    public boolean isAddChangesModel() {
        return true;
    }

    public boolean isAddToChangesModel() {
        return true;
    }

    public boolean isAllowedToExpand() {
        // Nodes that are not security subjects are never restricted.
        if (!(this instanceof SecuritySubject))
            return true;

        return isPermited(getExpandPermission(), false);
    }

    public boolean isChildrenPersistable() {
        return false;
    }

    public boolean isCloseAllowed() {
        return true;
    }

    public boolean isCopyAllowed() {
        return true;
    }

    public boolean isCutAllowed() {
        return true;
    }

    public boolean isEditable() {
        if (!(this instanceof SecuritySubject))
            return true;

        return isPermited(getEditPermission(), true);
    }

    public boolean isLeafOf(IdeNode node) {
        // True whenever the two classes have different names, so a node is a leaf of any node of
        // another type.
        return !getClass().getName().equals(
                node.getClass().getName());
    }

    public boolean isNodeFound(NodeFilter filter) {
        return filter.isFound(getName(), getClass().getName());
    }

    /**
     * Checks in this order: a null permission grants; no security manager grants; a manager that
     * is not initialized denies; no SecurityContext in storage grants; node_administrator grants;
     * an explicit permission grants; otherwise node_view_administrator grants only non-edit
     * checks.
     */
    private boolean isPermited(Permission permission, boolean edit) {
        if (permission == null)
            return true;

        com.solnolix.security.SecurityManager manager = com.solnolix.security.SecurityManager
                .instance();

        if (manager == null) {
            return true;
        }

        if (!manager.isInitialized())
            return false;

        SecurityContext securityContext =
                (SecurityContext) StorageManager.instance().getProperty(
                        SecurityContext.class.getName());

        if (securityContext == null)
            return true;

        if (manager.hasRole("node_administrator", securityContext))
            return true;

        boolean ret = manager.isPermitted(permission, securityContext);

        if (ret)
            return true;

        return manager.hasRole("node_view_administrator", securityContext)
                && !edit;
    }

    public boolean isPermitted() {
        if (!(this instanceof SecuritySubject))
            return true;

        return isPermited(getPermission(), false);
    }

    public boolean isViewable() {
        if (!(this instanceof SecuritySubject))
            return true;

        // Edit rights imply view rights: either permission makes the node viewable.
        return isPermited(getViewPermission(), false)
                || isPermited(getEditPermission(), true);
    }

    public boolean isVisible() {
        // A node with no filter, or one that does not support filtering, is always visible.
        if (_filter != null && !isNodeFound(_filter))
            return false;

        return true;
    }

    /**
     * Callers must ensure _children is non-null; returns the first match found in child order.
     */
    private IdeNode loopToFind(NodeFilter filter, Map<IdeNode, Object> visited,
                               boolean expand) {
        if (Thread.currentThread().isInterrupted())
            return null;

        for (IdeNode node : _children) {
            IdeNode theNode = null;

            theNode = node.searchNode(filter, visited, expand);

            if (theNode != null) {
                return theNode;
            }
        }

        return null;
    }

    public IdeNode paste(IdeNode toNode) {
        return this;
    }

    @SuppressWarnings("unchecked")
    public void persistNode(NodeServiceParams params) throws Exception {
        IdeNodeService<NodeServiceParams> service = getService("persistNode");

        if (service == null)
            return;

        // Unlike populate and expand, only persisted ids are taken from a returned node, first up
        // this node's ancestor chain, then for this node itself.
        IdeNode node = service.persistNode(this, params);

        if (Thread.currentThread().isInterrupted())
            return;

        if (node != this) {
            this.setParentNodePersistId(node);
            setPersistedId(node.getPersistedId());
        }

        baseline();
    }

    @SuppressWarnings("unchecked")
    public void populateNode(NodeServiceParams params) throws Exception {
        IdeNodeService<NodeServiceParams> service = getService("populateNode");

        if (service == null)
            return;

        IdeNode node = service.populateNode(this, params);

        if (Thread.currentThread().isInterrupted())
            return;

        if (node != this)
            this.copyFrom(node);

        baseline();
    }

    /**
     * Search in three phases sharing one visited map: this subtree over loaded nodes, the same
     * subtree with expansion unless the filter forbids it, then each later sibling the same way;
     * earlier siblings and ancestors' siblings are never searched.
     */
    public IdeNode searchNode(NodeFilter context) {
        if (Thread.currentThread().isInterrupted())
            return null;

        Map<IdeNode, Object> visited = new HashMap<IdeNode, Object>();
        IdeNode ret = this.searchNode(context, visited, false);

        // A match on this node itself is discarded so a repeated search moves past the current
        // node; on the later passes this node is already visited and cannot match again.
        if (ret != null && ret == this)
            ret = null;

        if (ret == null && !context.isNoExpand()) {
            ret = this.searchNode(context, visited, true);
        }

        if (ret == null && !context.isRootSearch()) {
            if (getParent() == null || getParent().getChildren() == null
                    || getParent().getChildren().size() == 0)
                return null;
            // search among sibling nodes
            int index = getParent().getChildren().indexOf(this);

            if (index < 0 || index + 1 >= getParent().getChildren().size())
                return null;

            for (int i = index + 1; i < getParent().getChildren().size(); i++) {
                IdeNode startNode = getParent().getChildren().get(i);

                ret = startNode.searchNode(context, visited, false);

                if (ret != null)
                    return ret;

                if (ret == null && !context.isNoExpand()) {
                    ret = startNode.searchNode(context, visited, true);

                    if (ret != null)
                        return ret;
                }
            }
        }

        return ret;
    }

    public IdeNode searchNode(NodeFilter filter,
                              Map<IdeNode, Object> visited, boolean expand) {
        // An empty filter finds nothing.
        if (filter.isEmpty() || Thread.currentThread().isInterrupted())
            return null;

        // A visited node is not matched a second time, but its children are still walked, so the
        // expanding pass can reach nodes loaded after the first pass.
        boolean countains = visited.containsKey(this);
        boolean isFound = !countains && isNodeFound(filter);

        if (!countains)
            visited.put(this, null);

        if (isFound)
            return this;

        // Only never-expanded nodes (null children) are loaded, and nodes carrying an error are
        // skipped; setError clears the children, so such nodes would otherwise be reloaded.
        if (_children == null && isExpandable() && expand && getError() == null
                && !filter.isNoExpand()) {
            try {
                expandNode();
            } catch (Exception ex) {
                DefaultExceptionHandler.instance().logException(
                        3, this,
                        IdeResource.ERROR_EXPANDING_NODE.getValue(), ex);
                // A failed expansion is logged and ends the search in this subtree with no match.
                return null;
            }
        }

        if (_children != null && _children.size() != 0) {
            // All loaded children are tried without expansion before any child is expanded, so
            // matches already in memory win over ones that need loading.
            IdeNode ret = loopToFind(filter, visited, false);

            if (ret == null && expand) {
                ret = loopToFind(filter, visited, true);

                if (ret != null)
                    return ret;
                else
                    return null;
            } else {
                return ret;
            }
        }

        return null;
    }

    public void setAllowedClasses(
            Map<Class<? extends IdeNode>, Boolean> value) {
        _allowedClasses = value;
    }

    public void setApps(List<App> value) {
        _apps = value;
    }

    public void setChildren(List<IdeNode> value) {
        _children = value;
    }

    public void setError(String value) {
        _error = value;

        // Setting an error discards the children, which also stops searchNode from expanding this
        // node.
        if (_error != null)
            setChildren(null);
    }

    public void setFilter(NodeFilter filter, boolean deep) {
        if (!supportsFilterForChildren() && !supportsFilter())
            return;

        if (supportsFilter())
            _filter = filter;

        // A deep call reaches only direct children, which receive deep=false; grandchildren keep
        // their own filters.
        if (!deep)
            return;

        if (!supportsFilterForChildren())
            return;

        if (_children != null) {
            for (IdeNode node : _children) {
                node.setFilter(filter, false);
            }
        }
    }

    /**
     * Intentionally empty in this class; subclasses decide whether a name can be changed.
     */
    public void setName(String value) {
    }

    public void setParent(IdeNode value) {
        if (Thread.currentThread().isInterrupted())
            return;

        _parent = value;
    }

    /**
     * Walks this node's ancestors and the returned node's ancestors in step, copying each missing
     * persisted id; it stops at the first ancestor that already has one, and continues only
     * through IdeNodeImpl parents.
     */
    private void setParentNodePersistId(IdeNode node) {
        if (this.getParent() != null && node.getParent() != null
                && Utils.isNothing(this.getParent().getPersistedId())
                && !Utils.isNothing(node.getParent().getPersistedId())) {
            this.getParent().setPersistedId(node.getParent().getPersistedId());
            if (this.getParent() instanceof IdeNodeImpl)
                ((IdeNodeImpl) this.getParent()).setParentNodePersistId(node.getParent());
        }
    }

    @Setter(name = "persistedid")
    public void setPersistedId(String value) {
        this.setAttributeValue("persistedid", value);
    }

    public void setRank(int value) {
        _rank = value;
    }

    public void setUniqueId(String value) {
        _uniqueId = value;
    }
}
