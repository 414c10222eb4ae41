/*
 * Configures a node selector field whose value is a connection alias name. The selector tree runs
 * from the root through alias folders down to alias nodes, only AliasNode can be picked, and the
 * chosen node's name becomes the field value.
 */
package com.solnolix.ide.plugin.etlexportimport.ui.swing;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasFolderNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.plugin.etlexportimport.resource.EtlExportImportResource;
import com.solnolix.ide.widget.nodeselector.ui.swing.SelectObjectFromNodeFieldSwing;

import java.util.HashMap;
import java.util.Map;

/**
 * Database Alias field. Shows a dialog to select a database alias name.
 */
public class SelectAliasNameFieldSwing extends SelectObjectFromNodeFieldSwing<String> {


  public Map<Class<? extends IdeNode>, Boolean> getAllowedNodes() {
    Map<Class<? extends IdeNode>, Boolean> allowedNodes = new HashMap<>();
    allowedNodes.put(RootNode.class, true);
    allowedNodes.put(AliasesNode.class, true);
    allowedNodes.put(AliasFolderNode.class, true);
    // The pickable AliasNode maps to false, and the types that contain it map to true.
    allowedNodes.put(AliasNode.class, false);

    return allowedNodes;
  }

  public Map<Class<? extends IdeNode>, Object> getSelectable() {
    Map<Class<? extends IdeNode>, Object> selectable = new HashMap<>();

    // AliasNode is the only selectable type; its map value is null.
    selectable.put(AliasNode.class, null);

    return selectable;
  }

  public String getTitle() {
    return EtlExportImportResource.SELECT_CONNECTION_TITLE.getValue();
  }

  public void setNode(IdeNode ideNode) {
    setValue(ideNode.getName());
  }

  /**
   * The value is already a string, so it is shown unchanged.
   */
  public String value2Str(String value) {
    return value;
  }

}
