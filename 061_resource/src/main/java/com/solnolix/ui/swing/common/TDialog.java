package com.solnolix.ui.swing.common;

import java.awt.KeyboardFocusManager;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Dialog owned by the active window. It is packed and centred over its owner when first shown,
 * and disposed when closed.
 */
public class TDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private boolean _placed;

    /**
     * @param title title.
     * @param modal true to block the other windows while shown.
     */
    public TDialog(final String title, final boolean modal) {
        super(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title,
                modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * @param button button pressed by the Enter key.
     */
    public void setDefaultButton(final JButton button) {
        getRootPane().setDefaultButton(button);
    }

    @Override
    public void setVisible(final boolean visible) {
        if (visible && !_placed) {
            _placed = true;
            pack();
            setLocationRelativeTo(getOwner());
        }

        super.setVisible(visible);
    }
}
