/*
 * Builds, hit-tests and paints one polygon hotspot described by definition strings. load parses
 * the polygon value as "#"-separated "(x,y)" points, closes the ring by repeating the first point,
 * applies file insertion values, and stores the result as one group holding one spot named by the
 * user key. findHotSpot converts a client point to world coordinates and tests it against that
 * spot's polygon. paintSpots maps the same points back to client coordinates to fill and
 * optionally outline them. Both depend on a successful load and on isSupported, which rejects 3D
 * pages and three file types.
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

class PolygonHotSpotDefinition extends HotSpotDefinition {

	static final String polygonKey = "DEFINITION_POLYGON";
	static final String userKeyName = "DEFINITION_USER_KEY";
	static final int minPolygonPoints = 3;
	
	public PolygonHotSpotDefinition(HotSpotManager parent, String name,
			Hashtable definitions) {
		super(parent, name, definitions);
	}
	
	public String getUserKey() {
		String s = getDefinition(userKeyName);
		// A missing user key becomes an empty string, so the group name is never null.
		return s==null ? "" : s;
	}
	
	public String getPolygon() {
		return getDefinition(polygonKey);
	}

	private boolean isExcludedFileType(){
		int type = getBean().getFileType();
		return type == 5 
			|| type == 4
			|| type == 6;
	}

	@Override
	boolean isSupported(){
		return !getBean().is3dPage()
			&&!isExcludedFileType();
	}

	@Override
	String getType(){
		return "DEFINITION_TYPE_POLYGON";
	}
	
	@Override
	public HotSpot findHotSpot(Point pt, Map context) {
        if(!isSupported()) return null;
        // Before a successful load there is no group, so nothing is hit; load adds exactly one
        // group with one spot.
        if (getSpotCount()<1) return null;
        PAN_CtlPoint cp = new PAN_CtlPoint(pt);
        getBean().clientToWorld(cp);
        HotSpot hs = getGroup(0).getSpot(0);
        PAN_CtlPoint[] bp = hs.getBoundingPoints();
        // The points are closed (last equals first), so passing the full length includes the
        // closing edge.
        PAN_CtlPolygon poly = new PAN_CtlPolygon(bp, 
                                                 bp.length);
        if (poly.contains(cp)) {
            return hs;
        }
		return null;
    }

	/**
	 * Apply insertion values provided in file into the given points.
	 */
	private void applyInsertion(PAN_CtlPoint[] pt) {
		PAN_CtlFileInfo info = getBean().getFileInfo();
		// Insertion only applies when the file info type is 2; otherwise points stay as parsed.
		if(info==null || info.getType() != 2)
			return;
		PAN_CtlPoint scale = info.getInsertion().scale;
		PAN_CtlPoint offset = info.getInsertion().offset;
		for(int i = 0; i<pt.length; i++){
			PAN_CtlPoint p = pt[i];
			// A zero scale on either axis skips both scaling and offset for that point.
			if(scale.x!=0&&scale.y!=0)
				p.scale(scale).translate(offset);				
			// With units 0, points are further scaled by positive dpi values, e.g. (2,3) with dpi
			// (100,100) becomes (200,300).
			if(info.getInsertion().units==0){
				PAN_CtlPoint unitsPerInch = info.getInsertion().dpi;
				if(unitsPerInch!=null&&unitsPerInch.x>0&&unitsPerInch.y>0)
					p.scale(unitsPerInch.x, unitsPerInch.y);
			}
		}
	}
	
    /**
     * Parses the polygon definition and creates its single hotspot.
     */
	@Override
	void load() {
		// A highlighted definition is already loaded, and an invisible one failed earlier, so both
		// make load a no-op.
		if(!isVisible()||isHighlighted()||!isSupported()) return;
		String polyStr = getPolygon();
		if (polyStr==null) {
			Messages.error("Invalid hotspot data: " + polygonKey + " not found.");
			setVisible(false);
			return;
		}
		// Returning here leaves the definition visible, so a later load on the matching page can
		// still build it.
		if (!isOnCurrentPage()) return;
		PAN_CtlFileInfo info = getBean().getFileInfo();
		if (info == null)return;
		try {
			// Hidden while parsing: any early return or number error leaves it invisible, and
			// later loads stop at the first guard.
			setVisible(false);
			StringTokenizer st = new StringTokenizer(polyStr.trim(), "#");
			// "(0,0)#(10,0)#(10,10)" gives n = 3, the minimum; the array gets one extra slot for
			// the closing point.
			int n = st.countTokens();
			if (n<minPolygonPoints) {
				Messages.error("Invalid polygon hotspot data: " +
							   "Need at least three valid points in polygon definition.");
				return;
			}
			PAN_CtlPoint[] pt = new PAN_CtlPoint[n+1];
			for (int i = 0; i < n; ++i) {
				String s = st.nextToken().trim();
				String[] sa = s.replace('(', ' ').replace(')', ' ').split(",");
				// "(1,2,3)" splits into three parts and "1,2" lacks parentheses, so both are
				// rejected.
				if(!s.startsWith("(")||!s.endsWith(")")||sa.length!=2){
					Messages.error("Invalid polygon hotspot data: Wrong format, " +
								   "point should be provided as (x,y).");
					return;
				}
				pt[i] = new PAN_CtlPoint(Double.valueOf(sa[0].trim()).doubleValue(), 
										 Double.valueOf(sa[1].trim()).doubleValue());
			}
			/* 
			 * Points need to be closed for PAN_CtlPolygon to be able to consider lines in given
			 * order.
			 */
			pt[pt.length-1] = new PAN_CtlPoint(pt[0]);
			// The closing point is a separate object, so each array element is transformed exactly
			// once.
			applyInsertion(pt);
			String key = getUserKey();
			addGroup(new HotSpotGroup(key, new HotSpot(getName(), key, 
                                                       getTooltip(), pt)));
			setVisible(true);
			setHighlighted(true);
		} catch (java.lang.NumberFormatException eNFE) {
			Messages.error("Invalid polygon hotspot data: Wrong number format.");
		}
	}
	
	@Override
	void paintSpots(Graphics g, String spotName, Color highlightColor, boolean fillOnly){
		// paint only when hotspot(s) are visible and highlighted.
		if(!isVisible()||!isHighlighted()||getSpotCount()==0) return;
		if(!isSupported()) return;
		HotSpotGroup hsg = findGroup(spotName);
		if(hsg==null) return;
		HotSpot s = hsg.getSpot(0);// instance of Polygon hotspot is a group with one spot
		if(s==null) return;
		Color paintColor = highlightColor;
		if (paintColor==null) paintColor = s.getHighlightColor();
		if(paintColor==null) return;
		g.setColor(paintColor);
		PAN_CtlPoint[] pt = s.getBoundingPoints();
		int[] x = new int[pt.length], y = new int[pt.length];
		PAN_CtlPoint cp = new PAN_CtlPoint();
		for(int i = 0; pt!=null&&i<pt.length; i++){
			cp.setPoint(pt[i]); // use copy to prevent overwriting
			getBean().worldToClient(cp);
			x[i] = (int)Math.round(cp.x);
			y[i] = (int)Math.round(cp.y);
		}
		g.fillPolygon(x, y, pt.length);
		// The outline uses the fill color with alpha forced opaque, then the original color is
		// restored.
		if(fillOnly||paintColor==null) return;
		// use opaque color for outlines
		g.setColor(new Color((paintColor.getRGB()|0xff000000)));
		g.drawPolygon(x, y, pt.length);
		g.setColor(paintColor);
    }

}
