/*
 * Gathers IDE node objects during a load cycle and, when loading ends, builds lookup tables over
 * them: nodes by class name in a computed order, class names by a web form of the name, and, for
 * each owner class, the node classes that may be added under it. startLoad obtains an ordered set
 * from IdeUtils, add fills it, and finishLoad turns it into the maps and empties it, so startLoad
 * has to run before add. Class names reported without a licence are kept in a separate set. free
 * empties the tables and also clears the security manager's permissions.
 */
package com.solnolix.ide.ext.loader.shared;

import com.solnolix.ext.loader.Unit;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.util.IdeUtils;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.TypedKeyValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class IdeNodeUnit extends Unit<IdeNode> {
    private static final String CLASS_PATH = "com.solnolix.ide.node";

    /**
     * Holds nodes only between startLoad and finishLoad. It is null until the first startLoad.
     */
    private TreeSet<IdeNode> _orderedNodes;

    private Map<String, IdeNode> _nodes;

    /**
     * Keyed by owner class name. Each value lists the class names of permitted nodes that may be
     * added to that owner.
     */
    private Map<String, List<String>> _addNodeMap;

    private Map<String, String> _nodesClassMap;

    /**
     * Filled by addWithoutLicense and not emptied by free.
     */
    private final Set<String> _withoutLicense = new HashSet<String>();

    public IdeNodeUnit() {
        setObjClass(IdeNode.class);
        setClassPath(CLASS_PATH);
        setSingleton(false);
        _orderedNodes = null;
    }

    public void add(String name, Object object) {
        final IdeNode ideNode = (IdeNode) object;

        // Being a TreeSet, it ignores a node that its comparator rates equal to one already held.
        _orderedNodes.add(ideNode);
    }

    public void addWithoutLicense(String name, Object object) {
        _withoutLicense.add(name);
    }

    public boolean allowLoadAll() {
        return false;
    }

    /**
     * Each (class, match type) pair from a node's canBeAddedTo is resolved to owner class names
     * through getNodesByType. The node's class is added under each owner only if the node is
     * permitted, but the owner's entry is created either way, so an owner can map to an empty
     * list. For example, if node B declares (A, SUBCLASS) and the permitted nodes include A and
     * its subclass A1, the result holds A->[B] and A1->[B].
     */
    private Map<String, List<String>> buildAddNodeMap() {
        final Map<String, List<String>> addNodeMap = new HashMap<String, List<String>>();

        final Collection<IdeNode> values = _nodes.values();
        for (final IdeNode node : values) {
            final List<TypedKeyValue<Class<? extends IdeNode>, Integer>> nodeCanBeAddedTo =
                    node.canBeAddedTo();

            if (nodeCanBeAddedTo == null || nodeCanBeAddedTo.size() == 0)
                continue;

            for (TypedKeyValue<Class<? extends IdeNode>, Integer> entry : nodeCanBeAddedTo) {
                final List<String> owners = getNodesByType(entry.getValue(), entry.getKey());

                if (owners == null)
                    continue;

                for (String owner : owners) {
                    List<String> nodesToAdd = addNodeMap.get(owner);

                    if (nodesToAdd == null) {
                        nodesToAdd = new ArrayList<String>();
                        addNodeMap.put(owner, nodesToAdd);
                    }

                    if (node.isPermitted())
                        nodesToAdd.add(node.getClass().getName());
                }
            }
        }

        return addNodeMap;
    }

    private Map<String, String> buildNodesClassMap() {
        final Map<String, String> nodesClassMap = new HashMap<String, String>();

        final Collection<IdeNode> values = _nodes.values();
        for (final IdeNode node : values) {
            // The reverse mapping lets a class name in web form be turned back into the full class
            // name.
            nodesClassMap.put(ClassUtils.className2Web(node.getClass().getName()), node.getClass().getName());
        }

        return nodesClassMap;
    }

    public boolean canBeLoadedAgain() {
        return false;
    }

    /**
     * The LinkedHashMap keeps the order from IdeUtils.getOrdreredNodes, so getAllIdeNodes and the
     * owner map follow that order. Two nodes of the same class keep only the later one.
     */
    public void finishLoad(UnitLoader loader) {
        try {
            final List<IdeNode> oNodes = IdeUtils.getOrdreredNodes(_orderedNodes);
            final Map<String, IdeNode> ideNodes = new LinkedHashMap<String, IdeNode>();
            for (IdeNode node : oNodes) {
                ideNodes.put(node.getClass().getName(), node);
            }

            // The previous map is emptied in place, so a caller still holding it from getIdeNodes
            // sees it become empty.
            if (_nodes != null)
                _nodes.clear();

            _nodes = ideNodes;

            // Both builders read _nodes, so they have to run after it is replaced.
            _nodesClassMap = buildNodesClassMap();

            _addNodeMap = buildAddNodeMap();
        } finally {
            // Runs even if ordering or building throws, so the temporary set never keeps nodes
            // after finishLoad.
            _orderedNodes.clear();
        }
    }

    public void free() {
        if (_nodes != null)
            _nodes.clear();

        if (_nodesClassMap != null)
            _nodesClassMap.clear();

        if (_addNodeMap != null)
            _addNodeMap.clear();

        if (_orderedNodes != null)
            _orderedNodes.clear();

        // Also clears every permission held by the global security manager, not only this unit's
        // data.
        com.solnolix.security.SecurityManager.instance().clearPermissions();
    }

    public Map<String, List<String>> getAddNodeMap() {
        return _addNodeMap;
    }

    /**
     * Returns a new list in the map's order, or null before the first finishLoad.
     */
    public List<IdeNode> getAllIdeNodes() {
        if (_nodes == null)
            return null;

        final List<IdeNode> allIdeNodes = new ArrayList<IdeNode>();

        final Collection<IdeNode> values = _nodes.values();
        for (IdeNode ideNode : values) {
            allIdeNodes.add(ideNode);
        }

        return allIdeNodes;
    }

    public Map<String, IdeNode> getIdeNodes() {
        return _nodes;
    }

    @Override
    public List<IdeNode> getList() {
        return null;
    }

    // type EXACT_MATCH: the class itself, SUBCLASS: its subclasses, SUPERCLASSCLASS: its superclasses
    private List<String> getNodesByType(int type, Class<? extends IdeNode> clazz) {
        // EXACT_MATCH returns null when the class is not registered or not permitted. SUBCLASS and
        // SUPERCLASSCLASS return a possibly empty list, and any other type returns null.
        if (type == IdeNode.EXACT_MATCH) {
            // The lookup is by exact class name, so a subclass of a registered node does not match
            // here.
            final IdeNode node = _nodes.get(clazz.getName());

            if (node == null || !node.isPermitted())
                return null;

            List<String> nodes = new ArrayList<String>();
            nodes.add(clazz.getName());

            return nodes;
        } else if (type == IdeNode.SUBCLASS)
            return getSubClassNodes(clazz);
        else if (type == IdeNode.SUPERCLASSCLASS)
            return getSuperClassNodes(clazz);

        return null;
    }

    public Map<String, String> getNodesClassMap() {
        return _nodesClassMap;
    }

    /**
     * @return true when the class is a node type found by the loader whose licence is not held
     */
    public boolean isWithoutLicense(final String className) {
        return _withoutLicense.contains(className);
    }

    /**
     * Because isAssignableFrom is reflexive, clazz itself is included when it is registered and
     * permitted.
     */
    private List<String> getSubClassNodes(Class<? extends IdeNode> clazz) {
        final List<String> nodes = new ArrayList<String>();

        final Collection<IdeNode> values = _nodes.values();
        for (final IdeNode node : values) {
            if (!node.isPermitted())
                continue;

            if (clazz.isAssignableFrom(node.getClass()))
                nodes.add(node.getClass().getName());
        }

        return nodes;
    }

    /**
     * Collects permitted registered nodes whose class is clazz or one of its supertypes, clazz
     * itself included.
     */
    private List<String> getSuperClassNodes(Class<? extends IdeNode> clazz) {
        final List<String> nodes = new ArrayList<String>();

        final Collection<IdeNode> values = _nodes.values();
        for (final IdeNode node : values) {
            if (!node.isPermitted())
                continue;

            if (node.getClass().isAssignableFrom(clazz))
                nodes.add(node.getClass().getName());
        }

        return nodes;
    }

    @Override
    public boolean loadsConfigurableExtensions() {
        return false;
    }

    public boolean startLoad() {
        // Starts each cycle with the set supplied by IdeUtils, which decides how add orders the
        // nodes.
        _orderedNodes = IdeUtils.getOrderedNodes();
        return true;
    }
}
