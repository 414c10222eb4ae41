/*
 * Stores IDE nodes in two tables on the "system" connection. The nodes table holds each node's id,
 * parent id, class name and rank. The node_attributes table holds one row per saved attribute.
 * persistNode inserts or updates the node row, replaces its attribute rows and, on insert,
 * renumbers the ranks of saved siblings. populateNode reads attribute rows back through the node's
 * read method, and deleteNode removes both sets of rows and detaches the node. Each method gets
 * the ConnectionFactory from ObjectFactory, and commits or rolls back only when the factory
 * reports the connection ready to commit.
 */
package com.solnolix.ide.node.common.service;

import com.solnolix.etl.sql.connection.ConnectionFactory;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.mvc.model.Model;
import com.solnolix.util.Null;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

public abstract class IdeNodeServiceDbImpl implements
        IdeNodeService<NodeServiceDbParams> {

    private static String GET_NODE_ATTRS_SQL =
            "select attr_name, attr_value from node_attributes where node_id=?";
    private static String DELETE_NODE_ATTRS_SQL =
            "delete from node_attributes where node_id=?";
    private static String INSERT_NODE_SQL =
            "insert into nodes (node_id,parent_node_id,class_name) values (?,?,?)";
    private static String UPDATE_NODE_SQL =
            "update nodes set parent_node_id=?,class_name=? where node_id=?";
    private static String INSERT_NODE_ATTRS_SQL =
            "insert into node_attributes (node_id,attr_name,attr_value) values(?,?,?)";
    /**
     * Rank is written by its own statement, since the insert leaves it out and sibling positions
     * change as children are added.
     */
    private static String UPDATE_RANK_SQL =
            "update nodes set rank=? where node_id=?";
    private static String DELETE_NODE_SQL = "delete from nodes where node_id=?";

    @Override
    public boolean deleteNode(final IdeNode ideNode,
                              final NodeServiceDbParams params) throws Exception {

        Connection con = null;
        final ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);
        PreparedStatement deleteNodeSt = null;
        PreparedStatement deleteNodeAttrSt = null;

        try {

            // A node that was never saved has no rows, so the database work is skipped but the
            // node is still freed and detached.
            if (!Utils.isNothing(ideNode.getPersistedId())) {

                con = connectionFactory.getConnection("system");
                //1. attributes
                deleteNodeAttrSt = con.prepareStatement(DELETE_NODE_ATTRS_SQL);
                deleteNodeAttrSt.setString(1, ideNode.getPersistedId());
                deleteNodeAttrSt.execute();
                //2. node itself
                deleteNodeSt = con.prepareStatement(DELETE_NODE_SQL);
                deleteNodeSt.setString(1, ideNode.getPersistedId());
                deleteNodeSt.execute();

                // When the factory does not report the connection ready, nothing is committed
                // here.
                if (connectionFactory.isReadyToCommit(con))
                    con.commit();
            }

            // Freeing and detaching happen only after the SQL succeeds, so a failed delete leaves
            // the node in the tree.
            ideNode.free();

            final IdeNode parent = ideNode.getParent();

            if (parent != null)
                parent.deleteChild(ideNode);

        } catch (final Exception ex) {
            // The exception is rethrown unchanged after the rollback, so callers see the original
            // failure.
            if (connectionFactory.isReadyToCommit(con))
                con.rollback();
            throw ex;
        } finally {
            // A statement that was never prepared is still null when cleanup runs; no result set
            // is open here.
            SqlUtils.cleanUpSQLData(deleteNodeSt, null, this);
            SqlUtils.cleanUpSQLData(deleteNodeAttrSt, null, this);
            connectionFactory.releaseConnection(con);
        }

        return true;
    }

    @Override
    public IdeNode persistNode(final IdeNode ideNode,
                               final NodeServiceDbParams params) throws Exception {

        Connection con = null;
        ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        PreparedStatement insertUpdateNodeSt = null;
        PreparedStatement insertNodeAttrSt = null;
        PreparedStatement deleteNodeAttrSt = null;
        PreparedStatement updateRankSt = null;
        // Set only when this call generated the id, so a failure can clear it and the next attempt
        // inserts again instead of updating a row that was never written.
        boolean idAssigned = false;

        try {
            con = connectionFactory.getConnection("system");

            // An unsaved, persistable parent is saved first so its id exists for parent_node_id.
            // This recursion climbs until it reaches an ancestor that is already saved or not
            // persistable.
            if (ideNode.getParent() != null && ideNode.getParent().canBePersisted() &&
                    Utils.isNothing(ideNode.getParent().getPersistedId()))
                ideNode.getParent().persistNode(params);

            //insert
            if (Utils.isNothing(ideNode.getPersistedId())) {
                ideNode.setPersistedId(Utils.getUUIDName());
                idAssigned = true;
                insertUpdateNodeSt = con.prepareStatement(INSERT_NODE_SQL);
                insertUpdateNodeSt.setString(1, ideNode.getPersistedId());
                // A missing parent, or one that is not persistable and so has no id, is stored as
                // a NULL parent.
                if (ideNode.getParent() != null &&
                        !Utils.isNothing(ideNode.getParent().getPersistedId()))
                    insertUpdateNodeSt.setString(2, ideNode.getParent().
                            getPersistedId());
                else
                    insertUpdateNodeSt.setNull(2, Types.VARCHAR);
                insertUpdateNodeSt.setString(3, ideNode.getClass().getName());
                insertUpdateNodeSt.execute();

                final IdeNode parent = ideNode.getParent();
                // Ranks are positions in the parent's full child list, so gaps appear. For
                // example, with children [A saved, B not persistable, C just inserted], A gets 0
                // and C gets 2, and C is included because its id was set above.
                if (parent != null && parent.isChildrenPersistable()) {
                    //update ranks of the persisted siblings
                    List<IdeNode> children = parent.getChildren();
                    if (children != null && children.size() > 0) {
                        updateRankSt = con.prepareStatement(UPDATE_RANK_SQL);
                        for (int index = 0; index < children.size(); index++) {
                            final IdeNode node = children.get(index);
                            if (node.canBePersisted() &&
                                    !Utils.isNothing(node.getPersistedId())) {
                                updateRankSt.setInt(1, index);
                                updateRankSt.setString(2, node.getPersistedId());
                                updateRankSt.addBatch();
                            }
                        }

                        updateRankSt.executeBatch();
                    }

                }

            } else {
                //update parent
                insertUpdateNodeSt = con.prepareStatement(UPDATE_NODE_SQL);
                if (ideNode.getParent() != null &&
                        !Utils.isNothing(ideNode.getParent().getPersistedId()))
                    insertUpdateNodeSt.setString(1, ideNode.getParent().
                            getPersistedId());
                else
                    insertUpdateNodeSt.setNull(1, Types.VARCHAR);

                insertUpdateNodeSt.setString(2, ideNode.getClass().getName());
                insertUpdateNodeSt.setString(3, ideNode.getPersistedId());

                insertUpdateNodeSt.execute();
                //delete all attributes to insert a new set
                deleteNodeAttrSt = con.prepareStatement(DELETE_NODE_ATTRS_SQL);
                deleteNodeAttrSt.setString(1, ideNode.getPersistedId());
                deleteNodeAttrSt.execute();
            }

            insertNodeAttrSt = con.prepareStatement(INSERT_NODE_ATTRS_SQL);

            //it is assumed that node does not have duplicate attributes
            for (final String name : ideNode.getAttributes().keySet()) {

                final Model.Attribute attribute = ideNode.getAttributes().get(name);

                // only persistable attributes are saved
                if (attribute != null && attribute.isPersistable() &&
                        !Utils.isNothing(attribute.getSetter())) {

                    // write gives the stored form. Null.NULL or empty values get no row, and
                    // populateNode then leaves that attribute at its current value rather than
                    // clearing it.
                    final Object value = ideNode.write(name);

                    //skip null or empty values
                    if (Null.NULL == value || Utils.isNothing(value))
                        continue;

                    insertNodeAttrSt.setString(1, ideNode.getPersistedId());
                    insertNodeAttrSt.setString(2, name);
                    // Values are stored as text through toString; read converts them back on load.
                    insertNodeAttrSt.setString(3, value.toString());
                    insertNodeAttrSt.addBatch();
                }
            }

            insertNodeAttrSt.executeBatch();

            //save all data
            if (connectionFactory.isReadyToCommit(con))
                con.commit();

        } catch (final Exception ex) {
            // The generated id is undone before the rollback so the node is not taken for saved.
            if (idAssigned)
                ideNode.setPersistedId(null);
            if (connectionFactory.isReadyToCommit(con))
                con.rollback();
            throw ex;
        } finally {
            SqlUtils.cleanUpSQLData(insertUpdateNodeSt, null, this);
            SqlUtils.cleanUpSQLData(insertNodeAttrSt, null, this);
            SqlUtils.cleanUpSQLData(updateRankSt, null, this);
            SqlUtils.cleanUpSQLData(deleteNodeAttrSt, null, this);
            connectionFactory.releaseConnection(con);
        }

        return ideNode;
    }

    @Override
    public IdeNode populateNode(final IdeNode ideNode,
                                final NodeServiceDbParams params) throws Exception {

        // A node without a persisted id has no rows, so it is returned unchanged without opening a
        // connection.
        if (Utils.isNothing(ideNode.getPersistedId()))
            return ideNode;

        Connection con = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        ConnectionFactory connectionFactory = (ConnectionFactory) ObjectFactory.instance().get(ConnectionFactory.class.getName(), true);

        // There is no catch because nothing is written; any exception propagates after cleanup.
        try {
            con = connectionFactory.getConnection("system");

            st = con.prepareStatement(GET_NODE_ATTRS_SQL);

            st.setString(1, ideNode.getPersistedId());
            rs = st.executeQuery();

            while (rs.next()) {
                final String name = rs.getString("attr_name");
                final String value = rs.getString("attr_value");

                // ignore attribute if it is not persistable
                // or does not have any setters
                // either some stuffs went wrong or
                // attribute has been removed
                final Model.Attribute attribute = ideNode.getAttributes().get(name);

                // Rows for attributes the node no longer declares, or that are not persistable or
                // settable, are skipped.
                if (attribute == null || !attribute.isPersistable() ||
                        Utils.isNothing(attribute.getSetter()))
                    continue;

                // An empty stored value is passed to read as null.
                ideNode.read(name, Utils.isNothing(value) ? null : value);

            }

        } finally {
            SqlUtils.cleanUpSQLData(st, rs, this);
            connectionFactory.releaseConnection(con);
        }

        return ideNode;
    }

}
