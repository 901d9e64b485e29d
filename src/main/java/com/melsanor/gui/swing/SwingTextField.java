package com.melsanor.gui.swing;

import com.melsanor.gui.CTextField;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;

import java.awt.event.TextListener;

import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Swing implementation of CTextField.
 */
class SwingTextField extends JTextField implements CTextField {

    /**
     * Default constructor.
     */
    SwingTextField() {
        // Starts with an empty document and zero columns, as JTextField() does.
        super();
    }
    
    /**
     * Constructor with text initialization.
     * 
     * @param s the text to initialize to 
     */
    SwingTextField(String s) {
        // The text goes into a new default document. A null text leaves the field empty.
        super(s);
    }

    /**
     * Set the border to paint.
     * 
     * @param b the border to paint
     */
    public void setBorder(CBorder b) {
        // The CBorder must also be a Swing Border or the cast throws.
        super.setBorder((Border) b);
    }

    /**
     * Add a text listener.
     * 
     * @param t the text listener to add
     */
    public void addTextListener(TextListener t) {
        // Listeners follow the current document; after setDocument they no longer see changes.
        this.getDocument().addDocumentListener(new TextListenerAdapter(t));
    }
    
    /**
     * Does nothing.
     * 
     * @param s not used
     */
    public void append(String s) {

    }

}
