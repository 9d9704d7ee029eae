package com.misanix.util.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button that shows several texts and images around its face; painting is delegated to a
 * {@link MultiTextImagePainter}.
 */
public class MultiTextImageButton extends JButton implements MultiTextImageButtonInterface {

        /**
         * Only stored and returned; painting does not use it.
         */
        private Object m_UserObject = null;
        private MultiTextImagePainter m_painter;

        private static final long serialVersionUID = 6370290407374536753L;

        public MultiTextImageButton(int textMarginX, int textMarginY) {
                // The painter keeps this button. Each call below passes the button again so the
                // painter can draw and repaint it.
                m_painter = new MultiTextImagePainter(textMarginX, textMarginY, this);
        }

        /**
         * Adds text to show on the button at the specific alignment.
         */
        @Override
        public void addText(Alignment alignment, String text) {
                m_painter.addText(alignment, text, this);
        }

        /**
         * Adds text to show on the button at the specific alignment using the spefific color and font scaling and
         * offset from the standard location.
         */
        @Override
        public void addText(Alignment alignment, Color color, Float scaleFont, Point offset, String text) {
                m_painter.addText(alignment, color, scaleFont, offset, text, this);
        }

        /**
         * Change the nth text index to the new value provided. Changes only the text of an already existing
         * MultiTextImageButton.addText(...) text. If texts have changed positions, int index is also changed correctly.
         * If text position cannot be found, please call the repaint() method manually yourself.
         */
        @Override
        public void changeText(int index, String text) {
                m_painter.changeText(index, text, this);
        }

        /**
         * Sets the chosen text with alignment of CENTER.
         */
        @Override
        public void setText(String text) {
                // This routes to the painter instead of JButton's own label.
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

        /**
         * Clears all text around the button.
         */
        @Override
        public void clearTexts() {
                m_painter.clearTexts(this);
        }

        /**
         * Adds an image with a specfic offset from the alignement.
         */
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
                // just show the button
                super.paint(g);
        }

        @Override
        public void setValue(Object value) {
                m_painter.setValue(this, value);
        }

        @Override
        public void paint(Graphics g) {
                // All drawing goes through the painter, which uses paintButtonImage for the plain
                // button face.
                m_painter.paint(g, this);
        }

        public void setUserObject(Object obj) {
                m_UserObject = obj;
        }

        public Object getUserObject() {
                return m_UserObject;
        }

}
