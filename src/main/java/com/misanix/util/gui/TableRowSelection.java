package com.misanix.util.gui;

/**
 * Some widget and tab viewers will need to know the user's current table row select.
 */
public interface TableRowSelection 
{
    /**
     * Returns a row index as reported by the implementing view.
     */
    public int getSelectedRow();
    
}
