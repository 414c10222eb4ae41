package com.solnolix.ide.node.root.service;

import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.service.IdeNodeServiceDbImpl;
import com.solnolix.ide.node.common.service.NodeServiceDbParams;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the node tree in the tables nodes and node_attributes of the "system" database, as
 * IdeNodeServiceDbImpl writes them: the top-level nodes have no parent id, the children of a node
 * carry its id, and each level is read in rank order. Every registered node type that belongs
 * directly under the root and is not stored is added as a new node, as in RootNodeServiceXmlImpl.
 */
public class RootNodeServiceDbImpl extends IdeNodeServiceDbImpl implements
        RootNodeService<NodeServiceDbParams> {

    private static String GET_TOP_NODES_SQL =
            "select node_id, class_name, rank from nodes where parent_node_id is null order by rank";
    private static String GET_CHILD_NODES_SQL =
            "select node_id, class_name, rank from nodes where parent_node_id=? order by rank";

    /**
     * The root cannot be deleted.
     */
    @Override
    public boolean deleteNode(final IdeNode ideNode, final NodeServiceDbParams params)
            throws Exception {
        return false;
    }

    @Override
    public IdeNode expandNode(final IdeNode ideNode) throws Exception {
        return ideNode;
    }

    /**
     * Reads the tree from the database into the given root, or into a new one when ideNode is not
     * a RootNode. A node that cannot be made or read is logged and left out with its children.
     */
    @Override
    public IdeNode populateNode(final IdeNode ideNode, final NodeServiceDbParams params)
            throws Exception {
        final RootNode root = ideNode instanceof RootNode ? (RootNode) ideNode : new RootNode();

        final ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory.instance()
                .get(ConnectionFactory.class.getName(), true);
        Connection con = null;

        try {
            con = connectionFactory.getConnection("system");

            addChildren(root, null, con);
        } finally {
            connectionFactory.releaseConnection(con);
        }

        RootNodeServiceXmlImpl.addTopNodes(root);

        root.adjust();

        return root;
    }

    /**
     * Adds the stored children of the parent (parentId null for the top-level nodes), each with
     * its own children, and orders them.
     */
    private void addChildren(final IdeNode parent, final String parentId, final Connection con)
            throws Exception {
        final List<Object[]> rows = new ArrayList<Object[]>();
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = con.prepareStatement(parentId == null ? GET_TOP_NODES_SQL : GET_CHILD_NODES_SQL);

            if (parentId != null)
                st.setString(1, parentId);

            rs = st.executeQuery();

            while (rs.next())
                rows.add(new Object[]{rs.getString("node_id"), rs.getString("class_name"), rs.getInt("rank")});
        } finally {
            SqlUtils.cleanUpSQLData(st, rs, this);
        }

        for (final Object[] row : rows) {
            try {
                final IdeNode node = (IdeNode) ObjectFactory.instance().get((String) row[1]);

                if (node == null)
                    continue;

                node.setParent(parent);
                node.setRank((Integer) row[2]);
                node.setPersistedId((String) row[0]);

                addChildren(node, node.getPersistedId(), con);

                node.populateNode(new NodeServiceDbParams());
                parent.addChild(node);
            } catch (final Exception ex) {
                DefaultExceptionHandler.instance().logException(3,
                        this.getClass(), IdeResource.ERROR_CREATING_NODE.getValue(), ex);
            }
        }

        parent.adjust();
    }
}
