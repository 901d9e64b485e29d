package com.melsanor.gui.swing;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextDocumentListener;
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
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.View;

/** This subclass of JTextPane is used in order to scale text.
 * It also implements the functionality required by
 * the interface CTextPane.
 *
 */
public class ScaledTextPane extends JTextPane implements CTextPane {
  private static final Float indentSize = new Float(12);
  private static int instanceCount = 0;

  private boolean scalingEnabled = false;
  private boolean heightAdjustingEnabled = false;
  private boolean oneStyleEnabled = false;
  protected Position endPosition = null;  // the end of the document
  protected double scaleX = 1.0, scaleY = 1.0;
  protected double rotation = 0.0;
  protected int flip = 0;
  protected SimpleAttributeSet attributes = new SimpleAttributeSet();
  protected int scaledWidth = 0;
  protected double baseScale = 0;
  private int instanceNumber;  // used for identifying instances
  private int alignment = -1;

  // Constructor
  public ScaledTextPane() {
    super();
    setContentType("text/rtf");
    instanceNumber = instanceCount++;
    endPosition = getDocument().getEndPosition();
    addCaretListener(new PaneCaretListener());
    // Add indentation of 12 px.
    attributes.addAttribute(StyleConstants.ParagraphConstants.LeftIndent, indentSize);
    attributes.addAttribute(StyleConstants.ParagraphConstants.RightIndent, indentSize);
  }


  /** Returns a copy of this text pane, made by the private copy constructor.
   */
  public CTextPane copyEntity() {
    return new ScaledTextPane(this);
  }


  // Copy constructor
  private ScaledTextPane( ScaledTextPane copy ) {
    super(copy.getStyledDocument());
    instanceNumber = instanceCount++;
    scalingEnabled = copy.scalingEnabled;
    heightAdjustingEnabled = copy.heightAdjustingEnabled;
    oneStyleEnabled = copy.oneStyleEnabled;
    setEditorKit(new ScaledEditorKit());  // new rich text editor kit
    getDocument().putProperty("i18n", Boolean.TRUE); // internationalize
    // Scale is stored as document properties, so it must be set after the editor kit has replaced
    // the document; setting it earlier would attach the zoom factors to the discarded document.
    setScale(copy.scaleX, copy.scaleY);  // do this AFTER making a new document!
    setRotation(copy.rotation);
    setFlip(copy.flip);
    setOpaque(copy.isOpaque());
    endPosition = getDocument().getEndPosition();

    // throw in a document filter to fix attributes
    StyledDocument sdoc = getStyledDocument();
    if ( sdoc instanceof AbstractDocument ) {
      ((AbstractDocument)sdoc).setDocumentFilter(new DocumentAttributeFilter());
    }
    else {
      Messages.error("STextPane ctor: document is not AbstractDocument!");
    }

    // Sizing happens after the new document exists so that any layout triggered by the size works
    // on the document that will hold the copied text.
    setSize(copy.getSize());  // do this AFTER making a new document!
    attributes = (SimpleAttributeSet) copy.attributes.clone();
    scaledWidth = copy.scaledWidth;
    baseScale = copy.baseScale;
    StyledDocument doc = getStyledDocument();
    try {
      // Only the plain text of the source is copied; its per-character styling is dropped and
      // replaced by this pane's single attribute set.
      String text = copy.getDocument().getText(0, copy.getDocument().getLength());
      getDocument().insertString(0, text, attributes);
    }
    catch (BadLocationException exc) {
      Messages.error("STextPane ctor exception: " + exc);
    }
    // Character attributes replace any existing ones across the whole range, while paragraph
    // attributes are merged, so indents and alignment already present are kept.
    doc.setCharacterAttributes(0, endPosition.getOffset(), attributes, true);
    doc.setParagraphAttributes(0, endPosition.getOffset(), attributes, false);

    super.setBounds(copy.getBounds());
    setPreferredSize(copy.getPreferredSize());
    setCaretPosition(copy.getCaretPosition());
    setBorder(copy.getBorder());
    addCaretListener(new PaneCaretListener());
    // Replace the paste action with one that pastes plain text.
    ActionMap actionMap = this.getActionMap();
    Action origPaste = (Action)actionMap.get("paste-from-clipboard");
    // The original paste action is wrapped, not discarded, because the plain-text paste still
    // delegates to it.
    actionMap.put("paste-from-clipboard", new PlainPasteAction(origPaste));
  }


  /** Sets the text of the pane to the passed in String and lays it out.
   *  @param text java.lang.String
   */
  public void setText(String text) {
    setText(text, true);
  }


  /** sets the text of the pane, optionally performing layout operations.
   *  @param text the string to put in the component
   *  @param layoutAfter true iff the component should be relaid out after
   *  the text was set.
   */
  public void setText(String text, boolean layoutAfter) {
    StyledDocument doc = getStyledDocument();
    try {
      // The whole document is cleared first, so all earlier content and its styling are lost
      // before the new text is inserted.
      doc.remove(0,doc.getLength());
      doc.insertString(0,text,attributes);
      endPosition = doc.getEndPosition();
    }
    catch (BadLocationException ble) {
      Messages.error("STextPane setText exception: " + ble);
    }
    // Reapplying the attributes with replace set to true ensures the inserted text carries exactly
    // the pane's attribute set.
    doc.setCharacterAttributes(0,endPosition.getOffset(),attributes,true);
    if ( layoutAfter ) {
      adjustHeight();
      updateScaledWidth();
    }
    // Place the caret just before the document's end position.
    setCaretPosition(endPosition.getOffset()-1);
  }


  /** CTextPane override to entire text of text pane
   * @return entire text of text pane
   */
  public String getText() {
    return getText(0,getDocument().getLength());
  }


  /** CTextPane override to get text in text from specified location
   * @return text from specified location
   */
  public String getText(int sOffset, int eOffset) {
    Document doc = getDocument();
    String result = "";
    try {
      // Clamp the requested length to the document length.
      if ( eOffset > doc.getLength() ) {
        eOffset = doc.getLength();
      }
      // The second argument to Document.getText is a length, not an end offset, so the clamp
      // limits the length to the document length; a nonzero start offset combined with a full
      // length can still overrun and be reported as an error, returning "".
      result = doc.getText(sOffset, eOffset);
    }
    catch (Exception exc) {
      Messages.error("Bad location exception in getText",exc);
    }
    return result;
  }



  /** CTextPane override to get text in RTF format
   * @return the document written by the editor kit
   */
  public byte[] getRTF() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      getEditorKit().write(baos, getDocument(), 0, getDocument().getLength());
    }
    catch (Exception exc) {
      Messages.error("Unable to write doc", exc);
    }
    return baos.toByteArray();
  }


  /** CTextPane override to set body of rich text based on passed in
   *  RTF format bytes
   */
  public void setRTF(byte[] toDisplay) {
    AbstractDocument doc = null;
    String str = "";
    if (toDisplay != null) {
      // The bytes are decoded with the platform default charset before being handed to the editor
      // kit as text.
      str = new String(toDisplay);
    }
    if ( oneStyleEnabled ) {
      doc = (AbstractDocument) getStyledDocument();
      // The attribute filter is removed while the RTF is loaded; otherwise every insert would be
      // forced to the single stored style and the styling in the RTF would be lost.
      doc.setDocumentFilter(null);
    }
    super.setText( str );
    int dlen = getDocument().getLength();
    if ( dlen > 0 ) {
      String text = getText(0,dlen);
      // Loading RTF leaves a trailing newline; it is removed so the text ends on its last real
      // character and height and wrapping are not inflated by an empty line.
      if ( text.charAt(text.length()-1) == '\n' ) {
        try {
          getDocument().remove(dlen-1, 1);
        }
        catch (Exception ex) {
          Messages.error("Unable to eliminate new line character");
         }
      }
    }
    endPosition = getDocument().getEndPosition();
    if ( oneStyleEnabled ) {
      // The caret is moved to offset 0 so that the character attributes read next come from the
      // first character of the loaded text; those become the pane's single style.
      setCaretPosition(0);
      AttributeSet attributes2 = super.getCharacterAttributes();
      attributes = new SimpleAttributeSet(attributes2);
      doc.setDocumentFilter(new DocumentAttributeFilter());
      getStyledDocument().setCharacterAttributes(0,endPosition.getOffset(), attributes, true);
    }
    adjustHeight();
    setCaretPosition(endPosition.getOffset()-1);
    // The base scale comes from the font at offset 0, so it reflects the first character's font
    // only.
    setBaseScale( getFont(0).getWidth() );
    updateScaledWidth();
  }


  public CFont getFont(int x) {
    // Move the caret so that the character attributes reflect the given position.
    try {
      // JTextPane reports character attributes at the caret, so moving the caret is how this
      // method selects the position; the caret stays at x afterward.
      setCaretPosition(x);
    }
    catch ( IllegalArgumentException exc ) {
      Messages.error("Bad location exception in getFont.  Using location 0.  ", exc);
      setCaretPosition(0);
    }
    SimpleAttributeSet atts = new SimpleAttributeSet(super.getCharacterAttributes());
    Font jfont = getStyledDocument().getFont(atts);
    int extStyle = 0;

    if ( atts.containsAttribute(StyleConstants.CharacterConstants.Underline,Boolean.TRUE) ) {
      extStyle |= 4;  // underlined
    }
    // The value 4 is added to the style to mark underline, matching the underline bit that
    // setFontAttributes tests.
    return Graphics2DFactory.createFont(jfont.getName(),jfont.getStyle() | extStyle, jfont.getSize());
  }


  /** (Re)set the text box border.  Needed for decorators.
   */
  public void setBorder(CBorder border) {
    super.setBorder((Border)border);
  }


  /** Lock state is not applied to this pane; does nothing.
   *  @param locked true if the box is locked
   */
  public void setLocked(boolean locked) {
  }


  /** Sets the paragraph alignment.
   * @param justification 1 for center, 2 for right, anything else for left
   */
  public void setAlignment(int justification) {
    int intVal = StyleConstants.ALIGN_LEFT;
    switch (justification) {
      case 1:
        intVal =  StyleConstants.ALIGN_CENTER;
        break;
      case 2:
        intVal =  StyleConstants.ALIGN_RIGHT;
        break;
      default:
        // left (i.e. StyleConstants.ALIGN_LEFT)
    }
    // An unchanged alignment returns early, so reapplying the same value does not rewrite the
    // paragraph attributes.
    if(intVal == alignment) {
      return;
    }
    alignment = intVal;
    MutableAttributeSet inputAttrs = getInputAttributes();
    inputAttrs.addAttribute(StyleConstants.ParagraphConstants.Alignment,new Integer(alignment));
    StyledDocument sdoc = getStyledDocument();
    // The input attributes replace the paragraph attributes across the whole document, so all
    // paragraphs share one alignment.
    sdoc.setParagraphAttributes(0,endPosition.getOffset(),inputAttrs,true);
  }


  /** Appending is not supported; does nothing.
   */
  public void append(String str) {
  }


  /** Forwards document changes to the given text listener.
   */
  public void addTextListener(TextListener tl) {
    getDocument().addDocumentListener(new TextDocumentListener(tl));
  }


  /** Enable scaling and set with initial value.  This setting should be set
   *  before scaling, as it re-creates the document.
   *  @param iScale the initial scale to apply to the text within.
   */
  public void setScalingEnabled(double iScale) {
    scalingEnabled = true;
    // Installing a new editor kit creates a new document, so text and listeners attached to the
    // old document do not carry over; call this before adding text.
    setEditorKit(new ScaledEditorKit());  // new rich text editor kit
    getDocument().putProperty("i18n", Boolean.TRUE); // internationalize
    setScale(iScale);
  }


  /** sets All of the text within this component to have a single set of
   *  attributes associated with it.
   */
  public void setOneStyleEnabled() {
    oneStyleEnabled = true;

    StyledDocument doc = getStyledDocument();
    if ( doc instanceof AbstractDocument ) {
      ((AbstractDocument)doc).setDocumentFilter(new DocumentAttributeFilter());
    }
    else {
      System.err.println("ScaledTextPane's document isn't an AbstractDocument!");
    }
  }


  /** turn on height-adjusting behavior of the text pane.
   *  The pane gets the given width and an initial height derived from the font.
   */
  public void setHeightAdjustingEnabled(CFont pFont, Color pColor, int width) {
    heightAdjustingEnabled = true;

    Font pf = new Font(pFont.getName(),pFont.getStyle(),pFont.getSize());
    FontRenderContext frc = new FontRenderContext(null, false, false);

    String str = "The quick brown fox jumps over the lazy dog.";
    LineMetrics lm = pf.getLineMetrics(str, frc);
    // scale by scaleY and round to the nearest integer
    int h = (int) ( (lm.getHeight() + 2.5 * lm.getDescent()) * scaleY + 0.5);
    setSize(new Dimension(width, h));
    setTextProperties(pFont, pColor);
  }


  /** turn on height-adjusting behavior of the text pane.
   *  The pane gets the given width, then the RTF content is set.
   */
  public void setHeightAdjustingEnabled( byte[] inRTF, int width ) {
    heightAdjustingEnabled = true;
    // A height of 1 is only a starting value; setRTF calls adjustHeight, which replaces it with
    // the height of the loaded text.
    setSize(new Dimension(width, 1));
    setRTF(inRTF);
  }


  /** Returns the instance number of this pane.
   */
  public int getId() {
    return instanceNumber;
  }


  /** set the bounds of the text pane.
   *  Update for height adjust
   */
  public void setBounds(int x, int y, int w, int h) {
    boolean sizeChanged = (getWidth() != w) || (getHeight() != h);
    boolean posChanged = (getX() != x) || (getY() != y);
    // Returning when nothing changed avoids a redundant layout and height adjustment on repeated
    // identical calls.
    if (!sizeChanged && !posChanged) {
      return;
    }

    super.setBounds(x, y, w, h);
    // Changing the width can rewrap the text, so the height is recomputed after every move or
    // resize.
    adjustHeight();
  }


  public void setScale(double scale) {
    setScale(scale, scale);
  }


  /** Change the scale of font contents.
   *  @param scaleX Scale in the X dimension
   *  @param scaleY Scale in the Y dimension
   */
  public void setScale( double scaleX, double scaleY ) {
    getDocument().putProperty("ZOOM_FACTOR_X", new Double(scaleX));
    this.scaleX = scaleX;
    updateScaledWidth();
    getDocument().putProperty("ZOOM_FACTOR_Y", new Double(scaleY));
    this.scaleY = scaleY;
    if ( scalingEnabled ) {
      try {
        // setText() resets any rotation and scale.  do not use.
        // An empty insert forces the views to refresh.
        getDocument().insertString(0,"",null);
      }
      catch ( Exception exc ) {
        exc.printStackTrace();
      }
    }
  }


  public void setRotation(double rotation) {
    getDocument().putProperty("ROTATE_FACTOR", new Double(rotation));
    this.rotation = rotation;
    try {
      // setText() resets any rotation and scale.  do not use.
      // An empty insert forces the views to refresh.
      getDocument().insertString(0,"",null);
    }
    catch ( Exception exc ) {
      exc.printStackTrace();
    }
  }

  public void setFlip(int flip) {
    getDocument().putProperty("FLIP_FACTOR", new Integer(flip) );
    this.flip = flip;
    try {
      // setText() resets any rotation and scale.  do not use.
      // An empty insert forces the views to refresh.
      getDocument().insertString(0,"",null);
    }
    catch ( Exception exc ) {
      exc.printStackTrace();
    }
  }


  public void repaint(int x, int y, int width, int height) {
    if ( !scalingEnabled ) {
      super.repaint(x, y, width, height);
    }
    else {
      // With scaling on, any partial repaint becomes a full repaint, because scaled glyphs can
      // extend outside the rectangle Swing computed for them.
      super.repaint(0, 0, getWidth(), getHeight());
    }
  }


  /** Sets the text properties for all of the text.
   *  @param font the Font (with style) to set the text to.
   *  @param color the Color to set the text to.
   *  NOTE: Currently there is no support for different styles or fonts within this
   *  text pane.
   */
  public void setTextProperties(final CFont font, final Color color) {
    if ( SwingUtilities.isEventDispatchThread() ) {
      setFontAttributes( font, color );
    }
    else {
      // Apply the attributes on the event dispatch thread so that they
      // do not interfere with a concurrent setText call.
        try {
          // invokeAndWait blocks until the attributes are applied; a failure is only logged at
          // debug level, so the caller is not told about it.
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              setFontAttributes(font, color);
            }
          });
        }
        catch (Exception e) {
          Messages.debugMsg("setTextProperties failed:  ", e);
        }
    }
  }


  private void setFontAttributes( final CFont font, final Color color ) {
      StyleConstants.setFontFamily(attributes, font.getName());
      StyleConstants.setFontSize(attributes, font.getSize());
      // Indent by a ninth of the font size.
      float indent = (font.getSize()) / 9;
      StyleConstants.ParagraphConstants.setLeftIndent(attributes, indent);
      StyleConstants.ParagraphConstants.setRightIndent(attributes, indent);

      int extendedStyle = font.getExtendedStyle();
      // check for bold and make sure style is set
      if ((extendedStyle & 1) == 1) {
        StyleConstants.setBold(attributes, true);
      }
      else {
        StyleConstants.setBold(attributes, false);
      }

      // check for italics and make sure style is set
      if ((extendedStyle & 2) == 2) {
        StyleConstants.setItalic(attributes, true);
      }
      else {
        StyleConstants.setItalic(attributes, false);
      }

      // check for underline and make sure style is set
      if ((extendedStyle & 4) == 4) {
        StyleConstants.setUnderline(attributes, true);
      }
      else {
        StyleConstants.setUnderline(attributes, false);
      }

      // Set the attributes
      StyleConstants.setForeground(attributes, color);
      StyledDocument doc = getStyledDocument();
      // Both calls merge rather than replace, so attributes outside those set here stay on the
      // text.
      doc.setCharacterAttributes(0,endPosition.getOffset(),attributes,false);
      doc.setParagraphAttributes(0,endPosition.getOffset(),attributes,false);

      adjustHeight();
      setBaseScale( font.getWidth() );
      updateScaledWidth();
  }


  private void setTextColor( Color pColor ) {
      StyleConstants.setForeground(attributes, pColor);
      StyledDocument doc = getStyledDocument();
      doc.setCharacterAttributes(0, endPosition.getOffset(), attributes, false);
      doc.setParagraphAttributes(0, endPosition.getOffset(), attributes, false);
  }


  /** Paints the root view of the text into the given graphics context,
   *  using the graphics color for the text.
   *  @param graphics the graphics context, scaled as necessary.
   *  @param s the allocation to paint into.
   */
  public void paintScaledView(CGraphics2D graphics,Shape s) {
    // The text is painted only when the pane is wider than its scaled width; otherwise nothing is
    // drawn.
    if ( getWidth() > scaledWidth) {
      javax.swing.plaf.TextUI ui = getUI();
      View rootView = ui.getRootView(this);
      // The text color is taken from the graphics context on every paint, which rewrites the
      // document attributes each time.
      setTextColor(graphics.getColor());
      Graphics2D g2 = (Graphics2D)(graphics.getGraphics());
      // A 1-pixel butt-capped stroke is used for the text decorations, and the caller's stroke is
      // restored afterward.
      Stroke oldStroke = replaceStroke(g2, 1);
      rootView.paint(g2,s);
      g2.setStroke(oldStroke);
    }
  }


  /** replace the existing stroke with the line width passed in.
   *  @return the stroke that was there before we changed it.
   */
  private Stroke replaceStroke(Graphics2D g, float lwidth) {
    Stroke oldStroke = g.getStroke();
    int cap = BasicStroke.CAP_BUTT;
    int join = BasicStroke.JOIN_BEVEL;
    Stroke newStroke = new BasicStroke(lwidth, cap, join);
    g.setStroke(newStroke);
    return oldStroke;
  }


  public void setLocation(int x, int y) {
    super.setLocation(x, y);
  }


  /** Returns the border width.
   *  @return the text's border width
   */
  public int getBorderWidth() {
    int width = 0;
    Border b = getBorder();
    if ( b != null ) {
      Insets i = b.getBorderInsets(this);
      // This assumes the border is the same width on all sides; adjustHeight doubles it to cover
      // top and bottom.
      width = i.left;    // only the left inset is used
    }
    return width;
  }


  /** Resizes the pane's height to fit its text when height adjusting is enabled.
   */
  private void adjustHeight() {
    if ( !heightAdjustingEnabled ) {
      return;
    }

    Dimension size = getSize();
    int h = getTextHeight();
    h += 2*getBorderWidth();
    // A height of zero or less, including the -1 returned when the text position cannot be mapped,
    // leaves the size unchanged.
    if ( h > 0 && h != size.getHeight()) {
      size.height = h;
      super.setSize(size);
      // super.setSize is used rather than this class's setBounds so that the resize does not call
      // adjustHeight again.
      revalidate();
    }
  }


  /** get the height of the text in this pane.
   */
  private int getTextHeight() {
    int yval = -1;
    int vpos = endPosition.getOffset() - 1;
    try {
      Rectangle viewRect = modelToView(vpos);
      if ( viewRect != null ) {
        // The last line's bottom is taken as its top plus 1.25 times its height, leaving a quarter
        // line of margin; for y=40 and height=16 that gives 60.
        yval = (int) Math.round(viewRect.y + 1.25*viewRect.height);
      }
    }
    catch (BadLocationException ble) {
      Messages.error("STextPane.getTextHeight: BAD text position "
                     + vpos + ", " + ble);
    }
    return yval;
  }


  /** get the width of the text in this pane.
   *  @return the largest x position of a line end, plus the x position
   *  of the first character.
   */
  public int getTextWidth() {
    String txt = getText();
    int xpos = 0;
    // The x position at each newline is the end of a hard line; the maximum over all lines,
    // including the final one, is the widest line.
    for (int i = txt.indexOf('\n'); i >= 0; i = txt.indexOf('\n', i+1)) {
      int tempPos = getPositionX(i);
      if (tempPos > xpos) {
        xpos = tempPos;
      }
    }
    int tempPos = getPositionX(txt.length());
    if (tempPos > xpos) {
      xpos = tempPos;
    }
    // The x position of the first character is added, so the left inset is counted as well.
    xpos += getPositionX(0);
    return xpos;
  }


  /** get the x position of the specified character.
   *  @param pos - the text position
   *  @return the x position of the specified character, or -1.
   */
  private int getPositionX(int pos) {
    int xpos = -1;
    try {
      Rectangle viewRect = modelToView(pos);
      if ( viewRect != null ) {
        xpos = viewRect.x;
      }
    }
    catch (BadLocationException ble) {
      Messages.error("STextPane.getTextWidth(int): BAD text position "
                     + pos + ", " + ble);
    }
    return xpos;
  }


  /** Returns the text with new lines inserted where the view wraps lines,
   *  so that each line fits within the box.
   */
  public String getWrappedText() {
    String text = getText();
    int textLength = text.length();
    StringBuffer textStringBuffer = new StringBuffer(text);
    int insertedCount = 0;
    int lastXpos = -1;
    int i = 0;
    int bufPos = 0;
    while (i < textLength) {
      int xpos = getPositionX(i);
      // When x moves backward, the view has started a new line; a newline is inserted only if the
      // previous character is not already a line break.
      if (xpos < lastXpos) {  // new line
        insertedCount++;
        if ( (text.charAt(i-1) != '\n') &&
             (text.charAt(i-1) != '\r')) {
          textStringBuffer.insert(bufPos,'\n');
          // bufPos runs ahead of i by the number of inserted newlines, so inserts land at the
          // right place in the growing buffer.
          bufPos++;
        }
      }
      lastXpos = xpos;
      i++;
      bufPos++;
    }
    return textStringBuffer.toString();
  }


  /** computes the width of the text pane, scaled.
   */
  private void updateScaledWidth() {
    // Example: a base scale of 200 and scaleX 1.5 give a scaled width of 300.
    scaledWidth = (int) Math.round(scaleX * getBaseScale());
  }


  private void setBaseScale(double f) {
    baseScale = f;
  }


  private double getBaseScale() {
    return baseScale;
  }

  private class PlainPasteAction extends AbstractAction {

    private Action action = null;

    PlainPasteAction(Action action) {
      this.action = action;
    }

    public void actionPerformed(ActionEvent e) {
      JTextPane sTextPane = new JTextPane();
      sTextPane.setContentType("text/plain");
      // The paste is done in a temporary plain-text pane, so only plain text ends up in this pane;
      // the whole text is then reset, which also clears any per-character styling.
      sTextPane.setText(getText());
      sTextPane.setSelectionStart(getSelectionStart());
      sTextPane.setSelectionEnd(getSelectionEnd());
      e.setSource(sTextPane);

      action.actionPerformed(e);
      setText(sTextPane.getText());
      setSelectionStart(sTextPane.getSelectionStart());
      setSelectionEnd(sTextPane.getSelectionEnd());
    }
  }   //  End class PlainPasteAction

  private class PaneCaretListener implements CaretListener {
    static final boolean debug = false;
    public void caretUpdate(CaretEvent e) {
      // The height change is deferred until the event that moved the caret has finished and the
      // views have been laid out.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          adjustHeight();
        }
      });

      if ( debug ) {
        // Get the location in the text
        int dot = e.getDot();
        int mark = e.getMark();
        printSelection(dot, mark);
      }
    }


    protected void printSelection(int dot, int mark) {
      String message = null;
      if ( dot == mark ) { // no selection
        try {
          Rectangle caretCoords = modelToView(dot);
          //Convert it to view coordinates.
          message = "caret: text position: " + dot
              + ", view location = [" + caretCoords.x + ", "
              + caretCoords.y + ", " + caretCoords.width
              + ", " + caretCoords.height + "]"
              + "\n";
        }
        catch (BadLocationException ble) {
          message = "caret: text position: " + dot + "\n";
        }
      }
      else if ( dot < mark ) {
        message = "selection from: " + dot
            + " to " + mark + "\n";
      }
      else {
        message = "selection from: " + mark
            + " to " + dot + "\n";
      }
      System.out.print(message);
    }


  }

  class DocumentAttributeFilter extends DocumentFilter {
    boolean debug = false;
    public DocumentAttributeFilter() {
      super();
    }

    public void insertString(FilterBypass fb, int offs, String str, AttributeSet attrs)
      throws BadLocationException {
        if ( debug ) {
          System.out.println("in DocumentAttributeFilter's insertString method.");
        }
        // The incoming attributes are ignored and the pane's shared attribute set is used, so all
        // inserted text has one style.
        super.insertString(fb, offs, str, attributes);
    }

    public void remove(FilterBypass fb, int offs, int length)
      throws BadLocationException {
        if ( debug ) {
          System.out.println("in DocumentAttributeFilter's remove method");
        }
        super.remove(fb, offs, length);
    }

    public void replace(FilterBypass fb, int offs, int length, String str,
                        AttributeSet attrs) throws BadLocationException {
        if ( debug ) {
          System.out.println("in DocumentAttributeFilter's replace method. offs="
                       + offs +" length=" + length + " str=" + str);
        }
        // Replacements also use the shared attribute set, keeping pasted or typed text in the
        // single style.
        super.replace(fb,offs,length, str, attributes);
    }

  }

}
