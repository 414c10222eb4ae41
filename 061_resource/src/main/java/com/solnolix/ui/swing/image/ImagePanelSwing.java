package com.solnolix.ui.swing.image;

import com.solnolix.imaging.ImageProcessor;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.util.KeyValue;
import com.solnolix.util.log.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Image preview. The image comes as bytes, read with the image reader picked in the format combo
 * box after undoing the compression picked in the compression combo box, and is shown at the
 * percentage picked in the scale combo box.
 */
public class ImagePanelSwing extends JPanel {
    private static final Integer[] SCALES = {10, 25, 50, 75, 100, 125, 150, 200, 300, 400};

    private final JComboBox<Integer> _scaleCb;

    private final JComboBox<KeyValue> _formatCb;

    private final JComboBox<String> _compressionCb;

    private final JPanel _controlPanel;

    private final JLabel _imageLabel;

    private final JScrollPane _scrollPane;

    /**
     * Image bytes as given, null if none.
     */
    private byte[] _bytes;

    /**
     * Image at its own size, null if none.
     */
    private Image _image;

    private int _previewWidth = -1;

    private int _previewHeight = -1;

    /**
     * Creates an empty preview.
     */
    public ImagePanelSwing() {
        super(new BorderLayout());

        _scaleCb = new JComboBox<Integer>(SCALES);
        _scaleCb.setSelectedItem(100);
        _scaleCb.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED)
                showImage();
        });

        _formatCb = new JComboBox<KeyValue>();
        _formatCb.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value,
                                                          final int index, final boolean selected,
                                                          final boolean focus) {
                return super.getListCellRendererComponent(list,
                        value instanceof KeyValue ? ((KeyValue) value).getValue() : value,
                        index, selected, focus);
            }
        });

        try {
            for (KeyValue format : ImageProcessor.instance().getSelect())
                _formatCb.addItem(format);
        } catch (Exception ex) {
            Logger.log(2, this, ex.getMessage(), ex);
        }

        _formatCb.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED)
                loadImage();
        });

        _compressionCb = new JComboBox<String>(ImageProcessor.COMP_METHODS);
        _compressionCb.addItemListener(evt -> {
            if (evt.getStateChange() == ItemEvent.SELECTED)
                loadImage();
        });

        _controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
        _controlPanel.add(_scaleCb);
        _controlPanel.add(_formatCb);
        _controlPanel.add(_compressionCb);

        _imageLabel = new JLabel("", SwingConstants.CENTER);
        _scrollPane = new JScrollPane(_imageLabel);

        add(_controlPanel, BorderLayout.NORTH);
        add(_scrollPane, BorderLayout.CENTER);
    }

    /**
     * Removes the image and shows the message instead.
     *
     * @param message text to show, may be null
     */
    public void clearImages(final String message) {
        _bytes = null;
        _image = null;

        _imageLabel.setIcon(null);
        _imageLabel.setText(message);
    }

    /**
     * Returns the compression combo box; its index is the ImageProcessor compression constant.
     *
     * @return compression combo box
     */
    public JComboBox<String> getCompressionCb() {
        return _compressionCb;
    }

    /**
     * Returns the format combo box of image readers (key: reader name, value: display name).
     *
     * @return format combo box
     */
    public JComboBox<KeyValue> getFormatCb() {
        return _formatCb;
    }

    /**
     * Returns the scale combo box, in percent.
     *
     * @return scale combo box
     */
    public JComboBox<Integer> getScaleCb() {
        return _scaleCb;
    }

    /**
     * Returns the image bytes, null if none.
     *
     * @return image bytes
     */
    public byte[] getValue() {
        return _bytes;
    }

    /**
     * Shows an image: bytes are read with the picked format and compression, an Image is shown as
     * it is, null clears the preview.
     *
     * @param image image bytes or Image
     */
    public void init(final Object image) {
        _bytes = null;
        _image = null;

        if (image instanceof byte[]) {
            _bytes = (byte[]) image;
            loadImage();
        } else if (image instanceof Image) {
            _image = (Image) image;
            showImage();
        } else
            clearImages(null);
    }

    /**
     * Shows or hides the combo boxes.
     *
     * @param visible true to show them
     */
    public void setControlVisible(final boolean visible) {
        _controlPanel.setVisible(visible);
    }

    /**
     * Sets the preview height; zero or less lets the image decide.
     *
     * @param height height in pixels
     */
    public void setPreviewHeight(final int height) {
        _previewHeight = height;
        updatePreviewSize();
    }

    /**
     * Sets the preview width; zero or less lets the image decide.
     *
     * @param width width in pixels
     */
    public void setPreviewWidth(final int width) {
        _previewWidth = width;
        updatePreviewSize();
    }

    /**
     * Same as {@link #init(Object)}.
     *
     * @param value image bytes or Image
     */
    public void setValue(final Object value) {
        init(value);
    }

    private void updatePreviewSize() {
        _scrollPane.setPreferredSize(_previewWidth > 0 && _previewHeight > 0
                ? new Dimension(_previewWidth, _previewHeight) : null);
        revalidate();
    }

    /**
     * Reads the bytes with the picked format and compression.
     */
    private void loadImage() {
        if (_bytes == null)
            return;

        BufferedImage image = null;

        try {
            final int compression = Math.max(0, _compressionCb.getSelectedIndex());
            final KeyValue format = (KeyValue) _formatCb.getSelectedItem();

            image = format != null
                    ? ImageProcessor.instance().loadImage(_bytes, (String) format.getKey(), compression)
                    : ImageIO.read(new ByteArrayInputStream(_bytes));
        } catch (Exception ex) {
            Logger.log(0, this, UiResource.FORMAT_NOT_RECOGNIZED_MSG.getValue(), ex);
        }

        _image = image;

        if (image == null) {
            _imageLabel.setIcon(null);
            _imageLabel.setText(UiResource.FORMAT_NOT_RECOGNIZED_MSG.getValue());
        } else
            showImage();
    }

    /**
     * Shows the image at the picked scale.
     */
    private void showImage() {
        if (_image == null)
            return;

        final int scale = _scaleCb.getSelectedItem() != null ? (Integer) _scaleCb.getSelectedItem() : 100;
        final int width = Math.max(1, _image.getWidth(null) * scale / 100);
        final int height = Math.max(1, _image.getHeight(null) * scale / 100);

        _imageLabel.setText(null);
        _imageLabel.setIcon(new ImageIcon(scale == 100 ? _image
                : _image.getScaledInstance(width, height, Image.SCALE_SMOOTH)));

        _imageLabel.revalidate();
        _imageLabel.repaint();
    }
}
