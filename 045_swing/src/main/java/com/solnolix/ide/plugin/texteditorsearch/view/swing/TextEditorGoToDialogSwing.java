/*
 * Builds a single-field dialog that asks for a line number, with go-to and cancel buttons, as a
 * TextEditorGoToView. The constructor only lays out the components. display must then be called
 * with a controller adapter: it wires the field and both buttons into a ControllerBundleSwing
 * bound to the adapter's model, then shows the dialog. dispose releases that bundle, closes the
 * window and hands focus back to the adapter's editor when there is one.
 */
package com.solnolix.ide.plugin.texteditorsearch.view.swing;

import com.solnolix.ide.plugin.texteditorsearch.controller.TextEditorGoToControllerAdapter;
import com.solnolix.ide.plugin.texteditorsearch.resource.TextEditorGoToResource;
import com.solnolix.ide.plugin.texteditorsearch.view.TextEditorGoToView;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.mvc.controller.ControllerBundle;
import com.solnolix.mvc.controller.swing.ControllerBundleSwing;
import com.solnolix.ui.common.NumberConstraints;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.ui.swing.common.NumberField;
import com.solnolix.ui.swing.common.TDialog;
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
 * Text Editor GoTo dialog for Swing.
 */
public class TextEditorGoToDialogSwing extends TDialog implements
        TextEditorGoToView {

    private final NumberField _lineNumberF;
    private final JButton _cancelButton;
    private final JButton _gotoButton;
    /**
     * Both are null until display runs, which is why dispose checks them before use.
     */
    private ControllerBundle _controllerBundle;
    private TextEditorGoToControllerAdapter _controllerAdapter;

    public TextEditorGoToDialogSwing() throws Exception {
        super(TextEditorGoToResource.GO_TO_TITLE.getValue(), true);        
        setLayout(new BorderLayout());

        ContentPanel mainPanel = new ContentPanel(new GridBagLayout());

        JLabel lineNumberLabel = new JLabel(TextEditorGoToResource.LINE_NUMBER_LABEL.getValue());
        lineNumberLabel.setFont(UiStyleSwing.LABEL_FONT);

        NumberConstraints numberConstraints = new NumberConstraints(true, "#", 1, 999999);

        _lineNumberF = new NumberField(numberConstraints);
        _lineNumberF.setName("editorgotolinenumber");

        // The label in column 0 has zero horizontal weight and the field in column 1 has weightx
        // 1, so any extra width goes to the field.
        mainPanel.add(lineNumberLabel, new GridBagConstraints(0, 0, 1, 1, 0,
                0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 0), 0, 0));
        mainPanel.add(_lineNumberF, new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        // This empty filler spans both columns with weights 1,1 and BOTH fill, so it takes up
        // leftover space and keeps the label and field at the top.
        mainPanel.add(new JPanel(), new GridBagConstraints(0, 1, 2, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        ContentPanel btnPanel = new ContentPanel(new FlowLayout(FlowLayout.RIGHT));

        _cancelButton = new JButton(UiResource.CANCEL_LABEL.getValue());
        _cancelButton.setName("closeeditrgoto");

        _gotoButton = new JButton(TextEditorGoToResource.GO_TO_TITLE.getValue());
        _gotoButton.setName("editorgotoline");

        btnPanel.add(_gotoButton);
        btnPanel.add(_cancelButton);

        add(mainPanel, BorderLayout.CENTER);
        add(btnPanel, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(300, 130));

        setDefaultButton(_gotoButton);
    }

    public void display(TextEditorGoToControllerAdapter controllerAdapter) throws Exception {
        _controllerAdapter = controllerAdapter;

        // The bundle ties the view's components to the adapter and to the model the adapter
        // exposes. It has to exist before any component is registered with it.
        _controllerBundle = new ControllerBundleSwing(_controllerAdapter, _controllerAdapter.getModel());

        _controllerBundle.addComponent(_lineNumberF, 2L);
        _controllerBundle.addComponent(_cancelButton);
        _controllerBundle.addComponent(_gotoButton);
        // init is called only after all three components have been added.
        _controllerBundle.init();

        // Focus goes to the line field before the dialog is made visible.
        _lineNumberF.requestFocus();

        setVisible(true);
    }

    public void dispose() {
        // The bundle is freed only if display created it, so dispose still works on a dialog that
        // was never displayed.
        if (_controllerBundle != null)
            _controllerBundle.free();

        super.dispose();
        
        // Runs after the window is disposed, and only when an adapter with an editor is present.
        // This dialog passes false here, where the search dialog passes true.
        if (_controllerAdapter != null && _controllerAdapter.getEditor() != null)
            _controllerAdapter.getEditor().doRequestFocus(false);
    }
}
