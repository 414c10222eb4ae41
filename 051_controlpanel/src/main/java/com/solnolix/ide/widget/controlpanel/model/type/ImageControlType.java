package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.resource.Resource;
import com.solnolix.ui.common.ControlConstraints;
import com.solnolix.util.FileUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Represents an image control type.
 * Control converts image to the byte array.
 * Use it if you want to display an image and user must be able
 * choose a file.
 * Supported types png, bmp, gif, jpeg, jpg.
 *
 * For example in xml it should looks like
 * <pre>
 * {@code
 *          <control type="image" prefY="-1" minX="70" maxX="-1">
 &lt;![CDATA[
 E:\Webdbbrowser\trunk\webdbbrowser\resources\simbalize-9.png
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *  Choose a file - supported formats are png, bmp, gif, jpg, jpeg.
 *  ]]
 *              </hint>
 *              <label>Image</label>
 *          </control>
 * }
 * </pre>
 *
 * It is possible to show a preview of the selected image, for example:
 *  <pre>
 * {@code
 *          <control type="image" previewWidth="50" previewHeight="50" prefY="-1" minX="70" maxX="-1">
 &lt;![CDATA[
 E:\Webdbbrowser\trunk\webdbbrowser\resources\simbalize-9.png
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *  Choose a file - supported formats are png, bmp, gif, jpg, jpeg.
 *  ]]
 *              </hint>
 *              <label>Image</label>
 *          </control>
 * }
 * </pre>
 */
public class ImageControlType extends ControlType<byte[], ControlConstraints> implements ControlTypeParser {
    public static final String IMAGE_TYPE = "image";

    /**
     * Allows to specify preview width. If value is -1 which is default then it is ignored.
     *
     * @see #IMAGE_TYPE
     */
    public static final String PREVIEW_WIDTH = "previewwidth";

    /**
     * Allows to specify preview height. If value is -1 which is default then it is ignored.
     *
     * @see #IMAGE_TYPE
     */
    public static final String PREVIEW_HEIGHT = "previewheight";

    /**
     * If true then control button is visible.
     *
     * @see #IMAGE_TYPE
     */
    public static final String SHOW_CONTROL = "showcontrol";

    /**
     * If true it loads file indicated by string value from the classpath and not from file system.
     * Default is false.
     *
     * @see #IMAGE_TYPE
     */
    public static final String FROM_RESOURCE = "resource";

    private int _previewWidth;
    private int _previewHeight;
    private boolean _showControl;
    private boolean _fromResource;

    public ImageControlType() {
        super(IMAGE_TYPE);
        setValue(new ControlValue<byte[]>());
        // A value of -1 means no preview size was given. The control button is shown until parse
        // says otherwise.
        _previewWidth = -1;
        _previewHeight = -1;
        _showControl = true;
        _fromResource = false;
        setControlConstraints(new ControlConstraints());
    }

    /**
     * {@inheritDoc}
     *
     * Here it returns -1.
     */
    @Override
    public int getDefaultPrefY() {
        return -1;
    }

    public int getPreviewHeight() {
        return _previewHeight;
    }

    public int getPreviewWidth() {
        return _previewWidth;
    }

    public boolean isFromResource() {
        return _fromResource;
    }

    public boolean isShowControl() {
        return _showControl;
    }

    /**
     * {@inheritDoc}
     *
     * It reads previewwidth, previewheight, showcontrol and resource from the control tag.
     */
    @Override
    public ControlType<?, ?> parse(ParserParams parserParams, ControlType<?, ?> ctrlType) throws Exception {
        XmlParserParams params = (XmlParserParams) parserParams;

        Number value = params.getXml().getNumberAttribute(params.getNode(), PREVIEW_WIDTH);
        if (value != null)
            setPreviewWidth(value.intValue());

        // A missing preview attribute keeps the current size, -1 by default.
        value = params.getXml().getNumberAttribute(params.getNode(), PREVIEW_HEIGHT);
        if (value != null)
            setPreviewHeight(value.intValue());

        Boolean showControl = params.getXml().getBooleanAttribute(params.getNode(), SHOW_CONTROL);
        // An absent showcontrol attribute keeps the default true.
        setShowControl(showControl != null ? showControl.booleanValue() : true);

        Boolean fromResource = params.getXml().getBooleanAttribute(params.getNode(), FROM_RESOURCE);
        setFromResource(fromResource != null ? fromResource.booleanValue() : false);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDefaultValue(String defaultValue) {
        // The default is a path, so setting it loads the image bytes at once and replaces the
        // current value.
        setValue(defaultValue);
    }

    public void setFromResource(boolean fromResource) {
        _fromResource = fromResource;
    }

    public void setPreviewHeight(int previewHeight) {
        _previewHeight = previewHeight;
    }

    public void setPreviewWidth(int previewWidth) {
        _previewWidth = previewWidth;
    }

    public void setShowControl(boolean showControl) {
        _showControl = showControl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(String value) {
        ControlValue<byte[]> cv = new ControlValue<byte[]>();
        cv.setValue(null);

        // A null or empty path gives a null value without reading anything.
        if (!Utils.isNothing(value)) {
            try {
                // The resource flag is read at call time, so parse must run before setValue for a
                // classpath path to be honoured.
                if (isFromResource()) {
                    // Classpath names are resolved by the class loader, so they are relative to
                    // the classpath root and take no leading slash.
                    cv.setValue(Utils.readBytesFromInputStream(ImageControlType.class.getClassLoader().getResourceAsStream(value), true));
                } else
                    cv.setValue(FileUtils.getBytesFromFile(new File(value)));
            } catch (IOException ex) {
                // Only IOException is caught. A failed read is logged with the path and leaves the
                // value null; other exceptions propagate.
                Logger.log(3, null, Utils.format(Resource.
                        ERROR_READING_RESOURCE.getValue(), new String[]{value}), ex);
            }
        }
        setValue(cv);
    }
}
