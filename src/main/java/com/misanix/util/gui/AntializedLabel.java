/*
 * Sets the anti-aliasing hint on the Graphics it is given and then paints the label as usual. The
 * two constructors pass the text and the alignment straight to JLabel.
 */
package com.misanix.util.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

/**
 * A label that paints its text anti-aliased.
 */
public class AntializedLabel extends JLabel
{
    public AntializedLabel(String text)
    {
        super(text);
    }

    public AntializedLabel(String text, int horizontalAlignment)
    {
        super(text, horizontalAlignment);
    }

    /**
     * The cast expects the Graphics2D that Swing passes to paint. The hint stays set on that
     * Graphics after super.paint returns.
     */
    public void paint(Graphics g)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_ON);

        super.paint(g);
    }

    private static final long serialVersionUID = 2930524791185365077L;
}
