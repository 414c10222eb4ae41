/*
 * Controls the metadata node editor, which shows a node's generated SQL text and a data set.
 * Nearly every DataSetTable and TextEditor method is forwarded unchanged to the MetadataNodeEditor
 * given at construction, so the editor holds all view state. The adapter's own state is the
 * MetadataNode set by setMetadataNode. updateText turns that node into text through an
 * AsTextAdapter: its execute step produces the text, and its done step hands it to setText, which
 * writes it into the editor and moves the cursor. setMetadataNode must therefore be called before
 * updateText.
 */
package com.solnolix.ide.node.alias.controller;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.alias.MetadataNode;
import com.solnolix.ide.node.alias.resource.AliasResource;
import com.solnolix.ide.node.alias.view.MetadataNodeEditor;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.ui.common.TextEditorSearch;
import com.solnolix.util.DataSetRowSorter;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;

import java.awt.Point;
import java.util.Set;

import javax.swing.table.TableModel;

/**
 * DDL controller adapter.
 */
public class MetadataControllerAdapter extends
    PluginControllerAdapter implements DataSetTable, TextEditor {

  /**
   * Target of every delegated call; fixed for the adapter's life.
   */
  private final MetadataNodeEditor _nodeEditor;
  /**
   * Node whose text updateText generates; null until setMetadataNode is called.
   */
  private MetadataNode _node;

  /**
   * Task created fresh for each updateText call: execute fills str from the node, and done passes
   * it to the outer setText.
   */
  private class AsTextAdapter extends ConcurrentAdapter {

    /**
     * Carries the generated text from execute to done.
     */
    String str;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.solnolix.util.concurrent.ConcurrentAdapter#canceled()
     */
    @Override
    public void canceled() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solnolix.util.concurrent.ConcurrentAdapter#done()
     */
    @Override
    public void done() {
      // Uses the outer adapter's setText, so the cursor is moved as well as the text replaced.
      setText(str);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.solnolix.util.concurrent.ConcurrentAdapter#execute()
     */
    @Override
    public void execute() throws Exception {
      // Reads _node when the task runs, so the node set most recently before that point is the one
      // rendered.
      str = _node.asText();
    }

    /**
     * @return concurrent feature used to generate the text
     */
    ConcurrentFeature getConcurrentFeature() {
      // Progress display is requested only when the stored property general.showexpandprogress is
      // true (default false) and the editor reports concurrent support; otherwise the feature is
      // created with false.
      ConcurrentFeature feature = new ConcurrentFeature(
          StorageManager
              .instance()
              .getBooleanProperty("general.showexpandprogress", false)
              && _nodeEditor.supportsConcurrent());
      feature.setMessage(AliasResource.GENERATING_DDL.getValue());

      return feature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onException(final Throwable e) {
      // Reports the failure through the shared handler, together with the SQL-generation error
      // message.
      DefaultExceptionHandler.instance().handleException(
          3,
          this,
          AliasResource.ERROR_GENERATING_DDL.getValue(),
          e);
    }
  }

  /**
   * Constructor.
   */
  public MetadataControllerAdapter(final MetadataNodeEditor nodeEditor) {
    _nodeEditor = nodeEditor;
  }

  /**
   * Requests focus in the editor.
   * 
   * @param lastPos
   *          passed to the editor
   */
  public void doRequestFocus(final boolean lastPos) {
    _nodeEditor.doRequestFocus(lastPos);
  }

  /**
   * {@inheritDoc}
   */
  public Point getCursorPosition() {
    return _nodeEditor.getCursorPosition();
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getDataSet() {
    return _nodeEditor.getDataSet();
  }

  /**
   * {@inheritDoc}
   */
  public DataSetRowSorter getDataSetRowSorter() {
    return _nodeEditor.getDataSetRowSorter();
  }

  /**
   * {@inheritDoc}
   */
  public Driver getDriver() {
    return _nodeEditor.getDriver();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.solnolix.ide.widget.editor.view.Editor#getEditorId()
   */
  public String getEditorId() {
    return _nodeEditor.getEditorId();
  }

  /**
   * @return metadata node
   */
  public MetadataNode getMetadataNode() {
    return _node;
  }

  /**
   * {@inheritDoc}
   */
  public int getSelectedColumn() {
    return _nodeEditor.getSelectedColumn();
  }

  /**
   * {@inheritDoc}
   */
  public DataSet getSelectedDataSet() {
    return _nodeEditor.getSelectedDataSet();
  }

  /**
   * {@inheritDoc}
   */
  public int getSelectedRow() {
    return _nodeEditor.getSelectedRow();
  }

  /**
   * @return selected text
   */
  public String getSelectedText() {
    return _nodeEditor.getSelectedText();
  }

  /**
   * {@inheritDoc}
   */
  public TableModel getTableModel() {
    return _nodeEditor.getTableModel();
  }

  /**
   * {@inheritDoc}
   */
  public String getTableName() {
    return _nodeEditor.getTableName();
  }

  /**
   * @return ddl text
   */
  public String getText() {
    return _nodeEditor.getText();
  }

  /**
   * {@inheritDoc}
   */
  public TextEditor getTextEditor() {
    return _nodeEditor.getTextEditor();
  }

  /**
   * {@inheritDoc}
   */
  public Object getValueAt(final int row, final int column) {
    return _nodeEditor.getValueAt(row, column);
  }

  /**
   * {@inheritDoc}
   */
  public String getWordAtCursor(Set<Character> delimiters) {
    return _nodeEditor.getWordAtCursor(delimiters);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.solnolix.ui.common.TextEditor#isEditable()
   */
  public boolean isEditable() {
    return _nodeEditor.isEditable();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.solnolix.ui.common.TextEditor#refreshEditor()
   */
  public void refreshEditor() {
    _nodeEditor.refreshEditor();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.solnolix.ui.common.TextEditor#replace(com.solnolix
   * .ui.common.TextEditorSearch)
   */
  public void replace(TextEditorSearch search) {
    _nodeEditor.replace(search);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.solnolix.ui.common.TextEditor#replaceAll(com.solnolix
   * .ui.common.TextEditorSearch)
   */
  public void replaceAll(TextEditorSearch search) {
    _nodeEditor.replaceAll(search);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.solnolix.ui.common.TextEditor#search(com.solnolix.ui
   * .common.TextEditorSearch)
   */
  public void search(TextEditorSearch search) {
    _nodeEditor.search(search);
  }

  /**
   * Sets cursor position.
   * 
   * @param position
   *          position to set
   * @param changeThread
   *          passed to the editor
   */
  public void setCursorPosition(final Point position,
      final boolean changeThread) {
    _nodeEditor.setCursorPosition(position, changeThread);
  }

  /**
   * {@inheritDoc}
   */
  public void setDataSet(final DataSet set) {
    _nodeEditor.setDataSet(set);
  }

  /**
   * Sets metadata node.
   * 
   * @param node
   *          metadata node
   */
  public void setMetadataNode(final MetadataNode node) {
    // Only stores the node; the editor text does not change until updateText is called.
    this._node = node;
  }

  /**
   * Selects the table cell.
   * 
   * @param row
   *          row index
   * @param column
   *          column index
   */
  public void setSelectedCell(int row, int column) {
    _nodeEditor.setSelectedCell(row, column);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.solnolix.ui.common.TextEditor#setSelectedRow(int)
   */
  public void setSelectedRow(final int row) {
    _nodeEditor.setSelectedRow(row);
  }

  /**
   * {@inheritDoc}
   */
  public void setText(final String value) {
    _nodeEditor.setText(value);
    // Every text replacement, including the one from updateText, moves the cursor to the same
    // fixed position, with changeThread set to true, so the cursor does not stay where it was in
    // the previous text.
    setCursorPosition(new Point(0, 1), true);
  }

  /**
   * Updates ddl in the editor.
   */
  public void updateText() {

    // A new adapter per call keeps one run's str separate from the next.
    AsTextAdapter adapter = new AsTextAdapter();
    // The feature built by getConcurrentFeature decides whether progress is shown while the text
    // is generated.
    adapter.executeAndWait(adapter.getConcurrentFeature());

  }
}
