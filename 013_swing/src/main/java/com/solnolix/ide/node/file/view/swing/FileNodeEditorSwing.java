/*
 * Shared base for the file node editor panels. It builds an action toolbar with preview, rename,
 * copy-to and move-to buttons, an info row showing the name or download link and the size, and a
 * centre editor panel supplied by the subclass. The constructor creates the controller adapter
 * first, then asks the subclass for info-row extras, the editor panel and, through createToolBar,
 * extra toolbar controls, in that order. Subclasses that move editor-panel components into the
 * toolbar rely on this order. Activating a tab registers the four buttons and the adapter's own
 * adapters with the view, and deactivating unregisters them.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.file.FileNode;
import com.solnolix.ide.node.file.config.ContentNodeConfig;
import com.solnolix.ide.node.file.controller.FileNodeEditorControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.FileNodeEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.view.swing.NodeSelectorDialogSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Base Swing implementation of the file node editors.
 * 
 * 
 */
public abstract class FileNodeEditorSwing<C extends FileNodeEditorControllerAdapter<?, ?>>
		extends IdeContentPanel implements FileNodeEditor {

	private final JLabel _nameLabel;
	private final JLabel _urlLabel;
	private final JLabel _sizeLabel;

	private TButton _previewButton;
	private TButton _renameButton;
	private TButton _copyToButton;
	private TButton _moveToButton;

	/**
	 * Created in the constructor through the subclass hook, before subclass field initializers
	 * run, and never reassigned.
	 */
	private final C _controllerAdapter;

	/**
	 * Read once from configuration at construction time and reported by getNumberOfPanels.
	 */
	private int _numberOfTabs;

	public FileNodeEditorSwing() {
		super(new BorderLayout());

		// Created before any panel is built, so the hooks called below can already reach the
		// adapter.
		_controllerAdapter = createControllerAdapter();

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(3, 3, 2, 3));

		TToolBar infoPanel = new TToolBar();
		infoPanel.setBorder(new EmptyBorder(0, 0, 3, 0));

		_nameLabel = new JLabel(
				FileNodeResource.DOWNLOAD_LINK_LABEL.getValue());
		_nameLabel.setFont(UiStyleSwing.LABEL_FONT);

		_urlLabel = new JLabel();

		JLabel sizeLabel = new JLabel(FileNodeResource.SIZE_LABEL.getValue());
		sizeLabel.setFont(UiStyleSwing.LABEL_FONT);

		_sizeLabel = new JLabel();

		infoPanel.addComp(_nameLabel, 0, 5);
		infoPanel.addComp(_urlLabel, 0, 10);
		infoPanel.addComp(sizeLabel, 0, 5);
		infoPanel.addComp(_sizeLabel, 0, 10);

		// Subclass extras are placed after the size label and before the spacer.
		addPostIntoControls(infoPanel);

		infoPanel.addSpacer();

		mainPanel.add(infoPanel, BorderLayout.NORTH);

		// createEditorPanel runs before createToolBar on the next lines. That lets addPostControls
		// use components the editor panel has already created.
		mainPanel.add(createEditorPanel(mainPanel), BorderLayout.CENTER);

		add(createToolBar(), BorderLayout.NORTH);
		add(mainPanel, BorderLayout.CENTER);

		_numberOfTabs = ContentNodeConfig.getMaxNumberOfTabs();
	}

	@Override
	public void activateTab(View view) {
		// Registration happens first so the buttons are connected to the controller before the
		// labels and the UI are refreshed.
		registerControls(view);

		updateLabels();

		updateUi();
	}

	/**
	 * Allow subclass to specify how to initialize buttons and other ui
	 * components.
	 * 
	 * @param toolbar
	 *            toolbar to add buttons to
	 */
	public abstract void addPostControls(TToolBar toolbar);

	/**
	 * Allow subclass to specify how to layout additional ui controls in the
	 * top.
	 * 
	 * @param infoPanel
	 *            panel to add buttons to
	 */
	public abstract void addPostIntoControls(TToolBar infoPanel);

	@Override
	public void close(View view) {
		// Frees the adapter when the view closes the editor.
		if (getFileNodeEditorControllerAdapter() != null)
			getFileNodeEditorControllerAdapter().free();
	}

	/**
	 * Create a controller adapter.
	 * 
	 * @return controller adapter
	 */
	public abstract C createControllerAdapter();

	/**
	 * Create editor panel.
	 * 
	 * @param mainPanel
	 *            main panel
	 * 
	 * @return editor panel
	 */
	public abstract Component createEditorPanel(JPanel mainPanel);

	public TToolBar createToolBar() {
		TToolBar toolbar = new TToolBar();

		_previewButton = toolbar.addButton(
				"previewfilecmd",
				"",
				null,
				ImageLocatorSwing
						.getIcon(IdeResource.REFRESH_ICON.getValue()),
				null,
				FileNodeResource.PREVIEW_FILE_TOOLTIP.getValue(),
				null,
				5,
				true);

		_renameButton = toolbar.addButton(
				"renamefilecmd",
				"",
				null,
				ImageLocatorSwing.getIcon(FileNodeResource.RENAME_ICON
						.getValue()),
				null,
				FileNodeResource.RENAME_FILE_TOOLTIP.getValue(),
				null,
				5,
				true);

		_copyToButton = toolbar.addButton(
				"copyfiletocmd",
				"",
				null,
				ImageLocatorSwing.getIcon(FileNodeResource.COPY_TO_ICON
						.getValue()),
				null,
				FileNodeResource.COPY_FILE_TO_TOOLTIP.getValue(),
				null,
				0,
				true);

		_moveToButton = toolbar.addButton(
				"movefiletocmd",
				"",
				null,
				ImageLocatorSwing.getIcon(FileNodeResource.MOVE_TO_ICON
						.getValue()),
				null,
				FileNodeResource.MOVE_FILE_TO_TOOLTIP.getValue(),
				null,
				0,
				true);

		// Subclass controls are appended after the four built-in buttons and before the trailing
		// spacer and separator.
		addPostControls(toolbar);

		toolbar.addSpacer();

		toolbar.addHorizSeparator(0);

		setToolBar(toolbar);

		return toolbar;
	}

	@Override
	public void deActivateTab(View view) {
		unRegisterControls(view);
	}

	@Override
	public void display() {
		updateUi();
	}

	@Override
	public boolean equals(Object o) {
		// Two editors are equal when their adapters hold the same node instance (compared with ==,
		// not equals). Any other kind of object falls through to the superclass comparison.
		if (o instanceof FileNodeEditorSwing)
			return getFileNodeEditorControllerAdapter().getNode() == ((FileNodeEditorSwing<?>) o)
					.getFileNodeEditorControllerAdapter().getNode();

		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Uses the node's identity hash, which matches the reference comparison in equals. Two
		// editors for the same node therefore always hash alike.
		return System.identityHashCode(getFileNodeEditorControllerAdapter().getNode());
	}

	@Override
	public String getCommonPropertyName() {
		return FileNodeEditorSwing.class.getName();
	}

	@Override
	public PluginControllerAdapter getControllerAdapter() {
		return _controllerAdapter;
	}

	public C getFileNodeEditorControllerAdapter() {
		// The unchecked cast holds because getControllerAdapter, as written here, returns the C
		// built by createControllerAdapter.
		return (C) getControllerAdapter();
	}

	@Override
	public int getNumberOfPanels() {
		return _numberOfTabs;
	}

	@Override
	public void init(View view, IdeNode ideNode,
			IdeControllerAdapter ideControllerAdapter) throws Exception {
		// Only the first init stores the IDE controller adapter. Later calls leave the stored one
		// in place even if a different adapter is passed.
		if (getFileNodeEditorControllerAdapter().getIdeControllerAdapter() == null)
			getFileNodeEditorControllerAdapter().setIdeControllerAdapter(
					ideControllerAdapter);
	}

	@Override
	public boolean keepAlive() {
		return true;
	}

	@Override
	public void preview() {
		getFileNodeEditorControllerAdapter().openFile(false);
	}

	@Override
	public void registerControls(View view) {
		super.registerControls(view);

		// add controller and its adapters
		getControllerAdapter().addComponent(view, _previewButton);
		getControllerAdapter().addComponent(view, _renameButton);
		getControllerAdapter().addComponent(view, _copyToButton);
		getControllerAdapter().addComponent(view, _moveToButton);

		getControllerAdapter().addControllerAdapters(view);
	}

	@Override
	public void rename() {
		final TTextField input = new TTextField();

		// The input is prefilled with the node's current name.
		input.setText(getFileNodeEditorControllerAdapter().getNode().getName());

		ActionListener feedback = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the OK command renames. Any other command leaves the name unchanged.
				if (e.getActionCommand().equals("OK")) {
					getFileNodeEditorControllerAdapter().doRename(
							input.getText());
				}
			}
		};

		DefaultOptionsHandler.instance().handleOptions(null,
				FileNodeResource.RENAME_TO_TITLE.getValue(), DefaultOptionsHandler.INPUT, input,
				feedback);

	}

	@Override
	public void selectFolder(IdeModel ideModel, NodeSelectorCallback nodeSelector) {
		// The dialog is limited to what the adapter's getSelectable returns, and the chosen node
		// is reported through the given callback.
		NodeSelectorDialogSwing.showDialog(ideModel,
				getFileNodeEditorControllerAdapter().getSelectable(),
				nodeSelector);
	}

	@Override
	public void unRegisterControls(View view) {
		// Mirrors registerControls, removing the same four buttons and the adapter's controller
		// adapters from the view.
		super.unRegisterControls(view);

		getControllerAdapter().removeComponent(view, _previewButton);
		getControllerAdapter().removeComponent(view, _renameButton);
		getControllerAdapter().removeComponent(view, _copyToButton);
		getControllerAdapter().removeComponent(view, _moveToButton);

		getControllerAdapter().removeControllerAdapters(view);

	}

	@Override
	public void updateLabels() {
		FileNode node = getFileNodeEditorControllerAdapter().getNode();

		// Replaces the constructor's resource text. It reads "Download Link:" when the node
		// supports direct download and "Name:" otherwise.
		_nameLabel
				.setText(node.supportsDirrectDownload() ? "Download Link:"
						: "Name:");
		_urlLabel.setText(node.getDownloadUrl());
		_sizeLabel.setText(node.getSize());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IdeNode validate(IdeNode ideNode) {
		// Returns the given node unchanged, so validation never rejects or replaces it.
		return ideNode;
	}

}
