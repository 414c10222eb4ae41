/*
 * Declares how a component is set up from a control group and item, and how it exposes its named
 * parts and fill-area flag.
 */
package com.solnolix.ide.widget.controlpanel.ui.common;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;

import java.util.List;

public interface ControlConfigurator<C, T> {
	boolean isFillArea();

	List<T> getNamedComponents();

	void configure(C component, ControlGroup group, ControlItem item);
}
