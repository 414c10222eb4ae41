/*
 * Shows a data set's field definitions in a table inside a dialog with a close button. The
 * constructor wires a fields table model into a table, wraps it in a data set viewer panel, and
 * adds a right-aligned close button that disposes the dialog. `display` must be called after
 * construction; it loads the model, optionally retitles the dialog, then makes it visible.
 */
package com.solnolix.ide.plugin.describe.view.swing;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ide.plugin.describe.resource.DescribeResource;
import com.solnolix.ide.plugin.describe.view.DataSetFieldsTableModel;
import com.solnolix.ide.plugin.describe.view.DescribeDialogView;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.table.TTable;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class DescribeDialogSwing extends TDialog implements DescribeDialogView {
  private TTable _table;
  private DataSetFieldsTableModel _model;
  private JButton _closeBtn;

  public DescribeDialogSwing() {
    super(DescribeResource.DESCRIBE_TITLE.getValue(), true);
    this.setLayout(new BorderLayout());
    _model = new DataSetFieldsTableModel();
    _table = new TTable();
    // Multiple-interval selection with cell selection enabled lets users select arbitrary blocks
    // of cells rather than only whole rows.
    _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    _table.setCellSelectionEnabled(true);
    _table.setModel(_model);
    ContentPanel panel = new ContentPanel(new BorderLayout());
    panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    panel.add(new DataSetViewerSwing(_table, false), BorderLayout.CENTER);
    this.add(panel, BorderLayout.CENTER);
    _closeBtn = new JButton(UiResource.CLOSE_LABEL.getValue());
    _closeBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DescribeDialogSwing.this.dispose();
      }
    });
    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    btnPanel.add(_closeBtn);
    this.add(btnPanel, BorderLayout.SOUTH);
    // Only a size hint; the layout may still override it.
    this.setPreferredSize(new Dimension(800, 600));
  }

  public void display(DataSet dataSet, Driver driver,
                      Map<String, FieldDef> fields, String name) {
    // The model is filled before `setVisible` so the table already holds the rows when the dialog
    // appears.
    _model.setData(dataSet, fields, driver);
    // When `name` counts as nothing, the resource title set in the constructor stays.
    if (!Utils.isNothing(name)) {
      this.setTitle(name);
    }
    this.setVisible(true);
  }

}
