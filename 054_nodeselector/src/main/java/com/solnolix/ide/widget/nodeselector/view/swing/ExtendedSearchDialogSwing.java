/*
 * Shows a dialog that collects the options for a node search. These are a search text, three check
 * boxes and five match modes, of which at most one is selected. showDialog builds and shows the
 * dialog and passes any failure to DefaultExceptionHandler instead of throwing it. The constructor
 * lays out the components and wraps a NodeFilter in a PojoWrapper, seeding it with the model's
 * current search string. It then binds the named components to that filter through a
 * ControllerBundleSwing driven by an ExtendedSearchDialogControllerAdapter, which also receives
 * the tree's controller adapter. dispose frees the bundle before closing the window.
 */
package com.solnolix.ide.widget.nodeselector.view.swing;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.NodeFilter;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.widget.nodeselector.controller.ExtendedSearchDialogControllerAdapter;
import com.solnolix.ide.widget.nodeselector.controller.TreeControllerAdapter;
import com.solnolix.ide.widget.nodeselector.resource.NodeSelectorResource;
import com.solnolix.ide.widget.nodeselector.view.ExtendedSearchDialogView;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * Implementation of the extended search panel. Used to search for nodes in the
 * view of nodes.
 */
public class ExtendedSearchDialogSwing extends TDialog implements
	ExtendedSearchDialogView {
    /**
     * Each input component below is given a name with setName before it is handed to the
     * controller bundle.
     */
    private final TTextField _searchTf;
    private final JCheckBox _rootCb;
    private final JCheckBox _noExpandCb;
    private final JCheckBox _caseSensitiveCb;
    private final JRadioButton _regularSearchRb;
    private final JRadioButton _exactRb;
    private final JRadioButton _startsWithRb;
    private final JRadioButton _endsWithRb;
    private final JRadioButton _regexpRb;
    private final JButton _cancelButton;
    private final JButton _searchButton;

    /**
     * The bundle joins the registered components to the NodeFilter model and the adapter; it is
     * created last in the constructor and freed in dispose.
     */
    private final ControllerBundle _controllerBundle;
    private final ExtendedSearchDialogControllerAdapter _controllerAdapter;

    /**
     * Shows dialog.
     * 
     * @param ideModel
     *                ide model
     * @param controllerAdapter
     *                controller adapter
     */
    public static void showDialog(IdeModel ideModel,
	    TreeControllerAdapter controllerAdapter) {
	// dlg stays null when the constructor throws, so in that case the exception handler is given a
	// null dialog.
	ExtendedSearchDialogSwing dlg = null;

	try {
	    dlg = new ExtendedSearchDialogSwing(ideModel, controllerAdapter);

	    dlg.setVisible(true);
	} catch (Exception ex) {
	    // Errors from construction or from showing the dialog are reported here rather than passed
	    // to the caller; the numeric first argument is passed on unchanged.
	    DefaultExceptionHandler.instance().handleException(
		    3, dlg,
		    IdeResource.ERROR_CREATING_DIALOG.getValue(), ex);
	}
    }

    /**
     * Creates an instance of <code>ExtendedSearchDialogSwing</code>.
     * 
     * @param ideModel
     *                ide model
     * @param controllerAdapter
     *                controller adapter
     * @throws Exception
     *                 if cannot create controller
     */
    private ExtendedSearchDialogSwing(IdeModel ideModel,
	    TreeControllerAdapter controllerAdapter) throws Exception {
	// The dialog is titled from the resource bundle and receives true as its second constructor
	// flag.
	super(NodeSelectorResource.EXT_SEARCH_TITLE.getValue(), true);

	setLayout(new BorderLayout());

	// searchPnl is a single column of rows 0 to 12: the search row, separators, the three check
	// boxes, the five match modes and a filler.
	ContentPanel searchPnl = new ContentPanel(new GridBagLayout());
	searchPnl.setBorder(null);

	JLabel lbl = new JLabel(NodeSelectorResource.SEARCH_LABEL.getValue());
	lbl.setFont(UiStyleSwing.LABEL_FONT);

	_searchTf = new TTextField();
	_searchTf.setName("nodesearchstr");

	_rootCb = new JCheckBox(
		NodeSelectorResource.SEARCH_FROM_START_LABEL.getValue());
	_rootCb.setName("root");

	_noExpandCb = new JCheckBox(
		NodeSelectorResource.DO_NOT_EXPAND_LABEL.getValue());
	_noExpandCb.setName("noexpand");

	_caseSensitiveCb = new JCheckBox(
		NodeSelectorResource.CASE_SENSITIVE_LABEL.getValue());
	_caseSensitiveCb.setName("case");

	// The regular mode starts out selected and gets no name. It is also never added to the bundle,
	// so choosing it shows up as none of the four registered mode buttons being selected.
	_regularSearchRb = new JRadioButton(
		NodeSelectorResource.REGULAR_SEARCH_LABEL.getValue());
	_regularSearchRb.setSelected(true);

	_exactRb = new JRadioButton(
		NodeSelectorResource.EXACT_MATCH_LABEL.getValue());
	_exactRb.setName("exact");

	_startsWithRb = new JRadioButton(
		NodeSelectorResource.STARTS_WITH_LABEL.getValue());
	_startsWithRb.setName("start");

	_endsWithRb = new JRadioButton(
		NodeSelectorResource.ENDS_WITH_LABEL.getValue());
	_endsWithRb.setName("end");

	_regexpRb = new JRadioButton(
		NodeSelectorResource.USE_REGEXP_LABEL.getValue());
	_regexpRb.setName("regexp");

	// The group keeps the five match modes exclusive; selecting any one of them clears the others.
	ButtonGroup searchType = new ButtonGroup();
	searchType.add(_regularSearchRb);
	searchType.add(_exactRb);
	searchType.add(_startsWithRb);
	searchType.add(_endsWithRb);
	searchType.add(_regexpRb);

	ContentPanel labelPnl = new ContentPanel(new GridBagLayout());
	labelPnl.setBorder(null);

	// The label has no weight, while the text field in column 1 has weightx 1 and horizontal fill,
	// so the field takes all the extra width.
	labelPnl.add(lbl, new GridBagConstraints(0, 0, 1, 1, 0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
		new Insets(3, 0, 0, 0), 0, 0));

	labelPnl.add(_searchTf, new GridBagConstraints(1, 0, 1, 1, 1, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		new Insets(0, 5, 0, 5), 0, 0));

	// labelPnl spans row 0 with horizontal fill, so the search row stretches with the dialog.
	searchPnl.add(labelPnl, new GridBagConstraints(0, 0, 1, 1, 1, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		new Insets(5, 5, 0, 0), 0, 0));

	// Separators use horizontal fill and a right inset of 5, so they run across the panel.
	searchPnl.add(new JSeparator(), new GridBagConstraints(0, 1, 1, 1, 1,
		0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		new Insets(5, 5, 0, 5), 0, 0));

	searchPnl.add(_rootCb, new GridBagConstraints(0, 2, 1, 1, 0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));

	searchPnl.add(_noExpandCb, new GridBagConstraints(0, 3, 1, 1, 0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));

	searchPnl.add(_caseSensitiveCb, new GridBagConstraints(0, 4, 1, 1, 0,
		0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
		new Insets(5, 5, 0, 0), 0, 0));

	searchPnl.add(new JSeparator(), new GridBagConstraints(0, 5, 1, 1, 1,
		0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		new Insets(5, 5, 0, 5), 0, 0));

	searchPnl.add(_regularSearchRb, new GridBagConstraints(0, 6, 1, 1, 0,
		0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
		new Insets(5, 5, 0, 0), 0, 0));

	searchPnl.add(_exactRb, new GridBagConstraints(0, 7, 1, 1, 0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));

	searchPnl.add(_startsWithRb, new GridBagConstraints(0, 8, 1, 1, 0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));

	searchPnl.add(_endsWithRb, new GridBagConstraints(0, 9, 1, 1, 0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));

	searchPnl.add(_regexpRb, new GridBagConstraints(0, 10, 1, 1, 0, 0,
		GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5,
			5, 0, 0), 0, 0));

	searchPnl.add(new JSeparator(), new GridBagConstraints(0, 11, 1, 1, 1,
		0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
		new Insets(5, 5, 0, 5), 0, 0));

	// This empty panel, with weight 1 on both axes and BOTH fill, takes up the leftover space, so
	// the rows above stay packed at the top-left.
	searchPnl.add(new JPanel(), new GridBagConstraints(0, 12, 1, 1, 1, 1,
		GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,
			0, 0, 0), 0, 0));

	ContentPanel btnsPnl = new ContentPanel(
		new FlowLayout(FlowLayout.RIGHT));
	btnsPnl.setBorder(null);

	_cancelButton = new JButton(UiResource.CANCEL_LABEL.getValue());
	_cancelButton.setName("closeextendedsearch");

	_searchButton = new JButton(UiResource.SEARCH_LABEL.getValue());
	_searchButton.setName("extendednodesearch");

	// Search is added before Cancel, so in the right-aligned flow it appears to the left of
	// Cancel.
	btnsPnl.add(_searchButton);
	btnsPnl.add(_cancelButton);

	add(searchPnl, java.awt.BorderLayout.CENTER);
	add(btnsPnl, java.awt.BorderLayout.SOUTH);

	// The preferred size is 500 by 350 pixels.
	setPreferredSize(new Dimension(500, 350));
	// The search button is set as the dialog's default button.
	setDefaultButton(_searchButton);

	// The model wraps a NodeFilter instance created from its class, and the dialog starts from the
	// model's current search string.
	PojoWrapper<NodeFilter> model = new PojoWrapper<NodeFilter>(
		NodeFilter.class);
	NodeFilter pojo = model.getPojo();
	pojo.setSearchStr(ideModel.getSearchStr());

	_controllerAdapter = new ExtendedSearchDialogControllerAdapter(this,
		ideModel, controllerAdapter);

	// The bundle and the adapter are given the same wrapper and pojo, so the component bindings
	// and the adapter work on one filter object.
	_controllerBundle = new ControllerBundleSwing(_controllerAdapter, model);
	_controllerAdapter.setFilter(pojo);

	// Every input and button is registered except _regularSearchRb; init runs only after all of
	// them have been added.
	_controllerBundle.addComponent(_searchTf);
	_controllerBundle.addComponent(_rootCb);
	_controllerBundle.addComponent(_noExpandCb);
	_controllerBundle.addComponent(_caseSensitiveCb);
	_controllerBundle.addComponent(_exactRb);
	_controllerBundle.addComponent(_startsWithRb);
	_controllerBundle.addComponent(_endsWithRb);
	_controllerBundle.addComponent(_regexpRb);
	_controllerBundle.addComponent(_cancelButton);
	_controllerBundle.addComponent(_searchButton);

	_controllerBundle.init();
    }

    /**
     * Disposes the dialog.
     */
    @Override
    public void dispose() {
	// The guard skips free when the bundle was never assigned, for example if dispose runs during
	// a failed construction.
	if (_controllerBundle != null) {
	    _controllerBundle.free();
	}

	super.dispose();
    }

    /**
     * Changes dialog's visibility and focuses on the search field when visible
     * is true.
     * 
     * @param visible
     *                dialog's visibility
     */
    @Override
    public void setVisible(boolean visible) {
	super.setVisible(visible);

	// Focus goes to the search field only on show, so the user can type at once; hiding the dialog
	// leaves focus alone.
	if (visible) {
	    SwingUtils.requestFocus(_searchTf);
	}
    }
}
