package com.melsanor.gui.swing;

import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextDocumentListener;
import com.melsanor.util.IntPair;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.JEditorPane;
import javax.swing.JViewport;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

public class SwingRtfEditorPane extends JEditorPane implements CRTFEditorPane, ActionListener {
    private Action[] actions = null;
    
    public SwingRtfEditorPane() {
        super();
        setContentType("text/rtf");
        setAutoscrolls(true);
    }

    /**
    * Sets the border if it is a Swing border.
    */
    public void setBorder(CBorder border) {
        // Non-Swing borders are ignored here rather than failing on a cast.
        if (border instanceof javax.swing.border.Border) {
            super.setBorder((javax.swing.border.Border) border);
        }
    }
    
    
    public void setScrollPolicy(int policy) {
    }   
    
    public boolean isScrolled() {
        return false;
    }  
    
    /**
    * Creates a menu item bound to the editor kit action whose class name matches the given item.
    */
    public CMenuItem createMenuItem(String item) {
        WindowsStyleMenuItem menuItem = new WindowsStyleMenuItem(item);
        menuItem.setName(item);
        menuItem.addActionListener(findAction(item));
        return menuItem;
    } 
    
    private void dumpActions() {
        if (actions == null) {
            actions = getEditorKit().getActions();
        }
        for (int i=0; i<actions.length; i++) {
            System.out.println(actions[i].getValue(Action.NAME) + "  <<<>>> " + actions[i].getClass().getName());
        }
    }
    
    /**
     * Matches the simple class name after the last '$' and before the last "Action", ignoring
     * case, for example "Foo$CopyAction" matches "copy". Returns null when nothing matches.
     */
    private Action findAction(String name) {
        if (actions == null) {
            actions = getEditorKit().getActions();
        }
        for (int i=0; i<actions.length; i++) {
            String className = actions[i].getClass().getName();
         
            // A class name lacking "Action" makes lastIndexOf return -1 and substring throw.
            className = className.substring(className.lastIndexOf("$") + 1, className.lastIndexOf("Action"));
    
            if (className.equalsIgnoreCase(name)) {
                return actions[i];
            }
        }
        return null;
    }   
    
    public void actionPerformed(ActionEvent e) {
    }
    

    
    /**
    * Returns the RTF data of the pane.
    */
    public byte [] getRTF() {
        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
        try {
            getEditorKit().write(streamOut, getDocument(), 0, getDocument().getLength());
        } catch (Exception e) {
            Messages.error("Unable to write doc", e);
        }
        return streamOut.toByteArray();
    }
    
    /**
    * Set the RTF..
    */
    public void setRTF(byte [] rtf) {
        // The bytes are decoded with the platform default charset.
        String s = "";
        if (rtf != null) {
            s = new String(rtf);                     
        }
        super.setText(s);
        int current = getDocument().getLength();
        if (current > 0) {
            String value = getText(0, current);
            // One trailing newline left by loading is removed so the content does not grow on each
            // round trip.
            if (value.charAt(value.length() - 1) == '\n') {
                try {
                    getDocument().remove(current - 1, 1);
                } catch (Exception exception) {
                    Messages.error("Unable to eliminate the new line character");
                }
            }
        }
    }
    
    /**
    * Appends the RTF.
    */
    public void appendRTF(byte [] rtf) {
        // The new RTF is read into the existing document, after its current content.
        int indexToStart = getDocument().getLength();
        RTFEditorKit rtfKit = new RTFEditorKit();

        try {
            rtfKit.read(new ByteArrayInputStream(rtf), getDocument(), indexToStart);
        } catch (Exception e) {
            Messages.error("Unable to concatenate rtf streams");
        }
        
        
    }
    
    /**
    * Replaces the text of the document.
    */
    public void setText(String text) {
        // The existing content is removed before the text is inserted.
        try {
            getDocument().remove(0, getDocument().getLength());
            getDocument().insertString(0, text, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
    * Returns the text within the pane.
    */
    public String getText() {
        // The length is clamped to the document length inside getText(int, int).
        return getText(0, Integer.MAX_VALUE);
    }
    
    /**
    * Returns the text within the pane.
    */
    public String getText(int start, int length) {
        Document doc = this.getDocument();
        String s = "";
        try {
            if (length > doc.getLength() - start) {
                length = doc.getLength() - start;
            }
            s = doc.getText(start, length);
        } catch (Exception e) {
            Messages.error("Bad location exception in getText", e);
        }
        return s;
    }
    
    /**
    * Append the text, defaults to the end of the document.
    */
    public void append(String text) {
        append(text, this.getForeground());
    }
    
    /**
    * Append the text in the specified color.
    */
    public void append(String text, Color color) {
        append(text, color, null);
    }
    
    /**
    * Append the text in the specified color and/or font.
    * Use of null for the font and color are allowed,
    * the default values are used.
    */
    public void append(String text, Color color, Font font) {
        Document doc = this.getDocument();
        SimpleAttributeSet attr = new SimpleAttributeSet();
        // A null color falls back to the pane foreground; a null font keeps the default font
        // attributes.
        StyleConstants.setForeground(attr, (color == null) ? this.getForeground() : color);
        if (font != null) {
            StyleConstants.setFontFamily(attr, font.getName());
            StyleConstants.setFontSize(attr, font.getSize());
            StyleConstants.setItalic(attr, font.isItalic());
            StyleConstants.setBold(attr, font.isBold());
        }
        try {
            doc.insertString(doc.getLength(), text, attr);
            // The caret moves to the end so the appended text scrolls into view.
            setCaretPosition(doc.getLength());
        } catch (Exception e) {
            Messages.error("Exception in apend(...)", e);
        }
    }
    
    public void printText() {
        ComponentPrinter p = new ComponentPrinter();
        p.printComponent(this);
    }
     
    public void copy() {
        try {
            getToolkit().getSystemClipboard().setContents(new StringSelection(getSelectedText()), null);
        } catch (Exception e) {
            getToolkit().beep();
            Messages.error("Exception while copying text to system clipboard.", e);
        }
    }
    
    public void cut() {
        try {
            copy();
            // The text is already copied before this check, so read-only panes still copy and then
            // beep.
            if (isEditable() && isEnabled()) {
                replaceSelection("");
            } else {
                getToolkit().beep();
            }
        } catch (Exception e) {
            getToolkit().beep();
            Messages.error("Exception while removing selected text. ", e);
        }
    }
    
    public void addTextListener(TextListener listener) {
        getDocument().addDocumentListener(new TextDocumentListener(listener));
    }
    
    
    /**
    * Returns a list of [top,bottom] row pixel coordinate ranges for each row contain characters. 
    */
    private List getRowRanges(int width) {
        // The pane is laid out inside an off-screen viewport with almost unlimited height so
        // modelToView gives positions for every character at the given width. A pane that is shown
        // is put back into its own parent, at its own place and bounds, once its rows are measured.
        Container parent = getParent();
        int index = parent != null ? parent.getComponentZOrder(this) : -1;
        Rectangle bounds = getBounds();
        CellRendererPane crp = new CellRendererPane();
        JViewport j = new JViewport();
        j.setBorder(null);
        Dimension dim = new Dimension(width,Integer.MAX_VALUE - 1000);
        this.setSize(dim);
        j.setComponentOrientation(getComponentOrientation());
        j.setSize(dim);
        j.add(this);
        crp.add(j);
        
        int currentIndex = getDocument().getLength();
        List rowRanges = new ArrayList(100);
        int currentRectY = -1;
        int currentRectHeight = -1;
        for (int i=0; i<currentIndex; i++) {
            try {
                Rectangle currentRect = modelToView(i);
                if (currentRect == null) {
                    continue;
                }
                int currentY = (int)currentRect.getY();
                int currentHeight = (int)currentRect.getHeight();
                if ((currentRect == null) || (currentHeight == 0)) {
                    continue;
                }
                // Consecutive characters on the same line share a rectangle, so only line changes
                // are recorded.
                if ((currentY == currentRectY) && (currentHeight == currentRectHeight)) {
                    continue;
                }
                currentRectY = currentY;
                currentRectHeight = currentHeight;
                rowRanges.add(new IntPair(currentY, currentY + currentHeight - 1));
            } catch (BadLocationException e) {
                assert false;
            }
        }
        if (parent != null) {
            parent.add(this, index);
            setBounds(bounds);
        }
        
        //sort by the first in the range, and then seek out overlaping ranges and combined them
        Collections.sort(rowRanges);
        List combinedRowRanges = new ArrayList();
        int currentTop = Integer.MIN_VALUE;
        int currentBottom = Integer.MIN_VALUE;
        for (int i=0; i<rowRanges.size(); i++) {
            IntPair currentRange = (IntPair)rowRanges.get(i);
            if (currentBottom < currentRange.getFirst()) {
                if (currentBottom != Integer.MIN_VALUE) {
                    combinedRowRanges.add(new IntPair(currentTop, currentBottom));
                }
                currentTop = currentRange.getFirst();
                currentBottom = currentRange.getSecond();
            } else {
                currentBottom = currentRange.getSecond();       
            }
        }
        if (currentBottom != Integer.MIN_VALUE) {
            combinedRowRanges.add(new IntPair(currentTop, currentBottom));
        }
        return combinedRowRanges;
    }
    /**
    * Returns a list of [top,bottom] pixel ranges, one per page of the given height.
    */
    public List calculatePagesMetrics(int width, int height) {
        List pages = new ArrayList();
        List combinedRowRanges = getRowRanges(width);
        // figure out how many pages it takes to display
        while (!combinedRowRanges.isEmpty()) {
            int startRow = 0;
            if (pages.size() - 1 >= 0) {
                startRow = ((IntPair)pages.get(pages.size() - 1)).getSecond() + 1;
            }
            int endRow;
            int i;
            for (i=0; i<combinedRowRanges.size(); i++) {
                // Check to make sure it fits in the page!
                IntPair bands = (IntPair)combinedRowRanges.get(i);
                if (bands.getSecond() - startRow + 1 > height) {
                    break;
                }
            }   
            // A single row taller than the page stops pagination, and the pages found so far are
            // returned.
            if (i == 0) { 
                Messages.error("Error row too big");
                break;
            }
            endRow = i-1;
            int index = ((IntPair)combinedRowRanges.get(endRow)).getSecond();
            pages.add(new IntPair(startRow, index));
            // The rows placed on this page are removed from the front of the list.
            for (int j=0; j<=endRow; j++) {
                combinedRowRanges.remove(0);
            }
        }
        return pages;
    }
}
