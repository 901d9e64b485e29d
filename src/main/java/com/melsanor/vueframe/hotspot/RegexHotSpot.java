package com.melsanor.vueframe.hotspot;

import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/** A RegexHotSpot is a subclass of HotSpotDefinition
 * that provides Text type HotSpots, defined
 * by regular expressions.
 */
class RegexHotSpot extends HotSpotDefinition {

    static final String REGEX_KEY                  = "DEFINITION_REGEX"; //$NON-NLS-1$
    static final String SCALE_KEY                  = "DEFINITION_SCALE"; //$NON-NLS-1$
    static final double BASELINE_GAP_RATIO         = 0.25;
    static final double BASELINE_DEVIATION_ANGLE   = 15.0;
    static final double DEFAULT_ADVANCE_GAP        = 3.0;


    /**
     * @param manager the hotspot manager
     * @param name the name
     * @param props the props
     */
    public RegexHotSpot(HotSpotManager manager, String name, Hashtable props) {
        super(manager, name, props);
    }

    /**
     * Get the regular expression of this definition.
     * @return java.lang.String
     */
    public String getDefinitions() {
        return getDefinition(REGEX_KEY);
    }

    /**
     * Get the MatchCase.
     * @return boolean MatchCase
     */
    @Override
    public boolean isCaseSensitive() {
        return Boolean.valueOf(getDefinition("DEFINITION_MATCHCASE")).booleanValue(); //$NON-NLS-1$
    }

    /**
     * Get the scale factor of the search text
     * @return the scale-factor.
     */
    public double getScale() {
        String key = getDefinition(SCALE_KEY);
        double scale = 1.0;
        if((key != null) && (key.length() > 0)) {
            try {
                scale = Double.parseDouble(key);
            } catch (NumberFormatException ex) {
            }
        }
        // Values below 1.0, and text that is not a number, end up as 1.0, which means no
        // enlargement; "0.5" gives 1.0 and "abc" gives 1.0.
        return Math.max(scale, 1.0);
    }

    /** Check if hotspots are supported for the current format and type
     * @return true if the file and format types allow text hotspots and the page is not 3D
     */
    @Override
    boolean isSupported() {
        // Text hotspots apply only to file type 2 that is not format type 2 and not a 3D page.
        boolean ofTypeImage   = (getBean().getFileType() == 2);
        boolean ofTypeMarkup  = (getBean().getFormatType() == 2);
        boolean ofType3d      = getBean().is3dPage();

        return ofTypeImage && !ofTypeMarkup && !ofType3d;
    }


    /** get the hotspot type
     */
    @Override
    String getType() {
        return "DEFINITION_TYPE_TEXT"; //$NON-NLS-1$
    }

    /** runs the regex expression & loads the result into the hotspot definition  */
    @Override
    void load() {
        // The search runs once per definition; isHighlighted marks it as done, so findHotSpot can
        // call load on every hit test without searching again.
        if(isVisible() == false || isHighlighted() == true || !isSupported()) {
            return;
        }
        if(getBean().isPageLoaded()) {
            String regex = getDefinitions();
            if (regex == null) {
                setVisible(false);
                Messages.error("Invalid hotspot data: DEFINITION_REGEX not found."); //$NON-NLS-1$
                return;
            }

            PAN_CtlSearchInfo searchInfo = createSearchInfo(regex);
            ArrayList list = new ArrayList();
            try {
                getBean().getController().get2DController().search(searchInfo, list);
            } catch(Exception ex) {
                return;
            }
            // A negative found count is read as a failed search; the definition is then left
            // unhighlighted, so the next load tries again.
            if(searchInfo.getNumFoundShapes() < 0) {
                return;
            }
            for(Iterator it = list.iterator(); it.hasNext();) {
                addSearchResult((PAN_CtlSearchInfo)it.next());
            }
            setHighlighted(true);
        }
    }

    /** create the search-info structure for the search operation
     * @param searchString the search-string
     * @return the search-info structure
     */
    private PAN_CtlSearchInfo createSearchInfo(String searchString) {
        PAN_CtlSearchInfo searchInfo = new PAN_CtlSearchInfo(searchString);
        searchInfo.setMatchCase(isCaseSensitive());
        searchInfo.setDownward(true);
        searchInfo.setMatchWholeWord(false);
        searchInfo.setMultiple(true);
        // The search starts at the beginning of the current page and runs downward, collecting
        // every match rather than only the first.
        searchInfo.setStartPos(new PAN_CtlCaretPos(getBean().getPage(), 1, 0, 0));
        searchInfo.setCrossRecordsLimit(getCrossRecordsLimit());

        Profile profile = getBean().getProfile();
        searchInfo.setBaseLineGapRatio(BASELINE_GAP_RATIO);
        searchInfo.setBaseLineDeviationAngle(BASELINE_DEVIATION_ANGLE);
        searchInfo.setAdvanceGap(profile.getDouble("HOTSPOTS", "AdvanceGap", DEFAULT_ADVANCE_GAP)); //$NON-NLS-1$ //$NON-NLS-2$
        return searchInfo;
    }

    /** scale the points of the hotspot-outline.
     */
    private PAN_CtlPoint[] scalePoints(PAN_CtlPoint[] points) {
        // Each outline edge grows by half of (scale - 1) on each side, so scale 2.0 gives 0.5 and
        // a 10-unit top-to-bottom edge becomes 20 units long.
        double scale = (getScale() - 1.0) * 0.5;
        // Results with fewer than four points are not treated as quads and are returned unchanged.
        if((scale <= 0.0) || (points == null) || (points.length <= 3)) {
            return points;
        }
        boolean ok = true;
        PAN_CtlPoint[] scaledPoints = new PAN_CtlPoint[points.length];
        PAN_CtlPoint tmp = new PAN_CtlPoint();
        // Points come in groups of four: i = 0 and 1 pair with i + 2 across the outline, so each
        // pair is pushed apart along its own direction.
        for(int p=0;ok && p<points.length/4;p++) {
            for(int i=0;ok && i<2;i++) {
                PAN_CtlPoint top    = new PAN_CtlPoint(points[p*4+i]);
                PAN_CtlPoint bottom = new PAN_CtlPoint(points[p*4+i+2]);
                tmp.setPoint(top);
                tmp.offset(bottom);
                double distance = tmp.norm();
                tmp.normalize();
                top.add(tmp, distance * scale);
                tmp.scale(-1.0);
                bottom.add(tmp, distance * scale);
                // If any scaled point is invalid, the original array is returned whole, so a spot
                // never carries a mix of scaled and unscaled quads.
                ok = top.isValid() && bottom.isValid();
                if(ok) {
                    scaledPoints[p*4+i]   = top;
                    scaledPoints[p*4+i+2] = bottom;
                }
            }
        }
        return ok? scaledPoints : points;
    }

    /** adds the search result to the hotspot
     */
    private void addSearchResult(PAN_CtlSearchInfo result) {
        HotSpotGroup group = findGroup(result.getSearchString());
        if(group == null) {
            group = new HotSpotGroup(result.getSearchString());
            addGroup(group);
        }
        PAN_CtlPoint[] points = scalePoints(result.getFoundBPoints());
        group.addSpot(new HotSpot(getName(), result.getSearchString(), getTooltip(), points));
    }

    /** return the HotSpot (if any) that is hit by the given point
     * @param pt the point
     * @return   the HotSpot being hit
     */
    @Override
    public HotSpot findHotSpot(Point pt, Map map) {
        if(!isSupported()) {
            return null;
        }
        load();
        if(getSpotCount() <= 0) {
            return null;
        }
        PAN_CtlPoint worldPt = new PAN_CtlPoint(pt);
        getBean().clientToWorld(worldPt);

        PAN_CtlPolygon polygon = new PAN_CtlPolygon(4);
        for(int i=0; i<getSpotCount(); i++) {
            HotSpotGroup group = getGroup(i);
            for(int j=0; group != null && j<group.getSpotCount(); j++) {
                HotSpot spot = group.getSpot(j);
                PAN_CtlPoint[] points = spot.getBoundingPoints();
                // Each spot may hold several quads; they are tested four points at a time, and the
                // first one containing the point wins.
                for(int k=0;points != null && k<points.length;k+=4) {
                    fillPolygon(points, polygon, k, 4);
                    if(polygon.contains(worldPt)) {
                        return spot;
                    }
                }
            }
        }
        return null;
    }

    /** add the points to the polygon */
    private void fillPolygon(PAN_CtlPoint[] points, PAN_CtlPolygon polygon, int from, int count) {
        // The same polygon is reused for every quad, so the point count is reset before each fill.
        polygon.npoints = 0;
        for(int i=0;i<count;i++) {
            polygon.addPoint(points[from + i]);
        }
    }

    private int getCrossRecordsLimit() {
        PAN_CtlFileInfo info = getBean().getFileInfo();
        // Scrollable vector files allow matches to span any number of records; all other files
        // keep a match inside one record.
        if(info != null && info.isScrollableVector()) {
            return Integer.MAX_VALUE;
        }
        return 1;
    }
}
