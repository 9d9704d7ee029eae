package com.misanix.util;

/**
 * An interface which wraps an Object, usually a GUI Compontent to forward calls
 * to. This allows 'setValue()' to be a generic method, but the implementation
 * depends on the type of component.
 */
public interface SettableComponent
{
	/**
	 * Sets the value of the component to the supplied value.
	 * 
	 * @param value
	 *            Value to set into the component.
	 */
	void setValue(Object value);
}
