/*
 * Lays out fixed-size panels in a 400 by 300 FlexiblePanel with each FlexibleLayout placement,
 * then checks the exact bounds and the preferred sizes. Relative placements use another child's
 * bounds as their anchor, so the layout must resolve anchors whatever order the children were
 * added in. The append helpers chain each new child to the one added before it.
 */
package com.misanix.util.gui;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import org.junit.Test;

public class FlexibleLayoutTest
{
    private static JPanel box(int w, int h)
    {
        JPanel box = new JPanel();
        box.setPreferredSize(new Dimension(w, h));
        return box;
    }

    private static FlexiblePanel parent()
    {
        FlexiblePanel panel = new FlexiblePanel();
        panel.setSize(400, 300);
        return panel;
    }

    @Test
    public void placements()
    {
        FlexiblePanel panel = parent();
        JPanel absolute = box(50, 20), farEdge = box(50, 20), scaled = box(50, 20), anchored = box(50, 20),
                square = box(50, 20), percent = box(100, 40), relative = box(30, 10), grid = box(30, 10);
        // Added in an order where relative children come before their anchors' positions are set.
        panel.add(grid, new FlexibleLayout.PlacementRelativeGridPixels(relative, 1, 1, -1, 0, 2, 3));
        panel.add(relative, new FlexibleLayout.PlacementRelativePixels(absolute, 5, 6));
        panel.add(absolute, new FlexibleLayout.PlacementAbsolutePixels(false, 10, 20));
        // Negative offsets count from the far edges: 400 - 60 = 340 and 300 - 30 = 270.
        panel.add(farEdge, new FlexibleLayout.PlacementAbsolutePixels(false, -60, -30));
        // With true the child stretches to keep 20 pixels on the left and right and 10 at top and
        // bottom, giving 360 by 280.
        panel.add(scaled, new FlexibleLayout.PlacementAbsolutePixels(true, 20, 10));
        panel.add(anchored, new FlexibleLayout.PlacementAbsolutePixelsAnchor(10, 10, 20, -100));
        // The final true makes the child square, so its width takes the height of 100.
        panel.add(square, new FlexibleLayout.PlacementAbsolutePixelsAnchor(0, 0, 0, -100, true));
        // x is 0.5 of 400 plus -0.5 of the child's width 100 plus 1 pixel, 200 - 50 + 1 = 151; y
        // is 150 - 20 + 2 = 132.
        panel.add(percent, new FlexibleLayout.PlacementPercent(false, 0.5f, 0.5f, -0.5f, -0.5f, 1, 2));
        panel.doLayout();

        assertEquals(new Rectangle(10, 20, 50, 20), absolute.getBounds());
        assertEquals(new Rectangle(340, 270, 50, 20), farEdge.getBounds());
        assertEquals(new Rectangle(20, 10, 360, 280), scaled.getBounds());
        assertEquals(new Rectangle(10, 10, 369, 100), anchored.getBounds());
        assertEquals(new Rectangle(0, 0, 100, 100), square.getBounds());
        assertEquals(new Rectangle(151, 132, 100, 40), percent.getBounds());
        // relative sits 5, 6 from absolute's corner at 10, 20.
        assertEquals(new Rectangle(15, 26, 30, 10), relative.getBounds());
        // grid is relative's position, plus 1 times relative's size, plus -1 and 0 times its own
        // size, plus the pixel offset: x = 15 + 30 - 30 + 2 = 17, y = 26 + 10 + 0 + 3 = 39.
        assertEquals(new Rectangle(17, 39, 30, 10), grid.getBounds());
    }

    @Test
    public void preferredSizeSpansTheChildrenWithMirroredMargins()
    {
        FlexiblePanel panel = parent();
        panel.add(box(50, 20), new FlexibleLayout.PlacementAbsolutePixels(false, 10, 10));
        panel.add(box(30, 10), new FlexibleLayout.PlacementAbsolutePixels(false, 5, 40));
        // Width 65 is the rightmost edge 60 plus the smallest left offset 5, and height 60 is the
        // lowest edge 50 plus the smallest top offset 10, so the space before the children is
        // mirrored after them.
        assertEquals(new Dimension(55 + 10, 40 + 20), panel.getPreferredSize());

        FlexiblePanel withPercent = parent();
        withPercent.add(box(70, 20), new FlexibleLayout.PlacementPercent(false, 0.5f, 0.5f, 0, 0, 0, 0));
        withPercent.add(box(30, 50), null);
        // The percent-placed child and the unconstrained one count only by their sizes, giving the
        // wider width, 70, and the taller height, 50.
        assertEquals(new Dimension(70, 50), withPercent.getPreferredSize());
    }

    @Test
    public void appendHelpersChainEachChildToThePreviousOne()
    {
        FlexiblePanel panel = parent();
        JPanel first = box(40, 20), second = box(30, 10), third = box(30, 10);
        panel.appendFlexibleTopLeftMargin(first, 1, 1, 0, 0, 7, 8);
        // second goes to the right of first: 7 + 40 + 5 = 52, with y unchanged at 8.
        panel.appendFlexible(second, 1f, 0f, 5, 0);
        // third moves by its own width and by second's height: x = 52 + 30 = 82, y = 8 + 10 + 2 =
        // 20.
        panel.appendFlexible(third, 0f, 1f, 1f, 0f, 0, 2);
        panel.doLayout();
        assertEquals(new Rectangle(7, 8, 40, 20), first.getBounds());
        assertEquals(new Rectangle(52, 8, 30, 10), second.getBounds());
        assertEquals(new Rectangle(82, 20, 30, 10), third.getBounds());

        FlexiblePanel topLeft = parent();
        JPanel a = box(40, 20);
        topLeft.appendFlexibleTopLeft(a, 1, 1, 9, 9);
        topLeft.doLayout();
        // With no previous child, the first appended one lands at the origin; the numbers given do
        // not move it.
        assertEquals(new Rectangle(0, 0, 40, 20), a.getBounds());
    }
}
