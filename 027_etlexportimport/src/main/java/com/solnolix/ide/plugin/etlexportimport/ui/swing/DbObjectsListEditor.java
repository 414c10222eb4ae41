/*
 * Edits a list of table entries kept as one ';'-separated value. add builds a filtered IDE model
 * and opens a node selector in which only table metadata nodes can be picked; the selector calls
 * back through the NodeSelectorCallback methods, and setNode appends each picked table's full
 * name. edit asks for a new destination name for the selected entry and writes the rebuilt entry
 * back at the same position. isCloseOnOk returns false, so the selector is asked to stay open
 * after OK and several tables can be added in one pass.
 */
package com.solnolix.ide.plugin.etlexportimport.ui.swing;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasFolderNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.AliasesNode;
import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.alias.TableMetadataNode;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.plugin.etlexportimport.resource.EtlExportImportResource;
import com.solnolix.ide.plugin.etlexportimport.util.EtlExportImportUtil;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.listeditor.DefaultListEditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

/**
 * Database objects list editor. Works like DefaultListEditor, but "add"
 * shows database objects from a connection selector dialog.
 */
public class DbObjectsListEditor extends DefaultListEditor implements NodeSelectorCallback {
  public DbObjectsListEditor() {
    setAddHint(EtlExportImportResource.ADD_TOOLTIP.getValue());
    setDelHint(EtlExportImportResource.DEL_TOOLTIP.getValue());
    setEditHint(EtlExportImportResource.EDIT_TOOLTIP.getValue());
    setUpHint(EtlExportImportResource.UP_TOOLTIP.getValue());
    setDownHint(EtlExportImportResource.DOWN_TOOLTIP.getValue());

    setSeparator(";");

    init();
  }

  @Override
  public void add() {
    // Container types map to true and the pickable TableMetadataNode maps to false.
    // SelectAliasNameFieldSwing uses the same pattern for AliasNode.
    Map<Class<? extends IdeNode>, Boolean> allowedNodes = new HashMap<>();
    allowedNodes.put(RootNode.class, true);
    allowedNodes.put(AliasesNode.class, true);
    allowedNodes.put(AliasFolderNode.class, true);
    allowedNodes.put(AliasNode.class, true);
    allowedNodes.put(MetadataNode.class, true);
    allowedNodes.put(TableMetadataNode.class, false);

    IdeModel model = NodeSelectorUtils.getIdeModel(allowedNodes, null, true);

    // When no model comes back, add returns without opening a dialog and the list is left
    // unchanged.
    if (model == null)
      return;

    // This editor is passed as the callback, so the selector's choices arrive in setNode below.
    NodeSelectorDialogSwing.showDialog(model, getSelectable(), this);
  }

  @Override
  public void edit() {
    final int index = getList().getSelectedIndex();
    final TTextField input = new TTextField();

    // The entry string is not edited directly. Only the part getDestinationName extracts is shown,
    // and on OK setDestinationName rebuilds the entry from the original value and the typed text.
    final String value = getList().getSelectedValue().toString();

    input.setText(EtlExportImportUtil.getDestinationName(value));

    final ActionListener feedback = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only the "OK" command commits; any other action command leaves the list as it was.
        if (e.getActionCommand().equals("OK")) {
          getListModel().edit(EtlExportImportUtil.setDestinationName(value, input.getText()), index);
          // After the entry at the same index is replaced and updateModel runs, the edited row is
          // selected again.
          updateModel();

          getList().setSelectedIndex(index);
        }
      }
    };

    DefaultOptionsHandler.instance().handleOptions(null, EtlExportImportResource.EDIT_TOOLTIP.getValue(), 10,
        input, feedback);

  }

  /**
   * Only TableMetadataNode entries can be picked; its map value is null.
   */
  private Map<Class<? extends IdeNode>, Object> getSelectable() {
    Map<Class<? extends IdeNode>, Object> selectable = new HashMap<>();

    selectable.put(TableMetadataNode.class, null);

    return selectable;
  }

  @Override
  public String getTitle() {
    return EtlExportImportResource.SELECT_TITLE.getValue();
  }

  @Override
  public boolean isCloseOnOk() {
    // Returning false asks the selector to stay open after OK, so more tables can be added before
    // closing it.
    return false;
  }

  @Override
  public boolean isSelectable(IdeNode ideNode) {
    // Every node is accepted here, so what can be picked is decided only by the getSelectable map.
    return true;
  }

  @Override
  public void setNode(IdeNode ideNode) {
    // The cast relies on getSelectable admitting only TableMetadataNode. The node's full name is
    // appended as a new list entry.
    addValue(((TableMetadataNode) ideNode).getFullNameName());
  }
}
