/*
 * Highlights every match of a regular expression on the current page and finds which match lies
 * under a point. load builds a multiple-match search request and runs it through the 2D
 * controller, falling back to a single search if that throws. It stores each result's bounding
 * quads, optionally stretched by the scale definition, as a spot in a group named after the search
 * string. findHotSpot calls load first, so the search runs on the first lookup after the page is
 * loaded, and then tests each four-point quad on its own. paint reads the base class's group
 * vector by reflection and fills every group.
 */
package com.melsanor.vueframe.hotspot;

import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class StringHighlight extends HotSpotDefinition {
    static final String REGEX_KEY         = "DEFINITION_REGEX",
                        SCALE_KEY         = "DEFINITION_SCALE";
    /**
     * Fixed tuning values copied into each search request. The advance gap can be overridden by
     * the AdvanceGap entry in the HOTSPOTS section of the profile.
     */
    static final double baseLineGapRatio = 0.25,
                        baseLineDeviationAngle = 15,
                        defaultAdvanceGap = 3;

    public StringHighlight(HotSpotManager hotSpotManager, String hotSpotKey, Hashtable hotSpotDefinition) {
        super(hotSpotManager, hotSpotKey, hotSpotDefinition);
    }

    public String getRegex() {
        return getDefinition(REGEX_KEY);
    }

    @Override
    public boolean isCaseSensitive() {
        // Boolean.valueOf returns true only for "true", ignoring case, so a missing or other value
        // means a case-insensitive search.
        return Boolean.valueOf(getDefinition("DEFINITION_MATCHCASE")).booleanValue();
    }

    /**
     * A missing or unparsable value gives 1.0, and values below 1 are raised to 1. For example,
     * "0.5" gives 1.0 and "1.6" gives 1.6.
     */
    public double getScale() {
        double scale = 1.0;
        String d = getDefinition(SCALE_KEY);
        if ((d != null) && (d.length() > 0)) {
            try {
                scale = Double.parseDouble(d);
            }
            catch (NumberFormatException e) {
            }
        }
        return Math.max(scale, 1.0);
    }

    boolean isSupported() {
    	// hotspots are not supported for 3D pages
    	return !getBean().is3dPage();
    }
    
    @Override
    String getType() {
        return "DEFINITION_TYPE_TEXT_EX";
    }

    @Override
    void load() {
        // highlighted records that results were already stored, so each definition is searched at
        // most once after a successful load.
        if (isHighlighted() || !isSupported()) {
            return;
        }

        // Nothing is changed here, so a later load, for example from findHotSpot, retries once the
        // page is loaded.
        if (!getBean().isPageLoaded()) {
          return;
        }
        String regex = getRegex();
        if (regex == null) {
            setVisible(false);
            Messages.error("Invalid hotspot data: " + REGEX_KEY + " not found.");
            return;
        }
        PAN_CtlSearchInfo searchInfo = buildSearchInfo(regex);
        ArrayList searchResults = new ArrayList ();
        try{
        	// The 2D controller appends its results to searchResults.
        	getBean().getController().get2DController().search(searchInfo, searchResults);
        }catch(Exception e){
        	// if search2d fails, try search
        	try{
        	// The fallback yields a single result. If it also throws, load returns without setting
        	// highlighted, so the search is tried again on the next load.
        	PAN_CtlSearchInfo foundInfo = getBean().getController().search(searchInfo);
        	searchResults.add(foundInfo);
        	}catch(Exception exp){
        		return;
        	}
        }
        // The count is read from the request object passed in, not from the returned results. A
        // negative count drops all results and leaves the definition unhighlighted.
        int nFound = searchInfo.getNumFoundShapes();
        if (nFound >= 0) {
        	Iterator<PAN_CtlSearchInfo> itr = searchResults.iterator();
            while(itr.hasNext()){
            	searchInfo = itr.next();
            	addSearchResult(searchInfo);
            }
            setHighlighted(true);
        }
    }

    private PAN_CtlSearchInfo buildSearchInfo(String regex) {
        PAN_CtlSearchInfo searchInfo = new PAN_CtlSearchInfo(regex);
        searchInfo.setMatchCase(isCaseSensitive());
        searchInfo.setDownward(true);
        searchInfo.setMatchWholeWord(false);
        searchInfo.setMultiple(true);
        // The search starts on the bean's current page.
        searchInfo.setStartPos(new PAN_CtlCaretPos(getBean().getPage(), 1, 0, 0));
        // Lets a match span any number of records in scrollable vector files and limits it to 1
        // record otherwise.
        searchInfo.setCrossRecordsLimit(getCrossRecordsLimit());
        Profile profile = getBean().getProfile();
        searchInfo.setBaseLineGapRatio(baseLineGapRatio);
        searchInfo.setBaseLineDeviationAngle(baseLineDeviationAngle);
        searchInfo.setAdvanceGap(profile.getDouble("HOTSPOTS", "AdvanceGap", defaultAdvanceGap));
        return searchInfo;    
    }

    // private method to stretch each quad of bounding points apart along its top-bottom direction by the definition scale
    private PAN_CtlPoint[] expandBoundingPoints(PAN_CtlPoint points[]) {
        // Only the part of the scale above 1 is used, split between the two sides. For example, a
        // scale of 2 gives 0.5, so a quad 10 units high has its top and bottom each pushed 5 units
        // apart and ends up 20 high.
        double scale = (getScale() - 1.0) * 0.5;

        // A scale of 1 or fewer than four points returns the input array unchanged.
        if ((scale > 0.0) && (points != null) && (points.length > 3)) {
            boolean isFullySet = true;
            PAN_CtlPoint newPoints[] = new PAN_CtlPoint[points.length];
            PAN_CtlPoint direction = new PAN_CtlPoint();

            // total count should be a multiple of 4
            for (int j = 0; isFullySet && (j < (points.length / 4)); j++) {
                // Corner 0 is paired with corner 2 and corner 1 with corner 3, and each pair is
                // pushed apart along the line joining its two corners.
                for (int i = 0; isFullySet && (i < 2); i++) {
                    PAN_CtlPoint topCorner = new PAN_CtlPoint(points[j * 4 + i]);
                    PAN_CtlPoint botCorner = new PAN_CtlPoint(points[j * 4 + i + 2]);

                    direction.setPoint(topCorner);
                    direction.offset(botCorner);

                    double h = direction.norm();
                    direction.normalize();
                    topCorner.add(direction, scale * h);
                    direction.scale(-1.0);
                    botCorner.add(direction, scale * h);

                    // If any moved corner is invalid, the loops stop and the original points are
                    // returned, rather than a mix of moved and unmoved corners.
                    if (!topCorner.isValid() || !botCorner.isValid()) {
                        isFullySet = false;
                    }
                    else {
                        newPoints[j * 4 + i] = topCorner;
                        newPoints[j * 4 + i + 2] = botCorner;
                    }
                }
            }

            if (isFullySet) {
                points = newPoints;
            }
        }
        return points;
    }

    private void addSearchResult(PAN_CtlSearchInfo res) {
        // Groups are keyed by the search string, so all results for one regex collect in a single
        // group, which is the key paintSpots and setHotSpotColor look up.
        HotSpotGroup group = findGroup(res.getSearchString());
        if (group == null) {
            group = new HotSpotGroup(res.getSearchString());
            addGroup(group);
        }

        PAN_CtlPoint[] points = expandBoundingPoints(res.getFoundBPoints());
        HotSpot hotSpot = new HotSpot(getName(), res.getSearchString(), getTooltip(), points);
        group.addSpot(hotSpot);
    }

    // return HotSpot if a certain point is within a bounding polygon
    @Override
    public HotSpot findHotSpot(Point point, Map uiContext) {
        if (!isSupported()) {
            return null;
        }

        // load performs the search on the first lookup after the page has loaded and returns at
        // once after that.
        load();

        if (getSpotCount() > 0) {
            PAN_CtlPoint worldPoint = new PAN_CtlPoint(point);
            getBean().clientToWorld(worldPoint);

            // addQuadToPolygon only appends points, so a new polygon is created for each quad and
            // every quad is tested on its own.
            PAN_CtlPolygon polygon = new PAN_CtlPolygon(4);

            for (int i=0; i<getSpotCount(); i++) {
                HotSpotGroup hg = getGroup(i);
                for (int n=0; (hg != null) && (n<hg.getSpotCount()); n++) {
                    HotSpot hs = hg.getSpot(n);
                    PAN_CtlPoint bPoints[] = hs.getBoundingPoints();

                    // number of points must be the multiple of 4
                    for (int k = 0; (bPoints != null) && (k < bPoints.length); k+=4) {
                        polygon = new PAN_CtlPolygon(4);
                        addQuadToPolygon(bPoints, polygon, k, 4);
                        if (polygon.contains(worldPoint)) {
                            return hs;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void addQuadToPolygon(PAN_CtlPoint bPoints[], PAN_CtlPolygon polygon, int start, int length) {
        int nPoints = 0;
        for (int i=0; i<length;  i++) {
            polygon.addPoint(bPoints[start + i]);
        }
    }

    private int getCrossRecordsLimit() {
        PAN_CtlFileInfo fileInfo = getBean().getFileInfo();
        return ((fileInfo != null) && fileInfo.isScrollableVector()) ? Integer.MAX_VALUE : 1;
    }

    @Override
    void paint(Graphics g){
    	// highlight all the matches; the groups are kept in a private field of the base class
    	Vector<HotSpotGroup> groups = null;
		try {
			// If the field is not found, groups stays null and nothing is painted.
			Field field = HotSpotDefinition.class.getDeclaredField("spots");
			field.setAccessible(true); 
			groups = (Vector<HotSpotGroup>) field.get(this);
		}  catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		if(groups != null){
			for(int i=0;i< groups.size();i++){
				HotSpotGroup group = groups.elementAt(i);
				// Each group is drawn with its spots' own colours and filled.
				paintSpots(g,group.getName(),null, true);
			}	
		}
	}

    @Override
    public void setHotSpotColor(String matchString, Color color) {
        // The match string is looked up as a group name, which is the search string set in
        // addSearchResult.
        HotSpotGroup hsGroup = findGroup(matchString);
        if (hsGroup == null) {
            Messages.msg("Hotspot not found: " + matchString);
        }
        else {
            setGroupColor(hsGroup, color);
        }
    }

    @Override
    void paintSpots(Graphics g, String key, Color color, boolean solid) {
    	
        if (!isVisible() || !isHighlighted() || getSpotCount() == 0 || !isSupported()) {
            return;
        }

        HotSpotGroup group = findGroup(key);
        if (group == null) {
            return;
        }

        // Reused for every quad, because each quad has exactly four corners.
        int x[] = new int[4], y[] = new int[4];
        PAN_CtlPoint point = new PAN_CtlPoint();

        for(int n=0; n<group.getSpotCount(); n++) {
            HotSpot hotSpot = group.getSpot(n);
            if (hotSpot == null) {
                continue;
            }

            // user defined color has priority over the hotspot's own one
            Color highlightColor = (color != null) ? color : hotSpot.getHighlightColor();
            if (highlightColor == null) {
            	continue;
            }
            g.setColor(highlightColor);

            PAN_CtlPoint boundingPoints[] = hotSpot.getBoundingPoints();
            // Integer division skips any trailing points that do not form a full quad.
            for (int i = 0; (boundingPoints != null) && i < (boundingPoints.length / 4); i++) {
                for (int j = 0; j < 4; j++) {
                    point.setPoint(boundingPoints[i * 4 + j]);
                    getBean().worldToClient(point);
                    x[j] = (int) Math.round(point.x);
                    y[j] = (int) Math.round(point.y);
                }
                // Every quad is filled. When solid is false, an outline with the alpha forced to
                // 255 is also drawn, and the translucent colour is restored for the next quad.
                g.fillPolygon(x, y, 4);
                if(!solid){
                	g.setColor(new Color(highlightColor.getRGB()|(255<<24)));
                	g.drawPolygon(x, y, 4);
                	g.setColor(highlightColor);
                }
            }
        }
    }
}
