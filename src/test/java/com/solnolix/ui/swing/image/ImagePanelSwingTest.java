package com.solnolix.ui.swing.image;

import com.solnolix.util.KeyValue;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The image preview reads the bytes with the reader and compression picked in its combo boxes.
 */
class ImagePanelSwingTest {

    @Test
    void gzippedTiffIsShownWithPickedReaderAndCompression() throws Exception {
        final ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "tiff", tiff);
        final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(tiff.toByteArray());
        }
        final JLabel[] label = new JLabel[1];
        final String[] message = new String[1];

        SwingUtilities.invokeAndWait(() -> {
            final ImagePanelSwing panel = new ImagePanelSwing();
            for (int i = 0; i < panel.getFormatCb().getItemCount(); i++)
                if ("Tiff".equals(((KeyValue) panel.getFormatCb().getItemAt(i)).getValue()))
                    panel.getFormatCb().setSelectedIndex(i);
            // the bytes are not gzipped yet: no reader recognises them
            panel.init(gzip.toByteArray());
            label[0] = find(panel);
            message[0] = label[0].getText();
            panel.getCompressionCb().setSelectedItem("GZip");
        });

        assertEquals("60x40", label[0].getIcon().getIconWidth() + "x" + label[0].getIcon().getIconHeight());
        assertEquals(com.solnolix.ui.resource.UiResource.FORMAT_NOT_RECOGNIZED_MSG.getValue(), message[0]);
        assertNull(label[0].getText());
    }

    private static JLabel find(final Container parent) {
        for (Component c : parent.getComponents()) {
            if (c instanceof JLabel && c.getParent() instanceof javax.swing.JViewport)
                return (JLabel) c;
            if (c instanceof Container && find((Container) c) != null)
                return find((Container) c);
        }
        return null;
    }
}
