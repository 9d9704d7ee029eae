/*
 * A text area that sets its minimum and preferred size from its measured text, using the given
 * maximum width, each time setText is called.
 */
package com.misanix.util.gui;

import com.misanix.util.GUICreateHelp;

import java.awt.Dimension;

import javax.swing.JTextArea;

public class NiftyMultilineLabel extends JTextArea {

	private int m_minWidth;
	private int m_maxWidth;
	
	public NiftyMultilineLabel(int minWidth, int maxWidth) {
		m_minWidth = minWidth;
		m_maxWidth = maxWidth;
	}
	
	@Override
	public void setText(String str) {
		super.setText(str);
		// Text changed by other means keeps the old size until updateSize is called.
		updateSize();
	}
	
	public int getRequiredLineCount(String text) { 
		Dimension requiredSize = GUICreateHelp.getTextSize(this, text, m_maxWidth);
		
		int fontHeight = getFontMetrics(getFont()).getHeight();
		// Integer division drops a partial line, e.g. a 50px height with 16px lines gives 3.
		return requiredSize.height / fontHeight;
	}

	public void updateSize() {
		Dimension size = GUICreateHelp.getTextSize(this, getText(), m_maxWidth);
        // Only the width is raised to the minimum; the height stays as measured.
        if(size.width < m_minWidth)
            size.width = m_minWidth;
        setMinimumSize(size);
        setPreferredSize(size);
	}
	
	private static final long serialVersionUID = -821755823667962130L;
}
