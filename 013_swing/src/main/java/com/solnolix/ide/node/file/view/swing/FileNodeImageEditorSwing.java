/*
 * Shows an image file node in an image panel. The panel's scale combo box is moved into the editor
 * toolbar, and its compression and format combos are hidden. On activation it asks the controller
 * adapter to open the file or clears the panel to the empty-image text, depending on the
 * binary-preview setting. setImage hands a loaded image to the panel.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.controller.FileNodeImageEditorControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.FileNodeImageEditor;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.ui.swing.image.ImagePanelSwing;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Swing implementation of the Image Node Editor.
 * 
 */
public class FileNodeImageEditorSwing
		extends
		FileNodeEditorSwing<FileNodeImageEditorControllerAdapter> implements
		FileNodeImageEditor {
	/**
	 * No initializer, because the field is assigned during the superclass constructor through
	 * createEditorPanel, and an initializer would afterwards reset it to null.
	 */
	private ImagePanelSwing _editorPanel;

	@Override
	public void activate(View view) {
		super.activate(view);

		if (ContentNodeConfig.isPreviewBinary())
			getFileNodeEditorControllerAdapter().openFile(true);
		else
			_editorPanel.clearImages(FileNodeResource.EMPTY_IMAGE.getValue());
	}

	@Override
	public void addPostControls(TToolBar toolbar) {

		JLabel sizeLabel = new JLabel(
				FileNodeResource.SCALE_IMAGE_LABEL.getValue());
		sizeLabel.setFont(UiStyleSwing.LABEL_FONT);

		toolbar.addComp(sizeLabel, 0, GridBagConstraints.NONE);

		// Relies on createEditorPanel having run first, which the base constructor's order
		// guarantees.
		JComboBox scaleCb = _editorPanel.getScaleCb();
		toolbar.addComp(scaleCb);
	}

	@Override
	public void addPostIntoControls(TToolBar infoPanel) {
	}

	@Override
	public FileNodeImageEditorControllerAdapter createControllerAdapter() {
		return new FileNodeImageEditorControllerAdapter(this);
	}

	@Override
	public Component createEditorPanel(JPanel mainPanel) {
		_editorPanel = new ImagePanelSwing();
		_editorPanel.setPreviewHeight(-1);
		_editorPanel.setPreviewWidth(-1);

		_editorPanel.getCompressionCb().setVisible(false);
		_editorPanel.getFormatCb().setVisible(false);

		// remove scale combo box
		_editorPanel.getScaleCb().getParent()
				.remove(_editorPanel.getScaleCb());

		JPanel centerPanel = new JPanel(new GridBagLayout());
		// Both weights are 1.0 with BOTH fill, so the image panel takes all the space in the
		// centre area.
		centerPanel.add(_editorPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		return centerPanel;
	}

	@Override
	public void setImage(Object image) {
		_editorPanel.init(image);
	}

	@Override
	public void updateControls() {
	}

}
