/*
 * Builds the entries of a combo box for a control item whose type is SelectControlType. If the
 * constraints name a provider class, ObjectFactory creates that provider and its list is used;
 * otherwise the static list stored in the constraints is used.
 */
package com.solnolix.ide.widget.controlpanel.ui.common;

import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.model.type.SelectControlType;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.ui.common.ListProvider;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.util.List;

public class ControlComboBoxModel extends KeyValueComboBoxModel {

	public ControlComboBoxModel(ControlItem controlItem) {
		// The item must hold a SelectControlType, or this cast throws ClassCastException.
		SelectControlType controlType = (SelectControlType) controlItem
				.getControlType();

		List<KeyValue> data = null;

		if (!Utils.isNothing(controlType.getControlConstraints()
				.getProviderClass())) {
			ListProvider listProvider = (ListProvider) ObjectFactory.instance()
					.get(controlType.getControlConstraints().getProviderClass(),
							true);

			// If the factory returns null, data stays null and is still passed to init.
			if (listProvider != null)
				data = listProvider.getList();
		} else
			data = controlType.getControlConstraints().getList();

		init(null, data);
	}

}
