package com.misanix.util.gui;

import javax.swing.table.TableModel;

/**
 * Strategy for reading and writing cells of any TableModel; subclasses can redirect access without
 * changing the model.
 */
public class TableModelCellInformant 
{
    private boolean m_isEditable;
    
    /**
     * A no-argument instance reports every cell as editable.
     */
    public TableModelCellInformant()
    {
        this(true);
    }
    
    public TableModelCellInformant(boolean isEditable)
    {
        super();
        m_isEditable = isEditable;
    }
    
    /**
     * Override if you have a different implementation of getting the value
     * from the specified cell.
     */
    public Object getValue(TableModel model, int row, int column)
    {
        return model.getValueAt(row, column);
    }
    
    /**
     * Override if you have a different implementation of setting the value
     * into the specified cell.
     */
    public void setValue(TableModel model, Object value, int row, int column)
    {
        model.setValueAt(value, row, column);
    }
    
    /**
     * Override if you have a different implementation of determining if a
     * specified cell is editable or not.
     */
    public boolean isEditable()
    {
        // Returns the value fixed at construction; no row or column is consulted.
        return m_isEditable;
    }
}
