/*
 * Expands a connection alias node into its top-level database objects, building MetadataNode
 * children from the alias's metadata. Deleting, persisting and populating do nothing and return
 * false or the node unchanged. Catalog and schema entries become expandable CATALOG or SCHEMA
 * children, nested when the database has both. Any other entry becomes a child typed by its own
 * text.
 */
package com.solnolix.ide.node.alias.service;

import com.solnolix.etl.metadata.Metadata;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.common.service.NodeServiceParams;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;

import java.util.List;

/**
 * Implementation of the alias node expand service.
 */
public class AliasNodeExpandServiceImpl implements AliasNodeExpandService {

  @Override
  public boolean deleteNode(IdeNode ideNode, NodeServiceParams params) throws Exception {
    return false;
  }

  @Override
  public IdeNode expandNode(IdeNode ideNode) throws Exception {

    if (ideNode == null)
      return null;

    AliasNode node = (AliasNode) ideNode;

    // Clears any earlier error first, so a successful expand leaves no stale error on the node.
    node.setError(null);

    Metadata metadata = null;

    try {

      metadata = node.getMetadata();

      List<Object> objects = metadata.getTopLevelDbObjects();

      if (objects == null || objects.size() == 0)
        return node;

      for (int i = 0; i < objects.size(); i++) {
        Object obj = objects.get(i);

        final MetadataNode child = new MetadataNode();

        // KeyValue entries name a catalog or schema by their String key; any other object uses its
        // toString text as both name and metadata type.
        if (obj instanceof KeyValue) {
          KeyValue keyValue = (KeyValue) obj;
          final String ownerKey = (String) keyValue.getKey();

          child.setName(ownerKey);
          child.setParent(node);
          child.setNamePattern(ownerKey);
          child.setExpandable(true);
          child.setDefault(ownerKey != null
              && metadata.isDatabaseCurrent(ownerKey));

          if (metadata.hasCatalogs()) {
            child.setMetadataType("CATALOG");
            child.setCatalog(ownerKey);

            // With both catalogs and schemas, the value must be a list of KeyValue with String
            // keys. For example, ("sales", [("dbo",…), ("hr",…)]) yields CATALOG "sales" with
            // SCHEMA children "dbo" and "hr", each carrying catalog "sales". Any other shape
            // throws a ClassCastException, which is caught below.
            if (metadata.hasSchemas()) {
              @SuppressWarnings("unchecked")
              List<Object> owners = (List<Object>) keyValue.getValue();
              for (int j = 0; j < owners.size(); j++) {
                final String owner = (String) ((KeyValue) owners
                    .get(j)).getKey();
                final MetadataNode ownerChild = new MetadataNode();
                ownerChild.setName(owner);
                ownerChild.setParent(child);
                ownerChild.setNamePattern(owner);
                ownerChild.setMetadataType("SCHEMA");
                ownerChild.setCatalog(ownerKey);
                ownerChild.setSchema(owner);
                ownerChild.setExpandable(true);
                child.addChild(ownerChild);
              }
            }
          } else {
            child.setMetadataType("SCHEMA");
            child.setCatalog(null);
            child.setSchema(ownerKey);
          }
        } else {
          child.setName(obj.toString());
          child.setMetadataType(obj.toString());
          child.setParent(node);
          child.setExpandable(true);
        }

        node.addChild(child);
      }

      return node;

    } catch (Exception e) {
      // Keeps the stack trace text on the node and rethrows, so callers still see the failure.
      node.setError(Utils.getStackTraceAsString(e));

      throw e;
    }
  }

  @Override
  public IdeNode persistNode(IdeNode ideNode, NodeServiceParams params) throws Exception {
    //does nothing
    return ideNode;
  }

  @Override
  public IdeNode populateNode(IdeNode ideNode, NodeServiceParams params) throws Exception {
    //does nothing
    return ideNode;
  }

  

}
