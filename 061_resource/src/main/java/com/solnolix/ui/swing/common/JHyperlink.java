package com.solnolix.ui.swing.common;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ui.common.DefaultUrlHandler;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * Label that looks like a web link and opens its address in the desktop browser when clicked.
 */
public class JHyperlink extends JLabel {

    private static final long serialVersionUID = 1L;

    /**
     * @param text text of the link.
     * @param url  address it opens.
     */
    public JHyperlink(final String text, final String url) {
        super("<html><a href=\"\">" + escape(text) + "</a></html>");
        setToolTipText(url);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                try {
                    DefaultUrlHandler.instance().openUrl(url, false);
                } catch (Exception ex) {
                    DefaultExceptionHandler.instance().handleException(3, JHyperlink.this, url, ex);
                }
            }
        });
    }

    private static String escape(final String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
