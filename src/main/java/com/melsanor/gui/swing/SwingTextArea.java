package com.melsanor.gui.swing;

import com.melsanor.gui.CTextArea;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;

import java.awt.event.TextListener;

import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Swing implementation of CTextArea.
 */
class SwingTextArea extends JTextArea implements CTextArea {

    /**
     * Set the border to paint.
     * 
     * @param b the border to paint
     */
    public void setBorder(CBorder b) {
        // Throws ClassCastException if the CBorder is not also a Swing Border.
        super.setBorder((Border) b);
    }

    /**
     * Set the text alignment.
     * 
     * @param a not used
     */
    public void setAlignment(int a) {
        // text alignment is not supported
    }
    
    /**
     * Add a text listener.
     * 
     * @param t the text listener to add
     */
    public void addTextListener(TextListener t) {
        // Each call adds a new document listener wrapping t; there is no matching remove.
        this.getDocument().addDocumentListener(new TextListenerAdapter(t));
    }
}
