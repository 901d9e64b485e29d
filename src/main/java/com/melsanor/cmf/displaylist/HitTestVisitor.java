package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.model.Glyph;
import com.melsanor.cmf.records.ArrowLine;
import com.melsanor.cmf.records.BeginEntityRecord;
import com.melsanor.cmf.records.ClipRectRecord;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.EllipseRecord;
import com.melsanor.cmf.records.EllipticArcRecord;
import com.melsanor.cmf.records.ImageDataRecord;
import com.melsanor.cmf.records.ImageRecord;
import com.melsanor.cmf.records.IntPairSubRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MatrixRecord;
import com.melsanor.cmf.records.ObjectStyleRecord;
import com.melsanor.cmf.records.OverlayObjectRecord;
import com.melsanor.cmf.records.PathRecord;
import com.melsanor.cmf.records.PointsRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.PopBlockRecord;
import com.melsanor.cmf.records.PushBlockRecord;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.cmf.records.RectRecord;
import com.melsanor.cmf.records.SetHandleRecord;
import com.melsanor.cmf.records.ShortIndexRecord;
import com.melsanor.cmf.records.ShortOpRecord;
import com.melsanor.cmf.records.SymbolsRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextStringRecord;
import com.melsanor.cmf.records.TrueTypeTextRecord;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;

import java.io.IOException;

/**
 * A record visitor that hit tests text records against a point.
 *
 */
class HitTestVisitor implements RecordVisitor {
    
    /**
     * DisplayCache for looking up glyphs.
     */
    private DisplayCache glyphs;

    /**
     * Scratch point. 
     */
    private PAN_CtlPoint scratchPoint = null;

    /**
     * Scratch point. 
     */
    private PAN_CtlPoint tempPoint = null;

    /**
     * Scratch rect.
     */
    private PAN_Rectangle scratchRect = null;

    /**
     * Scratch rect. 
     */
    private PAN_Rectangle boundsRect = null;

    /**
     * Reusable polygon. 
     */
    private PAN_CtlPolygon polygonCache = null;

    /**
     * Reusable transform. 
     */
    private Transform2D transform = null;

    /**
     * Reusable path. 
     */
    private CGeneralPath path = null;

    /**
     * Point to hit test. 
     */
    private PAN_CtlPoint hitPoint = new PAN_CtlPoint();

    /**
     * Index of the hit item.
     */
    private int hitIndex = -1;

    /**
     * The maximum distance allowed. If no item at hitPoint within
     * this distance, the index is -1.
     */
    private double maxDistance = Double.MAX_VALUE;

    /**
     * Result indicating how far away the hit item is.
     */
    private double bestDistance = Double.MAX_VALUE;

    /**
     * Result indicating whether the hit point lies in the halved polygon
     * of the hit item.
     */
    private boolean hitInside = true;

    /**
     * Whether the text is flipped. 
     */
    private boolean flipped = false;

    /**
     * Create a new HitTestVisitor.
     *
     * @param g the DisplayCache for looking up glyphs.
     */
    HitTestVisitor(final DisplayCache g) {
        this.glyphs = g;
    }

    /**
     * Hit test a text record.
     *
     * @param text TextRecord to hit test.
     */
    @Override
    public void visit(final TextRecord text) throws IOException, InterruptedException {
        // The results are reset for each record, so a visitor reports only the last record it
        // accepted.
        hitIndex = -1;  
        bestDistance = Double.MAX_VALUE;

        int font = text.getFontIndex();
        int nchars = text.getLength();
        char[] text1 = text.getChars();

        int flipx = 1, flipy = 1;

        // Get the text characteristics.
        Transform2D xf = getTransform();
        double skx = 0.0, tmpang = text.getItalicAngle();
        if (tmpang != 0.0) {
            skx = Math.tan(tmpang);
        }
        double width = text.getHeight() * text.getWidthFactor();

        PAN_CtlPoint loc = text.getOrigin();
        double height = text.getHeight();

        PAN_CtlPoint[] posn = text.getInsertionPoints();
        for (int i = 0; i < nchars; i++) {
            // If a glyph is missing, it won't count in the hit test.
            Glyph gl = getGlyphs().getTransformInfo(0, font, text1[i]);
            if (gl != null) {
                // Map the character path to device coordinates.
                CGeneralPath p = toPath(gl);
                if (p != null) {
                    PAN_Rectangle br = p.getBounds();
                    if (br != null && !br.isEmpty()) {
                        // The transform is rebuilt from identity for every character, because the
                        // scale, shear and translate calls accumulate on the shared instance.
                        xf.identity();
                        xf.scale(width * flipx, height * flipy);
                        if (skx != 0.0) {
                            xf.shear(skx, 0.0);
                        }
                        // The record decides whether its own transform applies before or after the
                        // per-character translation. Swapping the branches moves glyphs whenever
                        // that transform is not a pure translation.
                        if (text.hasOffsetAfterTransform()) {
                            xf.applyTransform(text.getTransform());
                            xf.translate(loc.x + posn[i].x, loc.y + posn[i].y);
                        } else {
                            xf.translate(loc.x + posn[i].x, loc.y + posn[i].y);
                            xf.applyTransform(text.getTransform());
                        }
                        // Only the glyph's bounding box is hit-tested, not its outline. Passing
                        // null gives a fresh polygon for each character, so halveEdges can change
                        // it without affecting the next character.
                        PAN_CtlPolygon pp = br.to2DPolygon(null);
                        for (int pii = 0; pii < pp.npoints; pii++) {
                            xf.transform(pp.points[pii], pp.points[pii]);
                        }
                        // A point inside a box ends the search at once with distance 0. Later
                        // characters are not checked, so when boxes overlap the lower index wins.
                        if (pp.contains(hitPoint.getX(), hitPoint.getY())) {
                            hitIndex = i;
                            bestDistance = 0;
                            hitInside = halveEdges(text.isVertical(), pp).contains(hitPoint.getX(), hitPoint.getY());
                            return;
                        } else {
                            // The distance is squared, because distanceToPolygon returns a squared
                            // value. maxDistance must therefore also be given as a squared
                            // distance.
                            double dd = distanceToPolygon(pp, hitPoint.getX(), hitPoint.getY());
                            // A strict less-than keeps the earlier character when two distances
                            // tie.
                            if ((dd < maxDistance) && (dd < bestDistance)) {
                                bestDistance = dd;
                                hitIndex = i;
                                // hitInside is true when the halved box is at least as close as
                                // the full box. That marks which half of the character the point
                                // lies nearer to. This changes pp in place, which is safe only
                                // because pp is not used again.
                                hitInside = (distanceToPolygon(halveEdges(text.isVertical(), pp), hitPoint.getX(), hitPoint.getY()) <= dd);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Test a TrueTypeTextRecord.
     *
     * @param text TrueTypeTextRecord to test.
     */
    @Override
    public void visit(final TrueTypeTextRecord text) throws IOException, InterruptedException {
        hitIndex = -1;  
        bestDistance = Double.MAX_VALUE;

        PAN_CtlPoint position = getTempPoint();
        position.setPoint(text.getPosition());
        int font = text.getFontIndex();
        int nchars = text.getLength();
        char[] chars = text.getChars();
        double[] kerns = text.getAdvances();

        double height = text.getHeight();
        double width = text.getWidth();
        double size = text.getWidth();
        // The angle is read in tenths of a degree, and integer division drops the fraction. For
        // example, 455 becomes 45 degrees.
        int angle = text.getAngleTenths()/10;
        double cos = Math.cos(angle*Math.PI/180);
        double sin = Math.sin(angle*Math.PI/180);

        int flipx = 1, flipy = 1;
        if (text.isFlippedX()) {
            flipx = -1;
        }
        if (text.isFlippedY()) {
            flipy = -1;
        }

        // Walk through the characters, first adjusting the start
        // position for the style bits.
        PAN_CtlPoint start = getScratchPoint();
        start.setPoint(0,0);
        short style = text.getAlignment();
        // Bits 0x2 and 0x4 set together shift the start back by half the size along the baseline,
        // giving centred text. Bit 0x2 alone shifts it back by the full size, giving right-aligned
        // text. The flipy factor multiplies the baseline shift here, not flipx.
        if ((style & 0x6) == 0x6) {
            position.x = position.x - flipy * size/2 * cos;
            position.y = position.y - flipx * size/2 * sin;
        } else if ((style & 0x2) == 0x2) {
            position.x = position.x - flipy * size * cos; 
            position.y = position.y - flipx * size * sin; 
        }
        // When bits 0x8 and 0x10 are both set, the baseline is left where it is. Bit 0x8 alone
        // moves the start up by the upper offset, perpendicular to the baseline. Otherwise the
        // start moves down by the lower offset.
        if ((style & 0x18) != 0x18) {
            if ((style & 0x8) == 0x8) {
                position.x = position.x - flipx * text.getAscentOffset() * sin;
                position.y = position.y + flipy * text.getAscentOffset() * cos;
            } else {
                position.x = position.x + flipx * text.getDescentOffset() * sin;
                position.y = position.y - flipy * text.getDescentOffset() * cos;
            }
        }

        Transform2D xf = getTransform();
        for (int i = 0; i < nchars; i++) {
            // Grab each character, process it, and update the
            // location for placement of the next character.
            // If a glyph is missing, well, it won't count in the hit test.
            double dx = kerns[i];
 
            double ox = start.x;
            double oy = start.y;
            // The previous origin (ox, oy) places this glyph. Start is advanced before the glyph
            // lookup, so a missing glyph or an empty glyph still moves the next character along.
            start.translate(flipx * dx, 0.0);
                    
            int code = chars[i];
            int firstIndex = i;
            // A zero advance on the next character joins both into a two-byte code.
            if (i != nchars - 1) {
                if (kerns[i+1] == 0.0) {
                    code = ((code & 0xff) << 8) | ((int)chars[i+1]) & 0xff;
                    // hitIndex then reports the first char of the pair. Its advance was already
                    // added to start, and the skipped char's zero advance adds nothing.
                    i += 1;
                }
            }
            Glyph gl = getGlyphs().getTransformInfo(1, font, code);
            if (gl != null) {
                // Map the character path to device coordinates.
                CGeneralPath p = toPath(gl);
                if (p != null) {
                    PAN_Rectangle br = p.getBounds();
                    if (br == null || br.getWidth() <= 0 || br.getHeight() <= 0) {
                        continue;
                    }
                    PAN_CtlPolygon pp = br.to2DPolygon(null);
                    xf.identity();
                    // The glyph is placed in two passes. The first pass scales it and offsets it
                    // along the unrotated baseline. The second pass rotates the baseline about the
                    // origin and moves it to the adjusted position. If the two passes are merged,
                    // the rotation has to apply after the offset.
                    xf.scale(flipx * height * (gl.getHeight() / gl.getWidth()), flipy * height);
                    xf.translate(ox, oy);
                    xf.transform(pp, pp);
                    xf.identity();
                    xf.rotate(angle * Math.PI/180);
                    xf.translate(position);
                    xf.transform(pp, pp);
                    if (pp.contains(hitPoint.getX(), hitPoint.getY())) {
                        hitIndex = firstIndex;
                        bestDistance = 0;
                        hitInside = halveEdges(false, pp).contains(hitPoint.getX(), hitPoint.getY());
                        return;
                    } else { 
                        double dd = distanceToPolygon(pp, hitPoint.getX(), hitPoint.getY());
                        if ((dd < maxDistance) && (dd < bestDistance)) {
                            bestDistance = dd;
                            hitIndex = firstIndex;
                            hitInside = (distanceToPolygon(halveEdges(false, pp), hitPoint.getX(), hitPoint.getY()) <= dd);
                        }
                    }
                }
            }
        }
    }

    /**
     * Test a TextStringRecord.
     *
     * @param text TextStringRecord to test.
     */
    @Override
    public void visit(final TextStringRecord text) throws IOException, InterruptedException {
        hitIndex = -1;  
        bestDistance = Double.MAX_VALUE;

        PAN_CtlPoint loc = text.getPosition();
        PAN_Rectangle r = getScratchRect();
        r.setFrame(loc.x, loc.y, text.getWidth(), text.getHeight());
        // The whole string is tested as a single rectangle. The hit index can only be the first or
        // last character, chosen by the flipped flag.
        PAN_CtlPolygon p = r.to2DPolygon(obtainPolygon(4));

        HMatrix m = text.getMatrix();
        if (m != null) {
            Transform2D xf = getTransform();
            xf.setTransform(m);
            xf.transform(p, p);
        } else if (text.getRotation() != 0) {
            Transform2D xf = getTransform();
            xf.identity();
            xf.translate(-loc.x, -loc.y);
            xf.rotate(text.getRotation());
            xf.translate(loc.x, loc.y);
            xf.transform(p, p);
        }
        if (p.contains(hitPoint.getX(), hitPoint.getY())) {
            // If the char count is 0 and flipped is set, this yields -1, the same value that means
            // no hit.
            hitIndex = isFlipped() ? text.getLength() - 1 : 0;
            bestDistance = 0;
            hitInside = halveEdges(false, p).contains(hitPoint.getX(), hitPoint.getY());
        } else {
            double dd = distanceToPolygon(p, hitPoint.getX(), hitPoint.getY());
            if ((dd < maxDistance) && (dd < bestDistance)) {
                hitIndex = isFlipped() ? text.getLength() - 1 : 0;
                bestDistance = dd;
                hitInside = (distanceToPolygon(halveEdges(false, p), hitPoint.getX(), hitPoint.getY()) <= dd);
            }
        }
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final LineRecord line) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final ArrowLine arrow) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final PolygonRecord2 polygon2) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final PolygonRecord polygon) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final RectRecord rect) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final EllipticArcRecord ellipticArc) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final EllipseRecord ellipse) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final ImageRecord image) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final ClipRectRecord clipRect) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final MatrixRecord matrix) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final ObjectStyleRecord objectStyle) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final PolyPolygonRecord polyPolygon) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final PointsRecord points) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final SymbolsRecord symbols) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final ShortOpRecord shortOp) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final ShortIndexRecord shortIndex) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final BeginEntityRecord beginEntity) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final IntPairSubRecord intPair) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final PushBlockRecord pushBlock) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final PopBlockRecord popBlock) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final CompressedDibRecord dib) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final SetHandleRecord text) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final OverlayObjectRecord overlayObject) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final PathRecord path) throws IOException, InterruptedException {
    }

    /**
     * Not implemented.
     */
    @Override
    public void visit(final ImageDataRecord imageData) throws IOException, InterruptedException {
    }

    /**
     * Get the DisplayCache for looking up glyphs.
     *
     * @return the DisplayCache for looking up glyphs.
     */
    private DisplayCache getGlyphs() {
        return glyphs;
    }

    /**
     * Get or create a reusable transform.
     *
     * @return the reusable Transform2D.
     */
    private Transform2D getTransform() {
        if (transform == null) {
            transform = new Transform2D();
        }
        return transform;
    }

    /**
     * Get or create a reusable generalPath for glyph paths. An existing
     * path is reused whatever type is requested.
     *
     * @param type the type of a newly created path.
     * @return the reusable CGeneralPath.
     */
    private CGeneralPath createPath(final int type) {    
        // One path object is shared by every glyph. Its type is fixed by the first glyph
        // converted, so later requests for another type still get that first path.
        if (path == null) {
            path = Graphics2DFactory.createGeneralPath(type);
        }
        return path;  
    }
    
    /**
     * Create a path for a glyph, using a reusable path.
     *
     * @param g the glyph to get the path of.
     * @return the glyph's path.
     */
    private CGeneralPath toPath(final Glyph g) {
        // The returned path may be the shared instance. Its bounds must be read before the next
        // toPath call overwrites it.
        return g.toPath(createPath(g.getCharCode()));
    }

    /**
     * Calculate the squared distance to a polygon from a point. The points
     * are not connected from last to first, so this treats the polygon
     * as a line string.
     *
     * @param r the polygon
     * @param v x
     * @param h y
     * @return the squared distance from the point to the polygon.
     */
    private double distanceToPolygon(final PAN_CtlPolygon r, final double v, final double h) {
        double ans = Double.MAX_VALUE;
        PAN_CtlPoint[] pt = r.points;
        // The closing edge from the last point back to the first is never measured. For a
        // four-point box, only three of its four sides count. Fewer than two points give
        // Double.MAX_VALUE.
        for (int i = 0; i < r.npoints - 1; i++) {
            ans = Math.min(ans, 
                    PAN_Line.ptSegDistSq(pt[i].x, pt[i].y, pt[i+1].x, pt[i+1].y, v, h));
        }
        return ans;
    }

    /**
     * Get or create a reusable PAN_CtlPoint to use for scratch use.
     *
     * @return a PAN_CtlPoint to use for scratch use.
     */
    private PAN_CtlPoint getScratchPoint() {
        if (scratchPoint == null) {
            scratchPoint = new PAN_CtlPoint();
        }
        return scratchPoint;
    }

    /**
     * Get or create a reusable PAN_CtlPoint to use for scratch use.
     *
     * @return a PAN_CtlPoint to use for scratch use.
     */
    private PAN_CtlPoint getTempPoint() {
        if (tempPoint == null) {
            tempPoint = new PAN_CtlPoint();
        }
        return tempPoint;
    }

    /**
     * Get or create a reusable PAN_Rectangle to use for scratch use.
     *
     * @return a PAN_Rectangle to use for scratch use.
     */
    private PAN_Rectangle getScratchRect() {
        if (scratchRect == null) {
            scratchRect = new PAN_Rectangle();
        }
        return scratchRect;
    }

    /**
     * Get or create a reusable PAN_Rectangle to use for scratch use.
     *
     * @return a PAN_Rectangle to use for scratch use.
     */
    private PAN_Rectangle getBoundsRect() {
        if (boundsRect == null) {
            boundsRect = new PAN_Rectangle();
        }
        return boundsRect;
    }
    
    /**
     * Get or create a reusable PAN_CtlPolygon with the specified maximum
     * number of points to use for scratch use.
     *
     * @param mp the maximum number of points.
     * @return a PAN_CtlPolygon to use for scratch use.
     */
    private PAN_CtlPolygon obtainPolygon(final int mp) {
        // The single cached polygon is handed out again on each call. Any earlier result from this
        // method is overwritten.
        if (polygonCache == null) {
            polygonCache = new PAN_CtlPolygon(mp);
        } else {
            polygonCache.reset(mp);
        }
        return polygonCache;
    }

    /**
     * Shrink a four-point polygon in place to one of its halves: the half
     * next to points 2 and 3 when vertical, else the half next to points
     * 0 and 3.
     *
     * @param fullVertical true to halve the polygon vertically
     * @param poly the polygon to be halved
     * @return halved polygon
     */
    private PAN_CtlPolygon halveEdges(final boolean fullVertical, final PAN_CtlPolygon poly) {
        // Each edge midpoint is written back into the points, so the caller's polygon is changed.
        // For example, vertical halving with y values 0 and 10 on points 0 and 3 moves point 0 to
        // y = 5. Polygons with three or fewer points are returned unchanged.
        if (poly.npoints > 3) { // Assume a four-point polygon
            PAN_CtlPoint[] pts = poly.points;
            if (fullVertical) {
                pts[0].y = (pts[0].y + pts[3].y) * 0.5;
                pts[1].y = (pts[1].y + pts[2].y) * 0.5;
            } else {
                pts[1].x = (pts[1].x + pts[0].x) * 0.5;
                pts[2].x = (pts[2].x + pts[3].x) * 0.5;
            }
        }
        return poly;
    }

    /**
     * Set whether the text is flipped.
     *
     * @param flipped true if the text shows up as if it's printed from right to left.
     */
    void setFlipped(final boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Get if the text shows up as if it's printed from right to left.
     *
     * @return true if the text shows up as if it's printed from right to left.
     */
    boolean isFlipped() {
        return flipped;
    }

    /**
     * Set the point to test.
     *
     * @param p the point to test.
     */
    void setHitPoint(final PAN_CtlPoint p) {
        // The coordinates are copied into hitPoint, so later changes to p do not affect the test.
        hitPoint.setPoint(p);
    }

    /**
     * Get the point to test.
     *
     * @return the point to test.
     */
    PAN_CtlPoint getHitPoint() {
        // A copy is returned, so callers cannot move the point this visitor tests against.
        return new PAN_CtlPoint(hitPoint);
    }

    /**
     * Set the maximum distance to return found items.
     *
     * @param maxDistance the maximum distance to return found items.
     */
    void setMaxDistance(final double maxDistance) {
        // This is compared against squared distances, so the caller must pass the square of the
        // wanted radius.
        this.maxDistance = maxDistance;
    }

    /**
     * Get the hit index.
     *
     * @return the hit index.
     */
    int getHitIndex() {
        return hitIndex;
    }

    /**
     * Get the best distance.
     *
     * @return the best distance.
     */
    double getBestDistance() {
        return bestDistance;
    }
    
    /**
     * Get hit inside.
     *
     * @return hit inside.
     */
    boolean isHitInside() {
        return hitInside;
    }
}

// End of HitTestVisitor.java
