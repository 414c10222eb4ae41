/*
 * Builds the dialog for picking a file to add under a node. It shows a single file-select field
 * with Add and Cancel buttons. The constructor only lays out the components. addNode must then be
 * called: it creates the controller adapter and the controller bundle, hands both buttons to the
 * bundle, and shows the dialog. getFile reads the field back, and dispose releases the bundle that
 * addNode created.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.controller.FileNodeAddEditorControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.FileNodeAddEditor;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.ui.swing.common.FileSelectField;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FileNodeAddEditorSwing extends TDialog implements
		FileNodeAddEditor {

	private FileNodeAddEditorControllerAdapter _controllerAdapter;
	private ControllerBundle _controllerBundle;

	private FileSelectField _nameField;

	private JButton _addBtn;
	private JButton _closeBtn;

	public FileNodeAddEditorSwing() {
		super(FileNodeResource.ADD_FILE_TITLE.getValue(), true);

		setLayout(new BorderLayout());

		setPreferredSize(new Dimension(500, 130));

		JLabel nameLabel = new JLabel(FileNodeResource.NAME_LABEL.getValue());
		nameLabel.setFont(UiStyleSwing.LABEL_FONT);

		_nameField = new FileSelectField();
		_nameField.setName("file" + Utils.getUUIDName());

		JPanel detailsPanel = new JPanel(new GridBagLayout());

		// Column 0 has zero horizontal weight and column 1 has weight 1.0, so any extra dialog
		// width goes to the file field rather than to the label.
		detailsPanel.add(nameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 5, 5), 0, 0));
		detailsPanel.add(_nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 0, 5, 5), 0, 0));

		// This empty panel spans both columns in row 1 with both weights at 1.0. It absorbs the
		// spare height, so the name row stays pinned to the top of the dialog.
		detailsPanel.add(new JPanel(), new GridBagConstraints(0, 1, 2, 1, 1.0,
				1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		_addBtn = new JButton("Add");
		_addBtn.setName("addfilecmd");

		_closeBtn = new JButton("Cancel");
		_closeBtn.setName("canceladdfilecmd");

		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 5));
		btnPanel.add(_addBtn);
		btnPanel.add(_closeBtn);

		add(detailsPanel, BorderLayout.CENTER);
		add(btnPanel, BorderLayout.SOUTH);
	}

	@Override
	public void addNode(IdeNode node, IdeControllerAdapter ideControllerAdapter)
			throws Exception {
		// The adapter is given this dialog, so the controller side can call back into getFile.
		_controllerAdapter = new FileNodeAddEditorControllerAdapter(
				ideControllerAdapter, this);

		_controllerBundle = new ControllerBundleSwing(_controllerAdapter, node);

		_controllerBundle.addComponent(_addBtn);
		_controllerBundle.addComponent(_closeBtn);

		// init runs only after both buttons have been added, so they are part of the bundle before
		// the dialog becomes visible.
		_controllerBundle.init();

		SwingUtils.requestFocus(_nameField.getButton());

		// The dialog is shown last, after the bundle is initialized and focus has been requested
		// on the field's button.
		setVisible(true);
	}

	@Override
	public void dispose() {
		// The bundle is still null if the dialog is disposed without addNode having run, so the
		// check skips free in that case.
		if (_controllerBundle != null)
			_controllerBundle.free();

		super.dispose();
	}

	@Override
	public TypedKeyValue<String, File> getFile() throws Exception {
		File file = _nameField.getSelectedFile();

		String fileName = _nameField.getFileName();

		// When no file is selected, the key becomes the configured maximum upload size as text and
		// the value is null. Otherwise the key is the field's file name and the value is the
		// chosen file.
		if (file == null)
			fileName = String.valueOf(ContentNodeConfig.getMaxUploadFileSize());

		return new TypedKeyValue<String, File>(fileName, file);
	}
}
