/*
 * setBackgroundFillWidth stores the fill width, and paint reads it again on every call. paint
 * visits the rows in order and gives each row the clip touches one filled rectangle from x = 0, as
 * tall as the row's cells. It then hands over to BasicTableUI for the usual painting.
 */
package com.misanix.util.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table UI for NiftyTable: its renderers are not opaque, so the row backgrounds are painted here,
 * selected rows in the selection background, odd rows in the odd line colour and the others in the
 * background, across the fill width; then the grid and cells are painted as usual.
 */
public class NiftyTableUI extends BasicTableUI
{
    /**
     * Width of the row backgrounds; 0 or less fills the table's width.
     */
    private int m_backgroundFillWidth;

    public void setBackgroundFillWidth(int width)
    {
        m_backgroundFillWidth = width;
    }

    public void paint(Graphics g, JComponent c)
    {
        Rectangle clip = g.getClipBounds();
        int width = m_backgroundFillWidth > 0 ? m_backgroundFillWidth : table.getWidth();
        for (int row = 0; row < table.getRowCount(); row++)
        {
            Rectangle rowRect = table.getCellRect(row, 0, true);
            // Rows wholly above or below the clip are skipped, and a row that only touches the
            // clip's edge is still filled. When the clip is null, every row is filled.
            if (clip != null && (rowRect.y + rowRect.height < clip.y || rowRect.y > clip.y + clip.height))
            {
                continue;
            }
            Color color = table.getBackground();
            // Selection takes priority over striping, so a selected odd row shows the selection
            // colour. Unselected, row 3 takes the odd line colour and row 4 the table background.
            if (table.isRowSelected(row))
            {
                color = table.getSelectionBackground();
            } else if (row % 2 == 1 && table instanceof NiftyTable
                       && ((NiftyTable)table).getOddLineColor() != null)
            {
                color = ((NiftyTable)table).getOddLineColor();
            }
            g.setColor(color);
            g.fillRect(0, rowRect.y, width, rowRect.height);
        }
        // Runs last, so the grid and the cell contents are painted over the filled rows.
        super.paint(g, c);
    }
}
