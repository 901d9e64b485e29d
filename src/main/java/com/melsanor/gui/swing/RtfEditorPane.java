package com.melsanor.gui.swing;

import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;
import com.melsanor.util.LineRange;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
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
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 *  Swing editor pane displaying RTF content. 
 */
public class RtfEditorPane extends JEditorPane implements CRTFEditorPane,ActionListener {
	/**
	 *  Constructor for the RtfEditorPane object 
	 */
	public RtfEditorPane() {
		super();
		// Selects the RTF editor kit, which getRTF and findAction depend on.
		this.setContentType("text/rtf");
		setAutoscrolls(true);
	}

	/**
	 *  Sets the border attribute of the RtfEditorPane object 
	 *
	 *@param  newBorder  The new border value 
	 */
	public void setBorder(CBorder newBorder) {
		if (newBorder instanceof Border) {
			super.setBorder((Border) newBorder);
		}
	}

	/**
	 * Indicate that the page has changed. A new header/footer applies to the component.
	 *
	 * @param	pageNumber	The page number being rendered.
	 */
	public void onPageChanged(int pageNumber) {
	}

	/**
	 * Indicate if the component should be scolled.
	 *
	 */
	public boolean isScrolled() {
		return false;
	}

	public CMenuItem createMenuItem(String key) {
		SwingMenuItem item;
		item = new SwingMenuItem(key);
		item.setName(key);
		item.addActionListener(findAction(key));
		return item;
	}

	private Action[] editorActions = null;

	private void printActions() {
		if(editorActions == null)
		{
			editorActions = this.getEditorKit().getActions();
		}
		for (int i = 0; i < editorActions.length; i++)
		{
		  System.out.println(editorActions[i].getValue(Action.NAME)+"  <<<>>> "+editorActions[i].getClass().getName());
		}
	}

	private Action findAction(String actionName)
	{
		String currentActName=null;
		if(editorActions == null)
		{
			editorActions = this.getEditorKit().getActions();
		}
		for (int i = 0; i < editorActions.length; i++)
		{
		  String className=editorActions[i].getClass().getName();
		  // Takes the name between the last '$' and the last "Action" in the action's class name
		  // and compares it case-insensitively with the key. A class name without "Action" makes
		  // substring throw.
		  currentActName = className.substring(className.lastIndexOf("$")+1,className.lastIndexOf("Action"));
		  if(currentActName.equalsIgnoreCase(actionName))
		  {
		  	return editorActions[i];
		  }
		}
		// When no action matches, null is returned and createMenuItem registers null as its
		// listener.
		return null;
	}

	/**
	 *  Invoked when an action occurs. Does nothing.
	 *
	 *@param  e  The action event 
	 */
	public void actionPerformed(ActionEvent e) {}

	/**
	 *  Gets the RTF content of the RtfEditorPane object 
	 *
	 *@return  The RTF value 
	 */
	public byte[] getRTF() {
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        try {
            this.getEditorKit().write(outBuffer, this.getDocument(), 0, this.getDocument().getLength());
        } catch (Exception ex) {
            Messages.error("Unable to write doc", ex);
        }
        return outBuffer.toByteArray();
	}

	/**
	 *  Sets the RTF content of the RtfEditorPane object 
	 *
	 *@param  rtfText  The new RTF value 
	 */
	public void setRTF(byte[] rtfText) {
		String text = "";
        // Decodes using the platform's default charset.
        if (rtfText != null) text = new String(rtfText);
        super.setText(text);

        //	sometimes rft editor pane contains an additional \n character at the end.
        //	this portion of code is needed to eliminate it.
        int docLength = this.getDocument().getLength();
        if (docLength > 0) {
            String docText = getText(0, docLength);
            if (docText.charAt(docText.length() - 1) == '\n') {
                try {
                    // Drops the one trailing newline the RTF kit can leave, so the text
                    // round-trips without growing.
                    this.getDocument().remove(docLength - 1, 1);
                } catch (Exception ex) {
                    Messages.error("Unable to eliminate the new line character");
                }
            }
        }
    }

	/**
	 *  Appends the text given as rtf formated to the text already contained.
	 *  If the text does not comply the rtf format the result is unpredictable.
	 *
	 *@param  rtfText  The text to concatenate in rtf format.
	 */
	public void appendRTF(byte[] rtfText) {
        int startLocation = this.getDocument().getLength();
        RTFEditorKit kit = new RTFEditorKit();
        try {

            //read the new RTF text into the document, after its current content
            kit.read(new ByteArrayInputStream(rtfText), this.getDocument(), startLocation);
        } catch (Exception ex) {
            Messages.error("Unable to concatenate rtf streams");
        }
    }

	public void setText(String text) {
		try {
			// Removes the existing content, then inserts the new text.
			this.getDocument().remove(0, this.getDocument().getLength());
			this.getDocument().insertString(0, text, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the text contained in this <code>CTextComponent</code>.
	 */
	public String getText() {
		return getText(0, Integer.MAX_VALUE);
	}

	/**
	 * Returns the text from the index <code>start</code>, at most
	 * <code>end</code> characters long.
	 */
	public String getText(int start, int end) {
		Document doc = getDocument();
		String text = "";
		try {
			// The end value is used as a length by Document.getText; it is clamped to the text
			// after start, which keeps getText() valid.
			if (end > doc.getLength() - start) end = doc.getLength() - start;
			text = doc.getText(start, end);
		}
		catch (Exception e) {
			Messages.error("Bad location exception in getText", e);
		}
		return text;
	}

	/**
     * Appends the text argument to the text partition of this component.
     * @param text the specified string value to append
     */
	public void append(String text) {
		append(text, getForeground());
	}
	
	/**
     * Appends the text argument to the text partition of this component with specified color.
     * @param text the specified string value to append
     * @param color the text color
     */
	public void append(String text, Color color) {
		append(text, color, null);
	}

	/**
     * Appends the text argument to the text partition of this component with specified color.
     * @param text the specified string value to append
     * @param color the text color
     * @param font the font of the text
     */
	public void append(String text, Color color, Font font) {
		Document doc = getDocument();
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setForeground(attrs, (color == null) ? getForeground()
				: color);
		if (null != font) {
			StyleConstants.setFontFamily(attrs, font.getName());
			StyleConstants.setFontSize(attrs, font.getSize());
			StyleConstants.setItalic(attrs, font.isItalic());
			StyleConstants.setBold(attrs, font.isBold());
		}

		try {
			doc.insertString(doc.getLength(), text, attrs);
			// Moves the caret to the end so an autoscrolling pane shows the newly appended text.
			setCaretPosition(doc.getLength());
		}
		catch (Exception e) {
			Messages.error("Exception in apend(...)", e);
		}
	}

	/**
	 * Prints the text contained in this <code>CTextComponent</code>.
	 */
	public void printText() {
		ComponentPrinter printer = new ComponentPrinter();
		printer.printComponent(this);
	}
	
	/**
	 * Copies the text contained in this <code>CTextComponent</code> into the system clipboard.
	 */
	public void copy() {
		try {
			Toolkit cmt = getToolkit();
			Clipboard cb = cmt.getSystemClipboard();
			Transferable t = new StringSelection(getSelectedText());
			cb.setContents(t, null);
		}
		catch (Exception e) {
			getToolkit().beep();
			Messages.error(
					"Exception while copying text to system clipboard.", e);
		}

	}
	
	/**
     * Cuts the text contained in this <code>CTextComponent</code> and
     * puts it into the system clipboard.
     */
	public void cut() {
		try {
			copy();
			if (isEditable() && isEnabled()) {
				// The text is still copied when the pane is read-only; only the removal is
				// skipped, with a beep instead.
				replaceSelection("");
			}
			else {
				getToolkit().beep();
			}
		}
		catch (Exception e) {
			getToolkit().beep();
			Messages.error("Exception while removing selected text. ", e);
		}
	}

	/**
	 * Adds the specified text listener to receive text events from this component
	 * @param		l		Text event listener
	 */
	public void addTextListener(TextListener l) {
		this.getDocument().addDocumentListener(new TextListenerAdapter(l));
	}

	/**
	 * Computes the line ranges for specified component width
	 * @param		compWidth		component width
	 */
	private List computeLineRanges(int compWidth) {

		//     A pane that is shown is put back into its own parent, at its own
		//     place and bounds, once its lines are measured.
		Container parent = this.getParent();
		int index = parent != null ? parent.getComponentZOrder(this) : -1;
		Rectangle bounds = this.getBounds();

		//     Place the component in a viewport inside a CellRendererPane
		//     so that its layout can be computed without showing it.
		CellRendererPane cellRenderPane = new CellRendererPane();
		JViewport viewport = new JViewport();
		viewport.setBorder(null);

		//     The height is unknown, so use a very large one.
		Dimension d = new Dimension(compWidth, Integer.MAX_VALUE - 1000);
		// A width is fixed so the layout wraps lines at the page width. Subtracting 1000 keeps the
		// height arithmetic away from int overflow.
		this.setSize(d);

		//     Set the orientation of the viewport to the one of this component
		viewport.setComponentOrientation(this.getComponentOrientation());

		//     Set this size to the viewport size so when it paints
		//     it can determine the document size.
		viewport.setSize(d);
		//     Add this editor pane.
		viewport.add(this);
		//     Add the viewport to the cell renderer pane.
		cellRenderPane.add(viewport);

		// With the component added to the CellRendererPane,
		// compute lines' boundaries
		int totLength = this.getDocument().getLength();

		// Initialize the line bounds (LineRange) list
		List lines = new ArrayList(100);
		Rectangle r;
		int y;
		int height;
		int prevY = -1;
		int prevHeight = -1;

        for (int i = 0; i < totLength; i++) {

            try {

                r = this.modelToView(i);

                // r can be null if the text has not been fully loaded yet
                if (r != null) {

                    y = (int) (r.getY());
                    height = (int) (r.getHeight());

                    // Only add a new line when its position or height changes;
                    // entries with a height of 0 are skipped
                    if (height != 0 && (y != prevY || height != prevHeight)) {

                        prevY = y;
                        prevHeight = height;

                        // The range is inclusive: y=10, height=15 gives 10..24.
                        lines.add(new LineRange(y, y + (height - 1)));

                    }

                }
            } catch (BadLocationException ble) {
                assert false;
            }
        }
        if (parent != null) {
            parent.add(this, index);
            this.setBounds(bounds);
        }

        // Sort the lines based on their starting line number (yLocation)
        Collections.sort(lines);

        // Merge overlapping lines
        List mergeLines = new ArrayList();
        int start = Integer.MIN_VALUE;
        int end = Integer.MIN_VALUE;
        for (int i = 0; i < lines.size(); i++) {
            LineRange l = (LineRange) lines.get(i);
            // Line overlaps the current range
            if (end >= l.getStart()) {
                end = l.getEnd();
            } else { // else new lines
                if (end != Integer.MIN_VALUE) {
                    mergeLines.add(new LineRange(start, end));
                }
                start = l.getStart();
                end = l.getEnd();

            }
        }
        // Add last range to merge lines
        if (end != Integer.MIN_VALUE) {
            mergeLines.add(new LineRange(start, end));
        }

        return mergeLines;
	}

	/**
	 * Computes the page splits so that no line is split over two pages.
	 * @param		pageWidth		page width
	 * @param		pageHeight		page height
	 */
	public List calculatePagesMetrics(int pageWidth, int pageHeight) {
		List pageMetrics = new ArrayList();

		List lines = this.computeLineRanges(pageWidth);

		while (!lines.isEmpty()) {

			int lastPageIndex = pageMetrics.size() - 1;
			int contentOffset = 0;

			if (lastPageIndex >= 0) {
				// Each page starts one pixel after the previous page's end, so pages never
				// overlap.
				contentOffset = ((LineRange) pageMetrics.get(lastPageIndex)).getEnd() + 1;
			}

			int i = 0;

			// Takes as many whole lines as fit within pageHeight measured from contentOffset. With
			// height 100 and offset 0, a line ending at 99 fits and one ending at 100 does not.
			while ((i < lines.size()) && (((LineRange) lines.get(i)).getEnd() - contentOffset + 1 <= pageHeight)) {
				i++;
			}

			// A single line taller than the page ends pagination, so the pages returned may not
			// cover all the text.
			if (i == 0) {
                Messages.error("Error row too big");
				break;
			} else {
				--i;
				pageMetrics.add(new LineRange(contentOffset, ((LineRange) lines
						.get(i)).getEnd()));

				for (int j = 0; j <= i; j++) {
					lines.remove(0);
				}
			}
		}

		return pageMetrics;
	}
}
