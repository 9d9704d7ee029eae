package com.misanix.util.gui;

import com.misanix.util.SettableComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Most methods mirror JComponent signatures, so a Swing button already implements them. The
 * painter can then work through this interface alone.
 */
public interface MultiTextImageButtonInterface extends SettableComponent {

        /**
         * Nine anchor positions on the button face.
         */
        public static enum Alignment {
                CENTER, NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST, EAST, WEST, NORTH, SOUTH
        }

        /**
         * A plain holder; the values are stored exactly as passed.
         */
        static public class ButtonImage {
                public Alignment m_alignment;
                public Point m_offset;
                public ImageIcon m_image;

                public ButtonImage(Alignment alignment, Point offset, ImageIcon image) {
                        m_alignment = alignment;
                        m_offset = offset;
                        m_image = image;
                }
        }

        /**
         * A plain holder. Null offset and null size have the meanings given on the constructor.
         */
        static public class ButtonText {
                public Alignment m_alignment;
                public Color m_color;
                public Float m_relativeSize;
                public Point m_offset;
                public String m_text;

                /**
                 * If the offset is null then the location is set to the standard alignement. If the relative size is
                 * null, the font is not re-sized, also the relative scale is independent of the button size.
                 */
                public ButtonText(Alignment alignment, Color color, Float relativeSize, Point offset, String str) {
                        m_alignment = alignment;
                        m_color = color;
                        m_relativeSize = relativeSize;
                        m_offset = offset;
                        m_text = str;
                }
        }

        /**
         * For some reason the button doesn't register a standard size, so we need a method that says whats our size.
         */
        public abstract Dimension getSize();

        /**
         * Paints just the image directly on the component and is used by the MultiTextImage object's paint() method. If
         * the button uses a caching mechanism to cache its image, the cache needs to be updated each time this method
         * is called.
         */
        abstract void paintButtonImage(Graphics g);
        
        /**
         * Declared so the painter can reach these component methods through this interface.
         * JComponent's inherited methods implement them.
         */
        public abstract void repaint();

        public abstract boolean isEnabled();

        public abstract Color getForeground();

        public abstract Color getBackground();

        public abstract Font getFont();

        public abstract Icon getIcon();

        /* MULTITEXT & MULTIIMAGE FUNCTIONS */

        /**
         * Adds text to show on the button at the specific alignment.
         */
        public abstract void addText(Alignment alignment, String text);

        /**
         * Adds text to show on the button at the specific alignment using the specific color and font scaling and
         * offset from the standard location.
         */
        public abstract void addText(Alignment alignment, Color color, Float scaleFont, Point offset, String text);

        /**
         * Change the nth text index to the new value provided. Changes only the text of an already existing
         * MultiTextImageButton.addText(...) text. If texts have changed positions, int index is also changed correctly.
         * If text position cannot be found, please call the repaint() method manually yourself.
         */
        public abstract void changeText(int index, String text);

        /**
         * Sets the chosen text with alignment of CENTER.
         */
        public abstract void setText(String text);

        /**
         * Indexes passed to getMultiText and changeText are taken in this count's range.
         */
        public abstract int getMultiTextCount();

        public abstract String getMultiText(int index);

        /**
         * Clears all text around the button.
         */
        public abstract void clearTexts();

        /**
         * Adds an image with a specfic offset from the alignement.
         */
        public abstract void addImage(Alignment alignment, Point offset, ImageIcon image);

        public abstract void changeImage(int index, ImageIcon image);

        /**
         * Indexes are taken in the range given by getMultiImageCount.
         */
        public abstract ImageIcon getMultiImage(int index);

        public abstract int getMultiImageCount();

        /**
         * Clears all images around the button.
         */
        public abstract void clearImages();
        
        /**
         * Sets an additinoal margin from where the image should begin drawing (usually 0,0 but for a cache, you may
         * have a corner to indicate what the image size is). Note that this does not effect the size of the component
         * (the buttons are considered to be fixed size). One should add a multiply of 24 pixels to keep buttons
         * oriented. marginX and marginY are +/- position of where the image should be placed. For a negative marginX,
         * the image would be placed <marginX> to the left of the button position and to the same offset for marginY. In
         * most cases you would only add a margin to the top left and so no offset will be negative.
         */
        public abstract void setMargin(int marginX, int marginY);
}
