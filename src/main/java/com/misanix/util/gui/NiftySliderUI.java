/*
 * Paints a horizontal slider as a thin line with end caps and evenly spaced inner ticks,
 * optionally drawing a caller-supplied Component as the thumb and a converter-produced label
 * centred above it. The geometry overrides cooperate: a top inset the height of the thumb is
 * reserved when text is shown, the track is kept below it, and the tick band starts at the track's
 * centre line. Text placement needs font metrics, so paintThumb computes the text rectangle into
 * shared state, and paint draws the text afterwards from that rectangle. Vertical sliders get only
 * the base thumb and geometry, since track and tick painting handle the horizontal case alone.
 */
package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;

public class NiftySliderUI extends BasicSliderUI
{
    /**
     * Supplies the label text; while null no inset is reserved, no text is drawn and the tick band
     * starts at the top.
     */
    private SliderTextConverter m_converter;
    /**
     * Where the thumb label is drawn; written by updateThumbTextBounds during paintThumb and read
     * by paint afterwards.
     */
    private Rectangle m_thumbTextBounds = new Rectangle();
    private Component m_thumb;
    private int m_innerTickCount;
    /**
     * Last value and thumb rectangle seen by paintThumb; together they decide whether the label
     * rectangle must be recomputed.
     */
    private int m_previousValue;
    private Rectangle m_previousThumbRect = new Rectangle();

    public static class SliderPercentConverter implements SliderTextConverter
    {
        public String convertDrawString(JSlider slider)
        {
            return String.valueOf(slider.getValue()) + " %";
        }
    }

    public interface SliderTextConverter
    {
        public String convertDrawString(JSlider slider);
    }

    public NiftySliderUI(JSlider slider)
    {
        super(slider);
        slider.setDoubleBuffered(false);
        // UIManager defaults are application-wide, so this tick colour also applies to other
        // sliders whose UI reads it later.
        UIManager.put("Slider.tickColor", slider.getForeground());
        m_innerTickCount = 3;
        // A value no slider model is likely to hold, so the first paintThumb normally sees a
        // change and computes the label rectangle.
        m_previousValue = -10000;
    }

    protected Dimension getThumbSize()
    {
        if (m_thumb != null)
        { return m_thumb.getPreferredSize(); }
        return super.getThumbSize();
    }

    public void setThumb(Component thumb)
    {
        m_thumb = thumb;
        m_thumb.setSize(thumb.getPreferredSize());
    }

    public void setConverter(SliderTextConverter converter)
    {
        m_converter = converter;
    }

    public void setInnerTickCount(int innerTickCount)
    {
        m_innerTickCount = innerTickCount;
    }

    /**
     * Reserves a top inset equal to the thumb's preferred height, but only when both a thumb and a
     * converter are set, leaving room for the label above the thumb; geometry is recalculated only
     * when the inset actually differs from the cached one.
     */
    protected void recalculateIfInsetsChanged()
    {
        int height = 0;
        if (m_thumb != null && m_converter != null)
        { height = m_thumb.getPreferredSize().height; }

        Insets newInsets = new Insets(height, 0, 0, 0);
        if (!newInsets.equals(insetCache))
        {
            insetCache = newInsets;
            calculateGeometry();
        }
    }

    /**
     * With a custom thumb the tick length is a third of its height, e.g. a 30-pixel thumb gives
     * 10, which calculateTickRect turns into a 20-pixel tick band.
     */
    protected int getTickLength()
    {
        if (m_thumb != null)
        { return m_thumb.getPreferredSize().height/3; }
        return super.getTickLength();
    }

    protected void calculateTrackRect()
    {
        super.calculateTrackRect();
        if (slider.getOrientation() == JSlider.HORIZONTAL)
        {
            // A negative track y is mirrored to a positive value so the track is not placed above
            // the component's top edge.
            if (trackRect.y < 0)
                trackRect.y = -trackRect.y;
        }
    }

    /**
     * For vertical sliders tickRect is left as it is.
     */
    protected void calculateTickRect()
    {
        if (slider.getOrientation() == JSlider.HORIZONTAL)
        {
            tickRect.x = trackRect.x;
            tickRect.y = 0;
            if (m_converter != null)
            {
                // With a label shown the tick band begins at the track's centre line, so ticks
                // hang down from the line that paintTrack draws.
                tickRect.y += trackRect.y + trackRect.height/2;
            }
            tickRect.width = trackRect.width;
            tickRect.height = getTickLength() + 10;
        }
    }

    public void paint(Graphics g, JComponent c)
    {
        super.paint(g, c);
        if (m_converter != null)
        {
            paintThumbText(g, m_thumbTextBounds);
        }
    }

    public void paintFocus(Graphics g){}

    public void paintTrack(Graphics g)
    {
        // Draw the track
        Rectangle trackBounds = trackRect;
        if (slider.getOrientation() == JSlider.HORIZONTAL)
        {
            int cw = trackBounds.x + trackBounds.width;
            int cy = trackBounds.y + trackBounds.height/2;
            // End caps reach half the tick band above and below the line, e.g. a 20-pixel band
            // gives caps 20 pixels tall centred on the track.
            int dy = tickRect.height/2;

            g.setColor(GUICreateHelp.getForegroundColor());

            g.drawLine(trackBounds.x, cy, cw, cy);
            g.drawLine(trackBounds.x, cy - dy, trackBounds.x, cy + dy);
            g.drawLine(cw, cy - dy, cw, cy + dy);
        }
    }

    public void paintTicks(Graphics g)
    {
        Rectangle trackBounds = trackRect;
        if (slider.getOrientation() == JSlider.HORIZONTAL)
        {
            int cy = trackBounds.y + trackBounds.height/2;
            // Inner ticks use a third of the band and start at the centre line, so they point
            // downward only and are shorter than the end caps.
            int dy = tickRect.height/3;

            g.setColor(GUICreateHelp.getForegroundColor());

            // The track is split into innerTickCount+1 equal gaps and only the inner boundaries
            // get ticks, e.g. width 200 with 3 ticks gives ticks at x+50, x+100 and x+150; the two
            // ends are covered by paintTrack's caps.
            float spaceMinor = (float)trackBounds.width/(m_innerTickCount + 1);
            float tx = trackBounds.x + spaceMinor;
            for (float x = 1; x <= m_innerTickCount; x += 1)
            {
                g.drawLine((int)tx, cy, (int)tx, cy + dy);
                tx += spaceMinor;
            }
        }
    }

    public void paintThumb(Graphics g)
    {
        if (m_thumb != null)
        {
            // The thumb component paints relative to its own origin, so the graphics are moved to
            // thumbRect and moved back afterwards to keep later painting in slider coordinates.
            g.translate(thumbRect.x, thumbRect.y);
            m_thumb.paint(g);
            g.translate(-thumbRect.x, -thumbRect.y);
        } else
        {
            super.paintThumb(g);
        }

        int value = slider.getModel().getValue();
        // Text bounds are only recomputed when the value or the thumb's place changes. The whole
        // slider is repainted because the text lies above the thumb, outside the area the thumb
        // itself dirtied.
        if (m_converter != null && (value != m_previousValue || !thumbRect.equals(m_previousThumbRect)))
        {
            m_previousValue = value;
            m_previousThumbRect.setBounds(thumbRect);
            updateThumbTextBounds(g);
            slider.repaint();
        }
    }

    private void paintThumbText(Graphics g, Rectangle textBounds)
    {
        String dragString = getThumbText();
        g.setColor(GUICreateHelp.getForegroundColor());
        g.setFont(slider.getFont());
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawString(dragString, textBounds.x, textBounds.y + g.getFontMetrics().getAscent());
    }

    /**
     * Centres the text horizontally over the thumb and puts it 3 pixels above it; e.g. thumb x 100
     * and width 20 with text 30 wide gives x = 100 + 10 - 15 = 95, and y is the thumb's top minus
     * the font height minus 3.
     */
    private void updateThumbTextBounds(Graphics g)
    {
        // Popup the string above the thumb
        String dragString = getThumbText();
        m_thumbTextBounds.width = g.getFontMetrics().stringWidth(dragString);
        m_thumbTextBounds.x = thumbRect.x + thumbRect.width/2 - m_thumbTextBounds.width/2;
        m_thumbTextBounds.height = g.getFontMetrics().getHeight();
        m_thumbTextBounds.y = thumbRect.y - m_thumbTextBounds.height - 3;
    }

    /**
     * Callers only reach here with a converter set; without one the empty string keeps drawing and
     * measuring from failing.
     */
    private String getThumbText()
    {
        if (m_converter != null)
        {
            return m_converter.convertDrawString(slider);
        }
        return "";
    }
}
