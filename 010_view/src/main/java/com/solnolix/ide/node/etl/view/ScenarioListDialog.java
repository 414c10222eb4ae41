package com.solnolix.ide.node.etl.view;

import com.solnolix.ui.common.TextEditor;

/**
 * Dialog that allows to select ETL Scenario from a list.
 * 
 */
public interface ScenarioListDialog {

	/**
	 * Displays the dialog.
	 * 
	 * @param editor
	 *            the editor that called the dialog
	 * @throws Exception
	 *             if the dialog cannot be displayed
	 */
	void display(final TextEditor editor) throws Exception;

	/**
	 * Close the dialog.
	 */
	void close();

	/**
	 * Dispose the dialog.
	 */
	void dispose();

	/**
	 * Select scenario item in the list.
	 * 
	 * @param row
	 *        index of the item to select
	 */
	void select(final int row);

	/**
	 * Set focus to the search field.
	 */
	void focusSearch();
}
