package com.solnolix.imaging.handler;

import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.resource.Resource;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Base HandlerImage which uses JAI.
 */
public abstract class JaiImageHandler implements ImageHandler {

    /**
     * Gets the computes one extension module is greater than, less than, or
     * equal to another.
     *
     * @param ext the ext
     * @return the int
     */
    public int compareTo(ExtensionModule ext) {
        // Ordering between extension modules is left to ExtUtils.
        return ExtUtils.compareTo(this, ext);
    }

    /**
     * Gets the buffered stream.
     *
     * @param inputStream the input stream
     * @return the buffered stream
     */
    public ByteArrayInputStream getBufferedStream(InputStream inputStream) throws IOException {
        // Reads the whole stream into memory. A failure is logged and thrown on to the loader. The
        // input stream is left open for the caller.
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();

            byte[] dataBuffer = new byte[2048];
            int read = 0;

            // read returns -1 only at end of stream, and a zero-byte read just writes nothing.
            while (((read = inputStream.read(dataBuffer)) > -1)) {
                byteOut.write(dataBuffer, 0, read);
            }

            // The copy is taken before the finally block closes byteOut. Closing a
            // ByteArrayOutputStream has no effect on the bytes already returned.
            return new ByteArrayInputStream(byteOut.toByteArray());
        } catch (Exception ex) {
            Logger.log(3, this, Resource.ERROR_GENERAL.getValue(), ex);

            throw ex;
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (Exception ex) {
                    Logger.log(0, this, Resource.ERROR_GENERAL.getValue(), ex);
                }
            }
        }
    }

    /** {@inheritDoc} */
    public String getConfigFileName() {
        return null;
    }

    /** {@inheritDoc} */
    public int getExtensionRank() {
        return -1;
    }

    /** {@inheritDoc} */
    public String getIconPath() {
        return null;
    }

    /**
     *
     * @param imageType - image type (extension)
     * @return {@linkplain ImageReader}
     */
    public ImageReader getImageReader(String imageType) {
        // Only the first reader registered for this format name is used. Null means no reader is
        // available.
        Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName(imageType);

        if (iter.hasNext()) {
            return iter.next();
        }

        return null;
    }

    /** {@inheritDoc} */
    public String getLocalUnitClassPath() {
        return null;
    }

    /** {@inheritDoc} */
    public String getType() {
        return "Image Processor";
    }

    /** {@inheritDoc} */
    public String getXmlConfigFileName() {
        return null;
    }
}
