package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Creates a JPanel with a vertical gradient backround. You may optionally control whether the gradient applies to the
 * top or bottom or the panel. If the top is selected, lighter colors will tend to be up top, if the bottom is selected,
 * lighter colors will be below. A thin line is also painted at the top or the bottom to separate the gradient area from
 * non-gradient areas.
 */
public class GradientPanel extends FlexiblePanel {

        // true for top, false for bottom
        private boolean m_topDown;
        /**
         * Cached paint. m_lastHeight is the height it was built for; width changes never rebuild
         * it.
         */
        private GradientPaint m_gradient;
        private int m_lastHeight;
        private Color m_borderColor;
        private static final long serialVersionUID = 1016306375443682188L;

        /**
         * Creates a JPanel with a vertical gradient backround.
         * 
         * @param topDown
         *                true => for lighter colors specified by the {@link #createGradient()} method located at
         *                the top of the panel; false => lighter colors specified at the bottom
         */
        public GradientPanel(boolean topDown) {
                super();
                m_topDown = topDown;
                // A null cache together with height 0 forces creation at the first positive
                // height.
                m_lastHeight = 0;
                m_borderColor = GUICreateHelp.getMainGroupBorderColor();
        }

        @Override
        public void paintComponent(Graphics g) {
                // The superclass is not called, so the normal background is not painted. If no
                // gradient exists yet, nothing is drawn at all.
                GradientPaint painter = createGradient();
                if (painter != null) {
                        Graphics2D g2d = (Graphics2D) g;
                        g2d.setPaint(painter);
                        // Only the size is used; the fill uses local coordinates from 0,0.
                        Rectangle bounds = this.getBounds();
                        g.fillRect(0, 0, bounds.width, bounds.height);
                        g.setColor(m_borderColor);
                        // add a line to indicate the start of the ground
                        if (m_topDown)
                                g.drawLine(0, bounds.height - 1, bounds.width - 1, bounds.height - 1);
                        else
                                g.drawLine(0, 0, bounds.width - 1, 0);
                }
        }

        /**
         * Creates the gradient paint, cached for the current height.
         */
        private GradientPaint createGradient() {
                // only recreate the paint if the height changes or we haven't created a gradient yet
                if (m_gradient == null || m_lastHeight != getHeight()) {
                        // don't allow a creation of a paint of zero height!!!!!
                        if (getHeight() <= 0)
                                return m_gradient;
                        m_lastHeight = getHeight();
                        if (m_topDown)
                                m_gradient = GUICreateHelp.createGradient(getHeight());
                        else
                                // bottom up is just top down, but reversed!
                                m_gradient = GUICreateHelp.createGradient(-getHeight());
                }
                // Null until the panel has had a positive height at least once.
                return m_gradient;
        }
}
