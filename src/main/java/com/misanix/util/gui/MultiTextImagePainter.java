/*
 * Keeps the texts and images drawn on a button and paints them, so a Swing button can hand its
 * multi-text and multi-image state to one helper. The button passes itself into each call, and the
 * methods that change an entry or a list ask it to repaint; setMargin does not, so its values
 * apply from the next paint. paint lets the button draw its own look when it has an icon, then
 * places each image and then each text by its alignment, margins and optional offset. Both lists
 * are copy-on-write, so entries added or cleared during a paint pass do not disturb its iteration.
 */
package com.misanix.util.gui;

import com.misanix.util.gui.MultiTextImageButtonInterface.Alignment;
import com.misanix.util.gui.MultiTextImageButtonInterface.ButtonImage;
import com.misanix.util.gui.MultiTextImageButtonInterface.ButtonText;
import com.misanix.util.logging.LoggerFactory;
import com.misanix.util.xml.NodeListIterable;
import com.misanix.util.xml.XmlUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MultiTextImagePainter {

	/**
	 * The margins are the distances that non-centred entries keep from the button edges; the
	 * button's background must already be set, since it is read here.
	 */
	public MultiTextImagePainter(int textMarginX, int textMarginY,
			MultiTextImageButtonInterface button) {
		m_marginX = textMarginX;
		m_marginY = textMarginY;
		m_textList = new CopyOnWriteArrayList<ButtonText>();
		m_imageList = new CopyOnWriteArrayList<ButtonImage>();
		// Captured once here, so disabled text keeps to this background even if it changes later;
		// the text is drawn halfway between the foreground and it, so it stays visible.
		m_disabledColor = button.getBackground();
	}
	
	public void addText(Alignment alignment, String text, MultiTextImageButtonInterface button) {
		// Null colour, size and offset mean the entry uses the button's current foreground, font
		// and exact aligned position.
		addText(alignment, null, null, null, text, button);
	}

	public void addText(Alignment alignment, Color color, Float relativeSize, Point offset, String text, MultiTextImageButtonInterface button) {
		// Entries are appended, so the index changeText needs is the count before this call.
		m_textList.add(new MultiTextImageButtonInterface.ButtonText(alignment,
				color, relativeSize, offset, text));
		button.repaint();
	}

	public void changeText(int index, String text, MultiTextImageButtonInterface button) {
		// An out-of-range index is ignored silently and triggers no repaint, unlike getMultiText,
		// which lets the list throw.
		if ((index >= 0) && (index < m_textList.size())) {
			ButtonText previous = m_textList.get(index);
			// The entry is changed in place, so its alignment, colour, size and offset stay as
			// they were.
			previous.m_text = text;
			button.repaint();
		}
	}

	public void setText(String text, MultiTextImageButtonInterface button) {
		// Null or empty text is ignored, so this cannot blank a text; changeText or clearTexts do
		// that.
		if ((text == null) || text.isEmpty())
			return;

		// With no entries the text becomes a centred first entry, otherwise only entry 0 is
		// retargeted; e.g. after addText(NORTH, "A"), setText("B") draws B at the top.
		if (m_textList.size() == 0) {
			addText(Alignment.CENTER, text, button);
		} else {
			ButtonText previous = m_textList.get(0);
			previous.m_text = text;
			button.repaint();
		}
	}

	public int getMultiTextCount() {
		return m_textList.size();
	}

	public String getMultiText(int index) {
		return m_textList.get(index).m_text;
	}

	public void clearTexts(MultiTextImageButtonInterface button) {
		m_textList.clear();
		button.repaint();
	}

	public void addImage(Alignment alignment, Point offset, ImageIcon image, MultiTextImageButtonInterface button) {
		m_imageList.add(new ButtonImage(alignment, offset, image));
        button.repaint();
	}

	public void changeImage(int index, ImageIcon image, MultiTextImageButtonInterface button) {
		if ((index >= 0) && (index < m_imageList.size())) {
			ButtonImage previous = m_imageList.get(index);
			previous.m_image = image;
			button.repaint();
		}
	}

	public ImageIcon getMultiImage(int index) {
		return m_imageList.get(index).m_image;
	}

	public int getMultiImageCount() {
		return m_imageList.size();
	}

	public void clearImages(MultiTextImageButtonInterface button) {
		m_imageList.clear();
		button.repaint();
	}

	/** Adjusts the margins between the text and the side of the image. */
	public void setMargin(int x, int y) {
		// No repaint here; the new margins take effect at the button's next paint.
		m_marginX = x;
		m_marginY = y;
	}

	/**
	 * Initializes texts from XML format.
	 * <pre>
	 * <text align="NORTH">Caution</text>
	 * </pre>
	 * @param value is an XML string
	 */
	public void setValue(MultiTextImageButtonInterface button, Object value) {
		// Texts are cleared before parsing, so null or unparsable input leaves the button with no
		// texts, while images are kept.
		clearTexts(button);

		if (value == null)
			return;

		Element settings;
		try {
			settings = XmlUtils.parseString((String) value);
		} catch (IOException e) {
			logger.error("Invalid setValue() XML!", e);
			return;
		} catch (SAXException e) {
			logger.error("Invalid setValue() XML!", e);
			return;
		}

		// Only direct children of the root named text are read; whitespace, comments and other
		// elements are skipped.
		for (Node node : new NodeListIterable(settings.getChildNodes())) {
			if (!(node instanceof Element)
					|| !node.getNodeName().equals("text"))
				continue;

			Element element = (Element) node;

			// parse the align attribute
			String alignString = element.getAttribute("align");
			// The align value must match an Alignment constant name exactly, such as NORTH or
			// SOUTH_WEST.
			Alignment align = Alignment.valueOf(alignString);

			// parse the text
			String text = XmlUtils.getAttributeOrValue(element);

			// parse the optional color
			Color color = null;
			if (element.hasAttribute("color")) {
				try {
					// A colour that fails to parse is logged and the text is still added, drawn in
					// the default colour.
					color = ColorAdjust.htmlToColor(element.getAttribute("color"));
				} catch (NumberFormatException e) {
					logger.error("Button got wrong color format!", e);
				}
			}

			addText(align, color, null, null, text, button);
		}
	}

	public void paint(Graphics g, MultiTextImageButtonInterface button) {

		// The button's standard rendering is drawn only when it has an icon, and it goes first so
		// images and texts sit on top.
		if (button.getIcon() != null)
			button.paintButtonImage(g);

		Dimension size = button.getSize();

		for (MultiTextImageButtonInterface.ButtonImage image : m_imageList) {
			if (image.m_image == null)
				continue;

			int w = image.m_image.getIconWidth();
			int h = image.m_image.getIconHeight();

			// Horizontal positioning
			int x;
			// Example: on a 100-wide button a 20-wide CENTER image gets x = 40; with EAST and
			// marginX 5 it gets 100 - 20 - 5 = 75; WEST gets x = 5.
			if (image.m_alignment == Alignment.CENTER
					|| image.m_alignment == Alignment.NORTH
					|| image.m_alignment == Alignment.SOUTH
					) {
				x = (size.width / 2) - (w / 2);
			} else if (image.m_alignment == Alignment.NORTH_EAST
					|| image.m_alignment == Alignment.EAST
					|| image.m_alignment == Alignment.SOUTH_EAST) {
				x = size.width - w - m_marginX;
			} else {
				x = m_marginX;
			}

			// Vertical positioning
			int y;
			// Vertical placement mirrors it: CENTER, EAST and WEST are centred, the south row sits
			// marginY above the bottom, and the rest sit marginY below the top.
			if (image.m_alignment == Alignment.CENTER
					|| image.m_alignment == Alignment.EAST
					|| image.m_alignment == Alignment.WEST
					) {
				y = (size.height / 2) - (h / 2);
			} else if (image.m_alignment == Alignment.SOUTH_EAST
					|| image.m_alignment == Alignment.SOUTH
					|| image.m_alignment == Alignment.SOUTH_WEST) {
				y = size.height - h - m_marginY;
			} else {
				y = m_marginY;
			}

			// Optional offset
			if (image.m_offset != null) {
				x += image.m_offset.x;
				y += image.m_offset.y;
			}

			g.drawImage(image.m_image.getImage(), x, y, null);
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON); 

		// This is the default colour for every entry without its own: disabled texts are drawn
		// halfway between the foreground and the captured background.
		if (button.isEnabled())
			g2.setColor(button.getForeground());
		else
			g2.setColor(ColorAdjust.colorLerp(button.getForeground(), m_disabledColor, 0.5f));
		g2.setFont(button.getFont());

		for (MultiTextImageButtonInterface.ButtonText text : m_textList) {
			if (text.m_text == null)
				continue;

			Font oldFont = null;
			if (text.m_relativeSize != null) {
				oldFont = g2.getFont();
				// relativeSize is added in points, e.g. a 12pt font with 2f gives 14pt; the old
				// font is restored after this entry.
				g2.setFont(oldFont.deriveFont(oldFont.getSize2D() + text.m_relativeSize));
			}

			// Bounds are measured with the entry's final font, so alignment uses the size actually
			// drawn.
			Rectangle2D rect = g2.getFontMetrics().getStringBounds(text.m_text, g2);

			// Horizontal positioning
			int x;
			if (text.m_alignment == Alignment.CENTER
					|| text.m_alignment == Alignment.NORTH
					|| text.m_alignment == Alignment.SOUTH
					) {
				x = (size.width / 2) - ((int) rect.getWidth() / 2);
			} else if (text.m_alignment == Alignment.NORTH_EAST
					|| text.m_alignment == Alignment.EAST
					|| text.m_alignment == Alignment.SOUTH_EAST) {
				x = size.width - (int) rect.getWidth() - m_marginX;
			} else {
				x = m_marginX;
			}
			// String bounds are relative to the baseline, so subtracting their x and y turns the
			// aligned top-left corner into the drawString origin; e.g. top 10 with bounds y -12
			// gives baseline 22.
			x -= rect.getX();

			// Vertical positioning
			int y;
			if (text.m_alignment == Alignment.CENTER
					|| text.m_alignment == Alignment.EAST
					|| text.m_alignment == Alignment.WEST
					) {
				y = (size.height / 2) - ((int) rect.getHeight() / 2);
			} else if (text.m_alignment == Alignment.SOUTH_EAST
					|| text.m_alignment == Alignment.SOUTH
					|| text.m_alignment == Alignment.SOUTH_WEST) {
				y = size.height - (int) rect.getHeight() - m_marginY;
			} else {
				y = m_marginY;
			}
			y -= rect.getY();

			// The entry's colour is restored after drawing so it does not carry over to later
			// entries.
			Color defaultColor = null;
			if (text.m_color != null) {
				defaultColor = g2.getColor();
				g2.setColor(text.m_color);
			}

			// Optional offset
			if (text.m_offset != null) {
				x += text.m_offset.x;
				y += text.m_offset.y;
			}

			g2.drawString(text.m_text, x, y);

			if (defaultColor != null)
				g2.setColor(defaultColor);

			if (oldFont != null)
				g2.setFont(oldFont);
		}
	}

	// Member variables
	private int m_marginX; // horizontal text proximity to an image part
	/**
	 * Vertical distance from the top or bottom edge for non-centred images and texts.
	 */
	private int m_marginY;
	
	private List<MultiTextImageButtonInterface.ButtonText> m_textList; // list of text to draw
	private List<MultiTextImageButtonInterface.ButtonImage> m_imageList; // list of images to draw
    /**
     * Background captured at construction, used only to blend the disabled text colour.
     */
    private Color m_disabledColor;

	private static final Logger logger = LoggerFactory.instance().make();
	private static final long serialVersionUID = 6370290407374536753L;
}
