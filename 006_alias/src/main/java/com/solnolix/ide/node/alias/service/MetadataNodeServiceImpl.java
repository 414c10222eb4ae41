package com.solnolix.ide.node.alias.service;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.DataSetRecord;
import com.solnolix.etl.metadata.Metadata;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.util.List;

/**
 * The service used for the {@link MetadataNode} instances.
 *
 * <p>
 * Expands a {@link MetadataNode} to list other MetadataNode instances that
 * represent metadata types. Populates a {@link MetadataNode}
 * with the {@link DataSet} from a database.
 *
 */
public class MetadataNodeServiceImpl implements MetadataNodeService
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String asText(MetadataNode node) throws
	    Exception
    {
	return node.getMetadata().asText(node.getCatalog(), node.getSchema(), node.getNamePattern(), node.getMetadataType());

    }

    /**
     * Populates a {@link MetadataNode} with the {@link DataSet} from a database.
     *
     * @throws Exception If a problem happens during the action execution.
     */
    @Override
    public IdeNode populateNode(IdeNode ideNode, NodeServiceParams params)
	    throws Exception
    {
	MetadataNode metadataNode = (MetadataNode) ideNode;

	String parenType = metadataNode.getMetadataType();

	// Clears any earlier error so that a successful retry does not keep showing a stale stack
	// trace.
	metadataNode.setError(null);

	try
	{
	    // Starts as a leaf so that the early return or an exception leaves the node
	    // non-expandable.
	    metadataNode.setExpandable(false);

	    Metadata metadata = metadataNode.getMetadata();

	    DataSet ds = metadata.getMetadataByType(metadataNode.getCatalog(),
		    metadataNode.getSchema(), metadataNode.getNamePattern(),
		    parenType);

	    // Stored even when empty or keyless, so the node always holds the latest result.
	    metadataNode.setDataSet(ds);

	    //if there is no data set or there are no records in the data set
	    //- simply exit
	    if (ds == null || ds.getRecordCount() == 0
		    || Utils.isNothing(ds.getKeyFields()))
		return metadataNode;

	    int count = ds.getRecordCount();

	    // Always true here, because a zero count has already returned.
	    metadataNode.setExpandable(count > 0);

	    for (int i = 0; i < count; i++)
	    {
		DataSetRecord record = ds.getRecord(i);

		String name = Utils.makeString(ds.getFieldValue(record,
			ds.getKeyFields()));

		String displayKeyName = ds.getDisplayKeyField() != null ? Utils
			.makeString(ds.getFieldValue(record,
				ds.getDisplayKeyField())) : null;

		String type = metadata
			.getMetadataTypeByParentType(parenType);

		// Falls back to the parent node's own type when no child type is defined.
		type = !Utils.isNothing(type) ? type : metadataNode.getType();

		MetadataNode node = MetadataNodeFactory.getMetadataNode(ds.getName(), type);

		// The label prefers the display key, but the name pattern below always uses the key value.
		node.setName(displayKeyName != null ? displayKeyName : name);
		node.setParent(metadataNode);
		node.setCatalog(metadataNode.getCatalog());
		node.setSchema(metadataNode.getSchema());
		// Each level adds "#" plus the key value; for example, pattern "A" with key "B" gives
		// "A#B".
		node.setNamePattern(metadataNode.getNamePattern() + "#" + name);
		node.setExpandable(metadata.hasMetadataTypes(type));
		node.setMetadataType(type);
		node.setDataSet(metadataNode.getDataSet(ds, record));

		metadataNode.addChild(node);
	    }
	}
	catch (Exception e)
	{
	    // Children added before the failure stay attached; the error is kept on the node and
	    // rethrown.
	    Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), e);

	    metadataNode.setError(Utils.getStackTraceAsString(e));

	    throw e;
	}

	return metadataNode;
    }

    /**
     * Expands a {@link MetadataNode} to list other MetadataNode instances that
     * represent metadata types.
     *
     * @throws Exception If a problem happens during the action execution.
     */
    @Override
    public IdeNode expandNode(IdeNode ideNode) throws Exception
    {
        MetadataNode metadataNode = (MetadataNode) ideNode;

        String type = metadataNode.getMetadataType();

        metadataNode.setError(null);

        try
        {
            Metadata metadata = metadataNode.getMetadata();

            List list = metadata.getMetadataTypes(type);

            if (list == null || list.size() == 0)
            {
                //if there are no metadata types to be expanded, simply populate the node
                try
                {
                    // With no sub-types the node holds records directly, so it is populated at
                    // once.
                    metadataNode.populateNode(null);

                    return metadataNode;
                }
                catch (Exception e)
                {
                    // Logged but not rethrown; the node is shown as an empty leaf instead of
                    // failing the expand.
                    Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), e);

                    //it is possible that there are no tables, indexes, etc. simply set is non-expandable and return
                    metadataNode.setExpandable(false);

                    return metadataNode;
                }
            }

            metadataNode.setExpandable(true);

            for (int i = 0; i < list.size(); i++)
            {
                // Reuses `type`; from here on it holds the child's type, not the parent's.
                type = (String) list.get(i);

                MetadataNode node = MetadataNodeFactory.getMetadataNode(null, type);

                node.setName(type);
                node.setParent(metadataNode);
                node.setCatalog(metadataNode.getCatalog());
                node.setSchema(metadataNode.getSchema());
                // Type nodes pass the pattern unchanged; only record nodes extend it.
                node.setNamePattern(metadataNode.getNamePattern());
                node.setMetadataType(type);

                metadataNode.addChild(node);
            }
        }
        catch (Exception e)
        {
            metadataNode.setError(Utils.getStackTraceAsString(e));

            throw e;
        }

        return metadataNode;
    }

    /**
     * Not supported.
     */
    @Override
    public boolean deleteNode(IdeNode node, NodeServiceParams params)
	    throws Exception
    {
	// Always reports that nothing was deleted.
	return false;
    }

    /**
     * Not supported.
     */
    @Override
    public IdeNode persistNode(IdeNode node, NodeServiceParams params)
	    throws Exception
    {
	return node; //not implemented
    }
}
