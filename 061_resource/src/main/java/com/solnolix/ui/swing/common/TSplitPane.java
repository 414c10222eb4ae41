package com.solnolix.ui.swing.common;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane with a flat divider (no border).
 */
public class TSplitPane extends JSplitPane {

    private static final long serialVersionUID = 1L;

    /**
     * A pane split left and right.
     */
    public TSplitPane() {
        this(HORIZONTAL_SPLIT);
    }

    /**
     * @param orientation HORIZONTAL_SPLIT or VERTICAL_SPLIT.
     */
    public TSplitPane(final int orientation) {
        super(orientation);
    }

    @Override
    public void updateUI() {
        super.updateUI();

        if (getUI() instanceof BasicSplitPaneUI)
            ((BasicSplitPaneUI) getUI()).getDivider().setBorder(null);
    }
}
