/*
 * Represents one text markup anchored at an insertion point. The string is held in this object,
 * while the font, alignment and cached text width and height are held in the entity spec. A size
 * taken from the spec font is scaled by the page scale to give a world font, or passed through
 * convertToDevice to give a device font. The measured text rectangle is then shifted by the
 * alignment before bounds, hit tests and control points are built from it. Resizing rebuilds the
 * stored font. Any change to text, font or alignment must be followed by updateBounds so the
 * cached width and height stay current.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.TextEntryDialog;
import com.melsanor.util.Messages;

import java.awt.Frame;
import java.io.IOException;

/**
 * MarkupText
 *
 * A text entity description
 */

class MarkupText extends MarkupPointObject {
    /**
     * Alignment codes form a 3-by-3 grid read row by row. alignRect moves the rectangle's origin
     * left by 0, half or the whole width according to the column (code % 3), and up by 0, half or
     * the whole height according to the row (code / 3).
     */
    public static final int ALIGN_0 = 0;
    public static final int ALIGN_1 = 1;
    public static final int ALIGN_2 = 2;
    public static final int ALIGN_3 = 3;
    public static final int ALIGN_4 = 4;
    public static final int ALIGN_5 = 5;
    public static final int ALIGN_6 = 6;
    public static final int ALIGN_7 = 7;
    public static final int ALIGN_8 = 8;

    /**
     * Same value as ALIGN_7; alignRect uses this name for the bottom-middle case.
     */
    public static final int ALIGN_7_ALT = 7;

    /**
     * setText never stores null, but the field stays null when the object is built from a spec
     * that is not a TextSpec, which is why drawShape and getEntityControlPoints check for it.
     */
    private String text = null;
    /**
     * When true, resizing scales the font by the larger axis factor, and drawing and creation skip
     * adjusting for the view rotation.
     */
    private boolean uniformScale = false;


    public MarkupText() {
        text = "";
    }

    public MarkupText(MarkupEntitySpec entitySpec) {
        this(entitySpec, false);
    }

    public MarkupText(MarkupEntitySpec entitySpec, boolean uniformScale) {
        // Runs before uniformScale is assigned; it may already call updateBounds, which does not
        // read that flag.
        setEntitySpec(entitySpec);
        this.uniformScale = uniformScale;
    }

    public MarkupText(MarkupText text1) {
        super(text1);
        // A null source text becomes an empty string, and the uniform-scale flag is carried over.
        if (text1.getText() != null) {
            this.setText(new String(text1.getText()));
        } else {
            this.setText("");
        }
        this.uniformScale = text1.uniformScale;
    }

    @Override
    public MarkupEntityImpl copyEntity() {
        return new MarkupText(this);
    }

    @Override
    public boolean isFilled() {
        return true;
    }


    @Override
    public boolean isEntityXorable() {
        return false;
    }

    @Override
    public boolean isFireable() {
        return false;
    }

    @Override
    public void setEntitySpec(MarkupEntitySpec entitySpec) {
        // Installs the default font when the spec has none and takes text and rotation from a
        // TextSpec. The cached width and height are recomputed only when either is zero, so a spec
        // that already stores sizes keeps them.
        super.setEntitySpec(entitySpec);
        if (getStorageFont() == null) {
            this.setFont(Graphics2DFactory.getDefaultFont());
        }
        if (entitySpec instanceof TextSpec) {
            TextSpec tex = (TextSpec) entitySpec;
            this.setText(tex.text);
            this.setRotationAngle(tex.getRotation());
        }
        if ((entitySpec.getTextWidth() == 0) ||
                (entitySpec.getTextHeight() == 0)) {
            updateBounds();
        }
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec() {
        // The returned TextSpec holds its own copy of the text, and its last argument is always
        // passed as 0.0.
        String copiedText = null;
        if (this.getText() != null) {
            copiedText = new String(this.getText());
        }
        return new TextSpec(this.getEntitySpec(), this.getInsertionPoint2(),
                            copiedText,
                            this.getAlignment(),
                            this.getRotationAngle(), 0.0);
    }

    @Override
    public void setFont(CFont font) {
        // Does nothing without a spec, because the font is kept only in the spec.
        if (spec != null) {
            spec.setFont(font);
        }
    }

    public void setText(String text) {
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
    }

    public String getText() {
        return text;
    }

    public void setAlignment(int alignment) {
        if (spec != null) {
            spec.setAlignment(alignment);
        }
    }

    public int getAlignment() {
        // Unlike setAlignment, this reads spec without a null check, so a spec must be attached.
        return spec.getAlignment();
    }

    public CFont getStorageFont() {
        if (spec == null) {
            return null;
        } else {
            return spec.getFont();
        }
    }

    /**
     * Returns a new point with the spec font's width in x and height in y, or null without a spec
     * or font; applyBounds scales this point in place.
     */
    public PAN_CtlPoint getStorageFontSize() {
        if ((spec == null) ||
                (spec.getFont() == null)) {
            return null;
        } else {
            CFont font = spec.getFont();
            return new PAN_CtlPoint(font.getWidth(),  font.getHeight());
        }
    }

    /**
     * Copies the stored font's name and extended style with a new width and height. If no font is
     * stored, the default is tried first; null is returned only when setFont could not store it
     * because no spec is attached.
     */
    private CFont createFontOfSize(PAN_CtlPoint storageSize) {
        CFont font = getStorageFont();

        if (font == null) {
            // let's see what we can do about this!
            setFont(Graphics2DFactory.getDefaultFont());
            font = getStorageFont();
        }
        if (font == null) {
            return null;
        } else {
            return (Graphics2DFactory.createFont(font.getName(),
                                                 font.getExtendedStyle(),
                                                 storageSize.x,
                                                 storageSize.y));
        }
    }

    public CFont getWorldFont() {
        return createFontOfSize(computeFontSize(null));
    }

    /**
     * Starts from 12 by 0 when the spec has no font, otherwise from the font's width and height,
     * then multiplies both by the page scale. For example, a 10 by 12 font at page scale 2 gives
     * 20 by 24. Both callers pass null, so a new point is returned.
     */
    private PAN_CtlPoint computeFontSize(PAN_CtlPoint currFontSize) {
        if (currFontSize == null)
            currFontSize = new PAN_CtlPoint(12 /* default */, 0);
        if ((spec != null) &&
                (spec.getFont() != null)) {
            CFont font = spec.getFont();
            currFontSize.x = font.getWidth();
            currFontSize.y = font.getHeight();
        }
        currFontSize.scale(getMarkupBean3().getPageScale());
        return currFontSize;
    }

    public CFont getDeviceFont() {
        PAN_CtlPoint deviceFontSize = computeFontSize(null);
        PAN_CtlPoint org   = new PAN_CtlPoint(0.0, 0.0);
        PAN_CtlPoint delta = new PAN_CtlPoint();

        // Width and height are converted as the vectors (w, 0) and (0, h). Each is offset by the
        // converted origin, and the norm of each gives the device width and height.
        convertToDevice(org);

        delta.setPoint(deviceFontSize.x, 0);
        convertToDevice(delta);
        delta.offset(org);
        deviceFontSize.x = delta.norm();

        delta.setPoint(0, deviceFontSize.y);
        convertToDevice(delta);
        delta.offset(org);
        deviceFontSize.y = delta.norm();

        return createFontOfSize(deviceFontSize);
    }

    @Override
    public boolean isEntityHit(PAN_CtlPoint location) {
        PAN_CtlPoint hit = new PAN_CtlPoint(location);
        // With an identity page transform, the location is first mapped through the inverse
        // transform and its handle rectangle is tested against the device rectangle. Otherwise the
        // handle rectangle is tested against the world bounds.
        if (getMarkupBean3().getPageTransform().isIdentity()) {
            hit = getMarkupBean3().getPageTransform().transformInverse(hit, hit);
            return getDeviceRect().intersects(getHandleRect(hit));
        } else {
            return intersectsRect(getHandleRect(hit));
        }
    }

    @Override
    public boolean isEntityReached(PAN_CtlRange range) {
        return intersectsRect(getRangeHandleRect(range));
    }

    protected boolean intersectsRect(PAN_Rectangle rect) {
        // Text whose device font has no size never intersects anything, so it cannot be hit or
        // reached.
        if (!hasVisibleFont()) {
            return false;
        } else {
            return computeBounds().intersects(rect);
        }
    }

    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    public PAN_CtlRange getEntityDeviceBoundingRect() {
        return new PAN_CtlRange(getDeviceRect());
    }

    @Override
    public PAN_CtlRange getEntityBoundingRect() {
        PAN_Rectangle rt = computeBounds();

        return (rt == null) ? null : new PAN_CtlRange(rt);
    }

    /**
     * Computes the bounding rectangle of the text in world coordinates.
     */

    protected PAN_Rectangle computeBounds() {
        PAN_Rectangle rect = null;

        // Without a spec the bounds shrink to a zero-size rectangle at the insertion point.
        if (this.getEntitySpec() == null) {
            PAN_CtlPoint low = getInsertionPoint2();
            rect = new PAN_Rectangle(low.x, low.y, 0, 0);
        } else {
            CFont font = null;
            // An identity page transform measures the world font directly; otherwise the device
            // font is measured and the padded rectangle is converted back to world coordinates.
            boolean applyScale = getMarkupBean3().getPageTransform().isIdentity();
            if (applyScale) {
                font = getWorldFont();
            } else {
                // the device font is measured in device units and converted back to world below
                font = getDeviceFont();
            }
            rect = getTextRectangle(font);
            if (rect != null) {
                if (applyScale) {
                    rect.translate(getInsertionPoint2());
                    // The aligned rectangle is moved to the insertion point, then raised by its
                    // own height. For example, at alignment 0, height 14 and insertion y 100, the
                    // rectangle's y becomes 86.
                    rect.setY(rect.getY() - rect.getHeight());
                } else {
                    // Subtracting the pad from x and y while adding it to width and height widens
                    // the rectangle by 3 at the left and top and leaves the right edge in place.
                    // With underline the bottom reaches 5 further down.
                    double hitPad = 3, botPad = 3;
                    if (font.isUnderline())
                        botPad = 8; // call this a text descender whatever
                    rect.setRectangle(rect.getX() - hitPad, rect.getY() - hitPad,
                    				  rect.getWidth() + hitPad, rect.getHeight() + botPad);

                    // The device origin is converted to world as well, and the insertion point is
                    // offset by it before the converted rectangle is translated there.
                    PAN_CtlPoint listen = new PAN_CtlPoint(0.0, 0.0, 0.0);
                    getMarkupBean3().deviceToWorld(rect);
                    getMarkupBean3().deviceToWorld(listen);
                    PAN_CtlPoint rpt = getInsertionPoint2();
                    rpt.offset(listen);
                    rect.translate(rpt);
                }
            }
        }
        return rect;
    }

    protected PAN_Rectangle getTextRectangle(CFont font) {
        PAN_CtlDimensions dims = new PAN_CtlDimensions();
        // Null text is measured as a default-constructed PAN_CtlDimensions; otherwise the whole
        // string is measured with the font's metrics, and the size is then aligned at the origin.
        if (getText() != null) {
            CTextMetrics metrics = font.getTextMetrics(getText());
            dims = metrics.getTextDimensions();
        }
        return alignRectSize(dims.getWidth(), dims.getHeight());
    }

    private PAN_Rectangle alignRectSize(double w, double h) {
        return alignRect(0, 0, w, h);
    }

    private PAN_Rectangle alignRect(double x, double y, double w, double h) {
        // ALIGN_0 and any unlisted code keep the origin unchanged. For example, w 100, h 20 and
        // ALIGN_4 give a rectangle starting at (-50, -10).
        switch (spec.getAlignment()) {
        case ALIGN_1: // top centered
            x += -0.5 * w;
            break;
        case ALIGN_2:
            x += -1 * w;
            break;
        case ALIGN_3: // middle left
            y += -0.5 * h;
            break;
        case ALIGN_4: // middle middle
            x += -0.5 * w;
            y += -0.5 * h;
            break;
        case ALIGN_5: // middle right
            x += -1 * w;
            y += -0.5 * h;
            break;
        case ALIGN_6: // bottom left
            y += -1 * h;
            break;
        case ALIGN_7_ALT: // bottom middle
            x += -0.5 * w;
            y += -1 * h;
            break;
        case ALIGN_8: // bottom right
            x += -1 * w;
            y += -1 * h;
            break;
        }
        return new PAN_Rectangle(x, y, w, h);
    }

    /**
     * Returns the text rectangle in device coordinates, placed at the
     * insertion point and respecting the text alignment.
     *
     * @param font A CFont specifying the font to use
     * @return The device rectangle of the text.
     */
    protected PAN_Rectangle getDeviceBounds(CFont font) {
        PAN_Rectangle rectDev = null;
        // Invisible text gets a 1 by 1 placeholder so the result still sits at the device
        // insertion point.
        if (hasVisibleFont()) {
            rectDev = getTextRectangle(font);
        } else {
            rectDev = new PAN_Rectangle(0, 0, 1, 1);
        }
        PAN_CtlPoint offset = this.getInsertionPoint2();
        getMarkupBean3().worldToDevice(offset);
        rectDev.translate(offset);
        return rectDev;
    }

    /**
     * Tweak the size of the spec font and update the cached bounds.
     *
     * @param newSize PAN_CtlPoint font size (x == font width, y == font height)
     */
    private void applyStorageFontSize(PAN_CtlPoint newSize) {
        // A null size leaves the font unchanged. Otherwise a stored font is required because its
        // name and style are reused, and the cached bounds are refreshed afterwards.
        if (newSize != null) {
            CFont oldFont = getStorageFont();
            CFont font = Graphics2DFactory.createFont(oldFont.getName(),
                                                      oldFont.getExtendedStyle(),
                                                      newSize.x, newSize.y);
            spec.setFont(font);
            updateBounds();
        }
    }

    private final CTextMetrics metricsOf(CFont font) {
        return font.getTextMetrics();
    }

    /**
     * We try to compute an appropriate point size to the new bounds if we can...
     */

    @Override
    public void setEntityBoundingRect(PAN_CtlRange newRT) {
        // Always resizes the font as well as moving the insertion point.
        applyBounds(newRT, true);
    }

    /**
     * Moves the insertion point to fit the new bounds and, when resize is set,
     * scales the storage font accordingly.
     */
    protected void applyBounds(PAN_CtlRange newRT, boolean resize) {
        PAN_CtlPoint scale  = new PAN_CtlPoint();
        PAN_CtlPoint offset = new PAN_CtlPoint();

        PAN_CtlRange curRT = getEntityBoundingRect();
        // When the current bounds have no area, no scale can be derived, so the text only moves by
        // the difference of the minimum corners. Otherwise computeScale fills scale and offset,
        // and a false result leaves the entity unchanged.
        if (curRT.getWidth()  <= 0 ||
            curRT.getHeight() <= 0) {
            scale.y = scale.x = 1;
            offset.x = newRT.getMinX() - curRT.getMinX();
            offset.y = newRT.getMinY() - curRT.getMinY();
        } else if (! computeScale(curRT, newRT, scale, offset)) {
            return;
        }

        PAN_CtlPoint insPt  = getInsertionPoint2();

        // The insertion point is scaled about the origin, then translated, then stored back
        // through toLocal.
        insPt.scale(scale);

        insPt.translate(offset);
        toLocal(insPt);
        if (! resize) {
            // Without resize, only the cached bounds are refreshed for the new position.
            updateBounds();
        } else {
            PAN_CtlPoint fontScale = getStorageFontSize();
            if (uniformScale) {
                // Uniform scaling applies the larger factor to both axes. For example, factors 2
                // and 1.5 turn a 10 by 12 font into 20 by 24.
                fontScale.scale(Math.max(scale.x, scale.y));
            } else {
                // At view rotations of 90 or 270 the two factors are swapped before scaling.
                // Rotation values other than 0, 90, 180 and 270 leave the size as it was, and the
                // font is still rebuilt.
                switch (getMarkupBean3().getRotate()) {
                case 0:
                case 180:
                    fontScale.scale(scale.x, scale.y);
                    break;
                case 90:
                case 270:
                    fontScale.scale(scale.y, scale.x);
                    break;
                }
            }
            applyStorageFontSize(fontScale);
        }
    }

    PAN_Rectangle getDeviceRect() {
        PAN_Rectangle rect = null;
        try {
            CFont fontDevice   = getDeviceFont();
            rect = getDeviceBounds(fontDevice);
        } catch (Throwable excpt) {
            rect = new PAN_Rectangle(0, 0, 1, 1);
        }
        return rect;
    }

    protected int getTextAlignCode() {
        int align = getAlignment();
        // Turns the 3-by-3 alignment into a code with four slots per row (row times 4 plus column)
        // for drawText. For example, ALIGN_4 gives 5 and ALIGN_8 gives 10.
        return (align / 3) * 4 + (align % 3);
    }

    /**
     * Draws the text at the insertion point, applying the entity rotation
     * and translating the markup alignment into the graphics text alignment code.
     */
    @Override
    public void drawShape(CGraphics2D g2d) {
        // Invisible, null or empty text draws nothing.
        if (!hasVisibleFont() || text == null || text.length() == 0) {
            return;
        } else {
            boolean orig = g2d.isXORMode();
            // Text that may not be XOR-drawn is painted in normal mode even during an XOR pass,
            // and XOR mode is switched back on at the end.
            if (!this.isXorable() && orig) {
                g2d.setPaintMode();
            }
            Transform2D tfoOriginal = null;
            Transform2D tfoCompute = null;

            CFont font = getWorldFont();
            if (font != null) {
                g2d.setFont(font);

                // Compute the location of the text. Its location in the graphics context
                // is the inverse transformation of the computed insertion point in the
                // graphics context.

                PAN_CtlPoint adj = getInsertionPoint2();
                tfoOriginal = g2d.getTransform();

                g2d.setImageCreator(getMarkupBean3().getImageCreator());
                tfoCompute = new Transform2D();
                // Rotation applies only when enabled; without uniform scaling the view rotation is
                // subtracted from the entity angle.
                if (isRotationEnabled()) {
                    tfoCompute.rotate(getRotationAngle());
                    if (! uniformScale) {
                        tfoCompute.rotate(-1 * getMarkupBean3().getRotationInRadians());
                    }
                }

                // The new transform keeps the original scale and offset, so it differs from the
                // original only by rotation.
                tfoCompute.scale(tfoOriginal.getScale());
                tfoCompute.translate(tfoOriginal.getOffset());

                g2d.setTransform(tfoCompute);
                Transform2D inverse = new Transform2D();
                tfoCompute.inverse(inverse);
                // The insertion point goes to device space through the original transform and back
                // through the inverse of the new one. This way the text starts at the same device
                // point it would have under the original transform.
                PAN_CtlPoint pt0 = new PAN_CtlPoint(adj);
                pt0 = tfoOriginal.transform(pt0, pt0);
                pt0 = inverse.transform(pt0, pt0);

                g2d.drawText(getText(), pt0.x, pt0.y,
                                         this.getTextAlignCode(), 2);

                // Restoring the original transform keeps later drawing on this context unaffected
                // by the text rotation.
                g2d.setTransform(tfoOriginal);
            }
            if (orig) {
                g2d.setXORMode();
            }
            return;
        }
    }

    @Override
    public String getTooltipText(int pnt) {
        // Keeps the first pnt characters (clamped to the text length, and pnt must not be
        // negative), trims them, and turns control characters other than line feed into spaces.
        // For example, "ab\tcd" with pnt 4 gives "ab c".
        String txt = getText();
        int pt = pnt;
        if (pnt >= txt.length()) {
            pt = txt.length();
        }
        String str = txt.substring(0, pt).trim();
        int i;

        final int blank = ' ';
        int cur;
        for (i = 0; i < str.length(); i++) {
            cur = str.charAt(i);
            // String.replace swaps every occurrence of that character at once and keeps the
            // length, so the loop index stays valid.
            if (cur < 32 && cur != 0x0A) {
                char c = (char) cur;
                char rep = (char) blank;
                str = str.replace(c, rep);
            }
        }
        return str;
    }

    @Override
    public int getEntityType() {
        return 3;
    }

    @Override
    public void read(ConvertedInputStream fs) throws IOException {
        Messages.debugMsg("TEXT");

        // Fields are read in stream order: insertion point, alignment, rotation, obliquity, an
        // ignored short, the font, and the string.
        PAN_CtlPoint pt_InsPt = fs.readPoint();
        toLocal(pt_InsPt);
        Messages.debugMsg("Ins pt  =" + pt_InsPt);

        short align = fs.readShort();
        setAlignment(align);
        Messages.debugMsg("align   =" + align);

        double rotation = fs.readDouble();
        Messages.debugMsg("rotation=" + rotation);
        double obliquity = fs.readDouble();
        Messages.debugMsg("oblique =" + obliquity);

        // Consumes a short so that readFont starts at the right position.
        fs.readShort();

        readFont(fs);

        // read text string
        Messages.debugMsg("string pos = " + Long.toHexString(fs.getFilePointer()));
        String tex_string = readString(fs);

        // strip trailing /n
        if (tex_string != null && tex_string.length() > 1 && tex_string.endsWith("\n")) {
            tex_string = tex_string.substring(0, tex_string.length() - 1);
        }

        this.setText(tex_string);
        Messages.debugMsg("text =" + this.getText() + "<|");
    }

    @Override
    public void write(ConvertedOutputStream fs) throws IOException {
        // Type 3 is read back as a text box, so the text is written as a legacy text box.
        MarkupTextBox.createFromFont(spec, 4, getInsertionPoint2(), getAlignment(), getStorageFont(), getText()).write(fs);
    }

    @Override
    protected boolean showDialog2(int pnt, int windowx, int what) {
        return showDialogWithAlign(pnt, windowx, what, false);
    }

    private boolean showDialogWithAlign(int pnt, int windowx, int what, boolean showAlign) {
        return showDialogCore(pnt, windowx, what, showAlign, false);
    }

    /**
     * Action 2 shows the dialog locked and always returns false. Otherwise a confirmed dialog
     * copies alignment (when shown), text and font back, recomputes the cached bounds and returns
     * true. Any exception is printed, reported and treated as a cancel.
     */
    private boolean showDialogCore(int pnt, int windowx, int what, boolean showAlign, boolean multiline) {
        Frame parent = findFrame();

        try {
            // action 2 opens the dialog read-only
            boolean viewOnly = what == 2;
            TextEntryDialog sd = new TextEntryDialog(parent, showAlign, multiline);
            if (showAlign) {
                sd.setAlignment(this.getAlignment());
            }
            sd.setSelectedFont(this.getStorageFont());
            sd.setText(this.getText());
            sd.center(getMarkupBean3().getGraphicsSource());
            sd.setLocked(viewOnly);
            sd.show();
            if (!sd.getResult() || viewOnly) {
                return false;
            }
            if (showAlign) {
                this.setAlignment(sd.getAlignment());
            }
            this.setText(sd.getText());
            this.setFont(sd.getSelectedFont());
            this.updateBounds();
            return true;
        } catch (Exception excpt) {
            excpt.printStackTrace();
            Messages.msg("Unable to open a text dialog");
            return false;
        }
    }

    @Override
    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon points = null;

        // Returns null unless the page transform is identity. The four device-rectangle corners
        // are added in the order min-min, max-min, max-max, min-max, which setEntityControlPoints
        // relies on to pair opposite corners, and are then mapped forward by the page transform.
        // Null text gives an empty polygon.
        if (getMarkupBean3().getPageTransform().isIdentity()) {
            points = new PAN_CtlPolygon(4);
            if (text != null) {
                PAN_Rectangle tRect = getDeviceRect();
                points.addPoint(tRect.getMinX(), tRect.getMinY());
                points.addPoint(tRect.getMaxX(), tRect.getMinY());
                points.addPoint(tRect.getMaxX(), tRect.getMaxY());
                points.addPoint(tRect.getMinX(), tRect.getMaxY());
            }
            getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(points);
        }
        return points;
    }

    /**
     * Control points 0 to 3 resize the text using the dragged corner and its
     * diagonal opposite; any other id moves the insertion point by the offset
     * given in points.points[0].
     */
    @Override
    public void setEntityControlPoints(PAN_CtlPolygon points, int id) {
        if (id >= 0 && id <= 3) {
            PAN_CtlPolygon setter = new PAN_CtlPolygon();
            // find the diagonal point wrt to the spec'd point here.
            int oid = (id < 2) ? id + 2 : id - 2;
            setter.addPoint(points.points[id]);
            setter.addPoint(points.points[oid]);

            // The dragged and opposite corners are mapped back to world coordinates, and their
            // bounds become the new rectangle, which resizes the font.
            getMarkupBean3().getPageTransform().transformInversePolygonInPlace(setter);
            getMarkupBean3().deviceToWorld(setter);

            // Saved before setBoundingRect so that a corner drag resizes without moving the
            // insertion point.
            PAN_CtlPoint insertionPoint = getInsertionPoint2();
            setBoundingRect(setter.getBounds());
            // restore the insertion point moved by setBoundingRect
            toLocal(insertionPoint);
        } else {
            // For a move, the first control point is offset by the delta in points.points[0]. The
            // insertion point is taken to device space through the page transform, offset by that
            // control point, mapped back to world and stored.
            PAN_CtlPoint controls = getControlPoints().points[0];
            controls.offset(points.points[0]);

            PAN_CtlPoint gvtPoint = getInsertionPoint2();
            getMarkupBean3().worldToDevice(gvtPoint);
            gvtPoint = getMarkupBean3().getPageTransform().transformForward(gvtPoint, gvtPoint);
            gvtPoint.offset(controls);
            gvtPoint = getMarkupBean3().getPageTransform().transformInverse(gvtPoint, gvtPoint);
            getMarkupBean3().deviceToWorld(gvtPoint);
            toLocal(gvtPoint);
        }
    }

    /**
     * Text whose device font has no size is neither drawn nor given bounds.
     */

    boolean hasVisibleFont() {
        try {
            // Any exception while building the device font counts as invisible.
            return getDeviceFont().getSize() > 0;
        } catch (Exception oops) {
            return false;
        }
    }

    @Override
    public boolean isRotationEnabled() {
        // Rotation is enabled only when an owning markup exists and reports tail data; free
        // rotation follows the same rule.
        MarkupImpl mi = (MarkupImpl) this.getMarkup();
        return mi == null ? false : mi.isTailDataPresent();
    }

    @Override
    public boolean isFreeRotationEnabled() {
        return isRotationEnabled();
    }

    @Override
    protected void completeCreation() {
        // Under a non-identity page transform, non-uniform text takes the view rotation as its own
        // angle. Bounds are cached before the superclass completes creation.
        if (!getMarkupBean3().getPageTransform().isIdentity()) {
            if (!uniformScale) {
                setRotationAngle(getMarkupBean3().getRotationInRadians());
            }
        }
        updateBounds();
        super.completeCreation();
    }

    @Override
    public PAN_CtlPoint getRotationPoint() {
        return getInsertionPoint2();
    }

    protected void setUniformScale(boolean branch) {
        this.uniformScale = branch;
    }

    void updateBounds() {
        // Caches the width and height from computeBounds in the spec; setEntitySpec falls back to
        // this when either stored value is zero.
        PAN_Rectangle rect = computeBounds();
        spec.setTextWidth(rect.getWidth());
        spec.setTextHeight(rect.getHeight());
    }

    @Override
    protected boolean isRotationReversed() {
        PAN_CtlRange rt = getMarkupBean3().getPageSize();
        // Rotation counts as reversed when the page size's minimum y is greater than its maximum
        // y.
        if (rt.min.y > rt.max.y) {
            return true;
        }
        return false;
    }

    /**
     * We define a text by showing a dialog.
     */

    @Override
    public boolean defineForNesting(MarkupEntity markup) {
        // The centre of the nesting markup's bounding box becomes the insertion point, and the
        // text is centred on it both ways before the dialog asks for the text.
        PAN_CtlPoint midPt = markup.getBoundingRect().center(null);
        this.toLocal(midPt);
        this.setAlignment(ALIGN_4);
        return showDialog2(0, 0, 0);
    }

    @Override
    protected boolean scalesWithType(int scaleTransform) {
        // Only scale transform type 2 leaves this text unscaled.
        if (scaleTransform == 2) {
            return false;
        }
        return true;
    }
}
