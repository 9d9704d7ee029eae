package com.misanix.util.gui;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * A label showing its text in a bold dialog font of the given size.
 */
public class SpecialFontLabel extends JLabel{

    
	//SET THE FONT
	public SpecialFontLabel(String s, int size) 
	{
		super();
		setText(s);
		// "Dialog" is a logical font family, present on every Java platform.
		setFont(new Font("Dialog", Font.BOLD, size));
	}

	private static final long serialVersionUID = -6669743808724175772L;

}
