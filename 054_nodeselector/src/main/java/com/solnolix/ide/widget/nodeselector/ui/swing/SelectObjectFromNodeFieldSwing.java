/*
 * Provides a Swing select field whose value type R is not bound to IdeNode, although its choice is
 * still made through the node selector dialog. selectValue builds an IdeModel from getAllowedNodes
 * and opens NodeSelectorDialogSwing with getSelectable and this field as the callback. It opens
 * nothing when no model is returned.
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
 * Swing implementation of the select <R> from the polymorphic node field
 */
public abstract class SelectObjectFromNodeFieldSwing <R> extends
	SelectFieldSwing<R> implements NodeSelectorCallback  {
    public abstract Map<Class<? extends IdeNode>, Boolean> getAllowedNodes();
    public abstract Map<Class<? extends IdeNode>, Object> getSelectable();
    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean isCloseOnOk(){
	return true;
    }

    /**
     * Every node passes by default; subclasses may override this.
     */
    public boolean isSelectable(IdeNode node) {
	return true;
    }

    public void selectValue() {
	IdeModel ideModel = NodeSelectorUtils.getIdeModel(
		getAllowedNodes(), null, true);

	// With no model there is nothing to show, so the method returns before any dialog is created.
	if (ideModel == null){
	    return;
	}

	NodeSelectorDialogSwing.showDialog(ideModel, getSelectable(), this);
    }
}
