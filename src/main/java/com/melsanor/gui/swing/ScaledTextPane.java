package com.melsanor.gui.swing;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;
import com.melsanor.util.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.TextListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.ByteArrayOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/**
 * A class to represent a text pane with the ability to scale text and put
 * it in rotated views (ala RTF).
 *
 */
public class ScaledTextPane extends JTextPane implements CTextPane {


	private boolean scalingEnabled = false;
	private boolean heightAdjusting = false;
	private boolean oneStyleEnabled = false;

	/** Stores the end position of the document. */
	protected Position endPosition = null;

	/** The x scale of the text.  The default value is 1.0. */
	protected double scaleX = 1.0;

	/**
	 * The y scale of the text.  The default value is 1.0
	 */
	protected double scaleY = 1.0;

	/** The current rotation angle. */
	protected double rotation = 0.0;

	/** The flip value. */
	protected int	 flip = 0;

	/**
	 * Stores the default attributes to attach to the JTextPane.
	 * These attributes will be applied immediately.
	 */
	protected SimpleAttributeSet attributes = new SimpleAttributeSet();

	/** Stores the font width of the text multiplied by scaleX. */
	protected int scaledWidth = 0;

	/**
	 * Stores the width of this text pane as reported by the font in
	 * use by this text pane.
	 */
	protected double fontWidth = 0.0;

	private int instanceId;
	private static int instanceCount = 0;
	private int alignment = -1;
	private static final Float defaultIndent = new Float(12f);


	/**
	 * Constructs an <code>ScaledTextPane</code> that is empty
	 * and can be set later by a call to {@link #setText}.
	 */
	public ScaledTextPane()
	{
		// The RTF content type is set first, so the document fetched below is the RTF kit's
		// document and the end position belongs to it.
		setContentType("text/rtf");
		// Ids come from a shared counter that is never reset, so each pane gets a distinct id in
		// creation order; the counter is not synchronized.
		instanceId = instanceCount++;
		// The end position moves with edits, so its offset is always document length plus one;
		// offset minus one is the last insertable index.
		endPosition = getDocument().getEndPosition();
		addCaretListener(new CaretUpdateListener());
		attributes.addAttribute(StyleConstants.ParagraphConstants.LeftIndent,
								defaultIndent);
		attributes.addAttribute(StyleConstants.ParagraphConstants.RightIndent,
								defaultIndent);
	}




	/**
	 * Creates a deep copy of this CTextPane
	 * @return CTextPane - the copy
	 */
	public CTextPane copyEntity()
	{
		return new ScaledTextPane(this);
	}


	/**
	 * Creates a deep clone of the ScaledTextPane argument - used by
	 * copyEntity.
	 * @param pane the text pane to copy
	 */
	private ScaledTextPane(ScaledTextPane pane){
		// The copy starts from the source pane's styled document, so both panes share one document
		// model.
		super(pane.getStyledDocument());
		instanceId = instanceCount++;
		scalingEnabled = pane.scalingEnabled;
		heightAdjusting = pane.heightAdjusting;
		oneStyleEnabled = pane.oneStyleEnabled;
		// Installing a new editor kit replaces the document, so the shared one is dropped here and
		// every property and filter below goes on the new document.
		setEditorKit(new RtfEditorKit());
		getDocument().putProperty("i18n", Boolean.TRUE);
		setScale(pane.scaleX, pane.scaleY);
		setRotation(pane.rotation);
		setFlip(pane.flip);
		setOpaque(pane.isOpaque());
		// Re-read after the kit change; the earlier end position would refer to the replaced
		// document.
		endPosition = getDocument().getEndPosition();
		StyledDocument doc = this.getStyledDocument();
		if(doc instanceof AbstractDocument) {
			AbstractDocument ad = (AbstractDocument)doc;
			ad.setDocumentFilter(new AttributeDocumentFilter());
		} else {
			Messages.error("STextPane ctor: document is not AbstractDocument!");
		}
		this.setSize(pane.getSize());
		// The attribute set is cloned so later style changes on the copy do not alter the source
		// pane.
		attributes = (SimpleAttributeSet) pane.attributes.clone();
		this.scaledWidth = pane.scaledWidth;
		this.fontWidth = pane.fontWidth;

		StyledDocument myDoc = this.getStyledDocument();

		try {
			String text = pane.getDocument().getText(0,pane.getDocument().getLength());
			// Only plain text is copied; per-run formatting from the source is lost and the single
			// attribute set is applied to everything.
			this.getDocument().insertString(0, text, attributes);
		} catch(BadLocationException bex) {
			Messages.error("STextPane ctor exception: " + bex);
		}
        // Replace is true here so no leftover character attributes survive; paragraph attributes
        // are merged instead.
        myDoc.setCharacterAttributes(0, endPosition.getOffset(), attributes, true);
        myDoc.setParagraphAttributes(0, endPosition.getOffset(), attributes, false);
		super.setBounds(pane.getBounds());
		setPreferredSize(pane.getPreferredSize());
		setCaretPosition(pane.getCaretPosition());
		setBorder(pane.getBorder());
		this.addCaretListener( new CaretUpdateListener() );
		// Paste goes through a plain-text copy of this pane.
        ActionMap am =	this.getActionMap();
		Action paste = am.get(DefaultEditorKit.pasteAction);
		// The stock paste action is wrapped, so paste always runs through PasteActionWrapper and
		// then rewrites the whole text.
		am.put(DefaultEditorKit.pasteAction,  new PasteActionWrapper(paste) );
	}

	public void setText(String text){
		this.setText(text, true);
	}

	/**
	 * Replaces all text with the pane's attributes; with updateHeight false neither height nor
	 * scaled width is recomputed.
	 */
	public void setText(String text, boolean updateHeight){
		String trimmedText = text;
		StyledDocument doc = this.getStyledDocument();
		try {
			doc.remove(0, doc.getLength());
			doc.insertString(0, trimmedText, attributes);
			endPosition = doc.getEndPosition();
		} catch(BadLocationException bex) {
			Messages.error("STextPane setText exception: " + bex);
		}
        doc.setCharacterAttributes(0, endPosition.getOffset(), attributes, true);
		if(updateHeight){
			this.adjustHeight();
			this.updateScaledWidth();
		}
		// The caret goes to the last valid index, e.g. text "abc" gives end offset 4 and caret 3.
		setCaretPosition(endPosition.getOffset()-1);

	}

	public String getText(){
	 return this.getText(0, this.getDocument().getLength() );
	}

	/**
	 * Length is clamped to the document length, but pos is not, so pos plus length may still run
	 * past the end; any failure logs and returns the empty string.
	 */
	public String getText(int pos, int length){
	  Document doc =this.getDocument();
	  String str = "";
	  try {
		if(length > doc.getLength()){
			length = doc.getLength();
		}
	   str = doc.getText(pos, length);
	  }catch(Exception e){
          Messages.error("Bad location exception in getText", e);
	  }
	  return str;
	}


	/**
	 * Gets RTF formatted data for this STextPane.
	 * @return The RTF data.
	 */
	public byte[] getRTF(){
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    try {
		  this.getEditorKit().write(bos,
									this.getDocument(),
									0,
									this.getDocument().getLength());
        }
        catch(Exception e) {
          Messages.error(
			"Unable to write doc", e);
        }
		return bos.toByteArray();
	}



	/**
	 * Sets RTF formatted data for this STextPane.
	 * @param data The data to write into the STextPane.
	 */
	public void setRTF(byte[] data){
	  AbstractDocument doc = null;
	  String rtfString = "";
	  if(data != null){
		// Bytes are decoded with the platform default charset; null data yields an empty document.
		rtfString = new String(data);
	  }

	  if(oneStyleEnabled){
		doc = (AbstractDocument)this.getStyledDocument();
		// The filter is removed while loading so the RTF is parsed with its own attributes; they
		// are captured below and then the filter is put back.
		doc.setDocumentFilter(null);
	  }

		super.setText(rtfString);
			int length = this.getDocument().getLength();
			String end = "";
			if(length > 0){
			  end = this.getText(0, length);
			  char lastChar = end.charAt(end.length()-1);
			  // The RTF reader leaves a trailing newline; removing it keeps height and caret math
			  // based on the real last character.
			  if(lastChar == '\n'){
				try {
					this.getDocument().remove(length-1,1);
				}catch(Exception e){
					Messages.error("Unable to eliminate new line character");
				}
			  }
			}
        StyledDocument myDoc = this.getStyledDocument();

        endPosition = this.getDocument().getEndPosition();
		if(oneStyleEnabled){
			this.setCaretPosition(0);
			// With the caret at 0 the input attributes are those of the first character, and they
			// become the single style for the whole text.
			AttributeSet as = super.getCharacterAttributes();
			attributes = new SimpleAttributeSet(as);
			doc.setDocumentFilter(new AttributeDocumentFilter());
			myDoc.setCharacterAttributes(0, endPosition.getOffset(), attributes, true);
		}
        adjustHeight();
		setCaretPosition(endPosition.getOffset()-1);
        // Font width is read at position 0, which moves the caret back to 0 after it was placed at
        // the end.
        this.setFontWidth( this.getFont(0).getWidth() );
		updateScaledWidth();
	}


	/**
	 * {@inheritDoc}
	 */
	public CFont getFont(int location)
	{
		try
		{
			setCaretPosition(location);
		}
		catch (IllegalArgumentException e)
		{
			Messages.error(	"Bad location exception in getFont.  " +
							"Using location 0.  ", e);
			setCaretPosition(0);
		}
		AttributeSet charAttributes = super.getCharacterAttributes();
		
		AttributeSet attributeCopy = new SimpleAttributeSet(charAttributes);

		StyledDocument localStyledDocument = getStyledDocument();
		Font font = localStyledDocument.getFont(attributeCopy);
		int style = font.getStyle();
		if (attributeCopy.containsAttribute(StyleConstants.CharacterConstants.Underline, 
											Boolean.TRUE))
		{
			// Bit 4 carries underline, matching the flag read back in applyFont.
			style |= 4; // underline flag
		}

		return Graphics2DFactory.createFont(font.getName(), style,
											font.getSize());
	}


	public void setBorder( CBorder border)
	{
		super.setBorder( (Border) border);
	}

	public void setUpdatesEnabled(boolean enabled){

	}

	/**
	 * 1 selects center, 2 right, anything else left; applies to every paragraph and only when the
	 * value changes.
	 */
	public void setAlignment(int align)
	{
		int newAlignment = StyleConstants.ALIGN_LEFT;
		switch(align)
		{
			case 1:
				newAlignment = StyleConstants.ALIGN_CENTER;
				break;
			case 2:
				newAlignment = StyleConstants.ALIGN_RIGHT;
				break;
			default:
				break;
		}
		if(this.alignment != newAlignment)
		{
			alignment = newAlignment;
			MutableAttributeSet set = this.getInputAttributes();
			// Replace is true, so all other paragraph attributes, including the indents, are
			// cleared.
			set.addAttribute(StyleConstants.ParagraphConstants.Alignment, new Integer(alignment));
			StyledDocument myDoc = this.getStyledDocument();
			myDoc.setParagraphAttributes(0, endPosition.getOffset(), set, true);
		}
	}

	public void append(String text){

	}
	public void addTextListener(TextListener l){
		getDocument().addDocumentListener(new TextListenerAdapter(l));
	  }

	public void setScalingEnabled(double scaleFactor){
		scalingEnabled = true;
	    setEditorKit(new RtfEditorKit());
		getDocument().putProperty("i18n", Boolean.TRUE);

		setScale(scaleFactor);
	  }




  /**
   * If this is called, than only the initial attributes are used, regardless
   * of what is in the RTF.
   */
  public void setOneStyleEnabled() {
		oneStyleEnabled = true;
		StyledDocument doc = this.getStyledDocument();
		if(doc instanceof AbstractDocument) {
			AbstractDocument ad = (AbstractDocument)doc;
			ad.setDocumentFilter(new AttributeDocumentFilter());
		} else {
			System.err.println("ScaledTextPane's document isn't an AbstractDocument!");
		}
  }


  /**
   * The text pane will adjust its height according to the provided font and
   * font color.
   * @param font the initial CFont
   * @param fontColor the initial fontColor
   * @param width the width to set the text pane
   */
  public void setHeightAdjustingEnabled(CFont font, Color fontColor, int width){
      heightAdjusting = true;
      //get line metrics for the initial set.
	  Font f = new Font(font.getName(), font.getStyle(), font.getSize());
      FontRenderContext frc = new FontRenderContext(null, false, false);
      LineMetrics  lm =	f.getLineMetrics(
							"The quick brown fox jumps over the lazy dog.", frc);
      Double height = new Double(lm.getHeight());
      // Height is the line height plus 2.5 descents, scaled and rounded, e.g. height 14, descent
      // 3, scaleY 1 gives 21.5 which rounds to 22.
      int intHeight = (int)((height.doubleValue() + 2.5*lm.getDescent())* scaleY + 0.5);
      this.setSize(new Dimension(width, intHeight));
	  this.setTextProperties(font, fontColor);

  }

 /**
  * Enables automatic adjustment of the STextPane's height depending on the
  * displayed RTF.
  * @param rtf the initial RTF string.
  * @param width the width to set this text pane.
  */
  public void setHeightAdjustingEnabled(byte[] rtf, int width){
	heightAdjusting = true;
	// Height starts at 1 so adjustHeight in setRTF sets the real height from the text.
	this.setSize( new Dimension(width, 1));
	this.setRTF(rtf);
  }

  public int getId(){
	return instanceId;
  }


  /**
   * Skipped when nothing changes, so adjustHeight runs only on a real move or resize.
   */
  public void setBounds(int x, int y, int w, int h){
	boolean sizeChanged = this.getWidth() != w ||
						  this.getHeight() != h;
	boolean locChanged = this.getX() != x || this.getY() != y;
	if(!sizeChanged && !locChanged) return;
	super.setBounds(x,y,w,h);
	adjustHeight();
  }




  /**
  * Set the new scale to be applied to this text pane
  * @param s the new scale
  */
  public void setScale(double s) {
	  setScale(s, s);
  }


  /**
   * <p>Set the scale for this text pane with desired x, and y scales.</p>
   * @param sX the new X scale
   * @param sY the new Y scale
   */
  public void setScale(double sX, double sY){
	getDocument().putProperty("ZOOM_FACTOR_X", new Double(sX));
	scaleX = sX;
	// The scaled width depends only on scaleX, so it is refreshed before scaleY is stored.
	updateScaledWidth();
	getDocument().putProperty("ZOOM_FACTOR_Y", new Double(sY));
    scaleY = sY;
	if(scalingEnabled){
      try {
        // An empty insert makes the document notify its views so they reread the new zoom
        // properties.
        getDocument().insertString(0,"", null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }



  public void setRotation(double r){
	   getDocument().putProperty("ROTATE_FACTOR", new Double(r));
	   rotation = r;
      try {
        // Same empty insert to refresh the views after the rotation property changes.
        getDocument().insertString(0,"", null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
  }
  public void setFlip(int f){
      getDocument().putProperty("FLIP_FACTOR", new Integer(f));
      flip = f;
      try {
        getDocument().insertString(0,"", null);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

  }


  /**
  * Makes sure that graphics scaled can get updated correctly
  */
  public void repaint(int x, int y, int width, int height){
	if (scalingEnabled) {
	  // Scaled views do not map to the requested rectangle, so the whole pane is repainted.
	  super.repaint(0, 0, getWidth(), getHeight());
    } else {
	  super.repaint(x, y, width, height);
    }
  }


	/**
	 * Sets the font and color of the entire text pane.
	 * This must be done on the event-dispatching thread.
	 * @param font the font to apply
	 * @param f the text color to apply
	 */
	public void setTextProperties(final com.melsanor.graphics2d.CFont font,
							  final java.awt.Color f)
	{
		// Runs inline on the event thread; elsewhere it blocks until done, and failures are only
		// logged.
		if (SwingUtilities.isEventDispatchThread())
		{
			applyFont(font, f);
		}
		else
		{
			try
			{
				SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						applyFont(font, f);
					}
				});
			}
			catch (Exception ex)
			{
				Messages.debugMsg("setTextProperties failed:  ", ex);
			}
		}
	}





	private void applyFont(CFont font, Color fontColor){
		StyleConstants.setFontFamily(attributes, font.getName());
		StyleConstants.setFontSize(attributes,font.getSize());
		// Integer division happens before the cast, e.g. size 20 gives indent 2, and sizes under 9
		// give 0.
		float indent = (float)(font.getSize()/9);
		StyleConstants.ParagraphConstants.setLeftIndent(attributes, indent);
		StyleConstants.ParagraphConstants.setRightIndent(attributes, indent);
		int fontStyle = font.getExtendedStyle();
		// bold flag
		if( (fontStyle & 1) == 1){
			StyleConstants.setBold(attributes, true);
		} else {
			StyleConstants.setBold(attributes, false);
		}
		// italic flag
		if( (fontStyle & 2) == 2){
			StyleConstants.setItalic(attributes, true);
		} else {
			StyleConstants.setItalic(attributes, false);
		}
		// underline flag
		if( (fontStyle & 4) == 4){
			StyleConstants.setUnderline(attributes, true);
		} else {
			StyleConstants.setUnderline(attributes, false);
		}
		StyleConstants.setForeground(attributes, fontColor);
		StyledDocument myDoc = this.getStyledDocument();
        // Merges into existing runs, unlike setText which replaces them.
        myDoc.setCharacterAttributes(0, endPosition.getOffset(), attributes, false);
		myDoc.setParagraphAttributes(0, endPosition.getOffset(), attributes, false);
		adjustHeight();
		this.setFontWidth(font.getWidth());
        updateScaledWidth();
	}


private void applyForeground(Color fontColor)
{
    StyleConstants.setForeground(attributes, fontColor);
    StyledDocument myDoc = getStyledDocument();
    myDoc.setCharacterAttributes(0, endPosition.getOffset(), attributes, false);
    myDoc.setParagraphAttributes(0, endPosition.getOffset(), attributes, false);
}



  /**
   * This method paints the text in this pane to a scaled view, using the
   * current color of the given graphics.
   * @param g2 the Graphics2D to paint to
   * @param area the area to paint into.
   */
  public void paintScaledView(CGraphics2D g2, Shape area){
	// Paints only when the pane is wider than the scaled text width; otherwise nothing is drawn.
	if(this.getWidth() > (double)scaledWidth) {
		View view = this.getUI().getRootView(this);
		// Text takes the graphics' current colour by rewriting the foreground of the whole
		// document.
		applyForeground(g2.getColor());
		Graphics2D gValue = (Graphics2D) g2.getGraphics();
		// A 1-pixel stroke is used for view drawing, such as underlines, and the caller's stroke
		// is restored afterwards.
		Stroke oldStroke = replaceStroke(gValue, 1F);
		view.paint(gValue, area);
		gValue.setStroke(oldStroke);
	}
  }

  private Stroke replaceStroke(Graphics2D g, float newLineWidth){
      Stroke oldStroke = g.getStroke();
	  Stroke newStroke = new BasicStroke(newLineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
	  g.setStroke(newStroke);
	  return oldStroke;
  }


	/**
	 * Sets the location of this TextComponent.
	 * @param x X-location.
	 * @param y Y-location.
	 */
	public void setLocation(int x, int y)
	{
		super.setLocation(x, y);
	}
  
	/**
	 * Get the border width.  This is just the left border width.
	 * @return int  - the border width
	 */
	public int getBorderWidth() {
		Border b = this.getBorder();
		int width = 0;
		if(b == null) {
			width = 0;
		} else {
			Insets i = b.getBorderInsets(this);
			width = i.left;
		}
		return width;
	}


private void adjustHeight(){
   // Does nothing unless height adjusting was enabled; a text height of 0 or less, meaning lookup
   // failure, leaves the size unchanged.
   if(!heightAdjusting) return;
   Dimension d = this.getSize();
   int textHeight = this.getTextHeight() + 2*this.getBorderWidth();
   if(textHeight > 0 && textHeight != d.getHeight() ){
     d.height = textHeight;
     super.setSize(d);
     this.revalidate();
   }
 }

 private int getTextHeight(){
  int h = -1;
  int pos = endPosition.getOffset()-1;
  try {

  Rectangle r = modelToView(pos);
  if(r != null){
  	// Bottom of the last character plus a quarter line of margin, e.g. y 30, height 16 gives 50.
  	h = (int)Math.round(r.y + 1.25*r.height);
  }
  } catch(BadLocationException bex) {
	Messages.error("STextPane.getTextHeight: BAD text position " +
						   pos + ", " + bex);
  }
  return h;
 }

/**
 * Gets the width of the text.
 * @return The width of the text.
 */
public int getTextWidth(){
 String strippedText = this.getText();
  int  loc = strippedText.indexOf('\n');
  int maxWidth =  0;

  while(loc >= 0){
	int curWidth = getViewX(loc);
	if(curWidth > maxWidth) maxWidth = curWidth;
	loc = strippedText.indexOf('\n', loc+1);
  }
  int curWidth = getViewX(strippedText.length());
  if(curWidth > maxWidth) maxWidth = curWidth;
  return maxWidth + getViewX(0);
}

private int getViewX(int pos){
  int w = -1;
  try {
		Rectangle r = modelToView(pos);
		if(r != null){
		  w = r.x;
		}
  	} catch(BadLocationException bex) {
		Messages.error("STextPane.getTextWidth(int): BAD text position " +
							pos + ", " + bex);
    }
	return w;
}

/**
 * Updates the scaled width of the text.
 */
 private void updateScaledWidth(){
   this.scaledWidth = (int)Math.round(this.scaleX*this.getFontWidth());
 }

 private void setFontWidth(double w){
  this.fontWidth = w;
 }

 private double getFontWidth(){
  return this.fontWidth;
 }

 private class CaretUpdateListener implements CaretListener {
    final static boolean DEBUG=false;
   /**
    * When the caret position changes, adjust the height of the pane.
    */
   public void caretUpdate(CaretEvent e) {
	 // Deferred so the height is measured after the view has laid out the caret change.
	 SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		  adjustHeight();
		}
	});
   }

   protected void logSelection(int dot, int mark) {
       String information = null;
       if (dot == mark) {
           // No selection, get caret location
           try {
             Rectangle caretCoords = modelToView(dot);
             // Convert it to view coordinates.
            information = "caret: text position: " + dot +
                ", view location = [" +
                caretCoords.x + ", " + caretCoords.y +
                ", " + caretCoords.width + ", " +
                caretCoords.height + "]" +
                "\n";
           } catch (BadLocationException ble) {
                information = "caret: text position: " + dot +
                "\n";
           }
       }
       else if (dot < mark) {
           information = "selection from: " + dot + " to "
               + mark + "\n";
       }
       else {
           information = "selection from: " + mark + " to "
               + dot + "\n";
       }
       System.out.print(information);
   }
  }

private class PasteActionWrapper extends AbstractAction
{
    private Action delegate = null;

    PasteActionWrapper(Action del)
    {
        delegate = del;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Paste runs on a plain-text scratch pane with the same text and selection, so only plain
        // text can be inserted before it is copied back.
        JTextPane pane = new JTextPane();
		pane.setContentType("text/plain");
        pane.setText(getText());
        pane.setSelectionStart(getSelectionStart());
        pane.setSelectionEnd(getSelectionEnd());
        e.setSource(pane);
        delegate.actionPerformed(e);
        setText(pane.getText());
        setSelectionStart(pane.getSelectionStart());
        setSelectionEnd(pane.getSelectionEnd());
    }
}


/**
 * A newline is inserted where x jumps back, meaning a wrap, unless the previous character already
 * ended a line.
 */
public String getWrappedText(){
 String strippedText = this.getText();
 int len = strippedText.length();
 StringBuffer sb = new StringBuffer(strippedText);
 int maxWidth = -1;
 int curWidth = -1;
 int insOffset = 0;
 int newLineCount = 0;

 for(int i =0; i<len; i++, insOffset++) {
	curWidth = this.getViewX(i);
	if(curWidth < maxWidth) {
	  newLineCount++;
	  // At i equal 0 maxWidth is -1, so this branch cannot read index -1 unless getViewX fails.
	  char prev = strippedText.charAt(i-1);
	  if(prev != '\n' && prev != '\r') {
		sb.insert(insOffset, '\n');
		++insOffset;
	  }
	}
	maxWidth = curWidth;
  }
  return sb.toString();

}

   /**
    * Forces the pane's current attributes on every insert and replace, ignoring the attributes
    * passed in.
    */
   class AttributeDocumentFilter extends DocumentFilter
   {
	 boolean debugEnabled = false;

     public AttributeDocumentFilter() {
     }


     public void insertString(FilterBypass fb, int offs, String str, AttributeSet a) throws BadLocationException {


		   if (debugEnabled) {
			 System.out.println("in DocumentAttributeFilter's insertString method.");
		   }

		   // Always insert with the pane's own attributes.
       super.insertString(fb, offs, str, attributes);



     }


	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		if (debugEnabled) {
			System.out.println("in DocumentAttributeFilter's remove method");
		}
		super.remove(fb, offset, length);
	}

	public void replace(FilterBypass fb, int offset, int length, String str, AttributeSet a) throws BadLocationException {
		if (debugEnabled) {
			System.out.println("in DocumentAttributeFilter's replace method. offs=" + offset + " length=" + length + " str=" + str);
		}
		super.replace(fb, offset, length, str, attributes);
		}
	}


}
