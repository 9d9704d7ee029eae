/*
 * Wraps a TableModel in a TableSorter and adds columns whose values come from
 * TableModelCellInformant objects. With a DefaultTableModel underneath, each added column is also
 * added to that model and indices pass through unchanged; with any other model the added columns
 * are virtual, the column count is increased by their number and base indices are shifted down
 * past them. Getters and setters first look up whether a table column is an added one and delegate
 * to its informant, otherwise they go to the wrapped model. Only added columns are reported
 * editable.
 */
package com.misanix.util.gui;

import java.util.ArrayList;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class TableColumnModifierModel extends TableSorter
{
    /**
     * Added columns with their table column indices; indices are kept distinct by insertColumn
     * shifting later entries.
     */
    private ArrayList<ColumnData> m_ExtraColumns = new ArrayList<ColumnData>();
    private boolean m_useTransformModel;

    private static final long serialVersionUID = 4511741932989223663L;

    private static class ColumnData
    {
        int m_index;
        String m_label;
        TableModelCellInformant m_cellInformant;

        ColumnData(int index, String label, TableModelCellInformant cellInformant)
        {
            m_index = index;
            m_label = label;
            m_cellInformant = cellInformant;
        }
    }

    public TableColumnModifierModel()
    {
        this(new DefaultTableModel());
    }

    public TableColumnModifierModel(TableModel model)
    {
        super(model);
        // Selects the mode once: any model other than a DefaultTableModel has its indices remapped
        // around the added columns.
        m_useTransformModel = !(model instanceof DefaultTableModel);
    }

    public void insertColumn(int index, String label, TableModelCellInformant cellInformant)
    {
        // Adjust other indexes
        for (ColumnData enteredColumn : m_ExtraColumns)
        {
            // Existing added columns at or after the new index move right by one, e.g. entries at
            // 2 and 4 with an insert at 3 become 2 and 5.
            if (enteredColumn.m_index >= index)
            {
                enteredColumn.m_index++;
            }
        }

        m_ExtraColumns.add(new ColumnData(index, label, cellInformant));

        // Only DefaultTableModels need the column to be inserted, any others will grab
        // this information onthe fly.
        if (!m_useTransformModel)
        {
            ((DefaultTableModel)getModel()).setColumnCount(getColumnCount() + 1);
        }
    }

    /**
     * Only valid when the wrapped model is a DefaultTableModel; any other model makes the cast
     * throw ClassCastException.
     */
    public void insertRow(int rowIndex, Vector<? extends Object> row)
    {
        ((DefaultTableModel)getModel()).insertRow(rowIndex, row);
    }

    public Object getValueAt(int aRow, int aColumn)
    {
        ColumnData column = getExtraColumn(aColumn);
        if (column != null)
        {
            // The informant receives the wrapped model and the table column index, not a
            // base-model index.
            return column.m_cellInformant.getValue(getModel(), aRow, aColumn);
        } else if (m_useTransformModel)
        {
            // This has to be done when using a "real" model.
            aColumn = transformColumnIndex(aColumn);
            return super.getValueAt(aRow, aColumn);
        }
        return super.getValueAt(aRow, aColumn);
    }

    public void setValueAt(Object aValue, int aRow, int aColumn)
    {
        ColumnData column = getExtraColumn(aColumn);
        if (column != null)
        {
            column.m_cellInformant.setValue(getModel(), aValue, aRow, aColumn);
        } else if (m_useTransformModel)
        {
            // This has to be done when using a "real" model.
            aColumn = transformColumnIndex(aColumn);
            super.setValueAt(aValue, aRow, aColumn);
        } else
        {
            super.setValueAt(aValue, aRow, aColumn);
        }
    }

    public int getColumnCount()
    {
        if (m_useTransformModel)
        {
            // Only the virtual mode adds the added columns to the count; in default mode they
            // already exist in the wrapped model.
            return super.getColumnCount() + m_ExtraColumns.size();
        }
        return super.getColumnCount();
    }

    public String getColumnName(int aColumn)
    {
        ColumnData column = getExtraColumn(aColumn);
        if (column == null)
        {
            // This has to be done when using a "real" model.
            aColumn = transformColumnIndex(aColumn);
            return super.getColumnName(aColumn);
        } else
        {
            return column.m_label;
        }
    }

    public Class<?> getColumnClass(int aColumn)
    {
        ColumnData column = getExtraColumn(aColumn);
        if (column == null)
        {
            // This has to be done when using a "real" model.
            aColumn = transformColumnIndex(aColumn);
            return super.getColumnClass(aColumn);
        } else
        {
            // The informant's class serves as the column class, which NiftyTable uses as the key
            // for the toggle renderer and editor.
            return column.m_cellInformant.getClass();
        }
    }

    public boolean isCellEditable(int aRow, int aColumn)
    {
        ColumnData column = getExtraColumn(aColumn);
        if (column != null)
        {
            return column.m_cellInformant.isEditable();
        }
        // Columns of the wrapped model are never editable through this model.
        return false;
    }

    /**
     * Linear search returning the added column at that index, or null when the index belongs to
     * the wrapped model.
     */
    private ColumnData getExtraColumn(int column)
    {
        for (ColumnData extraColumn : m_ExtraColumns)
        {
            if (extraColumn.m_index == column)
            {
                return extraColumn;
            }
        }
        return null;
    }

    private int transformColumnIndex(int column)
    {
        // A DefaultTableModel holds the extra columns itself, so its indices need no mapping.
        if (!m_useTransformModel)
        {
            return column;
        }
        // Compared with the table column, not with the index as it is being decremented.
        final int tableColumn = column;
        // Each added column at or before the table column shifts it down by one; e.g. added
        // columns at 1 and 3 map table column 4 to base column 2 and table column 2 to base column
        // 1.
        for (ColumnData extraColumn : m_ExtraColumns)
        {
            if (extraColumn.m_index <= tableColumn)
            {
                --column;
            }
        }
        return column;
    }
}
