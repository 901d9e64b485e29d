package com.melsanor.markupbean;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.SignOffDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * Markup entity class for defining a sign off.
 */
class MarkupSignOff
  extends MarkupRectangle
{
  private static final String SIGNOFF_FILE_KEY = "SIGNOFFFILE";
  private static final String DATE_TIME_PATTERN ="yyyy/MM/dd, hh:mm:ss a z";
  private MarkupText signOffText = null;
  private MarkupSymbol symbol = null;
  private byte[] metafileData = null;
  private long createdTime = System.currentTimeMillis();
  private long modifiedTime = System.currentTimeMillis();
  private int state = -1;
  private short version = 1;
  private String history = "";
  private static SimpleDateFormat dateFormat = null;
  // indicates whether this sign off requires a refresh
  private boolean needsRefresh = false;
  private double lastZoom = -1;

  /* needed to satisfy CBS loading process */
  public MarkupSignOff() {
  }

  /** Copy constructor. 
   * @param s MarkupSignOff to copy */
  public MarkupSignOff(MarkupSignOff s) {
    // The symbol is not copied. It is rebuilt lazily from the shared metafile bytes.
    super(s);
    signOffText = new MarkupText(s.signOffText);
    metafileData = s.metafileData;
    createdTime = s.createdTime;
    modifiedTime = s.modifiedTime;
    state = s.state;
    version = s.version;
    history = s.history;
    needsRefresh = s.needsRefresh;
    lastZoom = s.lastZoom;
  }

  /** Creates sign off using the passed in spec.
   * @param spec Spec of markup destination
   */
  public MarkupSignOff(MarkupEntitySpec spec) {
    setEntitySpec(spec);
  }

  public void setEntitySpec(MarkupEntitySpec s) {
    super.setEntitySpec(s);
    getText().setEntitySpec(s);
    getText().setAlignment(3);
    // Fields other than the text are taken only from a SignOffSpec. A plain spec leaves them
    // unchanged.
    if (s instanceof SignOffSpec) {
      SignOffSpec signOffSpec = (SignOffSpec)s;
      // set text and metafile from the spec
      getText().setText(signOffSpec.getTextSpec().getText());
      metafileData = signOffSpec.getMetafileData();
      state = signOffSpec.getState();
      history = signOffSpec.getHistory();
    }
    // after any processing in markup text, make sure we update the spec
    spec.setTextWidth(getText().spec.getTextWidth());
    spec.setTextHeight(getText().spec.getTextHeight());
    // indicate that this sign off needs a refresh
    needsRefresh = true; 
  }

  protected void updateSpec(MarkupEntitySpec s, int type) {
    super.updateSpec(s, type);
    if (signOffText != null)
      signOffText.updateSpecFields(s, type);
    if (symbol != null)
      symbol.updateSpecFields(s, type);
  }

  public MarkupEntityImpl copyEntity() {
    return new MarkupSignOff(this);
  }

  public MarkupEntitySpec getFullEntitySpec() {
    TextSpec textSpec = (TextSpec)getText().getFullEntitySpec();
    PAN_Rectangle spatial = null;
    if (getRect() != null) {
      spatial = new PAN_Rectangle(getRect());
    }
    SignOffSpec s = new SignOffSpec(spec, spatial, textSpec, metafileData);
    s.setHistory(getHistory());
    s.setState(getState());
    return s;
  }

  public void initEntity() {
    super.initEntity();
    state = -1;
    signOffText = null;
    metafileData = null;
    symbol = null;
    createdTime = System.currentTimeMillis();
    modifiedTime = System.currentTimeMillis();
    history = "";
    // indicate that no refresh needed for this sign off
    needsRefresh = false;
  }

  public boolean isEntityHit(PAN_CtlPoint p) {
    // only if markup is open
    if (!isOpenState()) {
      return false;
    }
    PAN_CtlPoint pt = new PAN_CtlPoint(p);
    getMarkupBean3().projectTo2D(pt);
    PAN_Rectangle r2 = getHandleRect(pt);
    return getRect().intersects(r2);
  }

  public boolean isEntityReached(PAN_CtlRange range) {
    // only if markup is open
    if (!isOpenState()) {
      return false;
    }
    PAN_Rectangle r2 = getRangeHandleRect(range);
    return getRect().intersects(r2);
  }

  /**
   * The text box is inset from the full rectangle whenever a symbol exists. Width loses 1/11 on
   * each side and height loses 1/3 at top and bottom, so a 110x90 box leaves 88x30 for the text.
   */
  public void setEntityBoundingRect(PAN_CtlRange r) {
    super.setEntityBoundingRect(r);
    MarkupSymbol s = getSymbol();
    if (s != null) {
      // symbol fills the rectangle
      s.setEntityBoundingRect(r);
      // symbol is on top, third of the height from top
      r = new PAN_CtlRange(r);
      double width = r.width();
      double height = r.height();
      r.min.x += width / 11.0;
      r.max.x -= width / 11.0;      
      r.min.y += height / 3.0;
      r.max.y -= height / 3.0;      
    }
    // When the view is rotated, the text box is recomputed in device space so it is not squeezed
    // into the inset area.
    if (getMarkupBean3().getRotationAngle() != 0.0) {
      PAN_CtlRange sup = computeRotatedBounds(r);
      getText().setEntityBoundingRect(sup);
    }
    else {
      getText().setEntityBoundingRect(r);
    }
  }

  /**
   * A problem arrises when the conditions are such that the rotation angle 
   * of the text in the sign off is not zero.
   * The text will still only take up the bottom third of the sign off.
   * The following code will fix this problem.
   * @param sup PAN_CtlRange The spatial property to be modified.
   * @return PAN_CtlRange New spatial property.
   */
  private PAN_CtlRange computeRotatedBounds(PAN_CtlRange sup) {
    PAN_CtlRange spec = sup;
    //get the bounds in display units.
    PAN_Rectangle rectWorld = new PAN_Rectangle(spec);
    getMarkupBean3().worldToDevice(rectWorld);
    double width = rectWorld.getWidth();
    double height = rectWorld.getHeight();
    // At 90 or 270 degrees the device width and height are exchanged. This keeps the text box
    // sized along the text's own axes.
    switch ((int)Math.round(getMarkupBean3().getRotationAngle())) {
      case 90:
      case 270:
        //special case for when the angle is 90 or 270.
        width = rectWorld.getHeight();
        height = rectWorld.getWidth();
        break;
    }
    PAN_Rectangle rectDevice = new PAN_Rectangle(0.0, -0.5 * height, width, height);
    double deltaY = 3.0;
    if (signOffText != null && signOffText.getFont() != null) {
      if (signOffText.getFont().isUnderline()) {
        deltaY += 5.0;
      }
    }
    // The device box is padded by 3 pixels on the left and top, with 3 more pixels in height, or 8
    // when the font is underlined.
    rectDevice.setRectangle(rectDevice.getX() - 3.0, rectDevice.getY() - 3.0,
                            rectDevice.getWidth() + 3.0, rectDevice.getHeight()  + deltaY);
    //translate to the correct location.
    PAN_CtlPoint p1 = new PAN_CtlPoint(0.0, 0.0, 0.0);
    PAN_Rectangle rectWorld1 = new PAN_Rectangle(rectDevice);
    getMarkupBean3().deviceToWorld(rectWorld1);
    // p1 is the device origin in world coordinates. Offsetting by it turns the device-sized box
    // into a world-relative translation.
    getMarkupBean3().deviceToWorld(p1);
    // The text starts 1/30 of the world width in from the left edge, at the vertical center.
    double theDelta = spec.getWidth() / 30.0;
    PAN_CtlPoint p2 = new PAN_CtlPoint(spec.getMinX() + theDelta, spec.getCenterY());
    p2.offset(p1);
    rectWorld1.translate(p2);
    sup = new PAN_CtlRange(rectWorld1.getMin(), rectWorld1.getMax());
    return sup;
  }

  /**
   * This returns null when the page transform rotates, so callers must handle having no control
   * points.
   */
  public PAN_CtlPolygon getEntityControlPoints() {
    PAN_CtlPolygon ctlpoly = null;
    // for sign off only rectangular control points correct when pageTransform is rotation free Transform2D
    if (!getMarkupBean3().isPageRotated()) {
      PAN_Rectangle bounding = getRect();
      ctlpoly = new PAN_CtlPolygon(4);

      ctlpoly.addPoint(bounding.getMinX(), bounding.getMinY());
      ctlpoly.addPoint(bounding.getMaxX(), bounding.getMinY());
      ctlpoly.addPoint(bounding.getMaxX(), bounding.getMaxY());
      ctlpoly.addPoint(bounding.getMinX(), bounding.getMaxY());

      getMarkupBean3().worldToDevice(ctlpoly);
      getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(ctlpoly);
    }

    return ctlpoly;
  }

  /**
   * Sets this text's control points.
   * @param ctrlPts the control points to be set
   * @param pointIndex the index of the control point to change as given by
   * the user when getting the control point polygon.
   * @see #getEntityControlPoints
   */
  public void setEntityControlPoints(PAN_CtlPolygon ctrlPts, int pointIndex) {
    // Interpret the 4 control points as opposite corners of the shape in
    // some order.
    if (pointIndex >= 0 && pointIndex <= 3) {
      PAN_CtlPolygon poly2D = new PAN_CtlPolygon(2);
      // Corners 0-2 and 1-3 are diagonal pairs, so dragging one corner keeps its opposite corner
      // fixed.
      int oppositeIndex = pointIndex > 1 ? pointIndex - 2 : pointIndex + 2;
      poly2D.addPoint(ctrlPts.points[pointIndex]);
      poly2D.addPoint(ctrlPts.points[oppositeIndex]);
      getMarkupBean3().projectTo2D(poly2D);
      setBoundingRect(poly2D.getBounds());
    }
    else {
      // Otherwise it's an unknown index (or -1) and we move the shape to
      // fit with the control point as the origin, preserving size.
      PAN_Rectangle r2D = new PAN_Rectangle(getRect());
      PAN_CtlPoint pt2D = ctrlPts.points[0];
      getMarkupBean3().projectTo2D(pt2D);
      r2D.setX(pt2D.x);
      r2D.setY(pt2D.y);
      setBoundingRect(r2D);
    }
  }

  public PAN_CtlRange getEntitiesDeviceBoundingRect() {
    return getEntityDeviceBoundingRect();
  }

  public PAN_CtlRange getEntityDeviceBoundingRect() {
    PAN_CtlRange r = new PAN_CtlRange(getRect());
    getMarkupBean3().worldToDevice(r);
    return r;
  }

  public boolean supportsSpecialLineStyle() {
    return false;
  }

  /**
   * The metafile must be loaded before the text is created, because hasMetafile() decides which
   * text layout is used.
   */
  protected void completeCreation() {
    // when the sign off is complete, this text is empty so the only
    // thing to be shown initially is the symbol, which requires the
    // metafile loaded from options
    loadMetafileFromOptions();
    MarkupText text = getOrCreateText(true);
    text.toLocal(getRect().getCenter());
    text.setEntityBoundingRect(new PAN_CtlRange(getRect()));
    setAuthorName(getMarkupBean3().getAuthorName());   // set the author name on creation
    // set the state to open and create the history
    showStateDialog(true);
    super.completeCreation();
  }

  public boolean isEntityEditable() {
    return true;
  }

  protected boolean fireDesigner() {
    return showStateDialog(false);
  }

  protected boolean editDesigner() {
    return showStateDialog(true);
  }

  /**
   * Displays the state change dialog.  If "canEdit" is false, the
   * current state can't be modified, but its information is
   * displayed.
   * @return true if the state was modified, false otherwise
   */
  private boolean showStateDialog(boolean canEdit) {
    if (canEdit) {
      canEdit = isEditable();
    }
    SignOffDialog dlg = new SignOffDialog(findFrame(), getState());
    dlg.setSignedBy(getAuthorName());
    dlg.setSignedDate(createdTime);
    dlg.setCreatedDate(modifiedTime);
    dlg.setHistory(getHistory());
    // disable action if not allowed to edit
    dlg.setActionEnabled(!canEdit || !getAuthorName().equals(getMarkupBean3().getAuthorName()));
    dlg.show();
    boolean modified = dlg.getState() != getState();
    if (modified) {
      if (canEdit) {
        setState(dlg.getState());
      }
      else {
        modified = false;
      }
    }
    return modified;
  }

  public boolean isEntityXorable() {
    return getText().isXorable();
  }

  /**
   * Only the none and approved states are drawn and hit-tested. Rescinded or dropped sign-offs
   * disappear.
   */
  private boolean isOpenState() {
    return getState() == -1 ||
        getState() == 0;
  }

  public boolean isFilled() {
    return false;
  }

  public void drawShape(CGraphics2D g2d) {
    // only draw if markup is open
    if (!isOpenState()) {
      return;
    }
    // don't draw if not yet set or empty
    PAN_Rectangle rect = getRect();
    if (rect == null || rect.isEmpty()) {
      return;
    }
    // get the current zoom
    double zoom = getMarkupBean3().getTransformScale();
    // if this sign off needs refresh, refresh it and set the zoom
    if (needsRefresh) {
      needsRefresh = false;
      setEntityBoundingRect(getEntityBoundingRect());
      lastZoom = zoom;
    }
    else if (zoom != lastZoom) {
      // just reset the bounding box so that text scales properly
      setEntityBoundingRect(getEntityBoundingRect());
      // update the last zoom factor
      lastZoom = zoom;
    }
    // call first to initialize the color
    super.drawShape(g2d);
    if (!isMarked()) {
      // draw the symbol first
      MarkupSymbol s = getSymbol();
      if (s != null) {
        s.drawShape(g2d);
      }
      // then the text
      if (!getMarkupBean3().isPageRotated()) {
        // The text is drawn one text height lower and then restored to its earlier insertion
        // point, so the stored position is left unchanged.
        PAN_CtlPoint pt = getText().getInsertionPoint2();
        getText().setInsertionPoint(pt.x, pt.y - getText().getEntityBoundingRect().getHeight());
        getText().drawShape(g2d);
        getText().toLocal(pt);
      }
      else {
        getText().drawShape(g2d);
      }
    }
  }

  public String getTooltipText(int x) {
    return getText().getTooltipText(x);
  }

  public String getDisplayName() {
    return lookupString("SIGNOFF");
  }

  public boolean isRotationEnabled() {
    return getText().isRotationEnabled();
  }

  public double getRotationAngle() {
    return getText().getRotationAngle();
  }

  public void setRotationAngle(double angle) {
    try {
      if (spec != null && getRect() != null) {
        getText().setRotationAngle(angle);
      }
    }
    catch (Exception ex) {
      Messages.msg("Invalid text!");  // static string: ignore
    }
  }

  public int getState() {
    return state;
  }

  /**
   * The states seen here are -1 (none), 0 (approved), 1 (rescinded) and 2 (dropped). Setting the
   * current state again returns early, so no duplicate history line is added.
   */
  public void setState(int state) {
    if (this.state == state) {
      // no state actually changed, return
      return;
    }
    // switch the last state
    int lastState = this.state;
    // assign new state
    this.state = state;
    // actor for history is determined by last state
    String actor = null;
    // Leaving state -1 counts as creation. The modified time is not refreshed on this path, so the
    // history line uses the existing modifiedTime.
    if (lastState == -1) {
      // if the last state was none, then we are creating this signoff, so the
      // author should be the current user and the date created is current date
      actor = lookupString("CREATED_BY");
    }
    else {
      // any other last state means we're modifying the state and the
      // modified date should change to the current date
      modifiedTime = System.currentTimeMillis();

      // now, switch on the new state to determine info for history pane
      switch (this.state) {
        case 0:
          actor = lookupString("APPROVED_BY");
          // if approved, text must be created with "approved by" info
          signOffText.setText(buildTextContent(hasMetafile()));
          break;
        case 1:
          actor = lookupString("RESCINDED_BY");
          break;
        case 2:
          actor = lookupString("DROPPED_BY");
          break;
        default:
          break;
      }
    }
    // now change the history
    MessageFormat msg = new MessageFormat(lookupString("SIGNOFF_HISTORY_MSG"));
    // The history pattern takes the actor, the current user and the modified time. The actor stays
    // null for unknown states.
    appendHistory(msg.format(new String[] {
                  actor, getMarkupBean3().getAuthorName(), getDateFormat().format(new Date(modifiedTime))
                  }));
  }

  public String getHistory() {
    return history;
  }

  public void setHistory(String hist) {
    this.history = hist;
  }

  private void appendHistory(String hist) {
    history = history + hist + "\r\n";
  }

  private MarkupText createText(boolean approved) {
    // create the text spec and then the text
    String text = buildTextContent(approved);
    TextSpec textSpec = new TextSpec(spec.getMarkupBean(),
                                     getRect().getCenter(), text);
    textSpec.setAlignment(3);
    return new MarkupText(textSpec);
  }

  private String buildTextContent(boolean approved) {
    String name = getAuthorName();
    if (name == null) {
      name = getMarkupBean3().getAuthorName();  // default is the user
    }
    StringBuffer buf = new StringBuffer();
    long date = createdTime;
    String dateStr = "DATE_CREATED";
    String timeStr = "TIME_CREATED";
    // An approved sign-off shows its modified time, and every other state shows its created time.
    if (state == 0) {
      // if approved, then we use date modified instead of date created
      date = modifiedTime;
      dateStr = "DATE_MODIFIED";
      timeStr = "TIME_MODIFIED";
    }
    if (approved) {
      // if approved, we need the "approved by" text
      buf.append(lookupString("APPROVED_BY") + ": ");
      buf.append(name);
      buf.append("\n");
      // right now, use just the default formatter
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
      Date dateSrc = new Date(date);
      buf.append(lookupString(dateStr) + ": ");
      buf.append(dateFormat.format(dateSrc));
      buf.append("\n");
      dateFormat.applyPattern("hh:mm:ss a z");
      buf.append(lookupString(timeStr) + ": ");
      buf.append(dateFormat.format(dateSrc));
    }
    else {
      // if not yet approved, just include the date created/modified
      buf.append(name);
      buf.append("\n");
      // right now, use just the default formatter
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd\nhh:mm:ss a z");
      buf.append(dateFormat.format(new Date(date)));
    }
    return buf.toString();
  }

  public MarkupText getText() {
    return getOrCreateText(false);
  }

  /**
   * Passing true always replaces the existing text. Passing false creates it only when it is
   * missing.
   */
  private MarkupText getOrCreateText(boolean forCreate) {
    if (signOffText == null || forCreate) {
      signOffText = createText(hasMetafile());
    }
    return signOffText;
  }

  private boolean hasMetafile() {
    return metafileData != null;
  }

  /**
   * The symbol is built lazily from the current rectangle and is stretched non-isotropically to
   * fill it.
   */
  private MarkupSymbol getSymbol() {
    if (metafileData != null && symbol == null) {
      // create the symbol in unscaled mode
      SymbolSpec symbolSpec = new SymbolSpec(getMarkupBean3(), getRect(),
                                             "SignOffSymbol", metafileData);
      symbol = new MarkupSymbol(symbolSpec);
      symbol.setIsotropic(false);
    }
    return symbol;
  }

  /**
   * A missing resource falls back to the key itself, so the result is never null.
   */
  private String lookupString(String key) {
    String temp = Resources.loadMrkDialogString(key);
    if (temp == null) {
            temp = key;
    }
    return temp;
  }

  /**
   * We first get the file name from options, and then get the file data
   */
  private void loadMetafileFromOptions() {
    try {
      // get the file from options, if there is one
      String file = getMarkupBean3().getProfile().getString("Markup Options",  // static string: ignore
                                                                      SIGNOFF_FILE_KEY, null);
      if (file != null) {
        try (InputStream in = getMarkupBean3().getFileLoader().openStream(new DocID(file))) {
          metafileData = in.readAllBytes();
        }
      }
    }
    catch (Exception ex) {
      metafileData = null;
    }
  }

  public int getEntityType() {
    return 25;
  }

  public String getUDEName() {
    return "ude_signoff.dll";
  }

  private boolean isPageInverted() {
    return getMarkupBean3().getPageSize().height() < 0;
  }

  private static final short PRINT_ONLY_FLAG = 0;

  /**
   * The field order here must match read(): the shareable flag, the two corner points, the author,
   * the created and modified seconds, the state, the metafile length and bytes, the version, the
   * print-only flag and the history.
   */
  public void write(ConvertedOutputStream cbs) throws IOException {
    // this is the shareable flag
    cbs.writeInt(0);
    PAN_CtlRange image = new PAN_CtlRange(getRect());
    // The Y extent is swapped when the page height is negative, so the stored rectangle keeps min
    // below max.
    if(isPageInverted()){
      image.swapY();
    }
    cbs.writePoint(image.min);
    cbs.writePoint(image.max);
    writeString(cbs, getAuthorName());
    // Dividing by 1000 and casting to int truncates to seconds. Values past the int range would
    // wrap.
    cbs.writeInt((int)(createdTime / 1000));    // to seconds
    cbs.writeInt((int)(modifiedTime / 1000));   // to seconds
    cbs.writeShort((short)state);
    // either length of file metafile or zero
    if (metafileData != null && metafileData.length > 0) {
      cbs.writeInt(metafileData.length);
      cbs.write(metafileData);
    }
    else {
      cbs.writeInt(0);
    }
    // version of this spec
    cbs.writeShort(version);
    // for future use, write flag for print only on
    cbs.writeShort(PRINT_ONLY_FLAG);
    // write out the history as well
    writeString(cbs, history);
  }

  /**
   * Reads the fields in the order write() emits them. The leading int is the shareable flag, and
   * super.read presumably consumes the rectangle points that write() emits directly.
   */
  public void read(ConvertedInputStream cbs) throws IOException {
    // skip the shared flag
    cbs.readInt();
    super.read(cbs);
    // read the creator
    String name = readString(cbs);
    // A trailing newline is stripped only when the name is longer than one character, so a name of
    // just "\n" is kept as it is.
    if (name != null && name.length() > 1 && name.endsWith("\n")) {
      // remove ending carriage return if any
      name = name.substring(0, name.length() - 1);
    }
    setAuthorName(name);
    // read in values stored in seconds
    long value1 = cbs.readInt();
    long value2 = cbs.readInt();
    // convert to milliseconds
    createdTime = value1 * 1000L;
    modifiedTime = value2 * 1000L;
    state = cbs.readShort();
    // The metafile length comes from the stream. It is copied in chunks of at most 8192 bytes, so
    // a large declared length costs nothing until the bytes actually arrive. A short stream ends
    // the loop when read returns 0 or less, and the size check below then throws.
    int len = cbs.readInt();
    if (len > 0) {
      // read the metafile blob in chunks, so that storage grows only with
      // the data actually present in the stream
      byte[] chunk = new byte[Math.min(len, 8192)];
      ByteArrayOutputStream blob = new ByteArrayOutputStream(chunk.length);
      int nread = 0;
      int steps = 0;
      int num;
      do {
        num = cbs.read(chunk, 0, Math.min(chunk.length, len - nread));
        if (num > 0) {
          blob.write(chunk, 0, num);
          nread += num;
        }
      } while (nread < len && num > 0);
      if (nread != len) {
        throw new MarkupIOException("Wrong metafile size. Got " + nread + " expecting " + len);
      }
      metafileData = blob.toByteArray();
    }
    version = cbs.readShort();
    cbs.readShort();  // print only flag - not presently in use
    // read the history as well
    history = readString(cbs);
    // create the text according to state
    signOffText = createText(hasMetafile());
  }

  /**
   * This shared static formatter is created lazily and is not synchronized across instances.
   */
  private DateFormat getDateFormat() {
    if (dateFormat == null) {
      dateFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
    }
    return dateFormat;
  }

  //**************************  copy and paste methods

  boolean isCopyable() {
    return false;
  }

}
