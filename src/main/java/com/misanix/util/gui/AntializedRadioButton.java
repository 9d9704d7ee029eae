/*
 * Switches on anti-aliasing on the Graphics it is given and then paints the radio button as usual,
 * so its text and icon are drawn with the hint set.
 */
package com.misanix.util.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JRadioButton;

/**
 * A radio button that paints its text and icon anti-aliased.
 */
public class AntializedRadioButton extends JRadioButton
{
    public AntializedRadioButton(String text, Icon icon)
    {
        super(text, icon);
    }

    public void paint(Graphics g)
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_ON);

        // The hint is set before super.paint and stays on the Graphics that was passed in.
        super.paint(g);
    }

    private static final long serialVersionUID = -4164380954623000937L;
}
