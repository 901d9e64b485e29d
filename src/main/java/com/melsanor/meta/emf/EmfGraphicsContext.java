/*
 * Plays the records of an Enhanced Metafile onto a CGraphics2D, as the visitor the player calls
 * once per record in file order. Each visit either changes the shared drawing state (the
 * EmfContext, the object table indexed by handle, the saved-context stack, rop2 and the path flag)
 * or draws with that state, read through applyPen, applyBrush and applyColor just before painting.
 * The header record fixes the device frame that deviceToView maps onto the view; until it is seen,
 * and while no view is set, that mapping is the identity. Every change to the world transform or
 * to the window and viewport mapping ends in updateTransform, and every clip change ends in
 * applyClip. That keeps the graphics in line with the context before the next record draws.
 */
package com.melsanor.meta.emf;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RoundRectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CAlphaComposite;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.attributes.Attribute;
import com.melsanor.meta.attributes.AttributeTable;
import com.melsanor.meta.attributes.Brush;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.meta.attributes.Font2;
import com.melsanor.meta.attributes.Palette;
import com.melsanor.meta.attributes.Pen2;
import com.melsanor.meta.attributes.RegionAttributes;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.meta.emf.records.AlphaBlendRecord;
import com.melsanor.meta.emf.records.AngleArcRecord;
import com.melsanor.meta.emf.records.ArcRecord;
import com.melsanor.meta.emf.records.ArcToRecord;
import com.melsanor.meta.emf.records.BeginPathRecord;
import com.melsanor.meta.emf.records.BitBltRecord;
import com.melsanor.meta.emf.records.ChordRecord;
import com.melsanor.meta.emf.records.CloseFigureRecord;
import com.melsanor.meta.emf.records.CreateBrushIndirectRecord;
import com.melsanor.meta.emf.records.CreateDibPatternBrushPtRecord;
import com.melsanor.meta.emf.records.CreateMonoBrushRecord;
import com.melsanor.meta.emf.records.CreatePaletteRecord;
import com.melsanor.meta.emf.records.CreatePenRecord;
import com.melsanor.meta.emf.records.DeleteObjectRecord;
import com.melsanor.meta.emf.records.EllipseRecord;
import com.melsanor.meta.emf.records.EmfRecordFactory;
import com.melsanor.meta.emf.records.EndPathRecord;
import com.melsanor.meta.emf.records.ExcludeClipRectRecord;
import com.melsanor.meta.emf.records.ExtCreateFontIndirectWRecord;
import com.melsanor.meta.emf.records.ExtCreatePenRecord;
import com.melsanor.meta.emf.records.ExtSelectClipRgnRecord;
import com.melsanor.meta.emf.records.ExtTextOutARecord;
import com.melsanor.meta.emf.records.ExtTextOutWRecord;
import com.melsanor.meta.emf.records.FillPathRecord;
import com.melsanor.meta.emf.records.FillRgnRecord;
import com.melsanor.meta.emf.records.FrameRgnRecord;
import com.melsanor.meta.emf.records.GenericRecord;
import com.melsanor.meta.emf.records.HeaderRecord;
import com.melsanor.meta.emf.records.IntersectClipRectRecord;
import com.melsanor.meta.emf.records.LineToRecord;
import com.melsanor.meta.emf.records.MaskBltRecord;
import com.melsanor.meta.emf.records.ModifyWorldTransformRecord;
import com.melsanor.meta.emf.records.MoveToRecord;
import com.melsanor.meta.emf.records.OffsetClipRgnRecord;
import com.melsanor.meta.emf.records.PaintRgnRecord;
import com.melsanor.meta.emf.records.PieRecord;
import com.melsanor.meta.emf.records.PlgBltRecord;
import com.melsanor.meta.emf.records.PolyBezier16Record;
import com.melsanor.meta.emf.records.PolyBezierRecord;
import com.melsanor.meta.emf.records.PolyBezierTo16Record;
import com.melsanor.meta.emf.records.PolyBezierToRecord;
import com.melsanor.meta.emf.records.PolyDraw16Record;
import com.melsanor.meta.emf.records.PolyDrawRecord;
import com.melsanor.meta.emf.records.PolyPolygon16Record;
import com.melsanor.meta.emf.records.PolyPolygonRecord;
import com.melsanor.meta.emf.records.PolyPolyline16Record;
import com.melsanor.meta.emf.records.PolyPolylineRecord;
import com.melsanor.meta.emf.records.Polygon16Record;
import com.melsanor.meta.emf.records.PolygonRecord;
import com.melsanor.meta.emf.records.Polyline16Record;
import com.melsanor.meta.emf.records.PolylineRecord;
import com.melsanor.meta.emf.records.PolylineTo16Record;
import com.melsanor.meta.emf.records.PolylineToRecord;
import com.melsanor.meta.emf.records.RealizePaletteRecord;
import com.melsanor.meta.emf.records.RecordVisitor;
import com.melsanor.meta.emf.records.RectangleRecord;
import com.melsanor.meta.emf.records.RenderState;
import com.melsanor.meta.emf.records.ResizePaletteRecord;
import com.melsanor.meta.emf.records.RestoreDCRecord;
import com.melsanor.meta.emf.records.RoundRectRecord;
import com.melsanor.meta.emf.records.SaveDCRecord;
import com.melsanor.meta.emf.records.ScaleViewportExtExRecord;
import com.melsanor.meta.emf.records.ScaleWindowExtExRecord;
import com.melsanor.meta.emf.records.SelectClipPathRecord;
import com.melsanor.meta.emf.records.SelectObjectRecord;
import com.melsanor.meta.emf.records.SelectPaletteRecord;
import com.melsanor.meta.emf.records.SetArcDirectionRecord;
import com.melsanor.meta.emf.records.SetBkColorRecord;
import com.melsanor.meta.emf.records.SetBkModeRecord;
import com.melsanor.meta.emf.records.SetDIBitsToDeviceRecord;
import com.melsanor.meta.emf.records.SetMapModeRecord;
import com.melsanor.meta.emf.records.SetMetaRgnRecord;
import com.melsanor.meta.emf.records.SetMiterLimitRecord;
import com.melsanor.meta.emf.records.SetPaletteEntriesRecord;
import com.melsanor.meta.emf.records.SetPixelVRecord;
import com.melsanor.meta.emf.records.SetPolyFillModeRecord;
import com.melsanor.meta.emf.records.SetRop2Record;
import com.melsanor.meta.emf.records.SetStretchBltModeRecord;
import com.melsanor.meta.emf.records.SetTextAlignRecord;
import com.melsanor.meta.emf.records.SetTextColorRecord;
import com.melsanor.meta.emf.records.SetViewportExtExRecord;
import com.melsanor.meta.emf.records.SetViewportOrgExRecord;
import com.melsanor.meta.emf.records.SetWindowExtExRecord;
import com.melsanor.meta.emf.records.SetWindowOrgExRecord;
import com.melsanor.meta.emf.records.SetWorldTransformRecord;
import com.melsanor.meta.emf.records.SizedRecord;
import com.melsanor.meta.emf.records.StretchBltRecord;
import com.melsanor.meta.emf.records.StretchDIBitsRecord;
import com.melsanor.meta.emf.records.StrokeAndFillPathRecord;
import com.melsanor.meta.emf.records.StrokePathRecord;
import com.melsanor.meta.emf.records.TransparentBltRecord;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the records of an Enhanced Metafile onto a CGraphics2D, keeping the drawing state of a
 * Windows device context (EmfContext) as the records change it.
 * <p>
 * Logical coordinates go through the world transform and the window to viewport mapping into
 * device units; the picture frame of the header, in device units, is then mapped onto the view
 * given by the player, and that onto the graphics' own transform. Regions and clip shapes are
 * kept in device units. Records between BeginPath and EndPath are collected into a path by an
 * EmfPathBuilder instead of being drawn.
 */
public class EmfGraphicsContext implements RecordVisitor {

    /**
     * A handle with this high bit set names a GDI stock object; the remaining 31 bits are its id,
     * which getStockObject resolves instead of the object table.
     */
    private static final int STOCK_OBJECT = 0x80000000;
    /**
     * Stock id for which getStockObject builds an empty palette.
     */
    private static final int DEFAULT_PALETTE = 15;

    /**
     * Binary raster operations (SetROP2) that applyColor and the visibility checks treat
     * specially; any other value paints the resolved colour normally.
     */
    private static final int R2_BLACK = 1;
    private static final int R2_XORPEN = 7;
    private static final int R2_NOTXORPEN = 10;
    private static final int R2_NOP = 11;
    private static final int R2_WHITE = 16;

    /**
     * Background mode that makes text boxes and patterned brushes use the background colour; the
     * three flags after it are bits tested with & in drawText.
     */
    private static final int OPAQUE = 2;
    private static final int TA_UPDATECP = 1;
    private static final int ETO_OPAQUE = 2;
    private static final int ETO_CLIPPED = 4;

    /**
     * Region combine modes for combineClip. Any other mode still takes the area branch but only
     * logs, so the result is the old clip or, with none, the huge plane.
     */
    private static final int RGN_AND = 1;
    private static final int RGN_OR = 2;
    private static final int RGN_XOR = 3;
    private static final int RGN_DIFF = 4;
    private static final int RGN_COPY = 5;

    /**
     * World transform modes of ModifyWorldTransform; a mode other than these three replaces the
     * world transform with the record's.
     */
    private static final int MWT_IDENTITY = 1;
    private static final int MWT_LEFTMULTIPLY = 2;
    private static final int MWT_RIGHTMULTIPLY = 3;

    /** A rectangle standing for "everything" where a region operation needs a whole plane. */
    private static final double HUGE = 1.0E8;

    /**
     * The graphics is changed by nearly every record. baseTransform and initialClip are what it
     * had at construction; deviceToGraphics and applyClip always start from them, so the caller's
     * transform and clip act as outer limits for the whole playing.
     */
    private final CGraphics2D graphics;
    private final Transform2D baseTransform;
    private final PAN_Shape initialClip;

    /**
     * The live device context state. savedContexts is a stack of copies for SaveDC and RestoreDC,
     * with its last element on top.
     */
    private final EmfContext context = new EmfContext();
    private final List<EmfContext> savedContexts = new ArrayList<EmfContext>();
    /**
     * Objects created by records, indexed by the handle each record gives, with null in empty
     * slots. Replaced or deleted objects go back to the attributes pool, which may hand the same
     * instance out for the next object created.
     */
    private final List<Attribute> objects = new ArrayList<Attribute>();
    private final AttributeTable attributes = new AttributeTable();
    /**
     * Stock objects are built on first use and cached here, one slot per stock id from 0 to 19.
     */
    private final Attribute[] stockObjects = new Attribute[20];

    /**
     * While inPath is true, path-building records go to pathBuilder instead of being drawn. The
     * collected path outlives EndPath until a fill, stroke or clip-path record uses and resets it.
     */
    private final EmfPathBuilder pathBuilder = new EmfPathBuilder(this);
    private boolean inPath = false;

    /**
     * view is the range of the graphics' user space that the picture fills. deviceFrame is the
     * header frame in device units, valid once frameKnown is set. deviceToView maps the one onto
     * the other and is rebuilt whenever either changes.
     */
    private PAN_CtlRange view = null;
    private final PAN_Rectangle deviceFrame = new PAN_Rectangle();
    private boolean frameKnown = false;
    private final Transform2D deviceToView = new Transform2D();

    /**
     * rop2 starts at 13, which matches none of the special cases of applyColor, so drawing begins
     * in plain paint mode. It lives here rather than in EmfContext, so SaveDC and RestoreDC do not
     * carry it.
     */
    private boolean grayscale = false;
    private int rop2 = 13;

    /**
     * Shapes reused by the shape records to avoid one allocation per record. Each is filled and
     * drawn before the next record resets it; fillRop and drawText share scratchRect the same way.
     */
    private final PAN_Arc scratchArc = new PAN_Arc();
    private final PAN_RoundRectangle scratchRoundRect = new PAN_RoundRectangle();
    private final PAN_Rectangle scratchRect = new PAN_Rectangle();

    /**
     * Creates the drawing context for one playing of a metafile.
     *
     * @param graphics the graphics drawn on; its transform and clip at this time are the base
     * @param in the stream the player reads the records from
     * @param factory the factory the player makes the records with
     */
    public EmfGraphicsContext(CGraphics2D graphics, ConvertedInputStream in,
                              EmfRecordFactory factory) {
        this.graphics = graphics;
        // Captured once here; every later transform is composed onto this one.
        this.baseTransform = graphics.getTransform();
        this.initialClip = graphics.getClip();
    }

    //================================================================
    // Settings from the player
    //================================================================

    /**
     * Sets the range of the graphics' user space that the picture frame fills.
     */
    public void setView(PAN_CtlRange view) {
        // A new range is made from the given one. The device-to-view mapping and the drawing
        // transform are rebuilt at once, so records after the header draw in the new place.
        this.view = (view == null) ? null : new PAN_CtlRange(view);
        computeDeviceToView();
        updateTransform();
    }

    /**
     * Sets the rendering hint (CRenderingHints.RENDER_*) for the drawing.
     */
    public void setRenderingMode(int mode) {
        graphics.setRendering(mode);
    }

    public void setBackgroundColor(Color color) {
        // A null colour leaves the graphics' background as it was.
        if (color != null) {
            graphics.setBackground(color);
        }
    }

    /**
     * Draws every colour as a shade of grey when set.
     */
    public void setGrayscale(boolean grayscale) {
        // Read by resolveColor for every colour drawn from then on.
        this.grayscale = grayscale;
    }

    /**
     * Sets the colour that replaces every colour of the picture but white.
     */
    public void setForegroundColor(Color color) {
        context.setFgColor(color);
    }

    /**
     * With a foreground colour, keeps white as well instead of making it transparent.
     */
    public void setForceToBlack(boolean force) {
        context.setForceToBlack(force);
    }

    public EmfContext getContext() {
        return context;
    }

    /**
     * Returns the font selected for text.
     */
    public Font2 getFontState() {
        return context.getFont();
    }

    public CGraphics2D getGraphics() {
        return graphics;
    }

    /**
     * Returns the TA_* text alignment flags.
     */
    public int getTextAlign() {
        return context.getTextAlign();
    }

    //================================================================
    // Transform and clip
    //================================================================

    /**
     * Maps the picture frame (device units) onto the view.
     */
    private void computeDeviceToView() {
        // Identity is kept when there is no view, no header yet, or a frame of zero width or
        // height, which would divide by zero in the scale below.
        deviceToView.identity();
        if (view == null || !frameKnown || deviceFrame.getWidth() == 0.0
            || deviceFrame.getHeight() == 0.0) {
            return;
        }
        // Moves the frame origin to zero, scales by view size over frame size and moves to the
        // view's minimum corner; a frame 1000 by 500 device units onto a view 200 by 100 gives 0.2
        // on both axes.
        deviceToView.translate(-deviceFrame.getX(), -deviceFrame.getY());
        deviceToView.scale(view.width() / deviceFrame.getWidth(),
                           view.height() / deviceFrame.getHeight());
        deviceToView.translate(view.min.x, view.min.y);
    }

    /** Returns the transform from logical coordinates to device units. */
    private Transform2D logicalToDevice() {
        // A new transform is built on each call so the context's world transform stays unchanged;
        // the world transform acts first, then the mapping from context.computeTransform.
        Transform2D t = new Transform2D(context.getWorldTransform());
        t.applyTransform(context.computeTransform());
        return t;
    }

    /** Returns the transform from device units to the user space of the graphics. */
    private Transform2D deviceToGraphics() {
        // deviceToView acts first and the caller's base transform last, so device units pass
        // through the view mapping before reaching the graphics' original user space.
        Transform2D t = new Transform2D(deviceToView);
        t.applyTransform(baseTransform);
        return t;
    }

    /** Sets the graphics transform for drawing in logical coordinates. */
    private void updateTransform() {
        // Called after every record that changes the world transform, the mapping or the view, so
        // shapes in logical coordinates can be drawn as they are.
        Transform2D t = logicalToDevice();
        t.applyTransform(deviceToGraphics());
        graphics.setTransform(t);
    }

    /** Sets the clip of the graphics: the clip given at the start, cut by the current clip. */
    private void applyClip() {
        // The base transform and starting clip come back first so clips from earlier records do
        // not pile up. The context clip is then intersected in device units, and the drawing
        // transform is set again last because these steps changed it.
        graphics.setTransform(baseTransform);
        graphics.setClip(initialClip);
        PAN_Shape clip = context.getClipShape();
        if (clip != null) {
            graphics.setTransform(deviceToGraphics());
            graphics.clip(clip);
        }
        updateTransform();
    }

    /** Combines the clip with a shape in device units by a RGN_* mode. */
    private void combineClip(int mode, PAN_Shape shape) {
        PAN_Shape clip = context.getClipShape();
        PAN_Shape result;
        // RGN_COPY takes a copy of the shape as the new clip; a null shape removes the clip,
        // leaving only the initial clip in force.
        if (mode == RGN_COPY) {
            result = context.cloneShape(shape);
        } else if (shape == null) {
            result = clip;
        } else if (mode == RGN_AND && clip == null) {
            result = context.cloneShape(shape);
        } else if (mode == RGN_OR && clip == null) {
            result = null;
        } else {
            // For the remaining cases a missing clip is stood for by a square 2E8 wide centred on
            // the origin; excluding a rectangle from an unclipped context leaves that square with
            // a hole.
            CArea area = Graphics2DFactory.createArea(clip != null ? clip
                : new PAN_Rectangle(-HUGE, -HUGE, 2 * HUGE, 2 * HUGE));
            CArea other = Graphics2DFactory.createArea(shape);
            switch (mode) {
            case RGN_AND:
                area.intersect(other);
                break;
            case RGN_OR:
                area.add(other);
                break;
            case RGN_XOR:
                area.exclusiveOr(other);
                break;
            case RGN_DIFF:
                area.subtract(other);
                break;
            default:
                Messages.debugMsg("Unknown EMF region mode " + mode);
                break;
            }
            result = area;
        }
        // The new clip is stored in the context first, because applyClip reads it back from there.
        context.setClipShape(result);
        applyClip();
    }

    //================================================================
    // Colours, pens and brushes
    //================================================================

    /** Works out the colour to draw with from a colour attribute. */
    private Color resolveColor(ColorAttribute attribute) {
        Color color;
        Palette palette = context.getPalette();
        // A palette reference is looked up only when a palette is present, with its index clamped
        // into the entries: index 300 in a 256-entry palette reads entry 255. Without a palette
        // the stored value is taken as a colour, even for a reference.
        if (attribute.isPaletteRef() && context.hasPalette()) {
            int index = Math.max(0, Math.min(attribute.getPaletteIndex(),
                palette.getEntryCount() - 1));
            color = palette.getEntry(index);
        } else {
            color = attribute.getColor();
        }
        // Rec. 601 luminance weights; pure red (255, 0, 0) becomes grey 76.
        if (grayscale) {
            int lum = (int) Math.round(0.299 * color.getRed() + 0.587 * color.getGreen()
                + 0.114 * color.getBlue());
            color = new Color(lum, lum, lum);
        }
        // A forced foreground colour replaces every colour but white; white becomes transparent
        // unless force-to-black keeps it.
        Color force = context.getFgColor();
        if (force != null) {
            // Color.equals compares alpha too, so only opaque white is kept or made transparent;
            // the replacement has alpha 0.
            if (color.equals(Color.white)) {
                if (!context.isForceToBlack()) {
                    color = new Color(0x00FFFFFF, true);
                }
            } else {
                color = force;
            }
        }
        return color;
    }

    /** Sets the graphics colour and mode for the current binary raster operation. */
    private void applyColor(ColorAttribute attribute) {
        // R2_BLACK and R2_WHITE ignore the attribute. Both XOR variants draw the resolved colour
        // in XOR mode, and every other operation paints it normally.
        switch (rop2) {
        case R2_BLACK:
            graphics.setPaintMode();
            graphics.setColor(Color.black);
            break;
        case R2_WHITE:
            graphics.setPaintMode();
            graphics.setColor(Color.white);
            break;
        case R2_XORPEN:
        case R2_NOTXORPEN:
            graphics.setColor(resolveColor(attribute));
            graphics.setXORMode();
            break;
        default:
            graphics.setPaintMode();
            graphics.setColor(resolveColor(attribute));
            break;
        }
    }

    private boolean isPenVisible() {
        // R2_NOP draws nothing, so it hides every pen and brush, on top of the pen's own null
        // style.
        return rop2 != R2_NOP && context.getPen().isVisible();
    }

    private boolean isBrushVisible() {
        return rop2 != R2_NOP && context.getBrush().isVisible();
    }

    /** Sets the colour and stroke of the selected pen. */
    private void applyPen() {
        Pen2 pen = context.getPen();
        applyColor(pen);
        int style = pen.getStyle();
        // The logical pen width is multiplied by the scale that the current graphics transform
        // reports; a zero width gives a zero-width stroke.
        float width = (float) (pen.getWidth() * graphics.getTransform().getScaleDouble());
        int cap = 1;
        // Bit 0x200 wins over 0x100 for the cap and 0x1000 over 0x2000 for the join; with neither
        // bit set, both stay 1.
        if ((style & 0x200) != 0) {
            cap = 0;
        } else if ((style & 0x100) != 0) {
            cap = 2;
        }
        int join = 1;
        if ((style & 0x1000) != 0) {
            join = 2;
        } else if ((style & 0x2000) != 0) {
            join = 0;
        }
        // Dash lengths grow with the width but never below those of width 1. A PS_DASH pen 2 wide
        // gives dashes of 36 and gaps of 12; one 0.5 wide gives 18 and 6. Other kinds get no dash
        // array and draw solid.
        float unit = Math.max(1.0F, width);
        float[] dashes;
        switch (style & 0xF) {
        case 1:
            dashes = new float[] {18 * unit, 6 * unit};
            break;
        case 2:
            dashes = new float[] {3 * unit, 3 * unit};
            break;
        case 3:
            dashes = new float[] {9 * unit, 6 * unit, 3 * unit, 6 * unit};
            break;
        case 4:
            dashes = new float[] {9 * unit, 3 * unit, 3 * unit, 3 * unit, 3 * unit, 3 * unit};
            break;
        default:
            dashes = null;
            break;
        }
        // The context's miter limit is raised to at least 1 for the stroke.
        graphics.setStroke(Graphics2DFactory.createBasicStroke(width, cap, join,
            Math.max(1.0F, context.getMiterLimit()), dashes, 0.0F));
    }

    /** Sets the colour of a brush. */
    private void applyBrush(Brush brush) {
        // A pattern brush is reduced to one colour; the background colour takes part only in
        // OPAQUE background mode.
        if (brush.isDib()) {
            applyColor(brush.resolveColor(context.getTextColor(), context.getBgMode() == OPAQUE,
                context.getBgColor()));
        } else {
            applyColor(brush);
        }
    }

    /** Fills a shape with the brush and outlines it with the pen. */
    private void drawShape(PAN_Shape shape, boolean fill) {
        // The fill comes first so the outline is drawn over it. Open shapes such as arcs pass
        // false and are only stroked.
        if (fill && isBrushVisible()) {
            applyBrush(context.getBrush());
            graphics.fill(shape);
        }
        if (isPenVisible()) {
            applyPen();
            graphics.draw(shape);
        }
    }

    /** Draws a polygon, filled when closed, with the current fill rule. */
    private void drawPolygon(PAN_CtlPolygon polygon, boolean closed) {
        // An empty polygon is skipped, since the closed outline below reads its first point.
        if (polygon == null || polygon.npoints == 0) {
            return;
        }
        // Fill mode 2 selects winding rule 1 and every other mode rule 0, the same choice as in
        // drawPath and FillPath.
        polygon.setWindingRule(context.getPolyfillMode() == 2 ? 1 : 0);
        if (closed && isBrushVisible()) {
            applyBrush(context.getBrush());
            graphics.fill(polygon);
        }
        if (isPenVisible()) {
            applyPen();
            if (closed) {
                // The outline is drawn from a copy with the first point appended, so the closing
                // edge is stroked without changing the polygon that was filled.
                PAN_CtlPoint first = polygon.points[0];
                PAN_CtlPolygon outline = new PAN_CtlPolygon(polygon);
                outline.addPoint(first.x, first.y);
                graphics.draw(outline);
            } else {
                graphics.draw(polygon);
            }
        }
    }

    /** Draws a path of a record, filled when the figures are closed. */
    private void drawPath(CGeneralPath path, boolean fill) {
        if (path != null) {
            path.setWindingRule(context.getPolyfillMode() == 2 ? 1 : 0);
            drawShape(path, fill);
        }
    }

    private void setPosition(PAN_CtlPoint p) {
        context.setPosition(p.x, p.y);
    }

    private void setPositionToLast(PAN_CtlPolygon polygon) {
        // A null or empty point list leaves the current position as it is.
        if (polygon != null && polygon.npoints > 0) {
            setPosition(polygon.points[polygon.npoints - 1]);
        }
    }

    //================================================================
    // Objects
    //================================================================

    private void storeObject(int index, Attribute attribute) {
        // Handles may arrive in any order, so the list is padded with nulls up to the index. An
        // object already at that handle is replaced and returned to the pool.
        while (objects.size() <= index) {
            objects.add(null);
        }
        Attribute old = objects.set(index, attribute);
        if (old != null) {
            attributes.release(old);
        }
    }

    private Attribute getObject(int handle) {
        // Stock handles have the high bit set. Other handles outside the table, and empty slots,
        // give null.
        if ((handle & STOCK_OBJECT) != 0) {
            return getStockObject(handle & 0x7FFFFFFF);
        }
        return (handle >= 0 && handle < objects.size()) ? objects.get(handle) : null;
    }

    /** The stock objects of GDI (GetStockObject). */
    private Attribute getStockObject(int id) {
        if (id < 0 || id >= stockObjects.length) {
            return null;
        }
        if (stockObjects[id] == null) {
            Attribute a;
            // Ids 0 to 4 are solid brushes from white through greys to black, id 5 a brush of
            // style 1 (BS_NULL) and id 18 a white brush. Ids 6 to 8 and 19 are pens: 6 white, the
            // others black, with 8 of style 5 (PS_NULL). Id 15 is an empty palette, and any other
            // id in range a default font.
            if (id <= 5 || id == 18) {
                Brush brush = new Brush();
                int[] grey = {0xFFFFFF, 0xC0C0C0, 0x808080, 0x404040, 0x000000, 0x000000};
                brush.setRgb(id == 18 ? 0xFFFFFF : grey[id]);
                if (id == 5) {
                    brush.setStyle(1);
                }
                a = brush;
            } else if (id <= 8 || id == 19) {
                Pen2 pen = new Pen2();
                pen.setRgb(id == 6 ? 0xFFFFFF : 0x000000);
                pen.setStyleAndWidth(id == 8 ? 5 : 0, 0);
                a = pen;
            } else if (id == DEFAULT_PALETTE) {
                a = new Palette();
            } else {
                a = new Font2();
            }
            stockObjects[id] = a;
        }
        return stockObjects[id];
    }

    private void selectObject(int handle) {
        Attribute a = getObject(handle);
        // An unknown handle is logged and ignored, and the current selection stays as it was.
        if (a == null) {
            Messages.debugMsg("EMF SelectObject: no object 0x" + Integer.toHexString(handle));
            return;
        }
        context.setAttribute(a);
    }

    //================================================================
    // Bitmaps
    //================================================================

    /**
     * Draws the part of a bitmap starting at the source point with the given source size into
     * the destination rectangle (logical coordinates; a negative size mirrors).
     */
    private void drawBitmap(DibImage dib, PAN_CtlPoint src, double srcWidth, double srcHeight,
                            double x, double y, double width, double height) {
        Image image = (dib != null) ? dib.getImage() : null;
        if (image == null) {
            return;
        }
        int iw = image.getWidth(null);
        int ih = image.getHeight(null);
        double sx = (src != null) ? src.x : 0.0;
        double sy = (src != null) ? src.y : 0.0;
        // A non-positive source size means the whole image along that axis.
        double sw = (srcWidth > 0) ? srcWidth : iw;
        double sh = (srcHeight > 0) ? srcHeight : ih;
        // the source y of a bottom-up bitmap counts from its last row
        if (!dib.isTopDown()) {
            // In a 100-row bitmap, a source starting at row 10 and 20 rows high becomes image rows
            // 70 to 90.
            sy = ih - (sy + sh);
        }
        // The source rectangle is clamped into the image, so a part outside it is cut off rather
        // than read out of range.
        sx = Math.max(0.0, Math.min(sx, iw));
        sy = Math.max(0.0, Math.min(sy, ih));
        double sx2 = Math.min(iw, sx + sw);
        double sy2 = Math.min(ih, sy + sh);
        // applyColor leaves XOR mode on after an XOR raster operation, and the image must be drawn
        // plainly.
        graphics.setPaintMode();
        graphics.drawImage(image, x, y, x + width, y + height, sx, sy, sx2, sy2, null, null);
    }

    /** Fills a rectangle for raster operations that take no source bitmap. */
    private void fillRop(int rop, double x, double y, double w, double h) {
        // The rectangle is normalised for negative sizes: x 10 with width -4 becomes x 6 with
        // width 4.
        scratchRect.setRectangle(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w),
            Math.abs(h));
        // Only four operations are drawn: 0x00 fills black, 0xFF fills white, 0x55 XORs with white
        // and 0xF0 fills with the selected brush, or nothing for a null brush. The rest are logged
        // and skipped.
        switch (rop) {
        case 0x00:
            graphics.setPaintMode();
            graphics.setColor(Color.black);
            break;
        case 0xFF:
            graphics.setPaintMode();
            graphics.setColor(Color.white);
            break;
        case 0x55:
            graphics.setColor(Color.white);
            graphics.setXORMode();
            break;
        case 0xF0:
            if (!context.getBrush().isVisible()) {
                return;
            }
            applyBrush(context.getBrush());
            break;
        default:
            Messages.debugMsg("EMF raster operation " + RenderState.ropName(rop)
                + " without bitmap ignored");
            return;
        }
        graphics.fill(scratchRect);
        // Paint mode is restored so the XOR case does not carry over into later drawing.
        graphics.setPaintMode();
    }

    private void drawBlt(RenderState r, int rop, double srcWidth, double srcHeight) {
        // Bitmap records add nothing to a path being built.
        if (inPath) {
            return;
        }
        // A record without bitmap bits falls back to fillRop with its operation code.
        if (r.hasBitmapBits()) {
            drawBitmap(r.getDib(), r.getStartPoint(), srcWidth, srcHeight, r.getOrigin().x,
                r.getOrigin().y, r.getWidth(), r.getHeight());
        } else {
            fillRop(rop, r.getOrigin().x, r.getOrigin().y, r.getWidth(), r.getHeight());
        }
    }

    //================================================================
    // Text
    //================================================================

    private void drawText(ExtTextOutARecord r) throws InterruptedException {
        // Inside a path bracket the text goes to the path builder instead of being drawn.
        if (inPath) {
            pathBuilder.visit(r);
            return;
        }
        Font2 font2 = context.getFont();
        // getFaceName gives the charset name used to decode the record's bytes, so the characters,
        // their count and the advances all depend on the selected font.
        String encoding = font2.getFaceName();
        char[] chars = r.getChars(encoding);
        int count = r.getDecodedLength(encoding);
        int[] dx = r.getDx(encoding);
        // Text that does not decode, or decodes to nothing, draws nothing and leaves the current
        // position where it is.
        if (chars == null || count <= 0) {
            return;
        }
        int align = context.getTextAlign();
        // With TA_UPDATECP the text starts at the current position and the record's reference
        // point is ignored.
        PAN_CtlPoint origin = new PAN_CtlPoint((align & TA_UPDATECP) != 0
            ? context.getPosition() : r.getReference());
        CFont font = font2.getCFont();
        graphics.setFont(font);
        int halign = com.melsanor.meta.wmf.records.SetTextAlignRecord.horizontalAlign(align);
        int valign = com.melsanor.meta.wmf.records.SetTextAlignRecord.verticalAlign(align);
        // Metrics are taken with the record's advances, so the width used for the background box
        // and for moving the position matches the drawn spacing.
        CTextMetrics metrics = font.getTextMetrics(chars, 0, count, dx);

        PAN_Shape savedClip = null;
        // ETO_OPAQUE fills the record's rectangle with the background colour even when the
        // background mode is transparent.
        if ((r.getOptions() & ETO_OPAQUE) != 0) {
            applyColor(context.getBgColor());
            graphics.fill(r.getRectangle());
        }
        if ((r.getOptions() & ETO_CLIPPED) != 0) {
            // The clip in force before cutting to the rectangle is kept and put back after
            // drawing, so later records are not cut by it.
            savedClip = graphics.getClip();
            graphics.clip(r.getRectangle());
        }
        if (context.getBgMode() == OPAQUE) {
            double w = metrics.getWidth();
            double h = metrics.getHeight();
            // The box is placed from the alignment codes: horizontal 2 puts its right edge on the
            // origin and 1 centres it; vertical 0 puts its bottom on the origin and 3 sets the
            // origin one ascent below its top. Any other code hangs it from the origin. A 40-wide
            // box centred on x 100 starts at 80.
            double x = origin.x - (halign == 2 ? w : halign == 1 ? w / 2.0 : 0.0);
            double y = origin.y - (valign == 0 ? h : valign == 3 ? metrics.getAscent() : 0.0);
            scratchRect.setRectangle(x, y, w, h);
            applyColor(context.getBgColor());
            graphics.fill(scratchRect);
        }
        applyColor(context.getTextColor());

        // The transform is saved and restored around the text, so rotation and flipping do not
        // reach the next record.
        Transform2D saved = graphics.getTransform();
        Transform2D t = new Transform2D();
        // Escapement is in tenths of a degree, counter-clockwise on the screen.
        if (font2.getEscapement() != 0) {
            t.translate(-origin.x, -origin.y);
            // An escapement of 900 gives a rotation of -90 degrees in y-down coordinates.
            t.rotate(-Math.toRadians(font2.getEscapement() / 10.0));
            t.translate(origin.x, origin.y);
        }
        // Text stays upright and readable where the mapping flips an axis.
        double sx = (saved.getM11() < 0) ? -1.0 : 1.0;
        // Each axis that the current transform mirrors is mirrored back about the text origin, and
        // this flip is combined with the rotation into one transform.
        double sy = (saved.getM22() < 0) ? -1.0 : 1.0;
        if (sx < 0 || sy < 0) {
            Transform2D flip = new Transform2D();
            flip.translate(-origin.x, -origin.y);
            flip.scale(sx, sy);
            flip.translate(origin.x, origin.y);
            flip.applyTransform(t);
            t = flip;
        }
        graphics.transform(t);
        // The alignment codes and the advances go to drawChars, which places the glyphs relative
        // to the origin.
        graphics.drawChars(chars, 0, count, origin.x, origin.y, halign, valign, dx);
        graphics.setTransform(saved);
        if ((r.getOptions() & ETO_CLIPPED) != 0) {
            graphics.setClip(savedClip);
        }
        if ((align & TA_UPDATECP) != 0) {
            // The position advances along x by the measured width only, whatever the escapement.
            context.setPosition(origin.x + metrics.getWidth(), origin.y);
        }
    }

    //================================================================
    // Records: bitmaps
    //================================================================

    public void visit(BitBltRecord r) throws InterruptedException {
        drawBlt(r, r.getRecordType(), r.getWidth(), r.getHeight());
    }

    public void visit(StretchBltRecord r) throws InterruptedException {
        drawBlt(r, r.getRecordType(), r.getExtentWidth(), r.getExtentHeight());
    }

    public void visit(MaskBltRecord r) throws InterruptedException {
        // The third byte of the raster operation is taken as the one-byte code that fillRop tests.
        drawBlt(r, (r.getRasterOperation() >> 16) & 0xFF, r.getWidth(), r.getHeight());
    }

    /**
     * The bitmap is mapped onto the parallelogram of the upper-left, upper-right and lower-left
     * points.
     */
    public void visit(PlgBltRecord r) throws InterruptedException {
        // Without bitmap bits, or inside a path, PlgBlt draws nothing at all.
        if (inPath || !r.hasBitmapBits()) {
            return;
        }
        Image image = r.getDib().getImage();
        if (image == null) {
            return;
        }
        // A non-positive extent means the whole image along that axis.
        double w = r.getExtentWidth() > 0 ? r.getExtentWidth() : image.getWidth(null);
        double h = r.getExtentHeight() > 0 ? r.getExtentHeight() : image.getHeight(null);
        PAN_CtlPoint ul = r.getUpperLeft();
        PAN_CtlPoint ur = r.getUpperRight();
        PAN_CtlPoint ll = r.getLowerLeft();
        // Upper-left (0, 0), upper-right (100, 0), lower-left (0, 50) and a 200 by 100 bitmap give
        // the entries 0.5, 0, 0 and 0.5 with offset (0, 0), which halves the bitmap.
        Transform2D t = new Transform2D((ur.x - ul.x) / w, (ll.x - ul.x) / h,
            (ur.y - ul.y) / w, (ll.y - ul.y) / h, ul.x, ul.y);
        Transform2D saved = graphics.getTransform();
        // The parallelogram transform is added for this bitmap only, and the saved transform is
        // put back after it.
        graphics.transform(t);
        // The bitmap is drawn at the origin at its own size, so the transform alone places and
        // shapes it.
        drawBitmap(r.getDib(), r.getStartPoint(), w, h, 0.0, 0.0, w, h);
        graphics.setTransform(saved);
    }

    public void visit(SetDIBitsToDeviceRecord r) throws InterruptedException {
        // 0xCC is passed as the operation code. It is used only when the record has no bitmap
        // bits, and fillRop does not draw it; AlphaBlend and TransparentBlt pass it the same way.
        drawBlt(r, 0xCC, r.getExtentWidth(), r.getExtentHeight());
    }

    public void visit(StretchDIBitsRecord r) throws InterruptedException {
        drawBlt(r, r.getRecordType(), r.getExtentWidth(), r.getExtentHeight());
    }

    /** The bitmap is blended with the constant alpha of the record. */
    public void visit(AlphaBlendRecord r) throws InterruptedException {
        CComposite saved = graphics.getComposite();
        // The record's alpha is clamped to 0..1 and applied as source-over for this bitmap only;
        // the previous composite is restored after.
        graphics.setComposite(Graphics2DFactory.createAlphaComposite(CAlphaComposite.SRC_OVER,
            Math.max(0.0F, Math.min(1.0F, r.getAlpha()))));
        drawBlt(r, 0xCC, r.getExtentWidth(), r.getExtentHeight());
        graphics.setComposite(saved);
    }

    /** The transparent colour was keyed out when the bitmap was read. */
    public void visit(TransparentBltRecord r) throws InterruptedException {
        drawBlt(r, 0xCC, r.getExtentWidth(), r.getExtentHeight());
    }

    //================================================================
    // Records: clipping
    //================================================================

    public void visit(OffsetClipRgnRecord r) throws InterruptedException {
        PAN_Shape clip = context.getClipShape();
        if (clip != null) {
            // transformRelative converts the offset into device units, and the clip shape is moved
            // in place; that is why SaveDC keeps its own copy of the clip. With no clip there is
            // nothing to move.
            PAN_CtlPoint d = logicalToDevice().transformRelative(r.getOffset(), null);
            clip.translate(d.x, d.y);
            applyClip();
        }
    }

    /** The meta region is the clip as it stands, which stays in force. */
    public void visit(SetMetaRgnRecord r) throws InterruptedException {
    }

    public void visit(ExcludeClipRectRecord r) throws InterruptedException {
        // The rectangle is converted to device units because clips are kept in device units.
        combineClip(RGN_DIFF, logicalToDevice().transform(r.getClipRect(), null));
    }

    public void visit(IntersectClipRectRecord r) throws InterruptedException {
        combineClip(RGN_AND, logicalToDevice().transform(r.getClipRect(), null));
    }

    public void visit(SelectClipPathRecord r) throws InterruptedException {
        // The builder's path is cloned before it is moved into device units, so the builder's own
        // path stays in logical coordinates. The path is used up after this.
        CGeneralPath path = pathBuilder.getPath().clone();
        path.transform(logicalToDevice());
        combineClip(r.getMode(), path);
        pathBuilder.resetPath();
    }

    public void visit(ExtSelectClipRgnRecord r) throws InterruptedException {
        RegionAttributes region = r.getRegion();
        // Region data is already in device units. A missing region passes null, so RGN_COPY
        // removes the clip and the other modes keep it.
        combineClip(r.getMode(), region == null ? null : region.getShape());
    }

    //================================================================
    // Records: lines and shapes
    //================================================================

    public void visit(PolyBezierRecord r) throws InterruptedException {
        if (!inPath) {
            // Outside a path the record's ready-made path is stroked only, never filled.
            drawPath(r.getPath(), false);
        }
    }

    public void visit(PolygonRecord r) throws InterruptedException {
        if (inPath) {
            pathBuilder.visit(r);
        } else {
            drawPolygon(r.getPoints(), true);
        }
    }

    public void visit(PolylineRecord r) throws InterruptedException {
        if (inPath) {
            pathBuilder.visit(r);
        } else {
            drawPolygon(r.getPoints(), false);
        }
    }

    public void visit(PolyBezierToRecord r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), false);
        }
        // The current position moves to the path's last point whether or not anything was drawn.
        setPathEnd(r.getPath());
    }

    public void visit(PolylineToRecord r) throws InterruptedException {
        if (inPath) {
            pathBuilder.visit(r);
        } else {
            drawPolygon(r.getPoints(), false);
        }
        // The position moves to the last point in both cases, since later records ending in To
        // start from it.
        setPositionToLast(r.getPoints());
    }

    public void visit(PolyPolylineRecord r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), false);
        }
    }

    public void visit(PolyPolygonRecord r) throws InterruptedException {
        if (!inPath) {
            // Closed polygons are filled with the brush and outlined with the pen.
            drawPath(r.getPath(), true);
        }
    }

    public void visit(SetPixelVRecord r) throws InterruptedException {
        if (!inPath) {
            // The pixel is drawn in the record's own colour, and the previous graphics colour is
            // put back after.
            Color old = graphics.getColor();
            applyColor(r.getColor());
            graphics.drawPoint(r.getPoint().x, r.getPoint().y);
            graphics.setColor(old);
        }
    }

    /**
     * A line from the current position to the start of the arc, then the arc; the position moves
     * to the end of the arc.
     */
    public void visit(AngleArcRecord r) throws InterruptedException {
        PAN_CtlPoint c = r.getCenter();
        double radius = r.getRadius();
        double start = r.getStartAngle();
        double sweep = r.getSweepAngle();
        double a0 = Math.toRadians(start);
        double a1 = Math.toRadians(start + sweep);
        // Points are computed with y negated because logical y points down: centre (0, 0), radius
        // 10 and start angle 90 give a start point of (0, -10).
        PAN_CtlPoint p0 = new PAN_CtlPoint(c.x + radius * Math.cos(a0), c.y - radius * Math.sin(a0));
        PAN_CtlPoint p1 = new PAN_CtlPoint(c.x + radius * Math.cos(a1), c.y - radius * Math.sin(a1));
        if (!inPath && isPenVisible()) {
            applyPen();
            graphics.drawLine(context.getPosition(), p0);
            // logical y points down, so the positive (counter-clockwise) angles of GDI are
            // negative angles of the arc
            scratchArc.setArc(c.x, c.y, 2 * radius, 2 * radius, -start, -sweep, PAN_Arc.OPEN);
            graphics.draw(scratchArc);
        }
        // The position moves to the arc end even inside a path or with an invisible pen.
        setPosition(p1);
    }

    public void visit(EllipseRecord r) throws InterruptedException {
        if (!inPath) {
            // A full 360-degree arc closed as a chord gives the ellipse in the record's bounds,
            // and the brush fills it.
            scratchArc.setArc(r.getBounds(), 0.0, 360.0, PAN_Arc.CHORD);
            drawShape(scratchArc, true);
        }
    }

    public void visit(RectangleRecord r) throws InterruptedException {
        if (!inPath) {
            scratchRect.setRectangle(r.getBounds());
            drawShape(scratchRect, true);
        }
    }

    public void visit(RoundRectRecord r) throws InterruptedException {
        if (!inPath) {
            scratchRoundRect.setRoundRectangle(r.getRoundRect());
            drawShape(scratchRoundRect, true);
        }
    }

    /** Sets the arc of an arc record: from the start radial to the end radial. */
    private PAN_Arc arcOf(ArcRecord r, int type) {
        // The bounds fix the ellipse. The context's arc direction decides the angle order:
        // clockwise keeps start then end, counter-clockwise swaps them. The returned arc is
        // scratchArc, valid only until the next call.
        scratchArc.setArc(r.getBounds(), 0.0, 360.0, type);
        if (context.isArcDirectionCW()) {
            scratchArc.setAngles(r.getStartPoint(), r.getEndPoint());
        } else {
            // counter-clockwise on the screen is the negative sense in y-down coordinates
            scratchArc.setAngles(r.getEndPoint(), r.getStartPoint());
        }
        return scratchArc;
    }

    public void visit(ArcRecord r) throws InterruptedException {
        if (!inPath) {
            // Arcs are open, so only the pen draws them; chords and pies are filled as well.
            drawShape(arcOf(r, PAN_Arc.OPEN), false);
        }
    }

    public void visit(ChordRecord r) throws InterruptedException {
        if (!inPath) {
            drawShape(arcOf(r, PAN_Arc.CHORD), true);
        }
    }

    public void visit(PieRecord r) throws InterruptedException {
        if (!inPath) {
            drawShape(arcOf(r, PAN_Arc.PIE), true);
        }
    }

    public void visit(LineToRecord r) throws InterruptedException {
        // The line starts at the record's own first point, not at the context position; the
        // position then moves to the end in every case.
        PAN_CtlPoint end = r.getLine().p2;
        if (inPath) {
            pathBuilder.visit(r);
        } else if (isPenVisible()) {
            applyPen();
            graphics.drawLine(r.getLine().p1, end);
        }
        setPosition(end);
    }

    /**
     * Like ArcRecord, with a line from the current position to the start of the arc; the
     * position moves to the end of the arc.
     */
    public void visit(ArcToRecord r) throws InterruptedException {
        PAN_Arc arc = arcOf(r, PAN_Arc.OPEN);
        // The arc is flattened only to find its first and last points. The position moves to the
        // last point even when nothing is drawn, and an arc that yields no points leaves it
        // unchanged.
        PAN_CtlPolygon outline = arc.toPolygon(0.0, 2.0, null);
        if (!inPath && isPenVisible() && outline.npoints > 0) {
            applyPen();
            graphics.drawLine(context.getPosition(), outline.points[0]);
            graphics.draw(arc);
        }
        setPositionToLast(outline);
    }

    public void visit(PolyDrawRecord r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), false);
        }
        setPathEnd(r.getPath());
    }

    //================================================================
    // Records: paths and regions
    //================================================================

    public void visit(FillPathRecord r) throws InterruptedException {
        // The path is filled but never stroked, and it is dropped even when the brush is
        // invisible.
        if (isBrushVisible()) {
            CGeneralPath path = pathBuilder.getPath();
            path.setWindingRule(context.getPolyfillMode() == 2 ? 1 : 0);
            applyBrush(context.getBrush());
            graphics.fill(path);
        }
        pathBuilder.resetPath();
    }

    public void visit(StrokeAndFillPathRecord r) throws InterruptedException {
        // Stroke-and-fill and stroke go through drawPath, so the pen and brush visibility rules of
        // drawShape apply; the path is dropped afterwards.
        drawPath(pathBuilder.getPath(), true);
        pathBuilder.resetPath();
    }

    public void visit(StrokePathRecord r) throws InterruptedException {
        drawPath(pathBuilder.getPath(), false);
        pathBuilder.resetPath();
    }

    /** Draws a region (device units) with a brush, filled or framed. */
    private void drawRegion(RegionAttributes region, Brush brush, boolean frame) {
        // Nothing is drawn for an empty region, a missing or null-style brush, or R2_NOP.
        PAN_Shape shape = (region == null) ? null : region.getShape();
        if (shape == null || brush == null || !brush.isVisible() || rop2 == R2_NOP) {
            return;
        }
        Transform2D saved = graphics.getTransform();
        // Regions are in device units, so the device-to-graphics transform is used for them and
        // the drawing transform is put back after.
        graphics.setTransform(deviceToGraphics());
        applyBrush(brush);
        if (frame) {
            // A frame is one device unit wide, not the width of the selected pen.
            graphics.setStroke(Graphics2DFactory.createBasicStroke(1.0F));
            graphics.draw(shape);
        } else {
            graphics.fill(shape);
        }
        graphics.setTransform(saved);
    }

    public void visit(FillRgnRecord r) throws InterruptedException {
        // The brush comes from the record's handle, not from the selection; a handle that names no
        // brush draws nothing.
        Attribute brush = getObject(r.getBrushIndex());
        drawRegion(r.getRegion(), brush instanceof Brush ? (Brush) brush : null, false);
    }

    public void visit(FrameRgnRecord r) throws InterruptedException {
        Attribute brush = getObject(r.getBrushIndex());
        drawRegion(r.getRegion(), brush instanceof Brush ? (Brush) brush : null, true);
    }

    public void visit(PaintRgnRecord r) throws InterruptedException {
        // PaintRgn fills with the selected brush instead.
        drawRegion(r.getRegion(), context.getBrush(), false);
    }

    //================================================================
    // Records: text
    //================================================================

    public void visit(ExtTextOutARecord r) throws InterruptedException {
        drawText(r);
    }

    public void visit(ExtTextOutWRecord r) throws InterruptedException {
        // W records share drawText with A records.
        drawText(r);
    }

    //================================================================
    // Records: 16-bit point variants
    //================================================================

    public void visit(PolyBezier16Record r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), false);
        }
    }

    public void visit(Polygon16Record r) throws InterruptedException {
        if (inPath) {
            pathBuilder.visit(r);
        } else {
            drawPolygon(r.getPoints(), true);
        }
    }

    public void visit(Polyline16Record r) throws InterruptedException {
        if (inPath) {
            pathBuilder.visit(r);
        } else {
            drawPolygon(r.getPoints(), false);
        }
    }

    public void visit(PolyBezierTo16Record r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), false);
        }
        setPathEnd(r.getPath());
    }

    public void visit(PolylineTo16Record r) throws InterruptedException {
        if (inPath) {
            pathBuilder.visit(r);
        } else {
            drawPolygon(r.getPoints(), false);
        }
        setPositionToLast(r.getPoints());
    }

    public void visit(PolyPolyline16Record r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), false);
        }
    }

    public void visit(PolyPolygon16Record r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), true);
        }
    }

    public void visit(PolyDraw16Record r) throws InterruptedException {
        if (!inPath) {
            drawPath(r.getPath(), false);
        }
        setPathEnd(r.getPath());
    }

    /** Moves the current position to the last point of a path. */
    private void setPathEnd(CGeneralPath path) {
        if (path == null) {
            return;
        }
        // Each segment of type 0 to 3 updates the point from its last coordinate pair, at offset 0
        // for types 0 and 1, 2 for type 2 and 4 for type 3. Other types leave it, and an empty
        // path leaves the position unchanged.
        com.melsanor.graphics2d.CPathIterator it = path.getPathIterator(null);
        double[] c = new double[6];
        double x = context.getPosition().x;
        double y = context.getPosition().y;
        for (; !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type >= 0 && type <= 3) {
                int last = (type == 2) ? 2 : (type == 3) ? 4 : 0;
                x = c[last];
                y = c[last + 1];
            }
        }
        context.setPosition(x, y);
    }

    //================================================================
    // Records: header and others
    //================================================================

    /** Records of unknown types draw nothing. */
    public void visit(GenericRecord r) throws InterruptedException {
    }

    /**
     * The frame of the picture (0.01 mm) is turned into device units of the reference device and
     * mapped onto the view.
     */
    public void visit(HeaderRecord r) throws InterruptedException {
        PAN_Rectangle frame = r.getFrame();
        Dimension device = r.getDevice();
        Dimension mm = r.getMillimeters();
        if (frame != null && device != null && mm != null && mm.width > 0 && mm.height > 0) {
            // kx and ky are device pixels per 0.01 mm: a device 1920 pixels wide over 508 mm gives
            // 1920 / 50800, so a frame 50800 units wide becomes 1920 device units.
            double kx = device.width / (mm.width * 100.0);
            double ky = device.height / (mm.height * 100.0);
            deviceFrame.setRectangle(frame.getX() * kx, frame.getY() * ky, frame.getWidth() * kx,
                frame.getHeight() * ky);
        } else {
            // Without usable device sizes, the header bounds serve as the device frame directly.
            deviceFrame.setRectangle(r.getBounds());
        }
        // With the frame known, the view mapping is built; applyClip then resets the clip and sets
        // the drawing transform from it.
        frameKnown = true;
        computeDeviceToView();
        applyClip();
    }

    public void visit(ModifyWorldTransformRecord r) throws InterruptedException {
        // The context's world transform is changed in place.
        Transform2D world = context.getWorldTransform();
        switch (r.getMode()) {
        case MWT_IDENTITY:
            world.identity();
            break;
        case MWT_LEFTMULTIPLY: {
            // the new transform acts first, then the world transform
            Transform2D t = new Transform2D(r.getXForm());
            t.applyTransform(world);
            world.setTransform(t);
            break;
        }
        case MWT_RIGHTMULTIPLY:
            // Right multiplication applies the record's transform after the world transform, the
            // same order logicalToDevice uses.
            world.applyTransform(r.getXForm());
            break;
        default:
            world.setTransform(r.getXForm());
            break;
        }
        // The drawing transform is rebuilt after every change to the world transform.
        updateTransform();
    }

    public void visit(SetWorldTransformRecord r) throws InterruptedException {
        context.setWorldTransform(r.getXForm());
        updateTransform();
    }

    //================================================================
    // Records: objects
    //================================================================

    public void visit(CreateMonoBrushRecord r) throws InterruptedException {
        // Each create record's object is copied field by field into an instance from the pool, and
        // the copy is stored at the record's handle, replacing whatever was there.
        Brush brush = attributes.newBrush();
        brush.load(r.getBrush());
        storeObject(r.getIndex(), brush);
    }

    public void visit(CreateDibPatternBrushPtRecord r) throws InterruptedException {
        Brush brush = attributes.newBrush();
        brush.load(r.getBrush());
        storeObject(r.getIndex(), brush);
    }

    public void visit(ExtCreatePenRecord r) throws InterruptedException {
        Pen2 pen = attributes.newPen();
        pen.load(r.getPen());
        storeObject(r.getIndex(), pen);
    }

    public void visit(CreatePenRecord r) throws InterruptedException {
        Pen2 pen = attributes.newPen();
        pen.load(r.getPen());
        storeObject(r.getIndex(), pen);
    }

    public void visit(CreateBrushIndirectRecord r) throws InterruptedException {
        Brush brush = attributes.newBrush();
        brush.load(r.getBrush());
        storeObject(r.getIndex(), brush);
    }

    public void visit(CreatePaletteRecord r) throws InterruptedException {
        Palette palette = attributes.newPalette();
        palette.load(r.getPalette());
        storeObject(r.getIndex(), palette);
    }

    public void visit(ExtCreateFontIndirectWRecord r) throws InterruptedException {
        Font2 font = attributes.newFont();
        font.load(r.getFont());
        storeObject(r.getIndex(), font);
    }

    public void visit(SelectObjectRecord r) throws InterruptedException {
        selectObject(r.getObjectHandle());
    }

    public void visit(DeleteObjectRecord r) throws InterruptedException {
        int index = r.getIndex();
        // Deleting an empty or out-of-range handle does nothing; otherwise the slot is cleared and
        // the object is returned to the pool.
        if (index >= 0 && index < objects.size() && objects.get(index) != null) {
            attributes.release(objects.set(index, null));
        }
    }

    public void visit(SelectPaletteRecord r) throws InterruptedException {
        // Palettes are selected like any other object, so a stock handle with id 15 gives the
        // default palette.
        selectObject(r.getPaletteHandle());
    }

    public void visit(SetPaletteEntriesRecord r) throws InterruptedException {
        // Works on the palette named by the handle, whether selected or not; handles that name
        // other objects are ignored.
        Attribute a = getObject(r.getPaletteHandle());
        if (a instanceof Palette) {
            Palette palette = (Palette) a;
            int[] entries = r.getEntries();
            int start = r.getStartIndex();
            // Writes stop at the end of the palette's array: start 250 with 10 entries in a
            // 256-slot palette writes only 250 to 255. The palette's entry count is left as it
            // was.
            int end = Math.min(start + r.getEntryCount(), palette.getColors().length);
            for (int i = start; i < end; i++) {
                palette.setEntry(i, entries[i - start]);
            }
        }
    }

    public void visit(ResizePaletteRecord r) throws InterruptedException {
        Attribute a = getObject(r.getPaletteHandle());
        if (a instanceof Palette) {
            ((Palette) a).resize(r.getEntryCount());
        }
    }

    //================================================================
    // Records: path brackets
    //================================================================

    public void visit(BeginPathRecord r) throws InterruptedException {
        // An unused path from an earlier bracket is dropped when a new bracket opens.
        pathBuilder.resetPath();
        inPath = true;
    }

    public void visit(EndPathRecord r) throws InterruptedException {
        // The builder sees EndPath before the flag is cleared; the path is kept for the fill,
        // stroke or clip record that follows.
        pathBuilder.visit(r);
        inPath = false;
    }

    public void visit(CloseFigureRecord r) throws InterruptedException {
        // Outside a path CloseFigure has no effect.
        if (inPath) {
            pathBuilder.visit(r);
        }
    }

    //================================================================
    // Records: mapping
    //================================================================

    public void visit(SetWindowOrgExRecord r) throws InterruptedException {
        // Each mapping record stores its values in the context and rebuilds the drawing transform
        // at once.
        context.setWindowOrigin(r.getPoint().x, r.getPoint().y);
        updateTransform();
    }

    public void visit(SetViewportExtExRecord r) throws InterruptedException {
        context.setViewExtent(r.getPoint().x, r.getPoint().y);
        updateTransform();
    }

    public void visit(SetViewportOrgExRecord r) throws InterruptedException {
        context.setViewOrigin(r.getPoint().x, r.getPoint().y);
        updateTransform();
    }

    public void visit(MoveToRecord r) throws InterruptedException {
        if (inPath) {
            // Inside a path the move is passed to the builder as well; the position moves either
            // way.
            pathBuilder.visit(r);
        }
        setPosition(r.getPoint());
    }

    public void visit(ScaleViewportExtExRecord r) throws InterruptedException {
        context.setViewExtentRelative(r.getScale().x, r.getScale().y);
        updateTransform();
    }

    public void visit(SetWindowExtExRecord r) throws InterruptedException {
        context.setWindowExtent(r.getPoint().x, r.getPoint().y);
        updateTransform();
    }

    public void visit(SetMapModeRecord r) throws InterruptedException {
        context.setMapMode(r.getMode());
        updateTransform();
    }

    public void visit(ScaleWindowExtExRecord r) throws InterruptedException {
        context.setWindowExtentRelative(r.getScale().x, r.getScale().y);
        updateTransform();
    }

    //================================================================
    // Records: modes and colours
    //================================================================

    public void visit(SetRop2Record r) throws InterruptedException {
        // Only the field changes; applyColor and the visibility checks read it when the next shape
        // is drawn.
        rop2 = r.getMode();
    }

    public void visit(SetBkModeRecord r) throws InterruptedException {
        context.setBgMode(r.getMode());
    }

    public void visit(SetPolyFillModeRecord r) throws InterruptedException {
        context.setPolyfillMode(r.getMode());
    }

    public void visit(SetStretchBltModeRecord r) throws InterruptedException {
        context.setStretchBltMode(r.getMode());
    }

    public void visit(SetTextAlignRecord r) throws InterruptedException {
        context.setTextAlign(r.getAlignment());
    }

    public void visit(SetTextColorRecord r) throws InterruptedException {
        // The text and background colours feed drawText and the pattern colour of applyBrush.
        context.setTextColor(r.getColor());
    }

    public void visit(SetBkColorRecord r) throws InterruptedException {
        context.setBgColor(r.getColor());
    }

    public void visit(SetArcDirectionRecord r) throws InterruptedException {
        context.setArcDirectionCW(r.isClockwise());
    }

    public void visit(SetMiterLimitRecord r) throws InterruptedException {
        context.setMiterLimit(r.getMiterLimit());
    }

    /** Realizing maps the palette onto the device, which has all colours. */
    public void visit(RealizePaletteRecord r) throws InterruptedException {
    }

    //================================================================
    // Records: saving the context
    //================================================================

    public void visit(SaveDCRecord r) throws InterruptedException {
        // A new context takes the values of the live one and is pushed on the stack.
        EmfContext saved = new EmfContext();
        saved.copyFrom(context);
        // the clip may be changed in place, so the saved context keeps its own copy
        saved.setClipShape(context.cloneShape(context.getClipShape()));
        savedContexts.add(saved);
    }

    /**
     * Restores a saved context: a negative number counts back from the last saved, a positive
     * one is the position (from 1) in the saved list.
     */
    public void visit(RestoreDCRecord r) throws InterruptedException {
        int n = r.getSavedDc();
        // With three saved contexts, -1 gives index 2 (the last) and 1 gives index 0.
        int index = (n < 0) ? savedContexts.size() + n : n - 1;
        if (index < 0 || index >= savedContexts.size()) {
            Messages.debugMsg("EMF RestoreDC: no saved context " + n);
            return;
        }
        EmfContext saved = savedContexts.get(index);
        // The chosen context and every one saved after it are removed, so -1 pops one; with three
        // saved, RestoreDC 1 empties the stack.
        while (savedContexts.size() > index) {
            savedContexts.remove(savedContexts.size() - 1);
        }
        // The live context takes the saved values, and applyClip brings the graphics' clip and
        // transform in line with them.
        context.copyFrom(saved);
        applyClip();
    }
}
