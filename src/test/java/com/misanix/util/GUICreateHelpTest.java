/*
 * Checks the GUICreateHelp factories by building components and reading back their layout, fonts,
 * colours, icons and pixels, without showing a window. Factories that load images take the images
 * field as their image source. description() reports which image name each icon state received,
 * and TestImages.block makes plain coloured icons for the scaling and fading checks. Layout is
 * forced with setSize and doLayout. Painting goes into BufferedImage graphics, so pixels and
 * rendering hints can be inspected.
 */
package com.misanix.util;

import static org.junit.Assert.*;

import com.misanix.util.gui.AntializedLabel;
import com.misanix.util.gui.AntializedRadioButton;
import com.misanix.util.gui.ContourPanel;
import com.misanix.util.gui.FlexiblePanel;
import com.misanix.util.gui.MultiTextImageButton;
import com.misanix.util.gui.MultiTextImageButtonInterface.Alignment;
import com.misanix.util.gui.MultiTextImageToggleButton;
import com.misanix.util.gui.NiftyMultilineLabel;
import com.misanix.util.gui.NiftySliderUI;
import com.misanix.util.gui.TestImages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.junit.Before;
import org.junit.Test;

public class GUICreateHelpTest
{
    /**
     * The image source passed to every factory that loads images by name; a name it lacks, such as
     * "missing", drives the failure paths.
     */
    private final TestImages images = new TestImages();

    @Before
    public void metal() throws Exception
    {
        TestImages.useMetal();
    }

    private static String description(javax.swing.Icon icon)
    {
        // The icons are expected to be ImageIcons. Their description is compared with the name of
        // the image each state was loaded under, such as "okp" for the pressed state of "ok".
        return ((ImageIcon) icon).getDescription();
    }

    @Test
    public void mainGroupTitlePanelPutsTheComponentUnderItsTitle()
    {
        JPanel content = GUICreateHelp.setFixedSize(new JPanel(), 80, 30);
        FlexiblePanel panel = GUICreateHelp.createMainGroupTitlePanel("Title", content);
        panel.setSize(300, 200);
        panel.doLayout();
        JLabel title = (JLabel) panel.getComponent(0);
        assertTrue(title instanceof AntializedLabel);
        assertEquals("Title", title.getText());
        assertEquals(UIManager.getFont("TitledBorder.font"), title.getFont());
        assertFalse(panel.isOpaque());
        assertEquals(0, content.getX());
        // The content starts at the left edge, one title height plus the sub-group margin down,
        // and keeps the 80 x 30 size that setFixedSize gave it.
        assertEquals(title.getPreferredSize().height + GUICreateHelp.getSubGroupMargin(), content.getY());
        assertEquals(new Dimension(80, 30), content.getSize());
    }

    @Test
    public void subGroupPanelsUseTheSubGroupLook()
    {
        FlexiblePanel panel = GUICreateHelp.createSubGroupTitlePanel("Sub", new JPanel());
        assertEquals(GUICreateHelp.getMainGroupFillColor(), panel.getBackground());
        assertEquals(UIManager.getFont("MenuItem.font"), panel.getComponent(0).getFont());

        ContourPanel contour = GUICreateHelp.createSubGroupContourTitlePanel("Contour");
        contour.setSize(200, 100);
        contour.doLayout();
        JLabel label = (JLabel) contour.getComponent(0);
        assertEquals("Contour", label.getText());
        // The contour panel places its title label 5 pixels in from the top-left corner.
        assertEquals(new java.awt.Point(5, 5), label.getLocation());
        assertEquals(GUICreateHelp.getSubGroupFillColor(), contour.getFill());
    }

    @Test
    public void alignedPanelsHoldTheirTitleAndAxis()
    {
        JPanel vertical = GUICreateHelp.createVerticalPanel("V", Color.RED, 14);
        assertEquals(BoxLayout.Y_AXIS, ((BoxLayout) vertical.getLayout()).getAxis());
        TitledBorder border = (TitledBorder) vertical.getBorder();
        assertEquals("V", border.getTitle());
        assertEquals(Color.RED, border.getTitleColor());
        assertEquals(14, border.getTitleFont().getSize());
        // The preferred width must be at least the titled border's minimum width, so the title is
        // not cut off.
        assertTrue(vertical.getPreferredSize().width >= border.getMinimumSize(vertical).width);
        // A null title gives a panel with no border.
        assertNull(GUICreateHelp.createHorizontalPanel(null).getBorder());

        JPanel bevel = GUICreateHelp.createLoweredBevelHorizontalPanel("B");
        assertEquals(BoxLayout.X_AXIS, ((BoxLayout) bevel.getLayout()).getAxis());
        assertEquals(TitledBorder.ABOVE_TOP, ((TitledBorder) bevel.getBorder()).getTitlePosition());
    }

    @Test
    public void hapAndVapCentreTheirComponentsBetweenGlue()
    {
        JLabel a = new JLabel("a"), b = new JLabel("b");
        JPanel hap = GUICreateHelp.makeHAP(new JComponent[] { a, null, b }, 7);
        // Three entries give six components: a at index 1, a 7 x 1 spacer right after it, and b at
        // index 4.
        assertEquals(6, hap.getComponentCount());
        assertSame(a, hap.getComponent(1));
        assertEquals(new Dimension(7, 1), hap.getComponent(2).getPreferredSize());
        assertSame(b, hap.getComponent(4));
        JPanel vap = GUICreateHelp.makeVAP(a);
        assertEquals(BoxLayout.Y_AXIS, ((BoxLayout) vap.getLayout()).getAxis());
        // With a single component, the vertical form also puts it at index 1.
        assertSame(a, vap.getComponent(1));
    }

    @Test
    public void titleLabelAndRadioButtonPaintAntiAliased()
    {
        JComponent[] components = { GUICreateHelp.createSubTitle("T"),
                GUICreateHelp.createRadioButton(images, "radio", "R", "tip") };
        for (JComponent component : components)
        {
            component.setSize(component.getPreferredSize());
            // Each component gets a fresh Graphics2D, so the hint found afterwards can only come
            // from that component's own paint.
            Graphics2D g = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB).createGraphics();
            component.paint(g);
            assertEquals(RenderingHints.VALUE_ANTIALIAS_ON, g.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
        }
    }

    @Test
    public void imageButtonsGetAnIconPerState()
    {
        JButton button = GUICreateHelp.createButton(images, "ok", "OK", "tip");
        // Icon states use the base name plus a suffix: p for pressed, r for rollover, d for
        // disabled.
        assertEquals("ok", description(button.getIcon()));
        assertEquals("okp", description(button.getPressedIcon()));
        assertEquals("okr", description(button.getRolloverIcon()));
        assertEquals("okd", description(button.getDisabledIcon()));
        assertEquals("ok", button.getName());
        assertEquals("tip", button.getToolTipText());
        assertFalse(button.isContentAreaFilled());

        JRadioButton radio = GUICreateHelp.createRadioButton(images, "r", "Radio", null);
        assertTrue(radio instanceof AntializedRadioButton);
        // Radio and check buttons add selected icons: s for selected and rs for rollover selected.
        assertEquals("rs", description(radio.getSelectedIcon()));
        assertEquals("rrs", description(radio.getRolloverSelectedIcon()));

        JCheckBox check = GUICreateHelp.createCheckButton(images, "c", "Check", null);
        assertEquals("cs", description(check.getSelectedIcon()));
        // A null image name leaves the check box with no icon.
        assertNull(GUICreateHelp.createCheckButton(images, null, "Check", null).getIcon());
    }

    @Test
    public void missingImagesGiveTheWhitePlaceholder()
    {
        JButton button = new JButton();
        // A name the images lack makes loading return false. The button still gets a 140 x 40
        // icon, white at its centre (70, 20).
        assertFalse(GUICreateHelp.loadImagesToAbstractButton(images, button, "missing", null, null));
        ImageIcon icon = (ImageIcon) button.getIcon();
        assertEquals(140, icon.getIconWidth());
        assertEquals(40, icon.getIconHeight());
        assertEquals(Color.WHITE.getRGB(), ((BufferedImage) icon.getImage()).getRGB(70, 20));
        // The same placeholder image also serves as the pressed icon, and the icon text gap is 0.
        assertSame(icon.getImage(), ((ImageIcon) button.getPressedIcon()).getImage());
        assertEquals(0, button.getIconTextGap());
    }

    @Test
    public void multiTextButtonsCarryTheirTextAndImages()
    {
        MultiTextImageButton button = GUICreateHelp.createMultiTextImageButton(images, "m", "Go", "tip", Alignment.SOUTH);
        assertEquals(1, button.getMultiTextCount());
        assertEquals("Go", button.getMultiText(0));
        assertFalse(button.isFocusable());
        assertTrue(GUICreateHelp.addButtonImage(images, button, "extra", Alignment.NORTH));
        // A failed addButtonImage adds nothing: after one success and one failure the count is 1.
        assertFalse(GUICreateHelp.addButtonImage(images, button, "missing", Alignment.NORTH));
        assertEquals(1, button.getMultiImageCount());

        MultiTextImageToggleButton toggle = GUICreateHelp.createMultiTextImageToggleButton(images, "plain", null, null,
                Alignment.CENTER);
        // A null text adds no text, and the toggle uses the pressed image "plainp" for both
        // selected states.
        assertEquals(0, toggle.getMultiTextCount());
        assertEquals("plainp", description(toggle.getSelectedIcon()));
        assertEquals("plainp", description(toggle.getRolloverSelectedIcon()));

        MultiTextImageButton transparent = GUICreateHelp.createTransparentForegroundTextButton();
        assertFalse(transparent.isOpaque());
        assertEquals(GUICreateHelp.getForegroundColor(), transparent.getForeground());
        assertEquals(UIManager.getFont("Label.font"), transparent.getFont());
    }

    /**
     * Builds a 0..100 slider set to 50 into a 200 x 80 panel, with a 12 x 20 thumb button when
     * asked. The listener records the slider's value on every change, and the panel must not be
     * null.
     */
    private static JSlider slider(String title, boolean withThumb, List<Integer> changes)
    {
        JSlider slider = new JSlider(0, 100, 50);
        JButton thumb = withThumb ? GUICreateHelp.setFixedSize(new JButton(), 12, 20) : null;
        JPanel panel = GUICreateHelp.createSliderPanel(3, slider, thumb, title, "min", "max",
                new NiftySliderUI.SliderPercentConverter(), e -> changes.add(slider.getValue()), 200, 80);
        assertNotNull(panel);
        return slider;
    }

    @Test
    public void sliderPanelHoldsTheSliderWithOrWithoutTitle()
    {
        List<Integer> changes = new ArrayList<Integer>();
        JSlider titled = slider("Volume", false, changes);
        FlexiblePanel group = (FlexiblePanel) titled.getParent();
        // With a title, the slider sits in a FlexiblePanel inside a panel whose first component is
        // the title label.
        assertEquals("Volume", ((JLabel) ((JPanel) group.getParent()).getComponent(0)).getText());
        JSlider untitled = slider(null, false, changes);
        assertTrue(untitled.getParent() instanceof FlexiblePanel);
        // Without a title, the FlexiblePanel is the outermost container.
        assertNull(untitled.getParent().getParent());

        // The preferred size is the panel's 200 x 80 less 10 in each direction: 190 x 70.
        assertEquals(new Dimension(190, 70), titled.getPreferredSize());
        assertTrue(titled.getUI() instanceof NiftySliderUI);
        assertEquals(100, titled.getMajorTickSpacing());
        assertEquals(10, titled.getMinorTickSpacing());
        // The label table holds the min and max texts at the two ends of the range, the max one as
        // an AntializedLabel.
        assertEquals("min", ((JLabel) titled.getLabelTable().get(0)).getText());
        assertTrue(titled.getLabelTable().get(100) instanceof AntializedLabel);
        // Building the panel fires no change; only setValue(70) records a value.
        assertTrue(changes.isEmpty());
        titled.setValue(70);
        assertEquals("[70]", changes.toString());
    }

    /** Paints the slider at its size and counts the dark pixels of the top inset from x to x + 50. */
    private static int darkAboveTheThumb(JSlider slider, int x0)
    {
        slider.doLayout();
        BufferedImage image = new BufferedImage(slider.getWidth(), slider.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The white background means anything the slider draws counts as dark.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        slider.paint(g);
        int dark = 0;
        for (int x = x0; x < x0 + 50; x++)
        {
            for (int y = 0; y < 20; y++)
            {
                // Only the low byte, the blue channel, is tested. White gives 255, so values under
                // 128 come from what the slider drew.
                dark += (image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void sliderShowsItsValueAboveTheThumb() throws Exception
    {
        JSlider slider = slider(null, true, new ArrayList<Integer>());
        // At the preferred width of 190, the checked strip from x = 70 to 119 spans the middle at
        // 95.
        slider.setSize(slider.getPreferredSize());
        // The text "50 %" lies in the top inset, as high as the thumb, around the middle.
        assertTrue(darkAboveTheThumb(slider, 70) > 10);
        // Wider, same value: the text follows the thumb to the new middle.
        slider.setSize(2 * slider.getWidth(), slider.getHeight());
        // Waiting on an empty task lets every event already queued on the event thread run before
        // the slider is painted again.
        java.awt.EventQueue.invokeAndWait(() -> {
        });
        // At 380 pixels wide the middle moves to 190, inside the strip from 165 to 214.
        assertTrue(darkAboveTheThumb(slider, 165) > 10);
    }

    @Test
    public void labelsWrapAtTheirMaximumWidthOrUseTheirSpecialFont()
    {
        NiftyMultilineLabel label = GUICreateHelp.createLabel("word word word word word word", 12f, 30, 60);
        int line = label.getFontMetrics(label.getFont()).getHeight();
        Dimension size = label.getPreferredSize();
        // The preferred width stays within the 30 to 60 bounds, and the six words need at least
        // two lines.
        assertTrue(size.width <= 60 && size.width >= 30);
        assertTrue(size.height >= 2 * line);
        // The line count the label reports equals its preferred height divided by the line height.
        assertEquals(size.height / line, label.getRequiredLineCount(label.getText()));
        assertFalse(label.isEditable());
        assertEquals(new java.awt.Font("Dialog", java.awt.Font.BOLD, 18),
                new com.misanix.util.gui.SpecialFontLabel("big", 18).getFont());

        JTextArea area = new JTextArea();
        int height = area.getFontMetrics(area.getFont()).getHeight();
        // Two newlines make three empty lines, so the width is 0 and the height is three lines.
        assertEquals(new Dimension(0, 3 * height), GUICreateHelp.getTextSize(area, "\n\n", 100));
        int w = area.getFontMetrics(area.getFont()).charWidth('W');
        // A tab counts as tabSize widths of 'W' on a single line.
        assertEquals(new Dimension(area.getTabSize() * w, height), GUICreateHelp.getTextSize(area, "\t", 1000));
    }

    @Test
    public void gradientsScalingAndFading()
    {
        GradientPaint down = GUICreateHelp.createGradient(40);
        assertEquals(GUICreateHelp.getBackgroundColor(), down.getColor1());
        // A positive height gives a gradient that starts in the background colour and ends at y =
        // 40.
        assertEquals(40, down.getPoint2().getY(), 0);
        GradientPaint up = GUICreateHelp.createGradient(-40);
        assertEquals(GUICreateHelp.getBackgroundColor(), up.getColor2());
        // A negative height reverses it: the same two colours, with the background colour now at
        // the end.
        assertEquals(down.getColor2(), up.getColor1());

        ImageIcon wide = TestImages.block(200, 100, Color.RED, "wide");
        // Scaling keeps the 2:1 ratio: 200 x 100 into a 100 x 100 box halves to 100 x 50. With
        // true, a larger box leaves the size unchanged, and a box 50 wide scales it by a quarter
        // to 50 x 25.
        assertEquals(new Dimension(100, 50), GUICreateHelp.getScaleSize(wide, 100, 100, false));
        assertEquals(new Dimension(200, 100), GUICreateHelp.getScaleSize(wide, 300, 300, true));
        assertEquals(new Dimension(50, 25), GUICreateHelp.getScaleSize(wide, 50, 300, true));

        Component parent = new JPanel();
        ImageIcon faded = GUICreateHelp.createFadedImage(parent, TestImages.block(4, 4, Color.RED, "red"));
        BufferedImage copy = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        copy.createGraphics().drawImage(faded.getImage(), 0, 0, null);
        // The faded copy's alpha is 0x7f, 127 of 255, about half opaque.
        assertEquals(0x7f, copy.getRGB(1, 1) >>> 24);
    }

    @Test
    public void tableHeightShowsWholeRows()
    {
        com.misanix.util.gui.NiftyTable table = new com.misanix.util.gui.NiftyTable(3,
                new javax.swing.table.DefaultTableModel(10, 2));
        // With 190 available the expected height is 41 + 3 x 41 + 1 = 165. One more 41 would give
        // 206, above 190, so only whole rows count. With 1000 available, all ten rows fit: 452.
        assertEquals(41 + 3 * 41 + 1, GUICreateHelp.tableDetermineHeight(table, 190));
        assertEquals(41 + 10 * 41 + 1, GUICreateHelp.tableDetermineHeight(table, 1000));
    }
}
