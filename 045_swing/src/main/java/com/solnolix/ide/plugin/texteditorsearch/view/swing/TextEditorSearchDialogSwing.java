/*
 * Builds a find-and-replace dialog as a TextEditorSearchView. It holds search and replace text
 * fields, direction and scope combo boxes filled from TextEditorSearchModel.DIRECTIONS and SCOPES,
 * three option check boxes and four buttons. The constructor only lays out the widgets. display
 * binds every input and button to a ControllerBundleSwing over the adapter's model, publishes the
 * dialog in StorageManager under the TextEditorSearchView class name, and shows it. activate only
 * moves focus back to the search field. dispose undoes display: it removes the storage entry,
 * resets the search model's first flag, frees the bundle, closes the window and refocuses the
 * editor.
 */
package com.solnolix.ide.plugin.texteditorsearch.view.swing;

import com.solnolix.ide.plugin.texteditorsearch.controller.TextEditorSearchControllerAdapter;
import com.solnolix.ide.plugin.texteditorsearch.model.TextEditorSearchModel;
import com.solnolix.ide.plugin.texteditorsearch.resource.TextEditorSearchResource;
import com.solnolix.ide.plugin.texteditorsearch.view.TextEditorSearchView;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.KeyValueComboBox;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Text Editor Search dialog.
 */
public class TextEditorSearchDialogSwing extends TDialog implements
        TextEditorSearchView {

    /**
     * These eleven components are created in the constructor, and each one is registered with the
     * controller bundle in display.
     */
    private TTextField _searchTf;
    private TTextField _replaceTf;
    private KeyValueComboBox _directionC;
    private KeyValueComboBox _scopeC;
    private JCheckBox _caseSensCb;
    private JCheckBox _regExpCb;
    private JCheckBox _wholeWordCb;
    private JButton _cancelButton;
    private JButton _searchButton;
    private JButton _replaceButton;
    private JButton _replaceAllButton;
    
    /**
     * Both are set by display and read again by dispose.
     */
    private ControllerBundle _controllerBundle;
    private TextEditorSearchControllerAdapter _controllerAdapter;

    public TextEditorSearchDialogSwing() throws Exception {
        super(TextEditorSearchResource.SEARCH_TITLE.getValue(), false);        
        setLayout(new BorderLayout());

        ContentPanel mainPanel = new ContentPanel(new GridBagLayout());

        JLabel searchTfLabel = new JLabel(TextEditorSearchResource.SEARCH_LABEL
                .getValue());
        searchTfLabel.setFont(UiStyleSwing.LABEL_FONT);
        
        _searchTf = new TTextField();
        _searchTf.setName("editorsearchsearch");
        // Rows 0 to 3 pair a label in column 0, which has no horizontal weight, with a control in
        // column 1, which has weightx 1. This way the text fields and combo boxes absorb any extra
        // width.
        mainPanel.add(searchTfLabel, new GridBagConstraints(0, 0, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(_searchTf, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        
        JLabel replaceTfLabel = new JLabel(TextEditorSearchResource.REPLACE_LABEL
                .getValue());
        replaceTfLabel.setFont(UiStyleSwing.LABEL_FONT);
        
        _replaceTf = new TTextField();
        _replaceTf.setName("editorsearchreplace");        
        mainPanel.add(replaceTfLabel, new GridBagConstraints(0, 1, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(_replaceTf, new GridBagConstraints(1, 1, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        JLabel directionLabel = new JLabel(TextEditorSearchResource.DIRECTION_LABEL
                .getValue());
        directionLabel.setFont(UiStyleSwing.LABEL_FONT);

        // Each combo box gets its own KeyValueComboBoxModel. The kvm variable is reused below, but
        // with a fresh model built from SCOPES.
        KeyValueComboBoxModel kvm = new KeyValueComboBoxModel(TextEditorSearchModel.DIRECTIONS);
        _directionC = new KeyValueComboBox(kvm);
        _directionC.setName("editorsearchdirection");
        mainPanel.add(directionLabel, new GridBagConstraints(0, 2, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(_directionC, new GridBagConstraints(1, 2, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));

        JLabel scopeLabel = new JLabel(TextEditorSearchResource.SCOPE_LABEL.getValue());
        scopeLabel.setFont(UiStyleSwing.LABEL_FONT);

        kvm = new KeyValueComboBoxModel(TextEditorSearchModel.SCOPES);
        _scopeC = new KeyValueComboBox(kvm);
        _scopeC.setName("editorsearchscope");
        mainPanel.add(scopeLabel, new GridBagConstraints(0, 3, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(_scopeC, new GridBagConstraints(1, 3, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        
        _caseSensCb = new JCheckBox(TextEditorSearchResource.CASE_LABEL.getValue());
        _caseSensCb.setName("editorsearchcasesens");
        // Rows 4 to 6 put each check box across both columns with a zero left inset, while the
        // labels above keep a 5-pixel left inset.
        mainPanel.add(_caseSensCb, new GridBagConstraints(0, 4, 2, 1, 1,
                0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));
        
        _regExpCb = new JCheckBox(TextEditorSearchResource.USE_REGEXP_LABEL.getValue());
        _regExpCb.setName("editorsearchregexp");
        mainPanel.add(_regExpCb, new GridBagConstraints(0, 5, 2, 1, 1,
                0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));
        
        _wholeWordCb = new JCheckBox(TextEditorSearchResource.WHOLE_WORD_LABEL.getValue());
        _wholeWordCb.setName("editorsearchwholeword");
        mainPanel.add(_wholeWordCb, new GridBagConstraints(0, 6, 2, 1, 1,
                0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));
        
        // Row 7 is an empty filler with weights 1,1 and BOTH fill. It soaks up extra height so the
        // rows above stay at the top when the dialog grows.
        mainPanel.add(new JPanel(), new GridBagConstraints(0, 7, 2, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));

        _cancelButton = new JButton(UiResource.CANCEL_LABEL.getValue());
        _cancelButton.setName("closeeditorclose");

        _searchButton = new JButton(TextEditorSearchResource.SEARCH_BTN_LABEL.getValue());
        _searchButton.setName("editorsearch");
        
        _replaceButton = new JButton(TextEditorSearchResource.REPLACE_BTN_LABEL.getValue());
        _replaceButton.setName("editorreplace");
        
        _replaceAllButton = new JButton(TextEditorSearchResource.REPLACE_ALL_BTN_LABEL.getValue());
        _replaceAllButton.setName("editorreplaceall");        
        
        btnPanel.add(_searchButton);
        btnPanel.add(_replaceButton);
        btnPanel.add(_replaceAllButton);        
        btnPanel.add(_cancelButton);        

        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(500, 330));

        // Search is the default button; replace and replace all are not.
        setDefaultButton(_searchButton);
    }

    /**
     * Only moves focus to the search field. It touches neither the controller bundle nor the
     * dialog's visibility.
     */
    public void activate() {
        _searchTf.requestFocus();
    }

    public void display(TextEditorSearchControllerAdapter controllerAdapter) throws Exception {
        _controllerAdapter = controllerAdapter;

        // The bundle ties the view's components to the adapter and its model, and it has to exist
        // before the components below are added.
        _controllerBundle = new ControllerBundleSwing(_controllerAdapter, _controllerAdapter.getModel());

        _controllerBundle.addComponent(_searchTf);
        _controllerBundle.addComponent(_replaceTf);
        _controllerBundle.addComponent(_directionC);
        _controllerBundle.addComponent(_scopeC);
        _controllerBundle.addComponent(_caseSensCb);
        _controllerBundle.addComponent(_regExpCb);
        _controllerBundle.addComponent(_wholeWordCb);        
        _controllerBundle.addComponent(_cancelButton);
        _controllerBundle.addComponent(_searchButton);
        _controllerBundle.addComponent(_replaceButton);
        _controllerBundle.addComponent(_replaceAllButton);
        // init is called once all eleven components are registered.
        _controllerBundle.init();

        _searchTf.requestFocus();
        
        // Register this view in the session storage while the dialog is open.
        StorageManager.instance().setProperty(TextEditorSearchView.class.getName(), 
                new StorageProvider.StorageObject("session", this));  
        

        // The storage entry is written before setVisible, so it is already in place when the
        // dialog appears. dispose removes the same key.
        setVisible(true);
    }

    public void dispose() {
        // The storage entry is removed first, before anything else is torn down.
        StorageManager.instance().removeProperty(TextEditorSearchView.class.getName());
        
        // Every close sets the search model's first flag back to true, so the next display starts
        // with it set.
        _controllerAdapter.getSearchModel().setFirst(true);
        
        // The bundle is freed only if display created it.
        if (_controllerBundle != null)
            _controllerBundle.free();

        super.dispose();
        
        // Focus goes back to the editor after the window is disposed, and is skipped when the
        // adapter has no editor. This dialog passes true here, where the go-to dialog passes
        // false.
        if (_controllerAdapter.getEditor() != null)
            _controllerAdapter.getEditor().doRequestFocus(true);
    }
}
