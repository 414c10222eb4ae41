package com.solnolix.ui.swing.common;

import com.solnolix.ui.resource.UiResource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed pane whose tabs can carry a close button. The button calls
 * {@link #requesTabClose(int)}, which removes the tab; override it to ask first or to clean up.
 */
public class TTabbedPane extends JTabbedPane {

    private static final long serialVersionUID = 1L;

    /**
     * Adds a tab at the end.
     *
     * @param title     title.
     * @param component content.
     * @param closable  true to show a close button.
     */
    public void addTab(final String title, final Component component, final boolean closable) {
        addTab(title, null, component, null, closable);
    }

    /**
     * Adds a tab at the end.
     *
     * @param title     title.
     * @param icon      icon, may be null.
     * @param component content.
     * @param tip       tooltip, may be null.
     * @param closable  true to show a close button.
     */
    public void addTab(final String title, final Icon icon, final Component component, final String tip,
                       final boolean closable) {
        insertTab(title, icon, component, tip, getTabCount(), closable);
    }

    /**
     * Inserts a tab.
     *
     * @param title     title.
     * @param icon      icon, may be null.
     * @param component content.
     * @param tip       tooltip, may be null.
     * @param index     position.
     * @param closable  true to show a close button.
     */
    public void insertTab(final String title, final Icon icon, final Component component, final String tip,
                          final int index, final boolean closable) {
        insertTab(title, icon, component, tip, index);

        if (closable)
            setTabComponentAt(indexOfComponent(component), new ClosableTab(title, icon));
    }

    /**
     * Called when the user clicks the close button of a tab. Removes the tab.
     *
     * @param index index of the tab.
     */
    public void requesTabClose(final int index) {
        removeTabAt(index);
    }

    @Override
    public void setIconAt(final int index, final Icon icon) {
        super.setIconAt(index, icon);

        if (getTabComponentAt(index) instanceof ClosableTab)
            ((ClosableTab) getTabComponentAt(index)).update(getTitleAt(index), icon);
    }

    @Override
    public void setTitleAt(final int index, final String title) {
        super.setTitleAt(index, title);

        if (getTabComponentAt(index) instanceof ClosableTab)
            ((ClosableTab) getTabComponentAt(index)).update(title, getIconAt(index));
    }

    /**
     * Title, icon and close button of a closable tab. The label has no mouse listener, so clicks on
     * it still select the tab.
     */
    private final class ClosableTab extends JPanel {

        private static final long serialVersionUID = 1L;

        private final JLabel _label = new JLabel();

        ClosableTab(final String title, final Icon icon) {
            super(new FlowLayout(FlowLayout.LEFT, 0, 0));
            setOpaque(false);

            update(title, icon);
            _label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

            final Icon inactive = ImageLocatorSwing.getIcon(UiResource.TAB_CLOSE_INACTIVE_ICON.getValue());
            final Icon active = ImageLocatorSwing.getIcon(UiResource.TAB_CLOSE_ICON.getValue());

            final JButton close = new JButton(ImageLocatorSwing.isBlank(inactive) ? new CrossIcon(Color.GRAY) : inactive);
            close.setRolloverIcon(ImageLocatorSwing.isBlank(active) ? new CrossIcon(Color.RED.darker()) : active);
            close.setRolloverEnabled(true);
            close.setToolTipText(UiResource.CLOSE_LABEL.getValue());
            close.setPreferredSize(new Dimension(16, 16));
            close.setBorder(BorderFactory.createEmptyBorder());
            close.setContentAreaFilled(false);
            close.setFocusable(false);
            close.addActionListener(e -> {
                final int index = indexOfTabComponent(ClosableTab.this);

                if (index >= 0)
                    requesTabClose(index);
            });

            add(_label);
            add(close);
        }

        void update(final String title, final Icon icon) {
            _label.setText(title);
            _label.setIcon(icon);
            revalidate();
        }
    }

    /**
     * A small cross, drawn when the close button art is absent.
     */
    private static final class CrossIcon implements Icon {

        private final Color _color;

        CrossIcon(final Color color) {
            _color = color;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final Graphics2D g2 = (Graphics2D) g.create();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(_color);
            g2.setStroke(new BasicStroke(1.6f));
            g2.drawLine(x + 5, y + 5, x + 11, y + 11);
            g2.drawLine(x + 11, y + 5, x + 5, y + 11);
            g2.dispose();
        }
    }
}
