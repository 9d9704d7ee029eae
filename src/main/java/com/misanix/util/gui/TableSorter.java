/*
 * Forwards every TableModel query and update unchanged to the wrapped model, so row and column
 * indices here are the wrapped model's. The constructor subscribes to the wrapped model.
 * tableChanged then re-fires each of its events with this model as the source, so a JTable built
 * on this model follows changes made to either one.
 */
package com.misanix.util.gui;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model that wraps another one: every call passes through to the wrapped model, and the
 * wrapped model's events are passed on to this model's listeners.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
    private TableModel m_model;

    private static final long serialVersionUID = -1924331276372458434L;

    public TableSorter(TableModel model)
    {
        m_model = model;
        // Without this subscription, changes made directly to the wrapped model would never reach
        // the listeners of this model.
        m_model.addTableModelListener(this);
    }

    public TableModel getModel()
    {
        return m_model;
    }

    public int getRowCount()
    {
        return m_model.getRowCount();
    }

    public int getColumnCount()
    {
        return m_model.getColumnCount();
    }

    public Object getValueAt(int aRow, int aColumn)
    {
        return m_model.getValueAt(aRow, aColumn);
    }

    public void setValueAt(Object aValue, int aRow, int aColumn)
    {
        m_model.setValueAt(aValue, aRow, aColumn);
    }

    public String getColumnName(int aColumn)
    {
        return m_model.getColumnName(aColumn);
    }

    public Class<?> getColumnClass(int aColumn)
    {
        return m_model.getColumnClass(aColumn);
    }

    public boolean isCellEditable(int aRow, int aColumn)
    {
        return m_model.isCellEditable(aRow, aColumn);
    }

    public void tableChanged(TableModelEvent e)
    {
        // The copy keeps first row, last row, column and type. An insert of row 5 in the wrapped
        // model therefore reaches listeners as an insert of row 5 here, with only the source
        // changed.
        fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(),
                                             e.getType()));
    }
}
