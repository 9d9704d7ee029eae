/*
 * Gives a JTabbedPane flat tabs with a minimum width, a one-pixel line under the tab strip and an
 * optional gradient and content border. The colours come from GUICreateHelp in installDefaults,
 * and each paint pass draws the background, the line and then every tab through paintTab and
 * paintTabBorder. The layout chosen at construction either pins the last m_rightCount tabs to the
 * right edge or centres the whole row. Both layouts and paintTab assume that each tab's painted
 * area is four pixels narrower than its bounds, leaving a gap between neighbours.
 */
package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class CleanTabbedPaneUI extends BasicTabbedPaneUI
{
  /**
   * Read only by createLayoutManager, so the layout kind is fixed once the UI builds its layout
   * manager.
   */
  private Layout m_layout;
  /**
   * Cached paint, built lazily by createGradient and dropped only by setUseGradient(false).
   */
  private GradientPaint m_gradient;

  private Color m_selectedTabColor;
  private Color m_unselectedTabColor;

  private Color m_disabledTabColor;
  
  private Color m_borderColor;

  private Color m_selectedFontColor;
  private Color m_unselectedFontColor;

  private Color m_disabledFontColor;
  
  /**
   * Lower bound applied in calculateTabWidth; wider titles still get their natural width.
   */
  private int m_minimumTabWidth;
  
  /**
   * Number of trailing tabs the left-and-right layout moves to the right edge; it defaults to 2.
   */
  private int m_rightCount;
  
  boolean m_useGradient;
  
  boolean m_useContentBorder;
  
  
  public enum Layout
  {
    LEFT_AND_RIGHT,
    CENTER
  }
  

  public CleanTabbedPaneUI(Layout layout)
  {
    m_layout = layout;
    m_rightCount = 2;
    m_minimumTabWidth = 112;
    setUseGradient(false);
    setUseContentBorder(false);
  }
  
  public CleanTabbedPaneUI(Layout layout, int minimumTabWidth)
  {
    m_layout = layout;
    m_rightCount = 2;
    m_minimumTabWidth = minimumTabWidth;
    setUseGradient(false);
    setUseContentBorder(false);
  }
  
  public void setRightCount(int count)
  {
    m_rightCount = count;
  }
  
  public void setMinimumTabWidth(int minimumTabWidth)
  {
    m_minimumTabWidth = minimumTabWidth;
  }
  
  
  @Override
  public void installDefaults()
  {
    super.installDefaults();
    
    // Gives the selected tab two extra pixels at the top, so it sits taller than the others.
    selectedTabPadInsets = new Insets(2,0,0,0);

    // These assignments replace any colour passed to setSelectedTabColor or setUnselectedTabColor
    // earlier, so the setters only stick when called after installDefaults.
    m_selectedTabColor = GUICreateHelp.getBackgroundColor();
    m_unselectedTabColor = GUICreateHelp.getMainGroupFillColor();
    m_borderColor = GUICreateHelp.getMainGroupBorderColor();     

    m_selectedFontColor = GUICreateHelp.getForegroundColor();
    m_unselectedFontColor = GUICreateHelp.getUnselectedForegroundColor();

    // Disabled tabs are the unselected fill moved 30% toward the selected text colour, and their
    // text sits halfway between the unselected text colour and that fill.
    m_disabledTabColor = ColorAdjust.colorLerp(m_unselectedTabColor, m_selectedFontColor, 0.3f);

    m_disabledFontColor = ColorAdjust.colorLerp(m_unselectedFontColor, m_disabledTabColor, 0.5f);
  }

  public void setUseGradient(boolean useGradient)
  {
    m_useGradient = useGradient;
    // Clearing the cache means turning the gradient back on builds a fresh one at the current tab
    // height.
    if (!m_useGradient)
    {
      m_gradient = null;
    }
  }
  
  public void setSelectedTabColor(Color c)
  {
    m_selectedTabColor = c;
  }
  
  public void setUnselectedTabColor(Color c)
  {
    m_unselectedTabColor = c;
  }
  
  public void setUseContentBorder(boolean useContentBorder)
  {
    m_useContentBorder = useContentBorder;
  }
  
  @Override
  public void paint(Graphics g, JComponent c)
  {
    GradientPaint gradient = createGradient();
    if (gradient != null)
    {
      Graphics2D g2 = (Graphics2D)g;
    
      g2.setPaint(gradient);
      // Fills the tab strip down to just above the separator line drawn next; nothing is filled
      // while createGradient returns null.
      g.fillRect(0, 0, c.getWidth()-1, maxTabHeight+tabAreaInsets.top-1);
    }
    
    g.setColor(m_borderColor);
    // Separator at the bottom row of the tab strip, drawn before the tabs so the selected tab can
    // paint over it.
    g.drawLine(0, maxTabHeight+tabAreaInsets.top-1, c.getWidth()-1, maxTabHeight+tabAreaInsets.top-1);
    
    int selectedIndex = tabPane.getSelectedIndex();
    int tabPlacement = tabPane.getTabPlacement();
    
    paintTabArea(g, tabPlacement, selectedIndex);
    
    // The top edge of the content border is the separator line already drawn, so only the left,
    // right and bottom sides are added here.
    if (m_useContentBorder)
    {
    // Draw content border
      g.setColor(m_borderColor);

    int x=0;
    int y=maxTabHeight+tabAreaInsets.top-1;
    int w=c.getWidth()-1;
    int h=c.getHeight()-y-1;
    
    g.drawLine(x, y, x, y+h-1);
    g.drawLine(x+w, y, x+w, y+h);
    
    g.drawLine(x, y+h, x+w, y+h);
    }
    
  }
  
  
  @Override
  protected void paintTab(Graphics g, 
                          int tabPlacement,
                          Rectangle[] rects,
                          int tabIndex,
                          Rectangle iconRect,
                          Rectangle textRect)
  {
    Rectangle tabBounds = rects[tabIndex];
    boolean isSelected = (tabIndex == tabPane.getSelectedIndex());

    int height;

    // The selected tab fills its full height and covers the separator under it, so it looks joined
    // to the content; other tabs stop one pixel short and leave the line visible.
    if (isSelected)
    {
      g.setColor(m_selectedTabColor);
      height = tabBounds.height;
    }
    else if (!tabPane.isEnabledAt(tabIndex))
    {
      g.setColor(m_disabledTabColor);
      height = tabBounds.height-1;
    }
    else
    {
      g.setColor(m_unselectedTabColor);
      height = tabBounds.height-1;
    }
  
    // The four pixels left unfilled on the right form the gap between tabs; paintTabBorder uses
    // the same inset.
    g.fillRect(tabBounds.x, tabBounds.y, tabBounds.width-4, height);
    
    paintTabBorder(g, tabPlacement, tabIndex, tabBounds.x, tabBounds.y, tabBounds.width, tabBounds.height, isSelected);
  
    Graphics2D g2 = (Graphics2D)g;
    
    g2.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    
    if (isSelected)
    {
      g.setColor(m_selectedFontColor);
    }
    else if (!tabPane.isEnabledAt(tabIndex))
    {
      g.setColor(m_disabledFontColor);
    }
    else
    {
      g.setColor(m_unselectedFontColor);
    }

    String title = tabPane.getTitleAt(tabIndex);
    
    Rectangle2D r = g.getFontMetrics().getStringBounds(title, g);
    
    // Centres the string bounds on the tab's full width, and drawString subtracts 2 to re-centre
    // it on the narrower filled area. For a tab at x 0 with width 112 and text 40 wide, x is 36
    // and the text is drawn at 34.
    int x = (tabBounds.x + (tabBounds.width/2)) - (int)(r.getX()+(r.getWidth()/2));
    // Since getStringBounds gives a y near minus the ascent, this puts the baseline about two
    // thirds down the tab, e.g. 16 pixels below the top of a 24-pixel tab.
    int y = (tabBounds.y + (tabBounds.height*2/3)) - (int)(r.getY() + g.getFontMetrics().getAscent());
    
    g.drawString(title, x-2, y);
    
  }
  
  
  @Override
  protected void paintTabBorder(Graphics g,
                                int tabPlacement,
                                int tabIndex,
                                int x,
                                int y,
                                int w,
                                int h,
                                boolean isSelected)
  {
    g.setColor(m_borderColor);
    // Draws the top edge and both sides but no bottom edge, so the tab stays open toward the
    // content below.
    g.drawLine(x, y, x+w-4, y);
    g.drawLine(x, y+1, x, y+h-1);
    g.drawLine(x+w-4, y+1, x+w-4, y+h-1);
  }
  

  @Override
  protected LayoutManager createLayoutManager()
  { 
    if (m_layout == Layout.LEFT_AND_RIGHT)
    {
      return new CleanLeftRightTabbedPaneLayout();
    }
    else
    {
      return new CleanCenterTabbedPaneLayout();
    }
  }
  

  @Override
  protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
  {
    // The base width comes from the title and icon; a computed 80 with the default minimum becomes
    // 112.
    int width = super.calculateTabWidth(tabPlacement, tabIndex, metrics);
    if (width < m_minimumTabWidth)
    {
      width = m_minimumTabWidth;
    }
    return width;
  }

  
  private class CleanLeftRightTabbedPaneLayout extends TabbedPaneLayout
  {

    @Override
    protected void calculateTabRects(int tabPlacement, int tabCount)
    {
      super.calculateTabRects(tabPlacement, tabCount);
      
      // With no more tabs than m_rightCount, every tab keeps the standard left-packed position.
      if (tabCount > m_rightCount)
      {
        int rightAligned = tabPane.getWidth();
        for (int x=0; x<m_rightCount; x++)
        {
            Rectangle r = rects[tabCount-1-x];
            // Works from the last tab backwards. With a pane 500 wide and 112-wide tabs, the last
            // tab gets x 391, so its painted right edge lands at 499, and the one before gets 279,
            // leaving a 3-pixel gap.
            r.x = (rightAligned - r.width) - 1 + 4;
            rightAligned = r.x - 3;
          }
      }
      
    }
  }

  
  private class CleanCenterTabbedPaneLayout extends TabbedPaneLayout
  {
    
    @Override
    protected void calculateTabRects(int tabPlacement, int tabCount)
    {
      super.calculateTabRects(tabPlacement, tabCount);
      
      if (tabCount > 0)
      {
        Rectangle r = rects[tabCount-1];
        int tabsWidth = (r.x + r.width);
        
        // Shifts the row by half the unused width, e.g. (500 - 336) / 2 = 82; the shift is
        // negative when the tabs are wider than the pane.
        int offsetCenter = (tabPane.getWidth() - tabsWidth) / 2;
        
        for (int x=0; x<tabCount; x++)
        {
          rects[x].x += offsetCenter;
        }
      }
    }
  }
  
  
  private GradientPaint createGradient()
  {
    if (m_useGradient)
    {
      // Waits until the tab height exceeds 10 before building the gradient, so paint draws no
      // background until the tabs have been laid out.
      if (m_gradient == null && maxTabHeight > 10)
      {
        m_gradient = GUICreateHelp.createGradient(maxTabHeight);
      }
    }
    return m_gradient;
  }
  
}
