package com.melsanor.gui.swing;

import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;
import java.awt.ComponentOrientation;

import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * This class wraps a <code>SwingTextArea</code> in a JScrollPane.
 *
 */
class TextAreaScrollPane extends JScrollPane
							implements CScrollPane, CTextScrollPane
{
	/** The underlying text area. */
	private SwingTextArea textArea;

	/**
	 * Constructs a new scroll pane holding a new empty text area.
	 */
	public TextAreaScrollPane()
	{
		super();
		textArea = new SwingTextArea();
		// The text area is the viewport view, so scrolling follows its size.
		setViewportView((Component) textArea);
	}

	/**
	 * Sets the orientation of this scroll pane and of its text area.
	 * @param orientation the new orientation.
	 */
	public void setComponentOrientation(ComponentOrientation orientation)
	{
		super.setComponentOrientation(orientation);
		// Orientation is passed to the text area too, as the viewport view does not inherit it
		// here.
		textArea.setComponentOrientation(orientation);
	}
	
	/**
	 * Sets the border for this text area.
	 * @param border the new border.
	 */
	public void setBorder(CBorder border)
	{
		super.setBorder( (Border) border);
	}
	
	/* (non-Javadoc)
	 * @see com.melsanor.gui.CTextScrollPane#getTextArea()
	 */
	public CTextArea getTextArea()
	{
		return textArea;
	}

}
