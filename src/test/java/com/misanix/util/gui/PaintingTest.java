/*
 * Paints components of this package into off-screen images and checks single pixels or pixel
 * counts, so each test fixes where a component draws its shapes, texts and images, and in which
 * colours. A test sizes the component, lays it out if it has children, paints it over a known
 * background with paint, and samples the image with at or count. Metal is set before every test,
 * so the same UI delegates paint on every platform.
 */
package com.misanix.util.gui;

import static org.junit.Assert.*;

import com.misanix.util.GUICreateHelp;
import com.misanix.util.gui.MultiTextImageButtonInterface.Alignment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ImageIcon;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Test;

public class PaintingTest
{
    @Before
    public void metal() throws Exception
    {
        TestImages.useMetal();
    }

    /**
     * Filling first makes every pixel the component leaves alone read back as the background. The
     * component needs a non-zero size, since BufferedImage throws IllegalArgumentException for a
     * zero width or height.
     */
    private static BufferedImage paint(Component c, Color background)
    {
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        c.paint(g);
        g.dispose();
        return image;
    }

    private static Color at(BufferedImage image, int x, int y)
    {
        return new Color(image.getRGB(x, y));
    }

    /** Counts the pixels of a colour in a rectangle. */
    private static int count(BufferedImage image, Rectangle r, Color color)
    {
        // Compares packed ARGB values of an opaque image. The rectangle must lie inside the image,
        // since getRGB throws for coordinates outside it; an empty rectangle gives 0.
        int n = 0;
        for (int x = r.x; x < r.x + r.width; x++)
        {
            for (int y = r.y; y < r.y + r.height; y++)
            {
                n += image.getRGB(x, y) == color.getRGB() ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * A see-through child with only a preferred size, so every coloured pixel in the tests comes
     * from the container alone.
     */
    private static JPanel clear(int w, int h)
    {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setPreferredSize(new Dimension(w, h));
        return panel;
    }

    @Test
    public void contourPanelFillsAndOutlinesAStepAroundItsChildren()
    {
        // The checks trace a 5-pixel margin around each child. The upper child spans x 20 to 119
        // and y 10 to 39, giving outline columns 15 and 124. The lower child spans x 40 to 79 and
        // y 50 to 69, giving column 35 and bottom row 74. Fill lies inside the outline and the
        // white background outside it, and the black from paint never shows.
        ContourPanel panel = new ContourPanel(5, 5, true);
        panel.setSize(200, 100);
        panel.setBackground(Color.WHITE);
        panel.setForeground(Color.RED);
        panel.setFill(Color.GREEN);
        // The lower child is added first; the outline still starts at the top row.
        panel.add(clear(40, 20), new FlexibleLayout.PlacementAbsolutePixels(false, 40, 50));
        panel.add(clear(100, 30), new FlexibleLayout.PlacementAbsolutePixels(false, 20, 10));
        // Nothing validates the panel, so without this call the children keep zero bounds and
        // there is nothing to outline.
        panel.doLayout();
        BufferedImage image = paint(panel, Color.BLACK);

        assertEquals(Color.RED, at(image, 15, 20));
        assertEquals(Color.GREEN, at(image, 17, 20));
        assertEquals(Color.RED, at(image, 124, 20));
        assertEquals(Color.WHITE, at(image, 10, 20));
        assertEquals(Color.RED, at(image, 35, 60));
        assertEquals(Color.GREEN, at(image, 50, 60));
        assertEquals(Color.WHITE, at(image, 20, 60));
        assertEquals(Color.RED, at(image, 50, 74));
        assertEquals(Color.WHITE, at(image, 50, 80));
    }

    @Test
    public void gradientPanelPaintsItsGradientAndLine()
    {
        // In 40 rows the top variant shows the background colour at row 0 and the border line at
        // row 39. Row 38 lies 0.8 of the way from the background to the fill colour, within 3 per
        // channel. The bottom variant puts the border line at row 0 and ends near the background.
        GradientPanel top = new GradientPanel(true);
        top.setSize(50, 40);
        BufferedImage image = paint(top, Color.MAGENTA);
        assertEquals(GUICreateHelp.getBackgroundColor(), at(image, 10, 0));
        assertEquals(GUICreateHelp.getMainGroupBorderColor(), at(image, 10, 39));
        assertNear(ColorAdjust.colorLerp(GUICreateHelp.getBackgroundColor(), GUICreateHelp.getMainGroupFillColor(), 0.8f),
                at(image, 10, 38));

        GradientPanel bottom = new GradientPanel(false);
        bottom.setSize(50, 40);
        BufferedImage up = paint(bottom, Color.MAGENTA);
        assertEquals(GUICreateHelp.getMainGroupBorderColor(), at(up, 10, 0));
        assertNear(GUICreateHelp.getBackgroundColor(), at(up, 10, 39));
    }

    private static void assertNear(Color expected, Color actual)
    {
        assertTrue(expected + " ~ " + actual, Math.abs(expected.getRed() - actual.getRed()) <= 3
                && Math.abs(expected.getGreen() - actual.getGreen()) <= 3
                && Math.abs(expected.getBlue() - actual.getBlue()) <= 3);
    }

    @Test
    public void multiTextButtonPaintsTextsAndImagesAtTheirAlignments()
    {
        // The expected rectangles put the 10 by 10 south-east block at x 100, y 45. The 6 by 6
        // west block sits at y 27, which is (60 - 6) / 2, and at x 12, moved right by the 2 of its
        // Point offset. Red text may appear only in the left part and blue text only below row 25.
        MultiTextImageButton button = GUICreateHelp.createTransparentTextButton();
        button.setSize(120, 60);
        button.addText(Alignment.NORTH_WEST, Color.RED, null, null, "Ab");
        button.addText(Alignment.SOUTH, Color.BLUE, 4f, new Point(0, 0), "Cd");
        button.addImage(Alignment.SOUTH_EAST, null, TestImages.block(10, 10, Color.GREEN, "img"));
        button.addImage(Alignment.WEST, new Point(2, 0), TestImages.block(6, 6, Color.ORANGE, "img2"));
        BufferedImage image = paint(button, Color.WHITE);

        assertEquals(100, count(image, new Rectangle(100, 45, 10, 10), Color.GREEN));
        assertEquals(36, count(image, new Rectangle(12, 27, 6, 6), Color.ORANGE));
        assertTrue(count(image, new Rectangle(10, 0, 30, 25), Color.RED) > 0);
        assertEquals(0, count(image, new Rectangle(60, 0, 60, 60), Color.RED));
        assertTrue(count(image, new Rectangle(40, 30, 40, 30), Color.BLUE) > 0);
        assertEquals(0, count(image, new Rectangle(0, 0, 120, 25), Color.BLUE));

        // Painted over its own background, the count drops below 120 * 60 = 7200 only if the
        // disabled text is drawn on top.
        MultiTextImageButton disabled = GUICreateHelp.createTransparentTextButton();
        disabled.setSize(120, 60);
        disabled.addText(Alignment.CENTER, "Off");
        disabled.setEnabled(false);
        Rectangle all = new Rectangle(0, 0, 120, 60);
        assertTrue(count(paint(disabled, disabled.getBackground()), all, disabled.getBackground()) < 120 * 60);
    }

    @Test
    public void multiTextButtonTakesItsTextsFromXml()
    {
        // setValue drops the earlier "old" text and reads only text elements, taking the string
        // from the content or the value attribute. The color attribute makes Caution red, so red
        // appears in the upper middle and nowhere in the lower half.
        MultiTextImageButton button = GUICreateHelp.createTransparentTextButton();
        button.addText(Alignment.CENTER, "old");
        button.setValue("<settings><text align=\"NORTH\" color=\"#ff0000\">Caution</text>"
                + "<other/><text align=\"SOUTH_EAST\" value=\"Go\"/></settings>");
        assertEquals(2, button.getMultiTextCount());
        assertEquals("Caution", button.getMultiText(0));
        assertEquals("Go", button.getMultiText(1));
        button.setSize(160, 60);
        BufferedImage image = paint(button, Color.WHITE);
        assertTrue(count(image, new Rectangle(40, 0, 80, 25), Color.RED) > 0);
        assertEquals(0, count(image, new Rectangle(0, 30, 160, 30), Color.RED));

        try
        {
            button.setValue("<settings><text align=\"NORTH\">a</text><text align=\"NOWHERE\">x</text></settings>");
            fail();
        } catch (IllegalArgumentException e)
        {
            // The text parsed before the bad alignment stays in place, so the count is 1.
            assertEquals(1, button.getMultiTextCount());
        }
    }

    @Test
    public void niftyTableShowsTheSelectColumnAndPaintsRowBackgrounds()
    {
        DefaultTableModel data = new DefaultTableModel(new Object[][] { { "a", "1" }, { "b", "2" }, { "c", "3" } },
                new Object[] { "Name", "Value" });
        TableColumnModifierModel model = new TableColumnModifierModel(data);
        NiftyTable table = new NiftyTable(3, model);
        GUICreateHelp.tableAppendSelectButton(table, "Pick", new JButton("x"), null);
        assertEquals(3, table.getColumnCount());
        assertEquals("Pick", table.getColumnName(2));
        assertEquals(TableModelCellInformant.class, model.getColumnClass(2));
        assertTrue(model.isCellEditable(0, 2));
        assertFalse(model.isCellEditable(0, 0));
        assertEquals("Value", table.getColumnName(1));

        // An extra column in front: the next column's header is that of the values it shows.
        TableColumnModifierModel front = new TableColumnModifierModel(new DefaultTableModel(
                new Object[][] { { "a", "1" } }, new Object[] { "Name", "Value" }));
        front.insertColumn(0, "Pick", new TableModelCellInformant());
        assertEquals("1", front.getValueAt(0, 1));
        assertEquals("Value", front.getColumnName(1));
        // Over any other model the extra columns are virtual: extras at 1, 4 and 5 put column 3 at 6.
        TableColumnModifierModel virtual = new TableColumnModifierModel(new javax.swing.table.AbstractTableModel()
        {
            public int getRowCount()
            {
                return 1;
            }

            public int getColumnCount()
            {
                return 4;
            }

            public Object getValueAt(int row, int column)
            {
                return "m" + column;
            }
        });
        // Each index counts in the layout left by the earlier inserts. The columns go m0 E m1 m2
        // m3, then m0 E m1 m2 E m3, then m0 E m1 m2 E E m3, so column 6 shows m3. It takes the
        // name D, the AbstractTableModel default for index 3.
        for (int index : new int[] { 1, 4, 5 })
        {
            virtual.insertColumn(index, "extra", new TableModelCellInformant());
        }
        assertEquals("m3", virtual.getValueAt(0, 6));
        assertEquals("D", virtual.getColumnName(6));

        // The row goes into the DefaultTableModel beneath the wrapper, so the data and the table
        // both count 4 rows, with z first.
        model.insertRow(0, new Vector<Object>(java.util.Arrays.asList("z", "0")));
        assertEquals(4, data.getRowCount());
        assertEquals(4, table.getRowCount());
        assertEquals("z", table.getValueAt(0, 0));

        // The samples take the middle of 41-pixel rows, y = row * 41 + 20. Rows alternate between
        // the background and the odd-line colour, and the selected row 2 shows the selection
        // colour. At x 250, beyond the fill width of 200, odd row 1 shows the plain background.
        table.setSize(300, 4 * 41);
        table.doLayout();
        table.setRowSelectionInterval(2, 2);
        table.setBackgroundFillWidth(200);
        BufferedImage image = paint(table, Color.MAGENTA);
        assertEquals(table.getBackground(), at(image, 3, 20));
        assertEquals(table.getOddLineColor(), at(image, 3, 41 + 20));
        assertEquals(table.getSelectionBackground(), at(image, 3, 2 * 41 + 20));
        assertEquals(table.getOddLineColor(), at(image, 3, 3 * 41 + 20));
        assertEquals(table.getBackground(), at(image, 250, 41 + 20));
        assertNotEquals(table.getBackground(), table.getOddLineColor());
        assertNotEquals(table.getBackground(), table.getSelectionBackground());
    }

    @Test
    public void horizontalThumbFillsBetweenItsCaps()
    {
        // Images whose id ends in _h are 6 by 15 blocks, green for gradient ids and red otherwise;
        // all other images are blue 15 by 6 blocks, so each part of a thumb is told apart by
        // colour.
        TestImages caps = new TestImages()
        {
            public ImageIcon loadImage(String id, String state, boolean fs)
            {
                return id.endsWith("_h")
                        ? TestImages.block(6, 15, id.contains("gradient") ? Color.GREEN : Color.RED, id)
                        : TestImages.block(15, 6, Color.BLUE, id);
            }
        };
        NiftyScrollBarUI ui = GUICreateHelp.createScrollBarUI(caps, caps);
        JScrollPane pane = GUICreateHelp.createSubGroupScrollPanel(3, ui, clear(1000, 1000));
        assertSame(ui, pane.getHorizontalScrollBar().getUI());
        assertSame(ui, pane.getVerticalScrollBar().getUI());

        JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL);
        bar.setUI(ui);
        assertEquals("scrollbar_left", ((JButton) bar.getComponent(1)).getName());
        assertEquals("scrollbar_right", ((JButton) bar.getComponent(0)).getName());
        BufferedImage image = new BufferedImage(100, 15, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.MAGENTA);
        g.fillRect(0, 0, 100, 15);
        // On a magenta strip 100 pixels wide, the 6-wide caps show red at x 3 and 95. Every pixel
        // from x 6 to 92 must be green or red, so no magenta gap may remain.
        ui.paintThumb(g, bar, new Rectangle(0, 0, 100, 15));
        assertEquals(Color.RED, at(image, 3, 7));
        for (int x = 6; x < 93; x++)
        {
            Color c = at(image, x, 7);
            assertTrue("x=" + x + " " + c, c.equals(Color.GREEN) || c.equals(Color.RED));
        }
        assertEquals(Color.RED, at(image, 95, 7));
    }

    @Test
    public void cleanTabbedPanePlacesItsTabs()
    {
        JTabbedPane right = new JTabbedPane();
        right.setUI(new CleanTabbedPaneUI(CleanTabbedPaneUI.Layout.LEFT_AND_RIGHT));
        JTabbedPane center = new JTabbedPane();
        CleanTabbedPaneUI centerUi = new CleanTabbedPaneUI(CleanTabbedPaneUI.Layout.CENTER, 100);
        center.setUI(centerUi);
        for (String title : new String[] { "One", "Two", "Three", "Four" })
        {
            right.addTab(title, new JPanel());
            center.addTab(title, new JPanel());
        }
        right.setSize(600, 200);
        center.setSize(600, 200);
        right.doLayout();
        center.doLayout();

        // Every tab is 112 wide. The last tab starts at 600 - 112 + 3 = 491 and the third at 491 -
        // 3 - 112 - 1 + 4 = 379, so these sit at the right edge while the first stays near the
        // left.
        assertEquals(112, right.getBoundsAt(0).width);
        assertEquals(600 - 112 + 3, right.getBoundsAt(3).x);
        assertEquals(right.getBoundsAt(3).x - 3 - 112 - 1 + 4, right.getBoundsAt(2).x);
        assertTrue(right.getBoundsAt(0).x < 10);

        Rectangle first = center.getBoundsAt(0), last = center.getBoundsAt(3);
        // Centred tabs take the fixed width of 100, and the gap left of the first tab, minus 2,
        // equals the gap after the last tab within 1 pixel.
        assertEquals(100, first.width);
        assertEquals(first.x - 2, 600 - (last.x + last.width), 1);

        BufferedImage image = paint(right, Color.WHITE);
        Rectangle selected = right.getBoundsAt(0);
        // The selected tab shows the background colour just above its lower edge, while an
        // unselected tab is filled with the group fill colour.
        assertEquals(GUICreateHelp.getBackgroundColor(), at(image, selected.x + 5, selected.y + selected.height - 2));
        Rectangle other = right.getBoundsAt(1);
        assertEquals(GUICreateHelp.getMainGroupFillColor(), at(image, other.x + 5, other.y + 5));
    }

    @Test
    public void colorAdjust()
    {
        // Each channel moves 0.3 of the way: red is 200 + 0.3 * (100 - 200) = 170, and blue is 0.3
        // * 100 = 30. colorToHtml writes upper-case hex without a #, and htmlToColor throws
        // NumberFormatException for a colour name.
        assertEquals(new Color(170, 0, 30), ColorAdjust.colorLerp(new Color(200, 0, 0), new Color(100, 0, 100), 0.3f));
        assertEquals("FF0010", ColorAdjust.colorToHtml(new Color(255, 0, 16)));
        assertEquals(new Color(0, 255, 0), ColorAdjust.htmlToColor("#00ff00"));
        try
        {
            ColorAdjust.htmlToColor("green");
            fail();
        } catch (NumberFormatException expected)
        {
        }
    }

    @Test
    public void jEditConverterBuildsItsHtmlPane() throws Exception
    {
        // The %s slot takes an optional bg_color element, so the same document converts once
        // without a background and once with one. The plain text lists headings and items in
        // order, with an item's href after its text.
        String body = "<doc><body><h_color value=\"0000ff\"/><li_color value=\"00ff00\"/>%s"
                + "<h1 value=\"Title\"/><li value=\"Item one\" href=\"http://x\"/><br/><h2 value=\"Sub\"/>"
                + "<li value=\"Item two\"/></body></doc>";
        javax.swing.JEditorPane plain = XmlToJEditConverter.convert(
                com.misanix.util.xml.XmlUtils.parseString(String.format(body, "")));
        String text = plain.getDocument().getText(0, plain.getDocument().getLength());
        assertTrue(text, text.matches("(?s)\\s*Title\\s+Item one\\s+http://x\\s+Sub\\s+Item two\\s*"));
        String html = plain.getText();
        assertTrue(html, html.contains("<b>Title</b>"));
        assertTrue(html, html.contains("#0000ff"));

        javax.swing.JEditorPane coloured = XmlToJEditConverter.convert(com.misanix.util.xml.XmlUtils.parseString(
                String.format(body, "<bg_color value=\"ffeecc\"/>")));
        assertEquals(new Color(0xffeecc), coloured.getBackground());
        assertNotEquals(new Color(0xffeecc), plain.getBackground());
    }
}
