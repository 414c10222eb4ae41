/*
 * Shows a dialog for picking a node from a tree of nodes. showDialog creates and shows it and
 * reports construction errors through DefaultExceptionHandler. The constructor places a
 * NodesTreePanelSwing above OK and Cancel buttons. It creates a NodeSelectorControllerAdapter from
 * the selectable map and wires the panel, adapter and a ControllerBundleSwing over the IdeModel in
 * a fixed order, ending with init. The callback passed in is kept for getNodeSelectorCallback.
 * updateControls syncs the tree panel, the OK button state and the title with the current
 * selection.
 */
package com.solnolix.ide.widget.nodeselector.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorControllerAdapter;
import com.solnolix.ide.widget.nodeselector.resource.NodeSelectorResource;
import com.solnolix.ide.widget.nodeselector.view.NodeSelectorDialogView;
import com.solnolix.ide.widget.nodeselector.view.NodesTreeView;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.TDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Default NodeSelectorDialogView implementation.
 */
public class NodeSelectorDialogSwing extends TDialog implements
	NodeSelectorDialogView {
    /**
     * The tree panel also serves as the NodesTreeView returned by getNodesTreeView.
     */
    private final NodesTreePanelSwing _nodesTreePanel;
    private final JButton _cancelButton;
    private final JButton _okButton;

    private final ControllerBundle _controllerBundle;
    private final NodeSelectorControllerAdapter _controllerAdapter;

    /**
     * The callback given to showDialog, which the dialog only stores and returns from
     * getNodeSelectorCallback.
     */
    private final NodeSelectorCallback _nodeSelector;

    public static void showDialog(IdeModel ideModel,
	    Map<Class<? extends IdeNode>, Object> selectable,
	    NodeSelectorCallback nodeSelector) {
	// dlg stays null if the constructor throws, so the handler then receives a null dialog.
	NodeSelectorDialogSwing dlg = null;

	try {
	    dlg = new NodeSelectorDialogSwing(ideModel, selectable,
		    nodeSelector);

	    dlg.setVisible(true);
	} catch (Exception ex) {
	    DefaultExceptionHandler.instance().handleException(
		    3, dlg,
		    IdeResource.ERROR_CREATING_DIALOG.getValue(), ex);
	}
    }

    private NodeSelectorDialogSwing(IdeModel ideModel,
	    Map<Class<? extends IdeNode>, Object> selectable,
	    NodeSelectorCallback nodeSelector) throws Exception {
	super(NodeSelectorResource.NODE_SELECTOR_TITLE.getValue(), true);

	setLayout(new BorderLayout(5, 5));

	_nodeSelector = nodeSelector;

	JPanel pnl = new JPanel(new GridBagLayout());

	// The panel is built with the prefix "selector", the same string later passed to
	// replaceAttrNames.
	_nodesTreePanel = new NodesTreePanelSwing("selector", true);

	pnl.add(_nodesTreePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
		GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2,
			2, 0, 5), 0, 0));

	ContentPanel btnsPnl = new ContentPanel(
		new FlowLayout(FlowLayout.RIGHT));
	btnsPnl.setBorder(null);

	_cancelButton = new JButton(UiResource.CANCEL_LABEL.getValue());
	_cancelButton.setName("closenodeselect");

	_okButton = new JButton(UiResource.OK_LABEL.getValue());
	_okButton.setName("selectnodecmd");

	btnsPnl.add(_okButton);
	btnsPnl.add(_cancelButton);

	add(pnl, java.awt.BorderLayout.CENTER);
	add(btnsPnl, java.awt.BorderLayout.SOUTH);

	// The preferred size is 600 by 400 pixels.
	setPreferredSize(new Dimension(600, 400));

	_controllerAdapter = new NodeSelectorControllerAdapter(selectable, this);

	// The keys include the two button names set above plus "nodesselector"; every value is null.
	Map<String, String> buttons = new HashMap<String, String>();
	buttons.put("selectnodecmd", null);
	buttons.put("closenodeselect", null);
	buttons.put("nodesselector", null);

	_controllerAdapter.replaceAttrNames("selector", buttons,
		true);

	// The panel receives the adapter before it registers its controls with the bundle's view.
	_nodesTreePanel.setControllerAdapter(_controllerAdapter);

	// The bundle is built from ideModel. Its view is used first for the panel's registration; then
	// the adapter is attached, the buttons are added, the panel is initialised, and the bundle's
	// init comes last.
	_controllerBundle = new ControllerBundleSwing(ideModel);

	_nodesTreePanel.registerControls(_controllerBundle.getView());

	_controllerBundle.setControllerAdapter(_controllerAdapter);

	_controllerBundle.addComponent(_cancelButton);
	_controllerBundle.addComponent(_okButton);

	_nodesTreePanel.init(_controllerBundle.getView());

	_controllerBundle.init();
    }

    /**
     * Disposes the dialog.
     */
    @Override
    public void dispose() {
	// The guard skips free if the bundle was never assigned.
	if (_controllerBundle != null) {
	    _controllerBundle.free();
	}

	super.dispose();
    }

    /**
     * Returns node selector.
     *
     * @return node selector
     */
    public NodeSelectorCallback getNodeSelectorCallback() {
	return _nodeSelector;
    }

    /**
     * Returns nodes tree view.
     *
     * @return nodes tree view
     */
    public NodesTreeView getNodesTreeView() {
	return _nodesTreePanel;
    }

    /**
     * Changes dialog's visibility and focuses on the search field when visible
     * is true.
     *
     * @param visible
     *            dialog's visibility
     */
    @Override
    public void setVisible(boolean visible) {
	super.setVisible(visible);

	if (visible) {
	    // On show, focus goes to the tree panel's search field.
	    _nodesTreePanel.getSearchField().requestFocus();
	}
    }

    /**
     * Updates controls.
     *
     * @param selectedNode
     *            selected node
     * @param canSelectNode
     *            indicator if the node can be selected
     * @param nodeInfo
     *            node info label
     */
    @Override
    public void updateControls(IdeNode selectedNode, boolean canSelectNode,
	    String nodeInfo) {
	_nodesTreePanel.updateContols(selectedNode);

	// OK is enabled only when the controller reports that the selected node can be chosen.
	_okButton.setEnabled(canSelectNode);
	// The title is replaced by nodeInfo, so after the first update it no longer shows
	// NODE_SELECTOR_TITLE.
	setTitle(nodeInfo);
    }
}
