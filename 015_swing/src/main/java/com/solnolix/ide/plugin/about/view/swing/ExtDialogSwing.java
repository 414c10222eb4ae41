/*
 * Builds the Details dialog with two tabs. The first shows an extensions table backed by
 * ExtensionsTableModel inside a data set viewer. The second is a scrollable credits list built
 * from AboutUtils.getCredits. The OK button disposes the dialog, and display() puts focus on that
 * button before showing it.
 */
package com.solnolix.ide.plugin.about.view.swing;

import com.solnolix.ide.plugin.about.resource.AboutResource;
import com.solnolix.ide.plugin.about.util.AboutUtils;
import com.solnolix.ide.plugin.about.view.ExtDialog;
import com.solnolix.ide.plugin.about.view.ExtensionsTableModel;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.datasetviewer.view.swing.DataSetViewerSwing;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.JHyperlink;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.table.TTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * ExtensionsDialog definition.
 */
public class ExtDialogSwing extends TDialog implements ExtDialog {
  private final JButton _closeBtn;

  public ExtDialogSwing() {
    super(AboutResource.DETAILS_TITLE.getValue(), true);

    this.setLayout(new BorderLayout());

    TTabbedPane tabbedPane = new TTabbedPane();

    ExtensionsTableModel model = new ExtensionsTableModel();
    TTable extensionsTable = new TTable();
    // Multiple-interval selection together with cell selection lets the user select separate
    // blocks of cells rather than only whole rows.
    extensionsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    extensionsTable.setCellSelectionEnabled(true);
    extensionsTable.setModel(model);

    ContentPanel extPanel = new ContentPanel(new BorderLayout());
    extPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

    extPanel.add(new DataSetViewerSwing(extensionsTable, false), BorderLayout.CENTER);

    JScrollPane scrollPanel = new JScrollPane(createCreditsPanel());
    // Dropping the scroll pane border leaves only the credits panel's own 5-pixel empty border
    // around the list.
    scrollPanel.setBorder(null);

    tabbedPane.addTab(AboutResource.EXT_TITLE.getValue(), extPanel);
    tabbedPane.addTab(AboutResource.CREDITS_TITLE.getValue(), scrollPanel);

    JPanel centerPanel = new JPanel(new BorderLayout());
    centerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    centerPanel.add(tabbedPane, BorderLayout.CENTER);

    this.add(centerPanel, BorderLayout.CENTER);

    _closeBtn = new JButton(UiResource.OK_LABEL.getValue());
    _closeBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The outer-class qualifier is needed because a bare this here would refer to the
        // anonymous listener, not the dialog.
        ExtDialogSwing.this.dispose();
      }
    });

    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    btnPanel.add(_closeBtn);

    add(btnPanel, BorderLayout.SOUTH);

    setPreferredSize(new Dimension(800, 600));
  }

  private JPanel createCreditsPanel() {
    ContentPanel creditsPanel = new ContentPanel(new GridBagLayout());
    creditsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

    // Each credit uses two rows, its name then its link. For example, three credits fill rows 0 to
    // 5 and the filler takes row 6; an empty list leaves only the filler at row 0.
    int row = 0;
    JHyperlink urlLabel;
    List<AboutUtils.Credit> credits = AboutUtils.getCredits();
    for (AboutUtils.Credit credit : credits) {
      JLabel nameLabel = new JLabel(credit.getKey());
      creditsPanel.add(nameLabel, new GridBagConstraints(0, row++, 1, 1, 0, 0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

      // The credit value serves as both the visible text and the link target.
      urlLabel = new JHyperlink(credit.getValue(), credit.getValue());
      creditsPanel.add(urlLabel, new GridBagConstraints(0, row++, 1, 1, 0, 0,
          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 5, 5), 0, 0));
    }

    // filler that pushes the credits to the top
    creditsPanel.add(new JPanel(), new GridBagConstraints(0, row, 1, 1, 1, 1,
        GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    return creditsPanel;
  }


  public void display() {
    // Focus is requested before the dialog is shown, unlike the About dialog, which requests it
    // after showing.
    SwingUtils.requestFocus(_closeBtn);
    setVisible(true);
  }
}
