/*
 * Panel that can paint an optional image at its top-left corner behind its children, and is opaque
 * only while no image is set.
 */
package com.solnolix.ide.ui.swing;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class ContentPanel extends JPanel {
	private Image _image;

	public ContentPanel() {
		_image = null;
	}

	public ContentPanel(LayoutManager layout) {
		this(layout, null);
	}

	public ContentPanel(LayoutManager layout, Image image) {
		super(layout);
		setBackgroundImage(image);
	}

	@Override
	public void paint(Graphics g) {
		if (_image != null) {
			// Drawn before super.paint, so the panel's own painting and its children land on top.
			g.drawImage(_image, 0, 0, this);
		}

		super.paint(g);
	}

	public void setBackgroundImage(Image image) {
		_image = image;

		setOpaque(_image == null);

		invalidate();
	}
}
