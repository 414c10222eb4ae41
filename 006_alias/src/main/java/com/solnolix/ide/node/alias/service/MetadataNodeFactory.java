/*
 * Chooses the MetadataNode subclass for a child node. A parent named "tables", in any case, always
 * gets a TableMetadataNode. Otherwise the exact, case-sensitive names Table, View, Synonym and
 * Alias are built through ObjectFactory, and any other name gets a plain MetadataNode. For
 * example, ("x", "view") gives MetadataNode.
 */
package com.solnolix.ide.node.alias.service;

import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.alias.TableMetadataNode;
import com.solnolix.util.factory.ObjectFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * MetadataNode factory.
 */
public class MetadataNodeFactory {
  private static Map<String, String> CLASS_MAP = new HashMap<String, String>();
  static {
    CLASS_MAP.put("Table", TableMetadataNode.class.getName());
    CLASS_MAP.put("View", TableMetadataNode.class.getName());
    CLASS_MAP.put("Synonym", TableMetadataNode.class.getName());
    CLASS_MAP.put("Alias", TableMetadataNode.class.getName());
  }

  public static MetadataNode getMetadataNode(final String parentName,
      final String nodeName) {
    
    final String className = CLASS_MAP.get(nodeName);
    
    if ("tables".equalsIgnoreCase(parentName))
      return new TableMetadataNode();
    else if (className == null)
      return new MetadataNode();
    else
      return (MetadataNode) ObjectFactory.instance().get(className); 

  }
}
