package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 *  An implementation of a scroll bar UI that sports 'nifty'
 *  grapahics. The resource names for the buttons and thumb parts
 *  are provided to the ctor, so the scrollbar's colors can be
 *  set by the caller.
 *  <p>
 *  The complexities of this ui are related to painting the thumb.
 *  The goal is to make the thumb nifty, but also to make it
 *  resizable, both horizontally and vertically.
 *  */
public class NiftyScrollBarUI extends BasicScrollBarUI
{
    /**
      Ctor caches the arguments and loads the thumb images.
      @see NiftyScrollBarUI for construction info
     */
    public NiftyScrollBarUI(ImageButtonLoader buttonLoader, String upButtonName,
        String downButtonName, String leftButtonName, String rightButtonName,

        ImageLoader imageLoader, String topName, String verticalCenterName, String bottomName,
        String verticalFillerName, String leftName, String horizontalCenterName, String rightName,
        String horizontalFillerName)
    {
        m_buttonLoader = buttonLoader;
        m_upButtonName = upButtonName;
        m_downButtonName = downButtonName;
        m_leftButtonName = leftButtonName;
        m_rightButtonName = rightButtonName;
        m_imageLoader = imageLoader;
        m_topName = topName;
        m_verticalCenterName = verticalCenterName;
        m_bottomName = bottomName;
        m_verticalFillerName = verticalFillerName;
        m_leftName = leftName;
        m_horizontalCenterName = horizontalCenterName;
        m_rightName = rightName;
        m_horizontalFillerName = horizontalFillerName;
        // Runs last because it reads the image names stored above.
        createThumbImages();
    }

    /** Get the width of the buttons. */
    public int getButtonWidth()
    { return m_verticalTopThumb.getIconWidth(); }

    /** Get the height of the buttons. */
    public int getButtonHeight()
    { return m_verticalTopThumb.getIconHeight(); }
    ImageButtonLoader m_buttonLoader;
    String m_upButtonName;
    String m_downButtonName;
    String m_leftButtonName;
    String m_rightButtonName;
    ImageLoader m_imageLoader;
    String m_topName;
    String m_verticalCenterName;
    String m_bottomName;
    String m_verticalFillerName;
    String m_leftName;
    String m_horizontalCenterName;
    String m_rightName;
    String m_horizontalFillerName;
    ImageIcon m_verticalTopThumb;
    ImageIcon m_verticalCenterThumb;
    ImageIcon m_verticalBottomThumb;
    ImageIcon m_verticalFillerThumb;
    ImageIcon m_horizontalLeftThumb;
    ImageIcon m_horizontalCenterThumb;
    ImageIcon m_horizontalRightThumb;
    ImageIcon m_horizontalFillerThumb;


    /**
      Lays out the scrollbar and enables it only while the thumb has a width.
     */
    @Override
    public void layoutContainer(Container scrollbarContainer)
    {
        super.layoutContainer(scrollbarContainer);
        // paintThumb skips drawing while the scrollbar is disabled, so a zero-width thumb leaves
        // only the track. The next layout with a thumb width re-enables it.
        scrollbarContainer.setEnabled(thumbRect.width != 0);
    }

    /**
      Create a pretty button.
     */
    @Override
    protected JButton createIncreaseButton(int orientation)
    {
        JButton button = null;

        // The decrease button also comes here. BasicScrollBarUI passes the direction the arrow
        // points, so each direction gets its own image. Any other orientation returns null.
        switch (orientation)
        {
        case SwingConstants.NORTH:
            button = m_buttonLoader.loadButton(m_upButtonName);
            break;

        case SwingConstants.EAST:
            button = m_buttonLoader.loadButton(m_rightButtonName);
            break;

        case SwingConstants.SOUTH:
            button = m_buttonLoader.loadButton(m_downButtonName);
            break;

        case SwingConstants.WEST:
            button = m_buttonLoader.loadButton(m_leftButtonName);
            break;
        }

        // Each created button resets the scrollbar's preferred size, so the last button created
        // decides it.
        if (button != null)
            scrollbar.setPreferredSize(button.getPreferredSize());
        return button;
    }

    /**
      Create a pretty button by deligating.
     */
    @Override
    protected JButton createDecreaseButton(int orientation)
    { return createIncreaseButton(orientation); }

    /**
      Fills the track with the main group fill color.
     */
    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
    {
        // Fills the whole track, replacing the default track painting.
        g.setColor(GUICreateHelp.getMainGroupFillColor());
        g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width,
            trackBounds.height);
    }

    /**
      Paint a scroll bar thumb thats 3D and grabby.
     */
    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
    {
        // Nothing is drawn for an empty thumb or while the scrollbar is disabled.
        if (thumbBounds.isEmpty() || !scrollbar.isEnabled())
        { return; }

        int w = thumbBounds.width;
        int h = thumbBounds.height;
        // From here on, coordinates are relative to the thumb's top-left corner.
        g.translate(thumbBounds.x, thumbBounds.y);

        // The thumb's shape picks the image set: taller than wide uses the vertical images,
        // otherwise (square included) the horizontal ones.
        if (w < h)
        {
            // The filler is drawn first and stretched between the end caps so the caps and grip
            // overlap it. With h 100 and 8-pixel caps it spans y 8 to 92.
            g.drawImage(m_verticalFillerThumb.getImage(), 0, m_verticalTopThumb.getIconHeight(), w,
                h - (m_verticalTopThumb.getIconHeight() + m_verticalBottomThumb.getIconHeight()), null);

            g.drawImage(m_verticalTopThumb.getImage(), 0, 0, null);

            // The grip is centred, so h 100 and a 10-pixel image give y = 45.
            g.drawImage(m_verticalCenterThumb.getImage(), 0, h / 2 -
                m_verticalCenterThumb.getIconHeight() / 2, null);

            // The bottom cap ends one pixel above the thumb's bottom edge.
            g.drawImage(m_verticalBottomThumb.getImage(), 0,
                h - m_verticalBottomThumb.getIconHeight() - 1, null);
        }
        else
        {
            // The filler is drawn first and stretched across the middle so the left cap, grip and
            // right cap overlap it.
            g.drawImage(m_horizontalFillerThumb.getImage(), m_horizontalLeftThumb.getIconWidth(),
                0, w - (m_horizontalLeftThumb.getIconWidth() +
                m_horizontalRightThumb.getIconWidth()), h, null);

            g.drawImage(m_horizontalLeftThumb.getImage(), 0, 0, null);

            g.drawImage(m_horizontalCenterThumb.getImage(), w / 2 -
                m_horizontalCenterThumb.getIconWidth() / 2, 0, null);

            // The right cap ends one pixel short of the thumb's right edge.
            g.drawImage(m_horizontalRightThumb.getImage(),
                w - m_horizontalRightThumb.getIconWidth() - 1, 0, null);
        }
    }

    /**
      Prepare the images for painting the thumb.
     */
    private void createThumbImages()
    {
        m_verticalTopThumb = m_imageLoader.loadImage(m_topName);
        m_verticalCenterThumb = m_imageLoader.loadImage(m_verticalCenterName);
        m_verticalBottomThumb = m_imageLoader.loadImage(m_bottomName);
        m_verticalFillerThumb = m_imageLoader.loadImage(m_verticalFillerName);
        m_horizontalLeftThumb = m_imageLoader.loadImage(m_leftName);
        m_horizontalCenterThumb = m_imageLoader.loadImage(m_horizontalCenterName);
        m_horizontalRightThumb = m_imageLoader.loadImage(m_rightName);
        m_horizontalFillerThumb = m_imageLoader.loadImage(m_horizontalFillerName);
    }
}
