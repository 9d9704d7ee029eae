/*
 * A toggle button that hands its texts, images, margins and XML settings to a
 * MultiTextImagePainter, which also takes over painting. paint goes straight to the painter, which
 * calls back paintButtonImage for the standard toggle rendering only when an icon is set.
 */
package com.misanix.util.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

/** 
 * A button can be: pressed, released, rolled over.
 * The button can have an image drawn as a background.
 * The button can have multiple text and multiple images attached to it.
 */
public class MultiTextImageToggleButton extends JToggleButton implements MultiTextImageButtonInterface {
	public MultiTextImageToggleButton(int textMarginX, int textMarginY) {
		// The painter reads this button's background now, so a background set later does not
		// change the disabled text colour.
		m_painter = new MultiTextImagePainter(textMarginX, textMarginY, this);
	}

	@Override
	public void addText(Alignment alignment, String text) {
		m_painter.addText(alignment, text, this);
	}

	@Override
	public void addText(Alignment alignment, Color color, Float relativeSize, Point offset, String text) {
		m_painter.addText(alignment, color, relativeSize, offset, text, this);
	}

	@Override
	public void changeText(int index, String text) {
		m_painter.changeText(index, text, this);
	}

	@Override
	public void setText(String text) {
		// Text goes to the painter's first entry and the button's own text property is left unset,
		// so the standard rendering shows no label from this call.
		m_painter.setText(text, this);
	}

	@Override
	public int getMultiTextCount() {
		return m_painter.getMultiTextCount();
	}

	@Override
	public String getMultiText(int index) {
		return m_painter.getMultiText(index);
	}

	@Override
	public void clearTexts() {
		m_painter.clearTexts(this);
	}

	@Override
	public void addImage(Alignment alignment, Point offset, ImageIcon image) {
		m_painter.addImage(alignment, offset, image, this);
	}

	@Override
	public void changeImage(int index, ImageIcon image) {
		m_painter.changeImage(index, image, this);
	}

	@Override
	public ImageIcon getMultiImage(int index) {
		return m_painter.getMultiImage(index);
	}

	@Override
	public int getMultiImageCount() {
		return m_painter.getMultiImageCount();
	}

	@Override
	public void clearImages() {
		m_painter.clearImages(this);
	}

	@Override
	public void setMargin(int x, int y) {
		m_painter.setMargin(x, y);
	}
	
	@Override
	public void paintButtonImage(Graphics g) {
		// Calls super.paint, not this class's paint, which would loop back into the painter.
		super.paint(g);
	}
	
	@Override
	public void setValue(Object value) {
		m_painter.setValue(this, value);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}

	@Override
	public void paint(Graphics g) {
		// Without an icon the standard look, including border and background, is not drawn; only
		// the painter's entries appear.
		m_painter.paint(g, this);
	}

	// Member variables
	private MultiTextImagePainter m_painter;

	private static final long serialVersionUID = 6370290407374536753L;
}
