/*
 * Draws a 300x200 white image with a black 90x70 box at (100,60), writes it to PNG and reads it
 * back, then checks that ImageProcessor.crop cuts an exact rectangle and that autoCrop trims the
 * white border while keeping every black pixel. A second test gzips a 40x40 BMP and truncates it,
 * and expects loadImage with GZIP_COMPRESSION to surface the read failure as an IOException. The
 * black helper counts pixels whose ARGB value is exactly opaque black.
 */
package com.solnolix.imaging;

import com.solnolix.imaging.handler.bmp.BmpImageHandler;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The crop transformations of the image processor.
 */
class ImageProcessorTest {

    @Test
    void cropAndAutoCropCutTheImage() throws Exception {
        final BufferedImage drawn = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = drawn.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 200);
        g.setColor(Color.BLACK);
        g.fillRect(100, 60, 90, 70);
        g.dispose();
        // loaded from a PNG, as ImageIO gives it: 3-byte BGR
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(drawn, "png", png);
        // Both transformations run on the decoded image rather than on the drawn one, so they see
        // the raster type that ImageIO hands back.
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));

        // x, y, width, height
        final BufferedImage part = ImageProcessor.instance().crop(image, new Object[]{90f, 50f, 20f, 30f});
        // The crop starts at x 90, y 50 and is 20 wide and 30 high, so it covers image columns 90
        // to 109 and rows 50 to 79.
        assertEquals(20, part.getWidth());
        assertEquals(30, part.getHeight());
        // Pixel (9,9) of the part is image pixel (99,59), one step up and left of the box corner,
        // so it is white; (10,10) is (100,60), the corner itself, so it is black.
        assertEquals(Color.WHITE.getRGB(), part.getRGB(9, 9));
        assertEquals(Color.BLACK.getRGB(), part.getRGB(10, 10));

        // the white border is cut away, in whole 30-pixel chunks, and the black box kept
        final BufferedImage cropped = ImageProcessor.instance().autoCrop(image, null);
        // Both sides must shrink; the message reports the size that came out.
        assertTrue(cropped.getWidth() < 300 && cropped.getHeight() < 200,
                cropped.getWidth() + "x" + cropped.getHeight());
        // The result may not be smaller than the box.
        assertTrue(cropped.getWidth() >= 90 && cropped.getHeight() >= 70);
        // PNG is lossless and fillRect on an RGB image draws hard edges, so exactly 90*70 = 6300
        // black pixels prove the whole box survived the crop.
        assertEquals(90 * 70, black(cropped));
    }

    @Test
    void aCutCompressedImageGivesItsReadErrorToTheLoader() throws Exception {
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so zipped holds the complete stream before
        // its size is taken.
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "bmp", gzip);
        }
        // Keeping only the first half of the bytes ends the compressed stream early.
        final byte[] cut = Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2);

        assertThrows(IOException.class, () -> ImageProcessor.instance().loadImage(cut, new BmpImageHandler(),
                ImageProcessor.GZIP_COMPRESSION));
    }

    private static int black(final BufferedImage image) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == Color.BLACK.getRGB())
                    count++;
        return count;
    }
}
