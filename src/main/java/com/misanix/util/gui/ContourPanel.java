/*
 * Paints a filled, optionally outlined region that follows the outline of its child components,
 * with the children drawn on top. calculateContour merges the child bounds into horizontal rows
 * ordered by y. paint then walks those rows top to bottom, widening each row by the margins and
 * stepping the outline in or out between rows. The add and setSize overrides set the flag that
 * lets calculateContour rebuild the rows.
 */
package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;

public class ContourPanel extends FlexiblePanel
{
  public ContourPanel(int marginX, int marginY, boolean border)
  {
    m_marginX = marginX;
    m_marginY = marginY;
    m_border = border;
    // Starts set so the first paint builds the rows.
    m_contourUpdateRequired = true;
    
    setFill(GUICreateHelp.getBackgroundColor());
  }

  private void setUpdateRequired(boolean contourNeedsUpdate)
  {
    m_contourUpdateRequired = contourNeedsUpdate;
  }

  @Override
  public Component add(Component comp)
  {
	// A new child changes the outline, so the row list is marked for rebuilding.
	Component c = super.add(comp);
    setUpdateRequired(true);
    return c;
  }

  @Override
  public void add(Component comp, Object constraints)
  {
    super.add(comp, constraints);
    setUpdateRequired(true);
  }
  
  @Override
  public void setSize(int w, int h)
  {
    super.setSize(w, h);
    setUpdateRequired(true);
  }


  
  
  public void setFill(Color color)
  {
    m_fillColor = color;
  }
  
  public Color getFill()
  {
    return m_fillColor;
  }

  @Override
  public void paint(Graphics g)
  {
  	// Overrides paint so the region is drawn after the panel background and border but before the
  	// children, and the children stay on top.
  	paintComponent(g);
  	
  	paintBorder(g);
  	
    if (getComponentCount() != 0)
    {
        calculateContour();
    
        // The outline starts at the top row, whichever child was added first.
        Point p1 = (Point) m_contourList.get(0).getLocation().clone();
        // p1 tracks the left corner of the previous row's bottom and p2 the right corner; both
        // start at the top-left of the first row, widened by the margins.
        p1.x -= m_marginX;
        p1.y -= m_marginY;
        
        Point p2 = (Point) p1.clone();
        
        int rx = 0;
        int rw = 0;
        int y = 0;
        for (int i = 0; i < m_contourList.size(); i++)
        {
          Rectangle r = m_contourList.get(i);
          
          rx = r.x;
          int ry = r.y;
          rw = r.width;
          int rh = r.height;
        
          // A row normally reaches down to its bottom margin. When the next row starts further
          // left, the fill stops at the next row's top margin instead, and that wider row fills
          // from there.
          y = ry + rh + m_marginY - 1;
        
          if (i < m_contourList.size() - 1)
          {
            Rectangle r2 = m_contourList.get(i + 1);
            
            if (rx > r2.x)
            {
              y = r2.y - m_marginY;
            }
          }
        
          rx -= m_marginX;
          ry -= m_marginY;
          rw += m_marginX * 2;

          g.setColor(getFill());
          // Fills from the previous row's bottom to this row's bottom. With margins 4 and a single
          // child at (10,10,100,20), the fill spans x 6 to 113 and y 6 to 33.
          g.fillRect(rx, p1.y, rw, (y - p1.y + 1));

          if (m_border)
          {
            g.setColor(getForeground());
            // Each step draws the horizontal jog from the previous corner, then the side down to
            // y; on the first row the right-hand jog is the top edge.
            g.drawLine(p1.x, p1.y, rx, p1.y);
            g.drawLine(rx, p1.y, rx, y);
            g.drawLine(p2.x, p2.y, rx + rw - 1, p2.y);
            g.drawLine(rx + rw - 1, p2.y, rx + rw - 1, y);
          }

          p1.x = rx;
          p1.y = y;
          p2.x = rx + rw - 1;
          p2.y = y;
        }
        if (m_border)
        {
          // Closes the outline with the bottom edge of the last row.
          g.drawLine(rx, y, rx + rw - 1, y);
        }
    }
    
    Graphics2D g2 = (Graphics2D)g;
    
    g2.setRenderingHint(
        RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    
    // Children are painted with antialiasing left on from the step above.
    paintChildren(g);
  }

  
  
  /**
   * Merges the bounds of the child components into rows sorted by y.
   */
  private void calculateContour()
  {
    // Each child is merged into the first row with the same y and height, with the row widened to
    // cover both x spans. Otherwise it goes in front of the first row lower down, or at the end,
    // which keeps the list sorted by y.
    if (m_contourUpdateRequired)
    {
        m_contourList.clear();
        
        Component[] components = getComponents();
        for (Component c : components)
        {
          Rectangle newRectangle = c.getBounds();
          
          int x=0;
          for (x=0; x<m_contourList.size(); x++)
          {
            Rectangle r = m_contourList.get(x);

            // Example: a row at x 20, width 100 and a child at x 150, width 50 become one row at x
            // 20, width 180.
            if ( (r.y == newRectangle.y) && (r.height == newRectangle.height) )
            {
              if (newRectangle.x < r.x)
              {
                r.width += (r.x - newRectangle.x);
                r.x = newRectangle.x;
              }
              if (newRectangle.x + newRectangle.width > r.x + r.width)
              {
                r.width += (newRectangle.x + newRectangle.width) - (r.x + r.width);
              }
              break;
            }
            else
            if (r.y > newRectangle.y)
            {
              m_contourList.add(x, newRectangle);
              break;
            }
          }
          
          // The scan ran past every row without merging or inserting, so the child becomes the
          // lowest row.
          if (x >= m_contourList.size())
          {
            m_contourList.add(newRectangle);
          }
        }
    }
  }

  int m_marginX;
  int m_marginY;
  boolean m_border;
  boolean m_contourUpdateRequired;
  Color m_fillColor;
  
  private ArrayList<Rectangle> m_contourList = new ArrayList<Rectangle>();

  private static final long serialVersionUID = 8374950480151021029L;

}
