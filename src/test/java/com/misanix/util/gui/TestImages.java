/*
 * Serves as both image loader and button loader for the GUI tests. It hands out solid colour
 * blocks whose pixels can be matched to a known colour, and buttons that carry only a name and a
 * size.
 */
package com.misanix.util.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The caller's image loaders for the GUI tests: each image is a solid block whose description is
 * its id and state; ids starting with "missing" are not found, and "plain" ids have no selected
 * ("s", "rs") images.
 */
public class TestImages implements ImageLoader, ImageButtonLoader
{
    /**
     * Size of every block that loadImage returns.
     */
    public static final int WIDTH = 20, HEIGHT = 10;

    public static void useMetal() throws Exception
    {
        UIManager.setLookAndFeel(new MetalLookAndFeel());
    }

    /**
     * An ARGB image filled completely with one colour; the description lets a test tell which id
     * and state produced an icon.
     */
    public static ImageIcon block(int width, int height, Color color, String description)
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return new ImageIcon(image, description);
    }

    public ImageIcon loadImage(String fileName)
    {
        // Looks up the name as an id with an empty state, which never ends in "s", so "plain"
        // names still load.
        return loadImage(fileName, "", true);
    }

    public ImageIcon loadImage(String id, String state, boolean fileSystemPrefered)
    {
        if (id.startsWith("missing") || (id.startsWith("plain") && state.endsWith("s")))
        {
            return null;
        }
        return block(WIDTH, HEIGHT, Color.BLUE, id + state);
    }

    public JButton loadButton(String imageName)
    {
        // The image name becomes the component name, so tests can pick out a button by it; the
        // size is fixed at 15 by 15.
        JButton button = new JButton();
        button.setName(imageName);
        button.setPreferredSize(new java.awt.Dimension(15, 15));
        return button;
    }
}
