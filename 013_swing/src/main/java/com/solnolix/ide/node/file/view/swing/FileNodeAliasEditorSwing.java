/*
 * Shows a file node as one or more data sets, one tab per data set, with conditions and order-by
 * text fields in the toolbar. On activation it either asks the controller adapter to open the file
 * or fills the tabs with the adapter's empty data, depending on the binary-preview setting.
 * setData rebuilds every tab from key/data-set pairs. Most getters and setters forward to the
 * currently selected tab and return null or -1, or do nothing, when no tab is selected. The base
 * constructor calls createEditorPanel and addPostControls, so the fields they assign exist before
 * any other method runs.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericFileDriver;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.controller.FileNodeAliasEditorControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.FileNodeAliasEditor;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.factory.ObjectFactory;

import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableModel;

public class FileNodeAliasEditorSwing
		extends
		FileNodeEditorSwing<FileNodeAliasEditorControllerAdapter> implements
		FileNodeAliasEditor {
	/**
	 * These fields are assigned in addPostControls, which the superclass constructor calls. They
	 * have no initializer because a field initializer would run after the superclass constructor
	 * and reset them to null.
	 */
	private TTextField _conditionsField;
	private TTextField _orderByField;

	/**
	 * Assigned by createEditorPanel during the superclass constructor, for the same reason as the
	 * fields above.
	 */
	private TTabbedPane _editorPanel;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activate(View view) {
		super.activate(view);

		// Passing false to openFile is the tabular counterpart of the image editor, which passes
		// true.
		if (ContentNodeConfig.isPreviewBinary())
			getFileNodeEditorControllerAdapter().openFile(false);
		else
			setData(getFileNodeEditorControllerAdapter().getEmptyData());

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPostControls(TToolBar toolbar) {
		toolbar.addSeparator();

		JLabel conditionsLabel = new JLabel(
				FileNodeResource.CONDITIONS_LABEL.getValue());
		conditionsLabel.setFont(UiStyleSwing.LABEL_FONT);

		toolbar.addComp(conditionsLabel, 0, 5);

		_conditionsField = new TTextField();
		toolbar.addComp(_conditionsField, 1.0, 0);

		toolbar.addSeparator();

		JLabel orderByLabel = new JLabel(
				FileNodeResource.ORDER_BY_LABEL.getValue());
		orderByLabel.setFont(UiStyleSwing.LABEL_FONT);

		toolbar.addComp(orderByLabel, 0, 5);

		_orderByField = new TTextField();
		toolbar.addComp(_orderByField, 1.0, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPostIntoControls(TToolBar infoPanel) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FileNodeAliasEditorControllerAdapter createControllerAdapter() {
		return new FileNodeAliasEditorControllerAdapter(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component createEditorPanel(JPanel mainPanel) {
		_editorPanel = new TTabbedPane();

		return _editorPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConditions() {
		return _conditionsField.getText();
	}

	/**
	 * Convenience method to return current tab.
	 * 
	 * @return current tab
	 */
	private DataSetViewerSwing getCurrentTab() {
		// The cast holds because setData, the only place this class adds tabs, adds
		// DataSetViewerSwing instances. The result is null when no tab is selected, which is what
		// every caller checks first.
		return ((DataSetViewerSwing) _editorPanel.getSelectedComponent());

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataSet getDataSet() {
		if (getCurrentTab() == null)
			return null;

		return getCurrentTab().getDataSet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataSetRowSorter getDataSetRowSorter() {
		if (getCurrentTab() == null)
			return null;

		return getCurrentTab().getDataSetRowSorter();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Driver getDriver() {
		// Each call asks the object factory for a driver by the GenericFileDriver class name
		// instead of keeping one in a field.
		return (Driver) ObjectFactory.instance().get(
				GenericFileDriver.class.getName(), true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getOrderBy() {
		return _orderByField.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSelectedColumn() {
		if (getCurrentTab() == null)
			return -1;

		int select = getCurrentTab().getTable().getSelectedColumn();

		// With no column selected but at least one field, the first column is reported. For
		// example, the table returns -1 and the data set has 3 fields, so 0 is returned. With 0
		// fields, the negative value passes through.
		if (select < 0 && getCurrentTab().getDataSet().getFieldCount() > 0)
			select = 0;

		return select;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DataSet getSelectedDataSet() {
		if (getCurrentTab() == null)
			return null;

		return getCurrentTab().getSelectedDataSet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSelectedRow() {
		if (getCurrentTab() == null)
			return -1;

		int select = getCurrentTab().getTable().getSelectedRow();

		// The same defaulting applies to rows. With no row selected and, say, 10 records, row 0 is
		// reported. With no records, the negative value is returned.
		if (select < 0 && getCurrentTab().getDataSet().getRecordCount() > 0)
			select = 0;

		return select;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSelectedTabIndex() {
		return _editorPanel.getSelectedIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TableModel getTableModel() {
		if (getCurrentTab() == null)
			return null;

		return getCurrentTab().getTableModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTableName() {
		if (getCurrentTab() == null)
			return null;

		return getCurrentTab().getDataSet().getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (getCurrentTab() == null)
			return null;

		return getCurrentTab().getValueAt(rowIndex, columnIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setData(List<TypedKeyValue<String, DataSet>> data) {
		// The selection is read before removeAll so it can be restored afterwards. If index 1 was
		// selected and the new data has at least two entries, index 1 is selected again. Otherwise
		// the tabbed pane keeps whatever selection it made while tabs were added.
		int selected = _editorPanel.getSelectedIndex();

		_editorPanel.removeAll();

		for (TypedKeyValue<String, DataSet> keyValue : data) {
			// Each pair's key becomes the tab title, and its data set is loaded into a fresh
			// viewer. Every call therefore replaces earlier viewers along with any row or column
			// selection they held.
			DataSetViewerSwing tab = new DataSetViewerSwing(true);
			tab.update(keyValue.getValue());

			_editorPanel.addTab(keyValue.getKey(), tab);
		}

		if (selected >= 0 && selected < _editorPanel.getTabCount())
			_editorPanel.setSelectedIndex(selected);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDataSet(DataSet dataSet) {
		if (getCurrentTab() == null)
			return;

		getCurrentTab().setDataSet(dataSet);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelectedCell(int row, int col) {
		if (getCurrentTab() == null)
			return;

		getCurrentTab().getTable().setSelectedCell(row, col);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSelectedRow(int index) {
		if (getCurrentTab() == null)
			return;

		getCurrentTab().getTable().setSelectedRow(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateControls() {
	}

}
