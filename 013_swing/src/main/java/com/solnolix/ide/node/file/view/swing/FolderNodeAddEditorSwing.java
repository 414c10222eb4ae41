/*
 * Shows a dialog with one name field and Add and Cancel buttons for a folder node. The constructor
 * only builds and lays out the widgets. addNode must then be called to create the controller
 * adapter for the given node, register the field and both buttons with a controller bundle,
 * prefill the name, initialise the bundle and show the dialog. dispose frees that bundle, when one
 * exists, before closing the window.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.FolderNode;
import com.solnolix.ide.node.file.controller.FolderNodeAddEditorControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.FolderNodeAddEditor;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Simple swing editor used to create new folder.
 */
public class FolderNodeAddEditorSwing extends TDialog implements FolderNodeAddEditor
{
  /**
   * Folder node controller adapter.
   */
  private FolderNodeAddEditorControllerAdapter _controllerAdapter;

  /**
   * Controller bundle.
   */
  private ControllerBundle _controllerBundle;

  /**
   * Folder name field.
   */
  private final TTextField _nameField;

  /**
   * Add button.
   */
  private final JButton _addBtn;

  /**
   * Close button.
   */
  private final JButton _closeBtn;

  /**
   * Creates an instance of the form.
   */
  public FolderNodeAddEditorSwing()
  {
    super(FileNodeResource.ADD_FOLDER_TITLE.getValue(), true);

    setLayout(new BorderLayout());

    // Preferred size is 400 by 130 pixels; the filler row in the details panel absorbs any extra
    // height.
    setPreferredSize(new Dimension(400, 130));

    JLabel nameLabel = new JLabel(FileNodeResource.NAME_LABEL.getValue());
    nameLabel.setFont(UiStyleSwing.LABEL_FONT);

    // setName gives the field a string identifier, as is also done for both buttons below.
    _nameField = new TTextField(new TextConstraints(true, -1, -1));
    _nameField.setName("newfoldernameattr");

    JPanel detailsPanel = new JPanel(new GridBagLayout());
    detailsPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0,
                                                       0, GridBagConstraints.WEST,
                                                       GridBagConstraints.HORIZONTAL,
                                                       new Insets(5, 5, 5, 5), 0, 0));

    // A weight x of 1.0 makes the field take all extra width, while the label column has weight 0
    // and keeps its natural size.
    detailsPanel.add(_nameField, new GridBagConstraints(1, 0, 1, 1, 1.0,
                                                        0, GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(5, 0, 5, 5), 0, 0));

    // This empty filler panel on row 1 spans both columns with weights of 1.0 on both axes, so it
    // takes the leftover space and keeps the name row at the top.
    detailsPanel.add(new JPanel(), new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                                                          GridBagConstraints.NORTHWEST,
                                                          GridBagConstraints.BOTH,
                                                          new Insets(0, 0, 0, 0),
                                                          0, 0));

    _addBtn = new JButton(FileNodeResource.ADD_LABEL.getValue());
    _addBtn.setName("addfoldercmd");

    _closeBtn = new JButton(UiResource.CANCEL_LABEL.getValue());
    _closeBtn.setName("canceladdfoldercmd");

    // The buttons are right-aligned with a 3 pixel horizontal gap and a 5 pixel vertical gap.
    JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 3, 5));
    btnPanel.add(_addBtn);
    btnPanel.add(_closeBtn);

    add(detailsPanel, BorderLayout.CENTER);
    add(btnPanel, BorderLayout.SOUTH);

    setDefaultButton(_addBtn);
  }

  /**
   * @see FolderNodeAddEditor
   */
  public void addNode(IdeNode node, IdeControllerAdapter ideControllerAdapter) throws Exception
  {
    // The cast requires node to be a FolderNode; any other IdeNode type throws ClassCastException
    // here, before anything is registered.
    _controllerAdapter =
      new FolderNodeAddEditorControllerAdapter(ideControllerAdapter, (FolderNode) node, this);

    _controllerBundle = new ControllerBundleSwing(_controllerAdapter, node);

    // The field and both buttons are handed to the bundle, and the field text is set from the node
    // name, all before init() runs.
    _controllerBundle.addComponent(_nameField);

    _controllerBundle.addComponent(_addBtn);
    _controllerBundle.addComponent(_closeBtn);

    _nameField.setText(node.getName());

    _controllerBundle.init();

    setVisible(true);

    // Focus is requested after setVisible because Swing only grants focus to a component that is
    // showing.
    _nameField.requestFocus();
  }

  /**
   * Override dispose to free all resources.
   */
  public void dispose()
  {
    // The bundle stays null until addNode has run, so disposing a dialog that was never given a
    // node skips free().
    if (_controllerBundle != null)
      _controllerBundle.free();

    super.dispose();
  }
}
