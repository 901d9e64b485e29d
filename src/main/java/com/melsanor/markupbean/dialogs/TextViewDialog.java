/*
 * Shows a block of text read-only in a scrolling, centred text area, with a single OK button that
 * closes the dialog. The constructor stores the text and builds the layout immediately, so the
 * area displays the string given to the constructor.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingConstants;

public class TextViewDialog extends BaseDialog implements ActionListener {
    private CTextArea textArea = GUIFactory.createTextArea();
    
    private CButton okButton = GUIFactory.createButton();
    
    private String text = "";
    
    public TextViewDialog(Frame f, String title, String text) {
        super(f, title);
        // The text must be stored before buildLayout runs, because that method copies it into the
        // text area.
        this.text = text;
        buildLayout();
        setLocationRelativeTo(f);
    }
    
    protected void buildLayout() {
        CPanel panel =
                GUIFactory.createPanel(new BorderLayout(10, 10));
        panel.setBorder(null);
        textArea.setText(text);
        textArea.setAlignment(SwingConstants.CENTER);
        textArea.setEditable(false);
        CScrollPane textScroll =
                GUIFactory.createScrollPane(textArea);
        // The scroll pane's 400 by 200 preferred size, not the text length, sets the area's size
        // when pack runs.
        textScroll.setPreferredSize(new Dimension(400, 200));
        panel.add((Component) textScroll, BorderLayout.CENTER);
        // Button Panel
        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        buttonPanel.setBorder(null);
        okButton.setText(getLocalizedString("OK"));
        buttonPanel.add((Component) okButton);
        CPanel subPanel =
                GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        subPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        subPanel.add((Component) panel);
        subPanel.add((Component) buttonPanel);
        getContentPane().add((Component) subPanel, BorderLayout.CENTER);        
        this.pack();
        okButton.addActionListener(this);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            close();        
        }
    }

    public void setText(String text) {
        // This replaces only the stored string; the text area received its contents during
        // construction.
        this.text = text;
    }
    
    
    private String getLocalizedString(final String key) {
        // A missing resource falls back to the key, so the button shows OK rather than null.
        String s = Resources.loadMrkDialogString(key);
        if (s == null) {
            s = key;
        }
        return s;
    }      
}
