/*
 * Extends JTable with a single styled look (only lafVersion 3 is configured) and with toggle
 * columns added through a TableColumnModifierModel. Such a column is keyed by the class of its
 * cell informant: the model reports that class as the column class, and the table registers a
 * renderer that swaps between a selected and an unselected component, plus optionally an editor
 * built on the selected component, for that class. Moving the mouse over a cell of the selected
 * row starts editing it, so the live component appears there. A flag kept by valueChanged marks
 * adjusting selection events; it limits repainting and suppresses cell button actions wrapped
 * through addCellActionListener. resizeColumnsToFit measures cells and headers to fix toggle
 * column widths and share the rest among the others.
 */
package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;
import com.misanix.util.SettableComponent;
import com.misanix.util.logging.LoggerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.TableUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

public class NiftyTable extends JTable
{
    /**
     * Colour for odd rows; only stored and returned here, painting it is left to whatever reads
     * the getter.
     */
    private Color m_oddLineColor;

    public NiftyTable(int lafVersion)
    {
        this(lafVersion, null);
    }

    public NiftyTable(int lafVersion, TableModel model)
    {
        super(model);

        setOpaque(true);
        setDragEnabled(true);
        setAutoscrolls(true);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Any other version only logs and keeps a plain JTable with dragging enabled and single
        // selection.
        if (lafVersion == 3)
        {
            setUI(new NiftyTableUI());

            NiftyTableCellRenderer cellRenderer = new NiftyTableCellRenderer();
            cellRenderer.setOpaque(false);
            cellRenderer.setBorder(null);
            cellRenderer.setInsets(new Insets(0, 10, 0, 0));
            setDefaultRenderer(Object.class, cellRenderer);

            addMouseMotionListener(new RollOverEditorFocus());

            // Dragging enabled above is switched off again for this look.
            setDragEnabled(false);
            setIntercellSpacing(new Dimension(1, 1));

            setBackground(GUICreateHelp.getMainGroupFillColor());
            setForeground(GUICreateHelp.getForegroundColor());
            setSelectionBackground(GUICreateHelp.getBackgroundColor());
            // Using the normal foreground keeps selected text the same colour as unselected text.
            setSelectionForeground(getForeground());
            setGridColor(GUICreateHelp.getMainGroupBorderColor());

            Color oddLineColor = GUICreateHelp.getMainGroupFillColor().brighter();
            this.setOddLineColor(oddLineColor);

            //Set the look of the header row
            getTableHeader().setReorderingAllowed(false);
            getTableHeader().setBackground(getSelectionBackground());
            getTableHeader().setForeground(getForeground());

            // The header uses the grid variant, which draws a divider on the left of each header
            // cell in the grid colour.
            NiftyTableCellRenderer headerCellRenderer = new NiftyTableGridCellRenderer(getGridColor());
            headerCellRenderer.setOpaque(false);
            headerCellRenderer.setBorder(null);
            headerCellRenderer.setInsets(new Insets(0, 10, 0, 0));
            getTableHeader().setDefaultRenderer(headerCellRenderer);

            // Set the border for the table.
            Border tableBorder = BorderFactory.createEmptyBorder();
            setBorder(tableBorder);

            // Set the border for the header
            Border headerBorder = BorderFactory.createMatteBorder(1, 1, 1, 1, getGridColor());
            getTableHeader().setBorder(headerBorder);

            // Set the row height
            setRowHeight(41);

            // Set header height
            getTableHeader().setPreferredSize(new Dimension(0, 41));
        } else
        {
            logger.fatal("L&F not supported!");
        }
    }

    public void clearSelection()
    {
        if (getCellEditor() != null)
        {
            // Editing is cancelled first so the rolled-over editor component does not stay on a
            // row that is no longer selected; the edit is discarded, not committed.
            getCellEditor().cancelCellEditing();
        }
        super.clearSelection();
    }

    public void appendSelectColumn(String header, Component selected, Component unselected,
                                   boolean isEditable, TableModelCellInformant cellInformant)
    {
        // Grab the model.
        TableColumnModifierModel model = (TableColumnModifierModel)getModel();

        // Set NO model
        setModel(this.createDefaultDataModel());

        // Setup the cellinformant
        if (cellInformant == null)
        {
            // A default informant is made with the given editability when the caller gives none.
            cellInformant = new TableModelCellInformant(isEditable);
        }

        // Insert the column.
        model.insertColumn(model.getColumnCount(), header, cellInformant);

        // Restore the model
        setModel(model);

        // Set the renderer
        setNiftyRenderer(selected, unselected, isEditable, cellInformant);
    }

    /**
     * Links renderer and editor to the column by the informant's class, which the model returns as
     * the column class, so every column whose informant has the same class shares these components
     * and a later call replaces an earlier one.
     */
    public void setNiftyRenderer(Component selected, Component unselected,
                                 boolean isEditable, TableModelCellInformant cellInformant)
    {
        // Create the renderer, it's a simple holder
        TableCellRenderer renderer = new NiftyTableActiveToggleCellRenderer(selected, unselected);

        // Use the renderer for the informant's column class
        setDefaultRenderer(cellInformant.getClass(), renderer);

        // If editable, make a editor, else, don't make an editor for the column
        if (isEditable)
        {
            // Only the selected component is used for editing, since editing starts on the
            // selected row through the roll-over listener.
            TableCellEditor editor = new NiftyTableComponentCellEditor(selected);
            setDefaultEditor(cellInformant.getClass(), editor);
        }

        // Must set the components as children, so that they get repainted.
        add(selected);
        add(unselected);
    }

    /**
     * A column counts as a toggle column when the renderer registered for its column class is the
     * toggle renderer; with any other model type no column qualifies.
     */
    private boolean isNiftyRendererColumn(int column)
    {
        if (!(getModel() instanceof TableColumnModifierModel))
        { return false; }

        // Grab the model.
        TableColumnModifierModel model = (TableColumnModifierModel)getModel();

        // Get the type of the column
        TableCellRenderer cellRenderer = getDefaultRenderer(model.getColumnClass(column));
        return (cellRenderer != null && cellRenderer instanceof  NiftyTableActiveToggleCellRenderer);
    }

    /**
     * Wraps the listener so the button's actions are dropped while the table's selection is
     * adjusting.
     */
    public void addCellActionListener(AbstractButton actionButton, ActionListener listener)
    {
        actionButton.addActionListener(new ActionListenerWrapper(listener));
    }

    public Color getOddLineColor()
    {
        return m_oddLineColor;
    }

    public void setOddLineColor(Color oddLineColor)
    {
        m_oddLineColor = oddLineColor;
    }

    /**
     * Forwarded only when the installed UI is a NiftyTableUI; with any other UI the call does
     * nothing.
     */
    public void setBackgroundFillWidth(int width)
    {
        TableUI tableUi = getUI();
        if (tableUi instanceof NiftyTableUI)
        {
            ((NiftyTableUI)tableUi).setBackgroundFillWidth(width);
        }
    }

    public int getHeaderHeight()
    {
        return getTableHeader().getPreferredSize().height;
    }

    /**
     * Sizes columns from their content: each column's width is the largest preferred width of its
     * cell and header renderers; toggle columns are fixed at that width plus 2, and the remaining
     * table width is split evenly among all others.
     */
    public void resizeColumnsToFit()
    {
        TableColumnModel columnModel = this.getColumnModel();

        JTableHeader header = getTableHeader();
        TableCellRenderer defaultHeaderRenderer = null;

        if (header != null)
        {
            defaultHeaderRenderer = header.getDefaultRenderer();
        }

        int numCols = this.getColumnCount();
        int[][] desiredWidths = new int[numCols][2];
        int totalDesiredWidth = 0;
        int constrainedColumns = 0;

        for(int c = 0; c < numCols; c++)
        {
            TableColumn column = columnModel.getColumn(c);
            int maxWidth = 0;

            for(int r = 0; r < getRowCount(); r++)
            {
                Object value = getValueAt(r, c);

                String val;
                if(value == null)
                    val = "-";
                else
                    val = value.toString();


                TableCellRenderer defaultCellRenderer =
                        this.getDefaultRenderer(this.getModel().getColumnClass(c));

                // Cells are measured as selected and focused, which for toggle columns picks the
                // selected component.
                Component comp = defaultCellRenderer.getTableCellRendererComponent(this, val,
                        true, true, r, c);


                if(comp.getPreferredSize().width > maxWidth)
                    maxWidth = comp.getPreferredSize().width;
            }

            TableCellRenderer h = column.getHeaderRenderer();

            if(h == null)
            {
                h = defaultHeaderRenderer;
            }

            if(h != null)
            {
                // Row -1 marks the header when asking the header renderer for its component.
                Component comp = h.getTableCellRendererComponent(this, column.getHeaderValue(),
                        true, true, -1, c);

                if(comp.getPreferredSize().width > maxWidth)
                    maxWidth = comp.getPreferredSize().width;
            }

            if(isNiftyRendererColumn(c))
            {
                // Slot 0 holds the fixed width for toggle columns and -1 for flexible ones; slot 1
                // always holds the measured width.
                desiredWidths[c][0] = maxWidth;
                constrainedColumns++;
            }
            else
            {
                desiredWidths[c][0] = -1;
            }
            desiredWidths[c][1] = maxWidth;

            // The sum includes toggle columns, so their width is also subtracted before the spare
            // space is shared out.
            totalDesiredWidth += maxWidth;
        }

        int total = getWidth();
        int flexibleColumns = numCols - constrainedColumns;
        // Example: table width 600, flexible columns measuring 100 and 150, toggle column 50;
        // total 300, offset (600-300)/2 = 150, giving 250 and 300 wide flexible columns and a
        // fixed 52. A table narrower than the content gives a negative offset that shrinks
        // flexible columns.
        int offset = flexibleColumns > 0 ? (total - totalDesiredWidth) / flexibleColumns : 0;

        for(int c = 0; c < numCols; c++)
        {
            TableColumn col = this.getColumnModel().getColumn(c);
            int w = desiredWidths[c][1];
            if(desiredWidths[c][0] < 0)
            {
                w += offset;
                col.setPreferredWidth(w);
            }
            else
            {
                w += 2;
                col.setPreferredWidth(w);
                col.setMaxWidth(w);
            }
        }

    }

    /**
     * True after an adjusting selection event until the next non-adjusting one; also read by
     * ActionListenerWrapper.
     */
    private boolean m_rowSelectionAdjusting;

    public void valueChanged(ListSelectionEvent e)
    {
        // Only repaints the changed rows; the first non-adjusting event
        // after an adjusting sequence is ignored.
        boolean isAdjusting = e.getValueIsAdjusting();
        if (m_rowSelectionAdjusting && !isAdjusting)
        {
            //To ignore "fake" value changes...
            m_rowSelectionAdjusting = false;
            return;
        }
        m_rowSelectionAdjusting = isAdjusting;

        if (getRowCount() > 0 && getColumnCount() > 0)
        {
            // Event indices are clamped to the valid row range, so stale or out-of-range indices
            // still yield a real rectangle.
            int firstIndex = Math.min(getRowCount() - 1,
                                      Math.max(e.getFirstIndex(), 0));
            int lastIndex = Math.min(getRowCount() - 1,
                                     Math.max(e.getLastIndex(), 0));

            Rectangle firstRowRect = getCellRect(firstIndex, 0, false);
            Rectangle lastRowRect = getCellRect(lastIndex, getColumnCount() - 1, false);

            Rectangle dirtyRegion = firstRowRect.union(lastRowRect);
            // The dirty area is widened by one pixel above and below, beyond the cell rectangles
            // taken without intercell spacing, so the grid lines bordering the rows are repainted
            // too.
            dirtyRegion.y--;
            dirtyRegion.height += 2;
            repaint(dirtyRegion);
        }
    }

    public void scrollRectToVisible(Rectangle aRect)
    {
        Rectangle r = new Rectangle(aRect);
        // Padding by one pixel above and below keeps the grid lines around the target row in view
        // as well.
        r.y--;
        r.height += 2;
        super.scrollRectToVisible(r);
    }

    /**
     * Renders every cell of its column with the same two component instances, pushing the cell
     * value into the chosen one when it is a SettableComponent.
     */
    private static class NiftyTableActiveToggleCellRenderer implements TableCellRenderer
    {
        private Component selectedComponent;
        private Component deselectedComponent;

        private static final long serialVersionUID = -8080932806110601853L;

        public NiftyTableActiveToggleCellRenderer(Component selected,
                                                  Component deselected)
        {
            selectedComponent = selected;
            deselectedComponent = deselected;
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            Component component;

            if (isSelected)
            {
                component = selectedComponent;
            } else
            {
                component = deselectedComponent;
            }

            if (component instanceof SettableComponent)
            {
                SettableComponent settable = (SettableComponent)component;
                settable.setValue(value);
            }

            return component;
        }
    }

    private static class NiftyTableCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Fixed insets that getInsets returns whatever is asked; setInsets must be called before
         * the renderer is sized or painted.
         */
        Insets m_persistentInsets;

        private static final long serialVersionUID = -7080932806110601853L;

        public Insets getInsets(Insets insets)
        {
            return m_persistentInsets;
        }

        public void setInsets(Insets insets)
        {
            m_persistentInsets = insets;
        }

        /**
         * Example: left inset 10 and text 40 pixels wide give a preferred width of 50; height is
         * the font height plus top and bottom insets.
         */
        public Dimension getPreferredSize()
        {
            // Insets plus the size of the text
            Dimension size = new Dimension(m_persistentInsets.left + m_persistentInsets.right,
                                           m_persistentInsets.top + m_persistentInsets.bottom);
            size.width += getFontMetrics(getFont()).stringWidth(getText());
            size.height += getFontMetrics(getFont()).getHeight();

            return size;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column)
        {
            JLabel c = (JLabel)super.getTableCellRendererComponent(table, value,
                                                                   isSelected,
                                                                   hasFocus,
                                                                   row, column);
            // DefaultTableCellRenderer sets a focus border on the focused cell; clearing it keeps
            // every cell flat.
            c.setBorder(null);
            return c;
        }

        public void paint(Graphics g)
        {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                             RenderingHints.VALUE_ANTIALIAS_ON);

            super.paint(g);
        }
    }

    private static class NiftyTableGridCellRenderer extends NiftyTableCellRenderer
    {
        private Color m_gridColor;
        private static final long serialVersionUID = 8864941670747686L;

        public NiftyTableGridCellRenderer(Color gridColor)
        {
            super();
            m_gridColor = gridColor;
        }

        public void paint(Graphics g)
        {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                             RenderingHints.VALUE_ANTIALIAS_ON);

            super.paint(g);

            // Set the color
            g.setColor(m_gridColor);

            // Draw the left side line above the text
            int h = getHeight();
            // Draws a one-pixel vertical divider at the cell's left edge, leaving the top pixel
            // free.
            g.drawLine(0, 1, 0, h-1);
        }
    }

    private static class NiftyTableComponentCellEditor extends AbstractCellEditor
        implements TableCellEditor
    {
        /**
         * The same component serves every edited cell; its value is set from the model on each
         * edit start.
         */
        private Component m_component;

        private static final long serialVersionUID = -3132877826181684951L;

        public NiftyTableComponentCellEditor(Component component)
        {
            m_component = component;
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int row, int column)
        {
            if (m_component instanceof SettableComponent)
            {
                ((SettableComponent)m_component).setValue(value);
            }

            return m_component;
        }

        public Object getCellEditorValue()
        {
            // The component handles its own value, nothing is passed back
            return null;
        }

        public boolean shouldSelectCell(EventObject e)
        {
            // Returning true lets a click in the editor also select the cell.
            return true;
        }
    }

    /**
     * Starts editing the cell under the mouse when it lies in the selected row; remembering the
     * last cell prevents restarting the edit on every move inside it.
     */
    private class RollOverEditorFocus extends MouseInputAdapter
    {
        private int m_rollOverRow;
        private int m_rollOverColumn;

        public RollOverEditorFocus()
        {
            m_rollOverRow = -1;
            m_rollOverColumn = -1;
        }

        public void mouseMoved(MouseEvent event)
        {
            int row = rowAtPoint(event.getPoint());
            int column = columnAtPoint(event.getPoint());

            if (row == getSelectedRow() && column >= 0 && (row != m_rollOverRow || column != m_rollOverColumn))
            {
                m_rollOverRow = row;
                m_rollOverColumn = column;
                // editCellAt only starts an edit where the model reports the cell editable, which
                // TableColumnModifierModel allows for informant columns alone.
                editCellAt(m_rollOverRow, m_rollOverColumn);
            }
        }
    }

    private class ActionListenerWrapper implements ActionListener
    {
        private ActionListener m_listener;
    	
    	public ActionListenerWrapper(ActionListener listener)
        {
    		m_listener = listener;
        }

		public void actionPerformed(ActionEvent e)
        {
            if (!m_rowSelectionAdjusting)
            {
                m_listener.actionPerformed(e);
            }
        }
    }

    private static Logger logger = LoggerFactory.instance().make();

    private static final long serialVersionUID = 4370751499223154255L;
}
