package com.solnolix.ui.swing.common;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts and colours shared by the Swing views. The fonts derive from the look and feel's label
 * font in use when this class is first used.
 */
public final class UiStyleSwing {

    /**
     * Font of field captions.
     */
    public static final Font LABEL_FONT = baseFont().deriveFont(Font.BOLD);

    /**
     * Font of titles (product name, dialog headings).
     */
    public static final Font TITLE_FONT = baseFont().deriveFont(Font.BOLD, baseFont().getSize2D() + 8f);

    /**
     * Dark brand blue.
     */
    public static final Color TOOLSEVERSE_BLUE = new Color(0x1B, 0x4F, 0x8A);

    /**
     * Light brand blue.
     */
    public static final Color TOOLSEVERSE_LIGHT_BLUE = new Color(0x8C, 0xB8, 0xE4);

    /**
     * Colour of panel borders.
     */
    public static final Color BORDER_COLOR = new Color(0xA0, 0xA0, 0xA0);

    private UiStyleSwing() {
    }

    private static Font baseFont() {
        final Font font = UIManager.getFont("Label.font");

        return font != null ? font : new Font(Font.DIALOG, Font.PLAIN, 12);
    }
}
