/*
 * Supplies a Swing list model backed by an IndexList of control groups. Listeners are notified
 * each time the group list is replaced.
 */
package com.solnolix.ide.widget.controlpanel.view;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.util.IndexList;

import javax.swing.AbstractListModel;

public class ControlPanelListModel extends AbstractListModel {
	private IndexList<ControlGroup> _groups = null;

	public ControlPanelListModel() {
	}

	public Object getElementAt(final int row) {
		// A null or empty list or a negative row gives null; a row past the end is handed to
		// IndexList.get as is.
		if ((_groups == null) || (_groups.size() == 0) || (row < 0))
			return null;

		return _groups.get(row);
	}

	public IndexList<ControlGroup> getGroups() {
		return _groups;
	}

	public int getSize() {
		return _groups != null ? _groups.size() : 0;
	}

	public void setGroups(final IndexList<ControlGroup> groups) {
		_groups = groups;

		// The event is fired even when groups is null, with a range ending at 0.
		fireContentsChanged(this, 0, _groups != null ? _groups.size() : 0);
	}
}
