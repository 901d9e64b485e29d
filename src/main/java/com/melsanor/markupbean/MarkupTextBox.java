package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.text.StyleConstants;

class MarkupTextBox extends MarkupText implements PointListener {

  static final String DEFAULT_FONT_NAME = "Helvetica";
  /**
   * Default alignment of text in text box.
   */
  static final int DEFAULT_ALIGNMENT = 0;

  /**
   * Default font size of 10.
   */
  static final int DEFAULT_FONT_SIZE = 10;
  private static final int DEFAULT_FLAG = 1;
  /**
   * Default text box width
   */
  static final int DEFAULT_WIDTH = 100;

  /**
   * Unit scale applied to world coordinates.
   */
  static final double UNIT_SCALE = 1.0;

  /**
   * Allows for storage and retrieval of RTF formatted text.
   */
  static final RtfCodec rtfCodec = new RtfCodec();
  /**
   * Set when reading an old format file. Selects between the new text box
   * functionality and the legacy text functionality.
   */
  private boolean oldFormat = false;
  /**
   * Minimized region, used for reverse compatibility with older file formats
   * and for controlling bounding lines and gripping region.
   */
  private MarkupRectangle rect = null;
  private CTextPane textPane = null;
  private boolean scaleApplied = false;
  private Frame editorFrame = null;
  private String originalText = null;
  private double previousPaneHeight = -1;
  private int borderWidth = 0;
  /**
   * Markup file format version this entity is read for.
   */
  private transient int fileFormat = 4;
  private boolean fontSubstituted = false;

  protected transient PAN_CtlPoint firstPoint = null;
  protected transient PAN_CtlPoint secondPoint = null;

  /** Size at which text is expanded for display within pane. */
  private static final double REFERENCE_WIDTH = 1000;

  /** Zero length readonly array is useful for fields initialization. */
  private static final byte EMPTY_BYTES[] = new byte[]{};

  /** Size of the blocks in which stored text data is read. */
  private static final int READ_CHUNK_SIZE = 8192;

  public MarkupTextBox() {
    super();
    oldFormat = false;
    rect = new MarkupRectangle();
  }

  public MarkupTextBox(MarkupEntitySpec spec_a) {
    this(spec_a, 4);
  }

  /**
   * Format versions below 4 hold legacy text entities; these keep the old rendering path and start
   * without any text flip.
   */
  MarkupTextBox(MarkupEntitySpec spec_a, int format_a) {
    super(spec_a, false);
    fileFormat = format_a;
    if (fileFormat < 4) {
      // old text box
      oldFormat = true;
      setTextFlip(0);
    } else {
      oldFormat = false;
    }
    rect = new MarkupRectangle(spec);

    // must not apply scale because we do not have any data yet

  }

  private CTextPane createPane(MarkupEntitySpec spec_a, double scale_a,
      int boxWidth_a, int x_a, int y_a) {
    CTextPane pane = GUIFactory.createTextPane();

    pane.setScalingEnabled(scale_a);
    pane.setOneStyleEnabled();
    pane.setHeightAdjustingEnabled(spec_a.getFont(),
        resolveColor((MarkupGraphicSpec) spec_a), boxWidth_a);
    pane.setLocation(x_a, y_a);
    configurePane(pane);

    return pane;
  }

  private CTextPane createPaneFromRtf(byte[] rtfBytes_a, double scale_a,
      int boxWidth_a) {

    CTextPane pane = GUIFactory.createTextPane();

    pane.setScalingEnabled(scale_a);

    pane.setOneStyleEnabled();
    pane.setHeightAdjustingEnabled(rtfBytes_a, boxWidth_a);
    configurePane(pane);
    return pane;
  }

  /**
   * A NullPointerException while the border and listeners are set is logged and left unrethrown,
   * so the pane can be returned only partly configured.
   */
  private void configurePane(CTextPane pane_a) {
    try {

      pane_a.setOpaque(false);

      pane_a.addFocusListener(new PaneFocusListener());
      pane_a.addKeyListener(new PaneKeyListener());

      pane_a.setBorder(GUIFactory.createEtchedBorder());

      // this looks at the current border along with any margins
      // to get the border width.
      borderWidth = pane_a.getBorderWidth();

      // used to check if entity text has been modified
      originalText = pane_a.getText();

    } // catch creation error
    catch (NullPointerException npe) {
      Messages.error("Error when creating text box pane appearance", npe);
    }
  }

  /**
   * The copy constructor is used to create new MarkupEntity object instances
   * from an instance that has already been created.
   *
   * @param T_A The MarkupEntityImpl source of field values for the new
   *          MarkupEntityImpl construction.
   */
  public MarkupTextBox(MarkupTextBox T_A) {
    super(T_A);
    // A new-format source is copied field by field and its pane is duplicated with fresh
    // listeners. A legacy source is converted to a pane-based box instead.
    if (!T_A.oldFormat) {
      oldFormat = T_A.oldFormat;
      rect = new MarkupRectangle(T_A.rect);
      if (T_A.textPane != null) {
        textPane = T_A.textPane.copyEntity();
        textPane.addFocusListener(new PaneFocusListener());
        textPane.addKeyListener(new PaneKeyListener());
      }
      originalText = (T_A.textPane != null) ? T_A.textPane.getText() : null;
      previousPaneHeight = T_A.previousPaneHeight;
      borderWidth = T_A.borderWidth;
    } else {
      copyOldFormat(T_A);
    }
  }

  /**
   * The view flip and rotation are cleared while the pane is built, so that the device geometry is
   * unrotated, and are restored afterwards. Callers include drawShape passing this entity itself
   * to rebuild after a font substitution.
   */
  private void copyOldFormat(MarkupTextBox old) {
    // all special transforms are disabled
    // while the pane is created.
    int flip = getMarkupBean3().getFlip();
    if (flip != 0) {
      getMarkupBean3().setFlip(0);
    }
    double rotation = getMarkupBean3().getRotationAngle();
    if (rotation != 0) {
      getMarkupBean3().setRotationAngle(0.0);
    }
    if (old.getEntitySpec().getParent() != null) {
      PAN_Rectangle oldHandles = old.computeBounds();
      PAN_CtlPoint min = oldHandles.getMin();
      // On a bottom-up page the legacy box's anchor is its top edge, so the maximum y is used.
      if (isBottomUp()) {
        min.y = oldHandles.getMaxY();
      }
      toLocal(min);
    }
    initPane(old.spec, old.getText(), old.computeBounds());

    // initPane stores y at the anchor; on a bottom-up page the rectangle origin must move down by
    // its height.
    if (isBottomUp()) {
      rect.getRect().setY(rect.getRect().getY() - rect.getRect().getHeight());
    }
    spec.setBoundingBoxVisible(false);

    setTextFlip(0);

    // restore transforms that were disabled
    if (rotation != 0) {
      getMarkupBean3().setRotationAngle(rotation);
    }
    if (flip != 0) {
      getMarkupBean3().setFlip(flip);
    }
    oldFormat = false;
  }

  void initText(MarkupEntitySpec sp, String str_a) {
    initPane(sp, str_a, null);
  }

  private void initPane(MarkupEntitySpec spec_a, String boxText_a,
      PAN_Rectangle bounds_a) {

    oldFormat = false;

    // make sure rectangle exists
    if (rect == null) {
      rect = new MarkupRectangle(spec_a);
    }
    // With no bounds, or with a zero width that would divide by zero in the scale below, a default
    // box 100 wide and 0 high is placed at the insertion point, and the height follows from the
    // text.
    if ((bounds_a == null) || (bounds_a.getWidth() == 0)) {
      // we need to create sensible default with insertionPoint from user (caller)
      double defaultWidth = DEFAULT_WIDTH;
      PAN_CtlPoint insertionPoint = getInsertionPoint2();
      double defaultHeight = 0;
      setBoxRectangle(new PAN_Rectangle(insertionPoint.getX(),
          insertionPoint.getY(), defaultWidth, defaultHeight));
      bounds_a = computeBounds();
    } else {
      setBoxRectangle(bounds_a);
    }
    // used to create pane
    PAN_Rectangle devRect = convertToDeviceRect(bounds_a);
    // adjust for rotation - expand or contract box so that it still contains
    // same content
    adjustForRotation(devRect);

    // Device units per world unit times the world scale. Example: a world scale of 1, with 100
    // world units mapped to 200 device units, gives a scale of 2.
    double scale = getMarkupBean3().getPageScale() * devRect.getWidth()
        / bounds_a.getWidth();

    // The pane is built without a wrap limit so that getTextWidth can report the natural width of
    // the text.
    textPane = createPane(spec_a, scale, Integer.MAX_VALUE, (int) Math
        .round(devRect.getX()), (int) Math.round(devRect.getY()));
    textPane.setText(boxText_a);

    int width = textPane.getTextWidth();
    // -1 means the pane could not measure its text; the device width of the box is used instead.
    if (width == -1) {
      width = (int) devRect.getWidth();
    }
    setPaneBounds((int) Math.round(devRect.getX()),
        (int) Math.round(devRect.getY()), width, (int) Math
            .round(textPane.getSize().getHeight()));

    PAN_Rectangle r = new PAN_Rectangle(0, 0, textPane.getSize().getWidth(),
        textPane.getSize().getHeight());
    // The resulting width and height in world units
    getMarkupBean3().deviceToWorld(r);
    double width_ = r.getWidth();
    double height_ = r.getHeight();

    double angle = getMarkupBean3().getRotationAngle();
    // At quarter-turn views device width and height map to world height and width, so they are
    // exchanged.
    if ((angle == 90) || (angle == 270)) {
      width_ = height_;
      height_ = r.getWidth();
    }

    setBoxRectangle(new PAN_Rectangle(rect.getRect().getX(), rect.getRect()
        .getY(), width_, height_));

    if (angle != 0) {
      setRotationAngle(getMarkupBean3().getRotationInRadians());
    }
  }

  /**
   * Sets the text of the entity and of its pane, if one exists.
   */
  @Override
  public void setText(String s) {
    super.setText(s);
    if (textPane != null) {
      textPane.setText(s);
    }
  }

  @Override
  public void setEntityControlPoints(PAN_CtlPolygon content, int controlPt_a) {
    // Only corner indices 0 to 3 are handled here; others go to the superclass. Each corner pairs
    // with the diagonal one: 0 with 2, 1 with 3.
    if ((controlPt_a < 0) || (controlPt_a > 3)) {
      super.setEntityControlPoints(content, controlPt_a);
      return;
    }

    // the other control point is the opposite corner
    PAN_CtlPolygon box = new PAN_CtlPolygon();
    // based on corner index,
    // determine which one is opposite
    int opposite = (controlPt_a < 2) ? controlPt_a + 2 : controlPt_a - 2;
    // create polygon with just those 2
    box.addPoint(content.points[controlPt_a]);
    box.addPoint(content.points[opposite]);

    // transform to world.
    getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(box);
    getMarkupBean3().deviceToWorld(box);
    // create a bounding rect in world units
    setBoundingRect(box.getBounds());
  }

  @Override
  public void setRotationAngle(double angle_a) {
    super.setRotationAngle(angle_a);
    // The pane is already drawn in the rotated view, so only the entity's own angle beyond the
    // view rotation is applied.
    if (isRotationEnabled() && (textPane != null)) {
      // draw rotation relative to current pane rotation
      textPane.setRotation(angle_a
          - getMarkupBean3().getRotationInRadians());
    }
  }

  /**
   * Returns true if text has been modified.
   *
   * @see #resetEntityModified
   */
  @Override
  boolean isEntityModified() {
    String s = null;
    String t = null;

    if (originalText == null) {
      t = "";
    } else {
      t = originalText;
    }

    if (textPane != null) {
      s = textPane.getText();
    }

    if (s == null) {
      s = "";
    }
    return !t.equals(s);
  }

  /**
   * Clears text modified state.
   */
  @Override
  void resetEntityModified() {
    if (textPane != null) {
      originalText = textPane.getText();
    }
  }

  /**
   * Makes a copy of the current MarkupEntityImpl object instance.
   *
   * @return The MarkupEntityImpl object that is a clone of the current
   *         MarkupEntityImpl object instance.
   */
  @Override
  public MarkupEntityImpl copyEntity() {
    return (new MarkupTextBox(this));
  } // end copyEntity( )

  protected PAN_Rectangle getBoxRectangle() {
    return rect.getRect();
  }

  protected void setBoxRectangle(PAN_Rectangle r) {
    if (r == null) {
      return;
    }
    if (rect != null) {
      rect.setRect(r);
    }
  }

  @Override
  protected void toLocal(PAN_CtlPoint p) {
    // The rectangle is moved with its size unchanged; on a bottom-up page the point is the top
    // edge, so y is the point minus the height.
    super.toLocal(p);
    if ((rect == null) || (p == null)) {
      return;
    }
    PAN_Rectangle r = rect.getRect();
    if (r != null) {
      r.setX(p.getX());
      if (isBottomUp()) {
        r.setY(p.getY() - r.getHeight());
      } else {
        r.setY(p.getY());
      }
      setBoxRectangle(r);
    }

  }

  @Override
  public void setEntityBoundingRect(PAN_CtlRange r) {
    super.applyBounds(r, false);
    if (rect == null) {
      rect = new MarkupRectangle(getEntitySpec());
    }
    setBoxRectangle(new PAN_Rectangle(r));
    // request pane resize to match
    if (textPane != null) {
      PAN_Rectangle paneRect = convertToDeviceRect(computeBounds());
      setPaneBounds((int) Math.round(paneRect.getX()), (int) Math.round(paneRect
          .getY()), (int) Math.round(paneRect.getWidth()), (int) Math
          .round(paneRect.getHeight()));
    }

  }

  @Override
  public void setEntitySpec(MarkupEntitySpec spec_a) {
    super.setEntitySpec(spec_a);
    if (!applyEntitySpec(spec_a)) {
      return;
    }
    if (rect != null) {
      rect.setEntitySpec(spec_a);
    } else {
      rect = new MarkupRectangle(spec_a);
    }

  }

  /**
   * Returns false for a plain TextSpec, marking the entity legacy so callers skip the box-specific
   * update. For a TextBoxSpec the pane is rebuilt from its stored text and corners.
   */
  private boolean applyEntitySpec(MarkupEntitySpec spec_a) {

    if (TextSpec.class.equals(spec_a.getClass())) {
      oldFormat = true;
      return false; // not handled;
    }

    if (textPane != null) {
      final CFont font = getStorageFont();
      final Color color = resolveColor((MarkupGraphicSpec) spec_a);
      textPane.setTextProperties(font, color);
    }

    if (spec_a instanceof TextBoxSpec) {
      TextBoxSpec truct = (TextBoxSpec) spec_a;

      PAN_CtlPoint p1 = truct.getInsertionPoint();
      byte[] rtfBytes = truct.getRtfText();

      PAN_CtlPoint p2 = truct.getLowerRight();

      oldFormat = false;
      // The height is taken as an absolute value because the lower-right y may lie above or below
      // the insertion point, depending on page orientation.
      setTextFromRtf(p1, rtfBytes, p2.getX() - p1.getX(), Math.abs(p2.getY()
          - p1.getY()));
      setRotationAngle(getRotationAngle());

    }
    return true;
  }

  /**
   * The pane is laid out at a fixed reference width, and the scale grows by the same factor to
   * compensate. Example: a box 250 world units wide gives a factor of 1000 / 250 = 4, so the pane
   * scale becomes four times the font scale. A zero box width makes the factor infinite.
   */
  private void applyScale(double worldFontScale_a) {
    // adjust scale according to factor that works with
    // reference width
    double referenceFactor = REFERENCE_WIDTH / getBoxRectangle().getWidth();
    double width = REFERENCE_WIDTH;
    textPane.setScale(worldFontScale_a * referenceFactor);
    // receive bounds and create box of reference width
    Rectangle bounds = textPane.getBounds();
    textPane.setBounds((int) Math.round(bounds.getX()),
        (int) Math.round(bounds.getY()),
        (int) Math.round(width) + 2 * borderWidth, // width is equal to
        // reference width
        (int) Math.round(bounds.getHeight())); // height is not changed

  }

  /**
   * Updates this entity and its rectangle from the given spec.
   *
   * @param spec_a The MarkupEntitySpec to be updated.
   * @param flags_a The update flags.
   */
  @Override
  protected void updateSpec(MarkupEntitySpec spec_a, int flags_a) {
    super.updateSpec(spec_a, flags_a);
    // if parent class does everything necessary
    if (!applyEntitySpec(spec_a)) {
      return;
    }

    if (rect != null) {
      rect.updateSpec(spec_a, flags_a);
    } else {
      rect = new MarkupRectangle(spec_a);
    }

  }

  private Color resolveColor(MarkupGraphicSpec gsp_a) {

    Color c = gsp_a.getColor();
    // BYLAYER takes the layer's color; HIDDEN takes the drawing surface's background, so the text
    // draws in the same color as the background.
    if (AutoCadColor.BYLAYER.equals(c)) {
      if (gsp_a != null) {
        c = getMarkupLayer().getColor();
      }
    } else if (AutoCadColor.HIDDEN.equals(c)) {
      c = getMarkupBean3().getGraphicsSource().getBackground();
    }

    return c;
  }

  @Override
  public MarkupEntitySpec getFullEntitySpec() {

    if (oldFormat) {
      return super.getFullEntitySpec();
    }

    // The far corner given to the spec uses the rectangle's minimum y on bottom-up pages, matching
    // the box point that write stores.
    PAN_CtlPoint max = computeBounds().getMax();
    if (isBottomUp()) {
      max.y = rect.getRect().getMinY();
    }
    return (new TextBoxSpec(getEntitySpec(), getInsertionPoint2(),
        getRtfBytes(), max, getAlignment(), getRotationAngle(), 0));
  }

  /**
   * @see #setText
   * @see #isEntityModified
   */
  @Override
  public String getText() {
    String s = null;
    if (oldFormat) {
      s = super.getText();
    } else if (textPane != null) {
      s = textPane.getText();
    }
    if (s == null) {
      s = "";
    }
    return s;
  }

  /**
   * Returns the PAN_Rectangle which encompasses this MarkupEntityImpl object
   * instance, measured in world units.
   *
   * @return The PAN_Rectangle which encompasses this MarkupEntityImpl
   *         object instance.
   */
  @Override
  protected PAN_Rectangle computeBounds() {
    if (oldFormat) {
      return super.computeBounds();
    }

    PAN_Rectangle r = null;
    // Without a spec a zero-size box at the insertion point is returned. A missing rectangle gives
    // zero width and height rather than failing.
    if (getEntitySpec() == null) {
      // return degenerate box
      PAN_CtlPoint p = getInsertionPoint2();
      r = new PAN_Rectangle(p.x, p.y, 0, 0);
    } else {
      // rect may be null
      double width = 0;
      double height = 0;
      if ((rect != null) && (rect.getRect() != null)) {
        width = rect.getRect().getWidth();
        height = rect.getRect().getHeight();
      }
      r = new PAN_Rectangle(0, 0, width, height);
      r.translate(getInsertionPoint2());
      // adjust for reverse orientation
      if (isBottomUp()) {
        r.setY(r.getY() - r.getHeight());
      }
    }
    return r;
  }

  /**
   * Returns the bounding box of this entity in device units.
   */
  @Override
  protected PAN_Rectangle getDeviceBounds(CFont font_a) {
    if (oldFormat) {
      return super.getDeviceBounds(font_a);
    }
    return convertToDeviceRect(computeBounds());
  }

  /**
   * @return The int integer representing the type code identifying this
   *         MarkupEntityImpl object instance.
   */
  @Override
  public int getEntityType() {
    // Type code 3 identifies text boxes.
    return 3;
  }

  @Override
  public void read(ConvertedInputStream cstr_a) throws IOException {
    Messages.debugMsg("TEXTBOX");

    if (fileFormat < 4) {
      super.read(cstr_a);

      spec.setBoundingBoxVisible(false);

      // check to see if text can be displayed with current font. If not,
      // perform substitution now.
      if (!canDisplay(getFont(), getText())) {
        fontSubstituted = true;
        setFont(getFont().getSubstitute(
            getMarkupBean3().getProfile()));
      }

    }

    else {
      // read specific variables for new version
      int flags = cstr_a.readInt();
      Messages.debugMsg("Flags   = 0x" + Integer.toHexString(flags));
      // Bit 0 of the stored flags selects the legacy layout; it must be known before the font
      // block below, which is present only in that layout.
      oldFormat = ((flags & DEFAULT_FLAG) == DEFAULT_FLAG);

      // Read insert point, alignment and other variables
      PAN_CtlPoint insertPt = cstr_a.readPoint();
      toLocal(insertPt);
      Messages.debugMsg("Ins pt  =" + insertPt);
      PAN_CtlPoint boxPt = cstr_a.readPoint();
      Messages.debugMsg("box pt  =" + boxPt);
      short align = cstr_a.readShort();

      setAlignment(align);
      Messages.debugMsg("align   =" + getAlignment());
      // Rotation and oblique are read only to keep the stream position aligned with what write
      // emits; their values are not applied.
      Messages.debugMsg("rotation=" + cstr_a.readDouble());
      Messages.debugMsg("oblique =" + cstr_a.readDouble());

      byte rtfBytes[] = null;

      // The font block sits between the fixed header and the text, and only for legacy boxes,
      // mirroring write.
      if (oldFormat) {
        readFont(cstr_a);
      }

      // read text contained in text pane
      rtfBytes = readRtfBytes(cstr_a);
      if (oldFormat) {
        loadFromBytes(spec, insertPt, align, rtfBytes);
      } else {
        double width = (boxPt.getX() - insertPt.getX());
        double height = Math.abs(boxPt.getY() - insertPt.getY());
        setTextFromRtf(insertPt, rtfBytes, width, height);
        // if width is far too large compared to the page,
        // fit it to the text
        double maxTimesWidth = 10;
        // A stored width more than ten page widths across is replaced by the measured text width
        // plus one average character, scaled to world units, and the pane is rebuilt with it.
        if ((width / getMarkupBean3().getPageSize().getWidth()) > maxTimesWidth) {
          CFont font = getFont();
          String testString = textPane.getText();
          width = font.getTextMetrics(testString).getWidth()
              + font.getAvgCharWidth();
          width *= getMarkupBean3().getPageScale();
          setTextFromRtf(insertPt, rtfBytes, width, height);
        }
        // The box spans from the insertion point to the stored box point, whose y is the
        // smaller one on a bottom-up page and the larger one on a top-down page.
        setBoxRectangle(new PAN_Rectangle(insertPt.x, Math.min(insertPt.getY(), boxPt.getY()),
            width, Math.abs(insertPt.getY() - boxPt.getY())));
      }
    }

  }

  /**
   * canDisplayUpTo gives a negative value only when every character can be rendered.
   */
  static boolean canDisplay(CFont f, String s) {
    final int startIndex = f.canDisplayUpTo(s);
    return (startIndex < 0);
  }

  /**
   * Reads a length-prefixed block: an int byte count, then that many bytes. A count of zero or
   * less yields the shared empty array and consumes nothing more. The buffer grows one chunk at a
   * time, so a large declared count allocates only as bytes actually arrive; a stream that ends
   * early fails in readFully before the whole count is reserved.
   */
  static byte[] readRtfBytes(ConvertedInputStream cstr_a) throws IOException {
    byte[] rtfBytes = null;
    int rtfByteCount = cstr_a.readInt();
    if (rtfByteCount > 0) {
      // get the contents block by block so that memory grows only with the
      // data actually present in the stream
      int initial = Math.min(rtfByteCount, READ_CHUNK_SIZE);
      ByteArrayOutputStream out = new ByteArrayOutputStream(initial);
      byte[] chunk = new byte[initial];
      int remaining = rtfByteCount;
      while (remaining > 0) {
        int n = Math.min(remaining, chunk.length);
        // readFully fills the whole array, so the last partial block needs an array of exactly the
        // remaining size.
        if (n != chunk.length) {
          chunk = new byte[n];
        }
        cstr_a.readFully(chunk);
        out.write(chunk, 0, n);
        remaining -= n;
      }
      rtfBytes = out.toByteArray();
    } else {
      rtfBytes = EMPTY_BYTES;
    }
    return rtfBytes;
  }

  /**
   * Uses the shared codec, so it is not safe for concurrent calls; only the plain text of the data
   * is kept, and the current font is reused.
   */
  void loadFromBytes(MarkupEntitySpec spec_a, PAN_CtlPoint ip_a, int align_a,
      byte[] rtfBytes_a) {

    rtfCodec.loadRtf(rtfBytes_a);
    String str = rtfCodec.getText2();
    CFont font = getFont();
    loadFromFont(spec_a, ip_a, align_a, font, str);

  }

  void loadFromFont(MarkupEntitySpec spec_a, PAN_CtlPoint ip_a, int align_a,
      CFont font_a, String text_a) {

    oldFormat = true;
    spec.setBoundingBoxVisible(false);

    toLocal(ip_a);
    setAlignment(align_a);

    // check to see if text can be displayed with current font. If not,
    // perform substitution now.
    if (!canDisplay(font_a, text_a)) {
      fontSubstituted = true;
      font_a = font_a.getSubstitute(getMarkupBean3()
          .getProfile());
    }
    setFont(font_a);
    // A single trailing newline left by the text decoding is dropped, but never from a
    // one-character string.
    if ((text_a != null) && (text_a.length() > 1) && text_a.endsWith("\n")) {
      text_a = text_a.substring(0, text_a.length() - 1);
    }
    super.setText(text_a);
  }

  static MarkupTextBox createFromBytes(MarkupEntitySpec spec_a, int fmt_a,
      PAN_CtlPoint ip_a, int align_a, byte[] rtfBytes_a) {
    MarkupTextBox tb = new MarkupTextBox(spec_a, fmt_a);
    tb.loadFromBytes(spec_a, ip_a, align_a, rtfBytes_a);
    return tb;
  }

  static MarkupTextBox createFromFont(MarkupEntitySpec spec_a, int fmt_a,
      PAN_CtlPoint ip_a, int align_a, CFont font_a, String text_a) {

    MarkupTextBox tb = new MarkupTextBox(spec_a, fmt_a);
    tb.loadFromFont(spec_a, ip_a, align_a, font_a, text_a);
    return tb;

  }

  /**
   * Places the box at the insertion point; on bottom-up pages the origin sits height below it. The
   * pane scale is the device-to-world ratio of the resulting box.
   */
  void setTextFromRtf(PAN_CtlPoint ip_a, byte[] rtf_a, double width_a,
      double height_a) {
    toLocal(ip_a);
    double yyy = ip_a.getY();
    if (isBottomUp()) {
      yyy -= height_a;
    }
    setBoxRectangle(new PAN_Rectangle(ip_a.getX(), yyy, width_a,
        height_a));
    // request pane resize to match
    PAN_Rectangle worldRect = computeBounds();
    PAN_Rectangle paneRect = convertToDeviceRect(worldRect);
    textPane = createPaneFromRtf(rtf_a, getMarkupBean3().getPageScale()
        * paneRect.getWidth() / worldRect.getWidth(), (int) Math
        .round(paneRect.getWidth()));
    Messages.debugMsg("text =" + textPane.getText() + "<|");

    CFont font = textPane.getFont(0);
    // Substitution is applied to the entity font only; the pane keeps the font from the stored
    // text.
    if (!canDisplay(font, textPane.getText())) {
      font = font.getSubstitute(getMarkupBean3().getProfile());
    }
    setFont(font);

  }

  /**
   * Writes this entity specific variables in binary format.
   */
  @Override
  public void write(ConvertedOutputStream cstr_a) throws IOException {
    // Layout must match read: flags int, insertion point, box point, alignment short, two doubles,
    // the font only for legacy boxes, then the length-prefixed text.
    cstr_a.writeInt(isOldFormat() ? 1 : 0);
    PAN_CtlPoint p = getInsertionPoint2();
    cstr_a.writePoint(p);
    PAN_CtlPoint p2 = p;
    if (!isOldFormat() && (rect != null)) {
      // The box point is the far corner; on a bottom-up page its y is the rectangle's minimum, so
      // that read can recover the height as a positive difference.
      p2 = rect.getRect().getMax();
      if (isBottomUp()) {
        p2.y = rect.getRect().getMinY();
      }
    }
    cstr_a.writePoint(p2);
    cstr_a.writeShort(getAlignment());
    // Rotation is always written as zero here.
    cstr_a.writeDouble(0);
    // getOblique() is not applied to text boxes
    cstr_a.writeDouble(0);
    if (isOldFormat()) {
      writeFont(cstr_a);
    }
    writeText(cstr_a);
  }

  boolean hasHardLineBreaks() {
    boolean b = false;
    if (getMarkupBean3() != null) {
      Boolean p = (Boolean) getMarkupBean3().getProperty("HARD_LINE_BREAKS");
      if (p != null) {
        b = p.booleanValue();
      }
    }
    return b;
  }

  void writeText(ConvertedOutputStream cstr_a) throws IOException {
    byte[] rtfBytes = null;
    // With hard line breaks the pane's wrapped lines are re-encoded, so the stored text keeps the
    // breaks as laid out in the pane.
    if ((textPane != null) && hasHardLineBreaks()) {
      // apply before saving text pane data
      if (!scaleApplied) {
        // applyScale widens the pane to the reference width; the flag keeps a second save from
        // scaling the pane again.
        applyScale(getWorldFontScale());
        // the scale must be applied only once
        scaleApplied = true;
      }

      String str = textPane.getWrappedText();
      rtfCodec.setFormattedText(textPane.getFont(0), str);
      rtfBytes = rtfCodec.getRtf();

    } else {
      rtfBytes = getRtfBytes();
    }

    // The byte count written here is what readRtfBytes expects before the bytes.
    cstr_a.writeInt(rtfBytes.length);
    cstr_a.write(rtfBytes);

  }

  /**
   * Never returns null: a new-format box without pane text gives the shared empty array, and a
   * legacy box encodes its plain string with the spec font.
   */
  private byte[] getRtfBytes() {
    byte[] rtfBytes = null;

    if (!isOldFormat()) {
      if (textPane != null) {
        rtfBytes = textPane.getRTF();
      }
      if (rtfBytes == null) {
        rtfBytes = EMPTY_BYTES;
      }
    } else {
      // convert string to rtf data only for
      // old format.
      rtfCodec.setFormattedText(spec.getFont(), super.getText());
      rtfBytes = rtfCodec.getRtf();
    }

    return rtfBytes;
  }

  /*
   * Determines if there is any area to display: the device bounds must be at
   * least one unit wide and high.
   */
  @Override
  boolean hasVisibleFont() {
    if (oldFormat) {
      return super.hasVisibleFont();
    }
    boolean valid = false;
    PAN_Rectangle r = getDeviceBounds(null);
    // A box under one device unit in either direction counts as invisible.
    if ((r.getHeight() >= 1) && (r.getWidth() >= 1)) {
      valid = true;
    }
    return valid;

  }

  @Override
  public void drawShape(CGraphics2D g_a) {

    // see if a font substitution is necessary
    if (fontSubstituted) {
      fontSubstituted = false;
      copyOldFormat(this);
    }

    if (oldFormat) {

      super.drawShape(g_a);

    } else {
      if (textPane != null) {
        boolean xor = g_a.isXORMode();
        // temporarily set in paint mode
        if (!isXorable() && xor) {
          g_a.setPaintMode();
        }
        paintText(g_a);
        if (xor) {
          g_a.setXORMode();
        }
      }
    }
  }

  /*
   * Draws the outline of the box being created.
   */
  protected void drawBorder2(CGraphics2D g_a, PAN_Rectangle insertingRect_a) {
    g_a.setStroke(LineType.createStroke(1.0, 1));
    g_a.draw(insertingRect_a);
  }

  @Override
  public void initEntity() {
    // reset the line type when the page transform is axis aligned
    // and a special line style is set
    if (!getMarkupBean3().isPageRotated() && hasSpecialLine()) {
      spec.setLineType(0);
    }

    firstPoint = null;
    secondPoint = null;

  }

  @Override
  public void addPoint(PAN_CtlPoint p) {
    addPoint(p, 0, 0);
  }

  @Override
  public void addPoint(PAN_CtlPoint pt_a, int x_a, int y_a) {
    // first call sets the first corner, second call the opposite corner,
    // further calls complete the creation.
    if (firstPoint == null) {
      firstPoint = new PAN_CtlPoint(pt_a);
      setBoxRectangle(new PAN_Rectangle(firstPoint.getX(), firstPoint
          .getY(), 0, 0));
      toLocal(pt_a);
    } else if (secondPoint == null) {
      secondPoint = new PAN_CtlPoint(pt_a);
      updateSecondPoint(pt_a, false);
    } else {
      completeCreation();
    }
  }

  /**
   * Transfers data from ui to entity.
   */
  @Override
  protected void completeCreation() {

    setTextFlip(getMarkupBean3().getFlip());
    setWorldFontScale(getMarkupBean3().getPageScale());
    super.completeCreation();

  }

  @Override
  public void endPoint(PAN_CtlPoint p) {
    // both corners are needed to know the entity dimensions
    if (secondPoint == null) {
      abortCreation();
    } else {
      addPoint(p);
    }
  }

  /**
   * Called to initialize point data before movePoint call.
   *
   * @param p the point to add
   * @param option_a ignored
   */
  @Override
  public void startMovePoint(PAN_CtlPoint p, int option_a) {
    addPoint(p);
  }

  /**
   * Moves the second corner of the box being created.
   *
   * @param p The new position of the second corner.
   * @param option_a Modifier flags; bit 1 constrains the box to a square.
   */
  @Override
  public boolean movePoint(PAN_CtlPoint p, int option_a) {
    // don't move point if data is incomplete
    if ((firstPoint == null) || (secondPoint == null)) {
      return false;
    }

    // Bit 0 of the option makes the box square.
    updateSecondPoint(p, ((option_a & 1) != 0));

    return true;
  }

  /**
   * Orients the two corner points according to the current view rotation.
   *
   * @param plen first corner
   * @param q second corner
   * @param flipY_a true if y values grow downward on the page
   * @return true if the points were changed
   */
  private boolean normalizeBoxPoints(PAN_CtlPoint plen, PAN_CtlPoint q,
      boolean flipY_a) {
    // check if anything changed
    boolean changed = false;

    double rotation = getMarkupBean3().getRotationAngle();
    if (rotation != 0.0) {
      // transform points to make up right.
      double rotationAngle = getMarkupBean3().getRotationInRadians();
      if (rotation == 270.0) {
        rotateBoxPoints(plen, q, flipY_a, true, false, -rotationAngle);
      } else if (rotation == 90.0) {
        rotateBoxPoints(plen, q, flipY_a, false, true, -rotationAngle);
      } else if (rotation == 180.0) {
        rotateBoxPoints(plen, q, flipY_a, false, false, -rotationAngle);
      }

      changed = true;
      setRotationAngle(rotationAngle);
    } else {
      changed = normalizeOrientation(plen, q, flipY_a);
    }
    return changed;
  }

  private void swapX(PAN_CtlPoint plen, PAN_CtlPoint q) {
    double temp = plen.getX();
    plen.setPoint(q.getX(), plen.getY());
    q.setPoint(temp, q.getY());
  }

  private void swapY(PAN_CtlPoint plen, PAN_CtlPoint q) {
    double temp = plen.getY();
    plen.setPoint(plen.getX(), q.getY());
    q.setPoint(q.getX(), temp);
  }

  private boolean normalizeOrientation(PAN_CtlPoint plen, PAN_CtlPoint q,
      boolean flipY_a) {
    boolean flip = false;
    boolean changed = false;

    // invert x components ?
    if (q.getX() < plen.getX()) {
      swapX(plen, q);
      changed = true;
    }

    // toggle orientation?
    flip = (q.getY() < plen.getY());

    // flip according to y up or down setting
    if (flipY_a) {
      flip = !flip;
    }

    // invert y components?
    if (flip) {
      swapY(plen, q);
      changed = true;
    }
    return changed;
  }

  private void rotateBoxPoints(PAN_CtlPoint plen, PAN_CtlPoint q,
      boolean flipY_a, boolean swapXCondition, boolean swapYCondition,
      double rotationAngle_a) {
    boolean flip = false;
    // test if x components need to be swapped.
    flip = plen.getX() < q.getX();
    if (swapXCondition && !flip || !swapXCondition && flip) {
      swapX(plen, q);
    }
    // test if y components need to be swapped.
    flip = q.getY() > plen.getY();
    // flip according to y up or down setting
    if (flipY_a) {
      flip = !flip;
    }
    if (swapYCondition && !flip || !swapYCondition && flip) {
      swapY(plen, q);
    }

    Transform2D t = new Transform2D();
    t.translate(-plen.getX(), -plen.getY());
    // On a downward y axis the sense of rotation reverses.
    t.rotate(flipY_a ? -rotationAngle_a : rotationAngle_a);
    t.translate(plen.getX(), plen.getY());
    // apply to get projected point
    t.transform(q, q);
  }

  /**
   * A negative page height marks a page whose y axis runs bottom-up; several methods then anchor
   * boxes on their top edge.
   */
  private boolean isBottomUp() {
    return (getMarkupBean3().getPageSize().height() < 0);
  }

  /**
   * Completes the interactive creation of the box and opens it for editing.
   *
   * @param p ignored
   * @param option_a ignored
   */
  @Override
  public boolean endMovePoint(PAN_CtlPoint p, int option_a) {
    // don't move point if data is incomplete
    if ((firstPoint == null) || (secondPoint == null)) {
      return true;
    }

    boolean flipY = isBottomUp();
    // When the corners are reordered the rectangle is rebuilt from them before the pane is sized.
    boolean flipped = normalizeBoxPoints(firstPoint, secondPoint, flipY);
    if (flipped) {
      // update to local coordinates with no orientation
      toLocal(firstPoint);
      setBoxRectangle(new PAN_Rectangle(new PAN_CtlRange(firstPoint,
          secondPoint)));
    }
    // request pane resize to match
    PAN_Rectangle worldRect = computeBounds();
    if (worldRect != null) {
      PAN_Rectangle paneRect = convertToDeviceRect(worldRect);
      double scale = getMarkupBean3().getPageScale()
          * paneRect.getWidth() / worldRect.getWidth();
      textPane = createPane(spec, scale, (int) Math.round(paneRect
          .getWidth()), (int) Math.round(paneRect.getX()), (int) Math
          .round(paneRect.getY()));
    }
    completeCreation();
    getMarkupBean3().selectionEdit();

    return true;
  }

  /**
   * Called when an interactive insertion is stopped by the user; aborts the
   * creation.
   *
   * @return false, no further points are required.
   */
  @Override
  public boolean cancelPoint(PAN_CtlPoint p, int option) {
    abortCreation();
    return false;
  }

  @Override
  public void setDisplayType(int displayType_a) {
    // Nothing should be done here.
  }

  /**
   * The previous outline is drawn again first to erase it, which relies on the creation graphics
   * drawing in XOR mode. The graphics are disposed even if drawing fails.
   */
  private final void updateSecondPoint(PAN_CtlPoint p_a, boolean isMirroring_a) {
    CGraphics2D g = this.getCreationGraphics();
    try {

      // erase old rect
      drawBorder2(g, rect.getRect());

      if (p_a != null) {

        // modify second point to store new value
        secondPoint.setPoint(p_a);

        // constrain second point if requested
        // to force mirror shape
        if (isMirroring_a) {
          // Square mode keeps the larger drag distance and applies it to the other axis in the
          // drag direction. Example: from (0,0) to (30,10) gives (30,30).
          double deltaX = Math.abs(secondPoint.x - firstPoint.x);
          double deltaY = Math.abs(secondPoint.y - firstPoint.y);
          // take the larger change and process
          if (deltaX > deltaY) {
            // Ignore y relative change, expand box
            // equally below current y
            if (secondPoint.getY() > firstPoint.getY()) {
              secondPoint.y = firstPoint.y + deltaX;
            }
            // Ignore y relative change, expand box
            // equally above current y
            else {
              secondPoint.y = firstPoint.y - deltaX;
            }
          } else {
            // Ignore x relative change, expand box
            // equally to the right of current x
            if (secondPoint.getX() > firstPoint.getX()) {
              secondPoint.x = firstPoint.x + deltaY;
            }
            // Ignore x relative change, expand box
            // equally to the left of current x
            else {
              secondPoint.x = firstPoint.x - deltaY;
            }
          }
        }

        setBoxRectangle(new PAN_Rectangle(new PAN_CtlRange(firstPoint,
            secondPoint)));

        // draw new rect
        drawBorder2(g, rect.getRect());
      }

    } finally {
      g.dispose();
    }
  }

  private void openEditor() {
    // On an AWT canvas the pane is edited in its own undecorated frame; otherwise every child of
    // the parent container is removed and the pane is put in their place.
    if (getMarkupBean3().getGraphicsSource() instanceof Canvas) {
      // create and position frame
      if (editorFrame == null) {
        editorFrame = createEditorFrame();
      }

      editorFrame.setVisible(true);
      textPane.requestFocusInWindow();
    } else {
      Container c = getMarkupBean3().getTopContainer();
      for (int i = c.getComponents().length - 1; i >= 0; --i) {
        c.remove(i);
      }
      c.add((Component) textPane, 0);
      c.validate();
      c.repaint();
      textPane.requestFocus();
    }

    // temporarily remove rotation while editing
    textPane.setRotation(0);

    // Reset so the next paint always reports the pane height as changed.
    previousPaneHeight = -1;
  }

  void closeEditor() {
    // restore rotation
    if (isRotationEnabled()) {
      textPane.setRotation(getRotationAngle());
    }
    // Frame listeners are removed from the pane so a later editor frame does not receive resize
    // events from the old one.
    if (editorFrame != null) {
      editorFrame.remove((Component) textPane);
      ComponentListener[] listeners = ((Component) textPane)
          .getComponentListeners();
      for (int i = 0; i < listeners.length; i++) {
        ((Component) textPane).removeComponentListener(listeners[i]);
      }
      editorFrame.setVisible(false);
      editorFrame.dispose();
      editorFrame = null;
    } else {

      Container c = getMarkupBean3().getTopContainer();
      c.remove((Component) textPane);
      c.validate();
      c.repaint();
    }

    getMarkupBean3().repaint();

  }

  private Frame createEditorFrame() {
    final Component sn = getMarkupBean3().getGraphicsSource();

    final Frame frame = new Frame();
    frame.setUndecorated(true);
    frame.setLayout(null);

    Rectangle b = textPane.getBounds();
    // don't allow location to be positive when
    // adding to frame
    textPane.setBounds(Math.min(b.x, 0), Math.min(b.y, 0), b.width, b.height);

    Point loc = sn.getLocationOnScreen();
    b.translate(loc.x, loc.y);
    clipToScreen(b, sn);
    frame.setBounds(b);

    frame.add((Component) textPane, BorderLayout.CENTER);

    // keep the frame size in sync with the pane
    ((Component) textPane).addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        if (frame != null) {
          Rectangle r1 = frame.getBounds();
          r1.setSize(textPane.getSize());
          clipToScreen(r1, sn);
          frame.setBounds(r1);
        }
      }
    });

    return frame;
  }

  /**
   * Helper method to limit a rectangle to the on-screen bounds of a
   * component.
   *
   * @param r the rectangle, in screen coordinates, to clip
   * @param screen the component whose bounds limit the rectangle
   */
  private static void clipToScreen(Rectangle r, Component screen) {
    // Trims the bottom and right, then the top and left, so the rectangle fits inside the
    // component's on-screen area. A rectangle entirely off the component can end with negative
    // size.
    Rectangle screenBounds = screen.getBounds();
    Point origin = screen.getLocationOnScreen();
    screenBounds.setLocation(origin.x, origin.y);
    double bottomOverlap = r.getY() + r.getHeight()
        - (screenBounds.getY() + screenBounds.getHeight());
    if (bottomOverlap > 0) {
      r.height = (int) (r.height - bottomOverlap);
    }
    double rightOverlap = r.getX() + r.getWidth()
        - (screenBounds.getX() + screenBounds.getWidth());
    if (rightOverlap > 0) {
      r.width = (int) (r.width - rightOverlap);
    }

    double topOverlap = screenBounds.getY() - r.getY();
    if (topOverlap > 0) {
      r.y = (int) (r.y + topOverlap);
      r.height = (int) (r.height - topOverlap);
    }

    double leftOverlap = screenBounds.getX() - r.getX();
    if (leftOverlap > 0) {
      r.x = (int) (r.x + leftOverlap);
      r.width = (int) (r.width - leftOverlap);
    }

  }

  /**
   * Sets the bounds of the pane, or of the editor frame holding it.
   *
   * @param x_a The x location for the component.
   * @param y_a The y location for the component.
   * @param width_a The width of the component.
   * @param height_a The height of the component.
   */
  private void setPaneBounds(int x_a, int y_a, int width_a, int height_a) {

    // While editing in a frame, the frame carries the screen position and the pane gets only
    // non-positive offsets within it.
    if (editorFrame != null) {
      final Component sn = getMarkupBean3().getGraphicsSource();
      Point loc = sn.getLocationOnScreen();
      Rectangle r = new Rectangle(loc.x + x_a, loc.y + y_a, width_a,
          height_a);
      clipToScreen(r, getMarkupBean3().getGraphicsSource());
      editorFrame.setBounds(r);
      // pane location is limited to non-positive offsets within the frame
      textPane.setBounds(Math.min(x_a, 0), Math.min(y_a, 0), width_a,
          height_a);
    } else {
      textPane.setBounds(x_a, y_a, width_a, height_a);
    }
  }

  public void setTextFlip(int f_a) {
    spec.setFlip(f_a);
  }

  public int getTextFlip() {
    return spec.getFlip();
  }

  public void setWorldFontScale(double s_a) {
    spec.setWorldFontScale(s_a);
  }

  @Override
  public double getWorldFontScale() {
    return (spec != null) ? spec.getWorldFontScale() : 0;
  }

  public boolean isTextXFlipped() {
    int f = getTextFlip();
    return ((f == 1) || (f == 3));
  }

  public boolean isTextYFlipped() {
    int f = getTextFlip();
    return ((f == 2) || (f == 3));
  }

  /**
   * Any exception while painting is logged and not rethrown; scaleApplied is set either way, so a
   * later save does not widen the pane.
   */
  private void paintText(CGraphics2D g) {

    try {

      PAN_Rectangle rect = this.computeBounds();
      // need rect in device coord to preserve aspect ratios
      PAN_Rectangle devRect = convertToDeviceRect(rect);
      // adjust for rotation - expand or contract box so that it still
      // contains same content
      adjustForRotation(devRect);

      double worldScale = getMarkupBean3().getPageScale();
      // save last used world scale
      this.setWorldFontScale(worldScale);

      double scale = worldScale * devRect.getWidth() / rect.getWidth();

      updateAlignment();

      // pane and text cursor are drawn
      if (isPaneDisplayed()) {
        // apply to pane
        textPane.setScale(scale);

        double height = textPane.getSize().getHeight();

        setPaneBounds((int) Math.round(devRect.getX() - borderWidth),
            (int) Math.round(devRect.getY() - borderWidth),
            (int) Math.round(devRect.getWidth() + 2 * borderWidth),
            (int) Math.round(height));

        // Listeners and the stored box height are updated only when the pane height actually
        // changes, so an unchanged paint does not report a change.
        if (height != previousPaneHeight) {
          previousPaneHeight = height;
          getMarkupBean3().repaintEntity(this);
          // height is value without borders
          updateHeight(height - 2 * borderWidth);
          getMarkupBean3().selectionUpdateData();
          getMarkupBean3().notifyMarkupChanged();
        }

        if (spec.isBoundingBoxVisible()) {
          this.rect.drawShape(g);
        }

      } else {

        // Calculation of the flip

        int flip = getMarkupBean3().getFlip();
        // Flip codes: 1 is x, 2 is y, 3 is both. The text's own flip inverts the view flip, and a
        // flipped axis gets a negative scale.
        boolean xFlipped = ((flip == 1) || (flip == 3));
        if (this.isTextXFlipped()) {
          // reverse state set for Markup flip type
          xFlipped = !xFlipped;
        }
        boolean yFlipped = ((flip == 2) || (flip == 3));
        if (this.isTextYFlipped()) {
          // reverse state set for Markup flip type
          yFlipped = !yFlipped;
        }

        textPane.setScale(xFlipped ? -scale : scale, yFlipped ? -scale
            : scale);
        textPane.setFlip(flip);
        textPane.setRotation(getRotationAngle()
            - getMarkupBean3().getRotationInRadians());

        double height = textPane.getSize().getHeight();
        setPaneBounds((int) Math.round(devRect.getX() - borderWidth),
            (int) Math.round(devRect.getY() - borderWidth),
            (int) Math.round(devRect.getWidth() + 2 * borderWidth),
            (int) Math.round(height));

        // height may have also changed after pane moved
        height = textPane.getSize().getHeight();

        // height is value without borders
        updateHeight(textPane.getSize().getHeight() - 2 * borderWidth);

        if (spec.isBoundingBoxVisible()) {
          this.rect.drawShape(g);
        }

        Rectangle paneRect = new Rectangle((int) Math
            .round(devRect.getX()), (int) Math.round(devRect.getY()),
            (int) Math.round(devRect.getWidth()), (int) Math
                .round(height));

        textPane.paintScaledView(g, paneRect);
      }

    } catch (Exception ex) {
      Messages.error("Unable to access transform");
    }

    scaleApplied = true;
  }

  private void updateAlignment() {
    // Alignment codes in a 3x3 grid: columns 1, 4, 7 are centered, columns 2, 5, 8 are right
    // aligned, and every other value is left aligned.
    switch (spec.getAlignment()) {
      case 1: // fall through
      case 4: // fall through
      case 7:
        textPane.setAlignment(StyleConstants.ALIGN_CENTER);
        break;
      case 2: // fall through
      case 5: // fall through
      case 8:
        textPane.setAlignment(StyleConstants.ALIGN_RIGHT);
        break;
      default:
        textPane.setAlignment(StyleConstants.ALIGN_LEFT);
        break;
    }

  }

  /**
   * Removes the view rotation from the given box so that it still contains
   * its contents.
   *
   * @param bounds_a The rectangle to adjust.
   */
  private void adjustForRotation(PAN_Rectangle bounds_a) {

    double rotationValue = getMarkupBean3().getRotationAngle();
    // no rotation requested, so nothing to do
    if (rotationValue == 0) {
      return;
    }
    int flip = getMarkupBean3().getFlip();
    // note that rotation given in increments of 90 degrees.
    double rot = getMarkupBean3().getRotationInRadians();
    // get bounds points to operate on
    PAN_CtlPoint bl = bounds_a.getMin();
    PAN_CtlPoint tr = bounds_a.getMax();
    // specifies whether x or y values will be inverted
    boolean swapX = true;
    boolean swapY = true;
    // adjust orientation of top and bottom sides
    if (rotationValue == 270) {
      switch (flip) {
        case 0:
          swapX = false;
          swapY = true;
          break;
        case 1:
          swapX = true;
          swapY = true;
          rot = -rot;
          break;
        case 2:
          swapX = false;
          swapY = false;
          rot = -rot;
          break;
        case 3:
          swapX = true;
          swapY = false;
          break;
      }
    } else if (rotationValue == 90) {
      switch (flip) {
        case 0:
          swapX = true;
          swapY = false;
          break;
        case 1:
          swapX = false;
          swapY = false;
          rot = -rot;
          break;
        case 2:
          swapX = true;
          swapY = true;
          rot = -rot;
          break;
        case 3:
          swapX = false;
          swapY = true;
          break;
      }
    } else if (rotationValue == 180) {
      switch (flip) {
        case 0:
          swapX = false;
          swapY = false;
          break;
        case 1:
          swapX = true;
          swapY = false;
          rot = -rot;
          break;
        case 2:
          swapX = false;
          swapY = true;
          rot = -rot;
          break;
        case 3:
          swapX = true;
          swapY = true;
          break;
      }
    }
    rotateBoxPoints(bl, tr, false, swapX, swapY, rot);
    bounds_a.setFrameFromDiagonal(bl, tr);
  }

  /**
   * Turns a device pane height into world units; at quarter-turn views the rotated width holds it.
   * On bottom-up pages the top edge stays fixed and the bottom moves.
   */
  private void updateHeight(double height_a) {
    PAN_Rectangle paneHeight = new PAN_Rectangle(0, 0, 0, height_a);
    getMarkupBean3().deviceToWorld(paneHeight);
    double r = paneHeight.getHeight();
    double rotation = getMarkupBean3().getRotationAngle();
    if (rotation == 90 || rotation == 270) {
      r = paneHeight.getWidth();
    }

    // update our rectangle to match
    PAN_Rectangle rr;
    if (this.isBottomUp()) {
      double y = rect.getRect().getY()
          + rect.getRect().getHeight() - r;

      rr = new PAN_Rectangle(rect.getRect().getX(), y,
          rect.getRect().getWidth(), r);
    } else {
      rr = new PAN_Rectangle(rect.getRect().getX(), rect.getRect()
          .getY(), rect.getRect().getWidth(), r);
    }

    setBoxRectangle(rr);

  }

  private Frame getParentFrame(Component c_a) {
    Class fr = null;
    try {
      String s = "java.awt.Frame";
      // If loading fails, the component is treated as null and null is returned.
      fr = Class.forName(s);
    } catch (ClassNotFoundException ex) {
      Messages.debugMsg("MarkupTextBox.getFrame FAILED.", ex);
      c_a = null;
    }
    Component c = c_a;
    int level = 0;
    while ((c != null) && !fr.isInstance(c)) {
      c = c.getParent();
      ++level;
    }
    return (Frame) c;
  }

  private void printParentContainers(Component c_a) {
    int level = 0;
    while (c_a != null) {
      Messages.msg("MarkupTextBox.print_parentContainers: level "
          + level + ", class is " + c_a.getClass().getName());
      c_a = c_a.getParent();
      ++level;
    }

  }

  /**
   * Opens the pane editor unless the option is 2.
   *
   * @param x_a ignored
   * @param y_a ignored
   * @param option_a The option identifying the kind of activation.
   * @return false, the editor is not exited.
   */
  @Override
  protected boolean showDialog2(int x_a, int y_a, int option_a) {
    // process click
    if (option_a != 2) {
      openEditor();
    }

    // don't exit editor
    return false;
  }

  public int getId() {
    int id = -1;
    if (textPane != null) {
      id = textPane.getId();
    }

    return id;
  }

  public boolean isOldFormat() {
    return oldFormat;
  }

  boolean hasPane() {
    return textPane != null;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(super.toString());
    sb.append("\n" + "m_oldFormat" + "=" + oldFormat);
    sb.append("\n" + "m_rect" + ".rect" + "="
        + (rect == null ? "null" : rect.getRect() + ""));
    sb.append("\n" + "m_textPane" + "=" + textPane);
    sb.append("\n" + "m_originalText" + "=" + originalText);
    sb.append("\n" + "m_previousPaneHeight" + "=" + previousPaneHeight);
    sb.append("\n" + "m_borderWidth" + "=" + borderWidth);
    sb.append("\n" + "m_markupFileFormat" + "=" + fileFormat);

    return sb.toString();
  }

  @Override
  boolean isDeletable() {
    return false;
  }

  public boolean isPaneDisplayed() {
    return (textPane != null) && (textPane.getParent() != null);
  }

  @Override
  public Transform2D getEntityTransform() {

    if (oldFormat) {
      return super.getEntityTransform();
    }

    double angle = getRotationAngle();
    // While editing, the pane is unrotated, so only the view rotation applies. A zero angle, a
    // missing rotation point or free rotation being off yields null.
    if (isPaneDisplayed()) {
      angle = getMarkupBean3().getRotationInRadians();
    }
    if (angle == 0) {
      return null;
    }

    PAN_CtlPoint p = getRotationPoint();

    if ((p != null) && isFreeRotationEnabled()) {
      Transform2D t = new Transform2D();
      t.translate(-p.x, -p.y);
      if (isRotationReversed()) {
        angle = -angle;
      }

      t.rotate(angle);
      t.translate(p.x, p.y);
      return t;
    }
    return null;
  }

  @Override
  public Boolean getBoundingBoxVisibility(MarkupGraphicSpec gSpec_a) {
    return new Boolean(gSpec_a.isBoundingBoxVisible());
  }

  @Override
  public Integer getEntityFlip(MarkupGraphicSpec gSpec_a) {
    return new Integer(gSpec_a.getFlip());
  }

  @Override
  public void setSelected(boolean s_a) {
    super.setSelected(s_a);

    if (!s_a) {
      // make sure we shut down
      // if selection is lost
      if (isPaneDisplayed()) {
        closeEditor();
      }
    }

  }

  /**
   * Allow support for special line styles.
   */
  @Override
  public boolean supportsSpecialLineStyle() {
    // do not support linetypes if the
    // underlying transformation is axis aligned.
    return getMarkupBean3().isPageRotated();
  }

  static CFont getFontFromRtf(byte[] rtfBytes_a) {
    rtfCodec.loadRtf(rtfBytes_a);
    return rtfCodec.getFont();
  }

  static String getTextFromRtf(byte[] rtfBytes_a) {
    rtfCodec.loadRtf(rtfBytes_a);
    return rtfCodec.getText2();
  }

  /**
   * A single shared pane converts between stored text bytes and a font plus plain text. Each load
   * replaces the previous result, so calls must not interleave.
   */
  private static class RtfCodec {
    private CTextPane pane = null;
    private CFont font = null;
    private String text = null;

    public RtfCodec() {
      pane = GUIFactory.createTextPane();
      // use only one style for entire text
      pane.setOneStyleEnabled();
    }

    public RtfCodec(byte[] rtfBytes_a) {
      this();
      loadRtf(rtfBytes_a);
    }

    public void loadRtf(byte[] rtfBytes_a) {
      pane.setRTF(rtfBytes_a);
      font = pane.getFont(0);
      text = pane.getText();
    }

    public CFont getFont() {
      return font;
    }

    public String getText2() {
      return text;
    }

    public void setFormattedText(CFont font, String str_a) {
      pane.setTextProperties(font, Color.BLACK);
      pane.setText(str_a);
    }

    public byte[] getRtf() {
      return pane.getRTF();
    }
  }

  private class PaneFocusListener implements FocusListener {

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent fe_a) {
      closeEditor();
    }
  }

  private class PaneKeyListener extends KeyAdapter {
    /**
     * handlesKeys is not read anywhere in this listener.
     */
    private final boolean handlesKeys = false;

    @Override
    public void keyPressed(KeyEvent e_) {

      int key = e_.getKeyCode();
      // The keypad plus and minus keys are consumed so they do not reach other key handlers.
      if ((key == KeyEvent.VK_ADD) || (key == KeyEvent.VK_SUBTRACT)) {
        // swallow the keypad plus and minus keys
        e_.consume();
      }

    }

    @Override
    public void keyReleased(KeyEvent e_) {
      // Escape closes the editor and reports creation as aborted.
      if (e_.getKeyCode() == KeyEvent.VK_ESCAPE) {
        closeEditor();
        getMarkupBean3().entityCreationAborted();
      }
    }

  }
}
