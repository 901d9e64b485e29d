/*
 * Turns a hotspot definition's "#"-separated list of "(x,y)" vertices into one closed polygon
 * hotspot, then hit-tests and draws it. The constructor calls load, which checks the page and file
 * type, parses the points, applies the file's insertion transform and stores one group holding one
 * spot keyed by the user key. The highlighted flag records that parsing has finished, so load does
 * no further work once it is set. findHotSpot converts a client point to world coordinates and
 * tests it against that spot's polygon, and paintSpots maps the world points back to client pixels
 * to draw them.
 */
package com.melsanor.vueframe.hotspot;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

public class OutlinedHotspot extends HotSpotDefinition {
    /**
     * Keys looked up in the definition table handed to the constructor.
     */
    static final String polygonKey      = "DEFINITION_POLYGON",
                        userKey         = "DEFINITION_USER_KEY";
    /**
     * Counts only the vertices that are given; load appends the closing vertex on top of these.
     */
    static final int minPolygonPoints   = 3;

    public OutlinedHotspot(HotSpotManager hotSpotManager, String hotSpotKey, Hashtable hotSpotDefinition) {
        super(hotSpotManager, hotSpotKey, hotSpotDefinition);
        // When load returns early because the page is not current or no file info exists, it
        // leaves highlighted unset, so a later load call can still parse the definition.
        load();
    }

    public String getUserKey() {
        String key = getDefinition(userKey);
        // A missing key becomes an empty string, so the group name and spot key built in load are
        // never null.
        return key == null ? "" : key;
    }

    public String getPolygonDefinition() {
        return getDefinition(polygonKey);
    }

    private boolean isNonStandardFileType()
    {
    	// True only for file type codes 5, 4 and 6, which isSupported treats as having no polygon
    	// hotspots.
    	int vueFileType = getBean().getFileType();
    	if ( vueFileType == 5 
    			|| vueFileType == 4 
    			|| vueFileType == 6 )
    		return true;
    	return false;
    }
    
    /**
     * Checked by load, findHotSpot and paintSpots, so an unsupported page never parses, hit-tests
     * or draws the polygon.
     */
    boolean isSupported() {
    	// hotspots are not supported for 3D pages
    	if (getBean().is3dPage() || isNonStandardFileType())
    		return false;
    	return true;
    }

    @Override
    String getType() {
        return "DEFINITION_TYPE_POLYGON";
    }

    // return HotSpot if a certain point is within a bounding polygon
    @Override
    public HotSpot findHotSpot(Point point, Map uiContext) {
        if (!isSupported()) {
            return null;
        }
        // load adds exactly one group with one spot, so only spot 0 of group 0 is tested.
        if (getSpotCount() > 0) {
            PAN_CtlPoint worldPoint = new PAN_CtlPoint(point);
            // The point is converted in place, because the stored bounding points are in world
            // coordinates.
            getBean().clientToWorld(worldPoint);
            HotSpot hold = getGroup(0).getSpot(0);

            PAN_CtlPoint boundingPoints[] = hold.getBoundingPoints();
            PAN_CtlPolygon polygon = new PAN_CtlPolygon(boundingPoints, boundingPoints.length);
            if (polygon.contains(worldPoint)) {
                return hold;
            }
        }

        return null;
    }

    /**
     * Changes the points in place, and only for file info of type 2. Each point is scaled by the
     * insertion scale and then translated by its offset, which is skipped when either scale
     * component is 0. When the insertion units code is 0 and both dpi components are positive, the
     * point is also scaled by the dpi.
     */
    private void applyInsertion(PAN_CtlPoint points[]) {
        PAN_CtlFileInfo fileInfo = getBean().getFileInfo();
        if ((fileInfo == null) || (fileInfo.getType() != 2)) {
            return;
        }

        PAN_CtlPoint scale = fileInfo.getInsertion().scale;
        PAN_CtlPoint offset = fileInfo.getInsertion().offset;

        for(int i = 0; i < points.length; i++) {
            PAN_CtlPoint pt = points[i];

            if ((scale.x != 0.0) && (scale.y != 0.0)) {
                pt.scale(scale).translate(offset);
            }

            if (fileInfo.getInsertion().units == 0) {
                PAN_CtlPoint dpi = fileInfo.getInsertion().dpi;
                if ((dpi != null) && (dpi.x > 0.0) && (dpi.y > 0.0)) {
                    pt.scale(dpi.x, dpi.y);
                }
            }
        }
    }

    @Override
    void load() {
        // Exits when the definition is disabled, already parsed or not supported on this page.
        if (!isVisible() || isHighlighted() || !isSupported()) {
            // hotspot definition is disabled, already parsed or not applicable
            return;
        }

        String strPolygon = getPolygonDefinition();

        if (strPolygon == null) {
            Messages.error("Invalid hotspot data: " + polygonKey + " not found.");
            // Hiding the definition makes every later load return at the first check, so the error
            // is reported once.
            setVisible(false);
            return;
        }

        // Returns without changing visibility, so the definition is parsed when its page becomes
        // current.
        if (!isOnCurrentPage()) {
        	return;
        }

        PAN_CtlFileInfo fileInfo = getBean().getFileInfo();
        if (fileInfo == null) {
        	return;
        }

        try {
            // Every failed parse below returns while the definition is hidden, and only a complete
            // parse makes it visible again.
            setVisible(false);
            // For example, "(0,0)#(10,0)#(10,5)" yields 3 tokens, and the points array gets 4
            // entries, the last a copy of (0,0).
            StringTokenizer stPolygon = new StringTokenizer(strPolygon.trim(), "#");
            int count = stPolygon.countTokens();
            if (count < minPolygonPoints) {
                Messages.error("Invalid polygon hotspot data: Need at least three valid points in polygon definition.");
                return;
            }

            // points and closing point
            PAN_CtlPoint points[] = new PAN_CtlPoint[count + 1];

            for (int i = 0; i < count; i++) {
                String token = stPolygon.nextToken().trim();
                // Parentheses become spaces before splitting on the comma, so "(1.5, 2)" gives "
                // 1.5 " and " 2 ", which are trimmed below. "(1,2,3)" gives three parts and is
                // rejected.
                String coord[] = token.replace('(', ' ').replace(')', ' ').split(",");
                if (!token.startsWith("(") || !token.endsWith(")") || (coord.length != 2)) {
                    Messages.error("Invalid polygon hotspot data: Wrong format, point should be provided as (x,y).");
                    return;
                }
                // A part that is not a number makes Double.valueOf throw NumberFormatException,
                // which is caught below while the definition is still hidden.
                points[i] = new PAN_CtlPoint(
                    Double.valueOf(coord[0].trim()).doubleValue(),
                    Double.valueOf(coord[1].trim()).doubleValue()
                    );
            }

            // The closing vertex is a separate object rather than the same reference, so
            // applyInsertion, which changes every array entry, transforms the first vertex only
            // once.
            points[points.length - 1] = new PAN_CtlPoint(points[0]);
            applyInsertion(points);

            String userKey = getUserKey();
            addGroup(new HotSpotGroup(userKey, new HotSpot(getName(), userKey, getTooltip(), points)));
            setVisible(true);
            // Marks the parse as done, which both stops reparsing in load and lets paintSpots
            // draw.
            setHighlighted(true);
        }
        catch(NumberFormatException e) {
            Messages.error("Invalid polygon hotspot data: Wrong number format.");
        }
    }

    @Override
    void paintSpots(Graphics g, String key, Color color, boolean solid) {
        if (!isVisible() || !isHighlighted() || getSpotCount() == 0 || !isSupported()) {
            return;
        }

        // The key must equal the user key, because load names the single group after it.
        HotSpotGroup group = findGroup(key);
        if (group == null) {
            return;
        }

        HotSpot hotSpot = group.getSpot(0);
        if (hotSpot == null) {
            return;
        }

        // user defined color has priority over the hotspot's own one
        Color highlightColor = (color != null) ? color : hotSpot.getHighlightColor();
        if (highlightColor == null) {
            return;
        }
        g.setColor(highlightColor);

        PAN_CtlPoint boundingPoints[] = hotSpot.getBoundingPoints();
        // Sized to include the closing vertex, so the drawn outline returns to its start.
        int x[] = new int[boundingPoints.length];
        int y[] = new int[boundingPoints.length];
        PAN_CtlPoint point = new PAN_CtlPoint();
        for (int i = 0; (boundingPoints != null) && i < boundingPoints.length; i++) {
            point.setPoint(boundingPoints[i]);
            getBean().worldToClient(point);
            // Rounded to the nearest pixel, because Graphics takes integer coordinates.
            x[i] = (int) Math.round(point.x);
            y[i] = (int) Math.round(point.y);
        }

        if (highlightColor == null) {
            return;
        }

        // The fill depends on solid, but the outline is always drawn.
        if (solid) {
            g.fillPolygon(x, y, boundingPoints.length);
        }
        // Setting the alpha byte to 0xff makes the outline fully opaque even when the highlight
        // colour is translucent. The translucent colour is restored afterwards for the caller.
        g.setColor(new Color(highlightColor.getRGB() | 0xff000000));
        g.drawPolygon(x, y, boundingPoints.length);
        g.setColor(highlightColor);
    }
}
