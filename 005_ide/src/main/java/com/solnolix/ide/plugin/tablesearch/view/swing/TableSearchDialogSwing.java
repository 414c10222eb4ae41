/*
 * Builds a non-modal search form whose field, check boxes and buttons carry TableFilter and
 * command names and are bound by a controller bundle in display. During display the dialog also
 * stores itself in session storage under the TableSearchDialogView name, and dispose removes that
 * entry. Callers can then find the open dialog there and use activate to bring it back to the
 * front.
 */
package com.solnolix.ide.plugin.tablesearch.view.swing;

import com.solnolix.ide.plugin.tablesearch.controller.TableSearchDialogControllerAdapter;
import com.solnolix.ide.plugin.tablesearch.model.TableFilter;
import com.solnolix.ide.plugin.tablesearch.resource.TableSearchResource;
import com.solnolix.ide.plugin.tablesearch.view.TableSearchDialogView;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.TDialog;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Search dialog of a table under Swing. It stays open between searches; while shown it is kept in
 * the session storage under the view interface's name, so the command brings it to the front
 * instead of opening a second one.
 */
public class TableSearchDialogSwing extends TDialog implements TableSearchDialogView {
    private final JTextField _searchF = new JTextField();
    private final JCheckBox _fromStartCb = new JCheckBox(TableSearchResource.SEARCH_FROM_START_LABEL.getValue());
    private final JCheckBox _exactCb = new JCheckBox(TableSearchResource.EXACT_MATCH_LABEL.getValue());
    private final JCheckBox _regexpCb = new JCheckBox(TableSearchResource.USE_REGXP_LABEL.getValue());
    private final JButton _searchButton = new JButton(TableSearchResource.SEARCH_LABEL.getValue());
    private final JButton _closeButton = new JButton(UiResource.CLOSE_LABEL.getValue());
    /**
     * Null before display and after dispose.
     */
    private ControllerBundle _controllerBundle;

    /**
     * Builds the layout; nothing is bound until display.
     */
    public TableSearchDialogSwing() {
        super(TableSearchResource.TABLE_SEARCH_TITLE.getValue(), false);
        setLayout(new BorderLayout());

        // The field and check boxes carry TableFilter names and the buttons carry command names
        // from the adapter; these names are what the bundle receives with them.
        _searchF.setName(TableFilter.TABLE_SEARCH_STR);
        _fromStartCb.setName(TableFilter.START);
        _exactCb.setName(TableFilter.EXACT);
        _regexpCb.setName(TableFilter.REGEXP);
        _searchButton.setName(TableSearchDialogControllerAdapter.TABLE_SEARCH_CMD);
        _closeButton.setName(TableSearchDialogControllerAdapter.CLOSE_TABLE_SEARCH_CMD);

        final ContentPanel mainPanel = new ContentPanel(new GridBagLayout());
        final JLabel searchLabel = new JLabel(TableSearchResource.SEARCH_LABEL.getValue());
        searchLabel.setFont(UiStyleSwing.LABEL_FONT);

        mainPanel.add(searchLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
        // Column 1 has weightx 1, so the search field takes all extra width and the label keeps
        // its own width.
        mainPanel.add(_searchF, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // The check boxes fill rows 1 to 3 under the field, which leaves row at 4 for the filler.
        int row = 1;

        for (JCheckBox checkBox : new JCheckBox[]{_fromStartCb, _exactCb, _regexpCb})
            mainPanel.add(checkBox, new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

        // The empty panel spans both columns with weighty 1, so it takes the spare height and
        // keeps the rows above it at the top.
        mainPanel.add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        final ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));
        btnPanel.add(_searchButton);
        btnPanel.add(_closeButton);

        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(380, 200));
        setDefaultButton(_searchButton);
    }

    /**
     * Brings the open dialog to the front.
     */
    public void activate() {
        toFront();
        _searchF.requestFocus();
    }

    /**
     * Binds the controls to the adapter's filter and shows the dialog.
     */
    public void display(final TableSearchDialogControllerAdapter controllerAdapter) throws Exception {
        // All components are added before init, and the dialog is stored only after binding
        // succeeds. If binding throws, nothing is stored and the dialog is not shown.
        _controllerBundle = new ControllerBundleSwing(controllerAdapter, controllerAdapter.getModel());

        _controllerBundle.addComponent(_searchF);
        _controllerBundle.addComponent(_fromStartCb);
        _controllerBundle.addComponent(_exactCb);
        _controllerBundle.addComponent(_regexpCb);
        _controllerBundle.addComponent(_searchButton);
        _controllerBundle.addComponent(_closeButton);
        _controllerBundle.init();

        // Kept with session scope under the interface name, the same key that dispose removes.
        StorageManager.instance().setProperty(TableSearchDialogView.class.getName(),
                new StorageProvider.StorageObject("session", this));

        setVisible(true);
        // Focus is requested after setVisible, once the field is shown.
        _searchF.requestFocus();
    }

    /**
     * Frees the bindings and forgets the open dialog.
     */
    @Override
    public void dispose() {
        // Removed first, so the entry is gone even if freeing the bundle throws.
        StorageManager.instance().removeProperty(TableSearchDialogView.class.getName());

        // The null check covers a dialog that was never displayed and a second dispose.
        if (_controllerBundle != null)
            _controllerBundle.free();

        _controllerBundle = null;

        super.dispose();
    }
}
