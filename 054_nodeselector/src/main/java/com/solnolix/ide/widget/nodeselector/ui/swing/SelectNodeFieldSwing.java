/*
 * Provides a Swing select field whose value is a node of type R, picked in the node selector
 * dialog. selectValue asks NodeSelectorUtils for an IdeModel built from getAllowedNodes. If a
 * model comes back, it opens NodeSelectorDialogSwing with the getSelectable map and this field as
 * the callback. setNode stores the chosen node, and value2Str shows its name.
 */
package com.solnolix.ide.widget.nodeselector.ui.swing;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.ui.swing.common.SelectFieldSwing;

import java.util.Map;

/**
 * Swing implementation of the select node field.
 */
public abstract class SelectNodeFieldSwing <R extends IdeNode> extends
	SelectFieldSwing<R> implements NodeSelectorCallback  {
    public abstract Map<Class<? extends IdeNode>, Boolean> getAllowedNodes();
    public abstract Map<Class<? extends IdeNode>, Object> getSelectable();
    
    /**
     * Accepts every node by default; a subclass can override this to narrow the choice.
     */
    public boolean isSelectable(IdeNode node) {
	return true;
    }

    public void selectValue() {
	IdeModel ideModel = NodeSelectorUtils.getIdeModel(
		getAllowedNodes(), null, true);
	
	// A null model means there is nothing to choose from, so no dialog is opened and the current
	// value stays as it is.
	if (ideModel == null){
	    return;
	}
	
	NodeSelectorDialogSwing.showDialog(ideModel, getSelectable(), this);
    }
    
    /**
     * The cast is unchecked because of type erasure, so the caller must pass a node that really is
     * an R; a wrong type shows up only later, where the value is used as R.
     */
    @SuppressWarnings("unchecked")
    public void setNode(IdeNode node){
	setValue((R)node);
    }
    
    @Override
    public String value2Str() {
	// An empty field shows null rather than failing on a missing node.
	return getValue() == null ? null : getValue().getName();
    }
}
