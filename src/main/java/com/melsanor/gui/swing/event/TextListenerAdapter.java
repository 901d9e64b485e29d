package com.melsanor.gui.swing.event;

import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Reports every change of a Swing document to an AWT TextListener as a
 * TEXT_VALUE_CHANGED event whose source is the document.
 */
public class TextListenerAdapter implements DocumentListener {

    private TextListener listener;

    public TextListenerAdapter(TextListener listener) {
        this.listener = listener;
    }

    public void insertUpdate(DocumentEvent e) {
        fireTextValueChanged(e);
    }

    public void removeUpdate(DocumentEvent e) {
        fireTextValueChanged(e);
    }

    /**
     * Attribute changes leave the text as it is, so they are not reported.
     */
    public void changedUpdate(DocumentEvent e) {
    }

    private void fireTextValueChanged(DocumentEvent e) {
        // Each change makes a new event. Typing one character gives one event. Replacing selected
        // text removes and then inserts, which gives two events.
        listener.textValueChanged(new TextEvent(e.getDocument(), TextEvent.TEXT_VALUE_CHANGED));
    }
}
