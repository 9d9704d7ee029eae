package com.misanix.util.xml;

/**
 * Implemented by items that are shown with a display name and id.
 */
public interface SimpleTableInterface {

    /**
     * Text shown for the item in a table.
     */
    public abstract String getDisplayName();

    /**
     * Identifier shown beside the display name.
     */
    public abstract String getDisplayId();
}
