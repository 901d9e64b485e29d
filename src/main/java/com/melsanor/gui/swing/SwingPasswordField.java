/*
 * Adapts JPasswordField to CPasswordField, casting borders and bridging AWT TextListeners to Swing
 * document events.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.border.CBorder;

import java.awt.event.TextListener;

import javax.swing.JPasswordField;
import javax.swing.border.Border;

public class SwingPasswordField extends JPasswordField implements CPasswordField
{
	// ///////////////////////////////////////////////////////////////
	// SwingPasswordField Constructors
	// ///////////////////////////////////////////////////////////////

	/**
	 * Constructor
	 * 
	 * @param text The text
	 */
	public SwingPasswordField(String text)
	{
		super(text);
	}

	// ///////////////////////////////////////////////////////////////
	// SwingPasswordField Methods
	// ///////////////////////////////////////////////////////////////

	@Override
	public void setBorder(CBorder border)
	{
		super.setBorder((Border) border);
	}

	@Override
	public void addTextListener(TextListener listener)
	{
		// Each call adds a new adapter to the field's current Document, so replacing the document
		// later leaves existing listeners on the old one.
		getDocument().addDocumentListener(new com.melsanor.gui.swing.event.TextListenerAdapter(listener));
	}

	/**
	 * The call is accepted but does nothing, so the field's text stays unchanged.
	 */
	@Override
	public void append(String str)
	{
		// appending is not supported
	}

}
