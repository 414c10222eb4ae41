/*
 * Lays out the details panel for a root file folder: a name row, a folder row and the table panel
 * beneath them, with the table shown through a DataSetViewerSwing. The labels and fields are
 * inherited from RootFolderNodeEditorSwing, whose init() runs before they are placed, and each
 * call builds a fresh panel.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.node.file.view.RootFileFolderNodeEditor;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Implements {@link RootFileFolderNodeEditor}.
 */
public class RootFileFolderNodeEditorSwing extends RootFolderNodeEditorSwing implements RootFileFolderNodeEditor
{
  /**
   * @see RootFolderNodeEditorSwing
   */
  protected JPanel createDataSetViewer()
  {
    // Wraps the inherited _table in a DataSetViewerSwing with false as its second argument, the
    // same as the data folder editor does.
    return new DataSetViewerSwing(_table, false);
  }

  /**
   * @see RootFolderNodeEditorSwing
   */
  public JPanel getDetailsPanel()
  {
    JPanel detailsPanel = new JPanel(new GridBagLayout());

    init();

    int row = 0;

    // Labels use weight 0 and no fill, so they keep their natural width while the fields in column
    // 1 stretch.
    detailsPanel.add(_nameLabel,
                     new GridBagConstraints(0, row, 1, 1, 0,
                                            0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(5, 5, 0, 5), 0, 0));

    // row++ moves row from 0 to 1 after placing the name field.
    detailsPanel.add(_nameField,
                     new GridBagConstraints(1, row++, 1, 1, 1.0,
                                            0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 5, 0, 5), 0, 0));

    detailsPanel.add(_folderLabel,
                     new GridBagConstraints(0, row, 1, 1, 0,
                                            0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE,
                                            new Insets(5, 5, 0, 5), 0, 0));

    // This second row++ puts the folder field on row 1 and makes row 2, so the table panel below
    // goes to row 2. Adding another label and field pair needs another row++, or the table
    // overlaps it.
    detailsPanel.add(_folderField,
                     new GridBagConstraints(1, row++, 1, 1, 1.0,
                                            0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(5, 5, 0, 5), 0, 0));
    // Only the table panel has weighty 1.0, so it alone takes spare height. It has 5 pixel insets
    // on all sides, unlike the 0 bottom inset of the rows above.
    detailsPanel.add(_tablePanel, new GridBagConstraints(0, row, 2, 1, 1.0, 1.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.BOTH,
                                                         new Insets(5, 5, 5, 5),
                                                         0, 0));

    return detailsPanel;
  }
}
