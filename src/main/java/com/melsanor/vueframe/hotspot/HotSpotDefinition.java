package com.melsanor.vueframe.hotspot;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base for one kind of hotspot definition: holds the parsed key/value definitions and the named
 * groups of spots it owns. Equality and hash code use the name only.
 */
abstract class HotSpotDefinition {
	// Definition keys
	static final String typeKey = "DEFINITION_TYPE";
	static final String tooltipKey = "DEFINITION_TOOLTIP";
	static final String onInitKey = "DEFINITION_ONINIT";
	static final String functionKey = "DEFINITION_FUNCTION";
	static final String actionsKey = "DEFINITION_ACTIONS";
	static final String colorKey = "DEFINITION_COLOR";
	static final String matchCaseKey = "DEFINITION_MATCHCASE";
	static final String pageKey = "DEFINITION_PAGE";
	private String name; 
	private Hashtable definitions;
	private Color color = null;
	private boolean visible = true, highlighted = false;
	private HotSpotManager manager;
	private Vector spots = new Vector();

    public HotSpotDefinition(HotSpotManager parent,
						     String name,
						     Hashtable definitions){
		manager = parent;
		this.name = name;
		this.definitions = definitions;
		// A missing color key leaves color null; a malformed one is reported and also yields null.
		color = parseColor((String)definitions.get(colorKey));
	}

	/**
	 * Create Color object from given comma separated RGB[A] values.
	 * @param s comma separated RGB[A] values
	 * @return Color object
	 */
	static Color parseColor(String s){
		if(s==null) return null;
		s = s.trim();
		// Parentheses are blanked, not removed, so "(255,0,0)" still splits into three trimmed
		// numbers.
		if (s.startsWith("(")) {
			s = s.replace('(', ' ').replace(')', ' ');
		}
		Color c = null;
		try{
			String[] ba = s.split(",");
			// Three or more fields are read as R,G,B with optional alpha; "10,20,30" gives opaque
			// alpha 255. Fields beyond the fourth are ignored.
			if(ba.length>2){
				int r = Integer.parseInt(ba[0].trim());
				int g = Integer.parseInt(ba[1].trim());
				int b = Integer.parseInt(ba[2].trim());
				int a = 255;
				if(ba.length>3)
					a = Integer.parseInt(ba[3].trim());
				// Values outside 0..255 make Color throw IllegalArgumentException, caught below.
				c = new Color(r,g,b,a);
			}else{
				// assume integer RGB value
				int v = Integer.parseInt(s);
				c = new Color(v, (v & 0xff000000) != 0);
			}
		}catch(java.lang.NumberFormatException eNFE){
			Messages.error("Invalid hotspot color data: " +
						   "Wrong number format.");
		}catch(java.lang.IllegalArgumentException eIAE){
			Messages.error("Hotspot color parameter outside of expected " +
						   "range.");
		}
		return c;
	}
    
    public String getName(){
		return name;
    }
    
    private Hashtable getDefinitions(){
		return definitions;
    }
    
    public String getDefinition(String key){
		return (String) definitions.get(key);
    }
    
    public String getTooltip(){
		return getDefinition(tooltipKey);
    }
    
    public String getOnInit(){
		return getDefinition(onInitKey);
    }
    
    public String getFunction(){
		return getDefinition(functionKey);
    }
    
    /**
     * Returns null when the actions key is absent or blank, otherwise the comma-separated actions
     * with "\," kept as a literal comma.
     */
    public String[] getActions(){
		String s = getDefinition(actionsKey);
		if(s==null || s.trim().length()==0) return null;
		StringTokenizer st = new StringTokenizer(s, ",");
		ArrayList al = new ArrayList();
		String action = "";
		while(st.hasMoreTokens()){
			action += st.nextToken();
			// An odd run of trailing backslashes means the comma just consumed was escaped, so it
			// is put back and the next token joined on.
			boolean allowNext = isEscaped(action);
			if(allowNext) action += ",";
			// When the escaped comma is the last token, the action is still ended here with the
			// trailing comma kept.
			if(allowNext&&st.hasMoreTokens()) // allow next to build action
				continue;
			// Escapes are removed only after the whole action is rebuilt; parseDefinitions leaves
			// "\\" untouched in the actions value so this step can still read escaped commas.
			action = action.replace("\\,", ",").replace("\\\\", "\\"); // Remove escapes
			// Blank actions are dropped, so "a,,b" yields two actions.
			if(action.trim().length()>0) al.add(action);
			action = "";
		}
		return (String[]) al.toArray(new String[al.size()]);
	}

	/**
	 * Based on ; parse definitions string and fill hashtable with name-value 
	 * pairs. Make sure to exclude any escaped ; characters. 
	 * @param definitions definitions string
	 * @return hashtable filled with name-value pairs
	 */
	static final Hashtable parseDefinitions(String definitions){
		// Returns null for null input; tokens without "=" or with "=" first are skipped, and a
		// later duplicate name replaces the earlier value.
		if(definitions==null) return null;
		Hashtable h = new Hashtable();
		StringTokenizer st = new StringTokenizer(definitions, ";");
		String token = "";
		while(st.hasMoreTokens()){
			token += st.nextToken();
			boolean allowNext = isEscaped(token);
			if(allowNext) token += ";";
			if(allowNext&&st.hasMoreTokens()) // allow next to build token
				continue;
			int i = token.indexOf("=");
			// The value may be empty: "KEY=" stores "".
			if(i>0&&i < token.length()){
				String name = token.substring(0, i).trim();
				String value = token.substring(i+1).replace("\\;", ";");
				// Double backslashes in the actions value are kept so getActions can still tell
				// escaped commas apart.
				if(!HotSpotDefinition.actionsKey.equalsIgnoreCase(name))
					value = value.replace("\\\\", "\\"); // Remove escape
				h.put(name, value);
			}
			token = "";
		}
		return h;
	}

    /** 
	 * Returns true if the string ends with an odd number of escape '\'
	 * characters, i.e. the delimiter that follows it is escaped.
	 */
	static final boolean isEscaped(String s){
		// For example "a\\\\" (two backslashes) gives c=2, not escaped; "a\\" (one) gives c=1,
		// escaped. An empty string gives false.
		int c = 0, i = s.length()-1;
		while(i>=0&&s.charAt(i--)=='\\')c++;
		return c%2!=0;
	}

    public String[] getSpotNames(){
		ArrayList al = new ArrayList(spots.size());
		for(Enumeration e = spots.elements();e.hasMoreElements();)
		    al.add(((HotSpotGroup)e.nextElement()).getName());
		return (String[]) al.toArray(new String[al.size()]);
    }
    
    public String[][] getProperties(String spotName){
		HotSpotGroup hsg = findGroup(spotName);
		// Properties come from the first spot of the group only.
		if(hsg==null || hsg.getSpotCount()==0) return null;
		HotSpot hs = hsg.getSpot(0);
		return hs!=null ? hs.getProperties() : null;
    }
    
    public Color getColor(){
		return color;
    }
    
    /**
     * Applies a specified color to all hotspots in the given group, or restore
     * the original color if no color is provided.
     * If no group is provided, nothing is done.
     *
     * @param hsg hotspot group containing hotspot(s) to assign color to 
     * @param c color to assign or null when restoring original color.
     */
    void setGroupColor(HotSpotGroup hsg, Color c){
		// A null group leaves the loop at once, so nothing is done.
		for(int i = 0; hsg!=null && i<hsg.getSpotCount(); i++){
			HotSpot spot = hsg.getSpot(i);
            if (spot != null){
                spot.setHighlightColor(c);
            }
		}
    }

    /**
     * Assigns color to all the hotspot(s) having the specified name.
     *
     * @param spotName name of the spot to be assigned the color
     * @param c color to use to replace automatic color
     */
    public void setHotSpotColor(String spotName, Color c){
		HotSpotGroup hsg = findGroup(spotName);
		if(hsg==null) {
			Messages.msg("Hotspot not found: " + spotName);
			return;
		}
		setGroupColor(hsg, c);
    }

    /** Resets color for specific hotspot. */
    public void clearHotSpotColor(String spotName){
		setHotSpotColor(spotName, null);
    }

    /** Resets colors for all hotspots. */
    public void clearColors(){
		for(int i = 0; i<spots.size(); i++) 
			setGroupColor((HotSpotGroup)spots.elementAt(i), null);
    }

    VueBean getBean(){
		return manager.getBean();
    }
    
    void paint(Graphics g){
		for(int i = 0; i<spots.size(); i++) paintSpots(g, ((HotSpotGroup)spots.elementAt(i)).getName(), null, true);
    }

    /**
     * Paints the spots of the named group. Call paint(Graphics) to paint
     * all groups. Subclasses may override this for other shapes.
     */
    void paintSpots(Graphics g, String spotName, Color highlightColor, boolean fillOnly){
		// paint only when hotspot(s) are visible and highlighted.
		if(!isVisible()||!isHighlighted()||getSpotCount()==0) return;
		if(!isSupported()) return;
		HotSpotGroup hsg = findGroup(spotName);
		if(hsg==null) return;
		/* Handling multiple shapes per spot. 
		 * bound points are divided into multiples of 4. Each "4" makes up one shape.
		 */
		int sides = 4; // assume rectangle
		int[] x = new int[sides], y = new int[sides];		
		PAN_CtlPoint cp = new PAN_CtlPoint();
		for(int i = 0; i<hsg.getSpotCount(); i++){
			HotSpot s = hsg.getSpot(i);
            if (s == null){
                continue;
            }
            // An explicit highlight color overrides the spot's own; spots with neither are
            // skipped.
            Color paintColor = highlightColor;
			if (paintColor==null){
                paintColor = s.getHighlightColor();
            }
            if (paintColor==null){
                continue;
            }
			g.setColor(paintColor);
			PAN_CtlPoint[] pt = s.getBoundingPoints();
			for(int csc = 0; pt!=null&&csc<pt.length/sides; csc++){
				for(int j = 0; j<sides; j++){
					// worldToClient changes its argument in place, so the spot's stored points
					// must not be passed directly.
					cp.setPoint(pt[csc*sides+j]); // use copy to prevent overwriting
					getBean().worldToClient(cp);
					x[j] = (int)Math.round(cp.x);
					y[j] = (int)Math.round(cp.y);
				}
				g.fillPolygon(x, y, sides);
				// Outlines are drawn only when fillOnly is false.
				if(fillOnly) continue;
				// use opaque color for outlines
				g.setColor(new Color((paintColor.getRGB()|0xff000000)));
				g.drawPolygon(x, y, sides);
				g.setColor(paintColor);
			}
		}
    }
    
	/**
	 * Determine if hot spots created by this definition are supported
	 * for the current page and file type.
	 */
    abstract boolean isSupported();

    abstract HotSpot findHotSpot(Point pt, Map context);
    abstract String getType();

    /**
     * Needs at least two points; the first two seed min and max before the remaining points extend
     * the range. The given range is reused when not null.
     */
    PAN_CtlRange rangeOf(HotSpotGroup hsg, int spotId, PAN_CtlRange pcr){
		PAN_CtlPoint[] pt = hsg.getBoundingPoints2(spotId);
		if(pt==null||pt.length<=1) return null;
		if(pcr==null) pcr = new PAN_CtlRange();
		pcr.min.setPoint(pt[0]);
		pcr.max.setPoint(pt[1]);
		for(int j = 2; j<pt.length;j++) pcr.add(pt[j]);
		return pcr;
    }
    
	/** 
	 * Returns PAN_CtlRange that encloses all ranges for all the hot spots of 
	 * this hot spot group. */
	public PAN_CtlRange getRange(String spotName, PAN_CtlRange pcr){
		HotSpotGroup hsg = findGroup(spotName);
		if(hsg==null) {
			Messages.msg("Hotspot not found: " + spotName);
			return null;
		}		    
		PAN_CtlRange p = null;
		boolean first = true;
		for(int i = 0; i<hsg.getSpotCount(); i++){
			// p is passed back in, so each spot's range overwrites the same object, which is why
			// pcr is copied or set from it rather than kept.
			p = rangeOf(hsg, i, p);
			if(p==null) continue;
			if(first){
				first = false;
				if(pcr==null) pcr = new PAN_CtlRange(p);
				else pcr.setRange(p);
			}else pcr.add(p);
		}
		// Null when no spot in the group had at least two bounding points.
		return (first?null:pcr);
    }
    
	/**
	 * Steps the group's cursor forward or back and returns the range of the first spot that has
	 * one, trying each spot at most once.
	 */
	public PAN_CtlRange nextRange(String spotName, boolean nextRange, PAN_CtlRange pcr){
		HotSpotGroup hsg = findGroup(spotName);
		if(hsg==null) {
			Messages.msg("Hotspot not found: " + spotName);
			return null;
		}
		for(int i = 0; i<hsg.getSpotCount(); i++){
			// The cursor starts at -1, so the first forward step lands on spot 0 and the first
			// backward step on the last spot.
			if (nextRange) hsg.nextSpot();
			else hsg.previousSpot();
			PAN_CtlRange p = rangeOf(hsg, hsg.getCurrentIndex(), pcr);
			if (p!=null)return p;
		}
		return null;
    }
    
    public int getSpotCount(){
		return spots.size();
    }
    
    public int countSpotsAt(int index){
		HotSpotGroup hsg = getGroup(index);
		return hsg!=null ? hsg.getSpotCount() : 0;
    }
    
    public int countSpots(String spotName){
		HotSpotGroup hsg = findGroup(spotName);
		return hsg!=null ? hsg.getSpotCount() : 0;
    }
    
    public String getSpotName(int index){
		HotSpotGroup hsg = getGroup(index);
		return hsg!=null ? hsg.getName() : null;
    }

	/**
	 * Sets visibility. 
	 */
	void setVisible(boolean b){
		visible = b;
	}
	boolean isVisible(){
		return visible;
	}

    /**
     * Expected to load/define hotspots provided by this definition/manager.
     * By default, this method just sets the highlighted status to true.
     * Override this method to provide proper behavior and set
     * highlighted flag to true as needed.
     */
    void load(){
		setHighlighted(true);
    }
    void setHighlighted(boolean b){
		highlighted=b;
    }
    boolean isHighlighted(){
		return highlighted;
    }
    
	void reset(){
		highlighted=false;
		spots.clear();
	}

    @Override
    public boolean equals(Object o){
		if(o instanceof HotSpotDefinition) return getName().equals(((HotSpotDefinition)o).getName());
		return false;
    }

    @Override
    public int hashCode(){
		return getName().hashCode();
    }

    boolean matches(String a, String b){
		return isCaseSensitive() ? a.equals(b) : a.equalsIgnoreCase(b);
    }

    public boolean isCaseSensitive() { return false; }
    
    void addGroup(HotSpotGroup hsg){
		spots.addElement(hsg);
    }
    
    HotSpotGroup findGroup(String spotName){
        if(spotName==null) return null;
    	for(int i = 0; i<spots.size(); i++){
    		HotSpotGroup hsg = (HotSpotGroup)spots.elementAt(i);
    		if(matches(spotName, hsg.getName())) return hsg;
    	}
    	return null;
    }
    
    /**
     * Out-of-range indexes return null instead of throwing.
     */
    HotSpotGroup getGroup(int index){
		try{
			return (HotSpotGroup)spots.elementAt(index);
		}catch(java.lang.IndexOutOfBoundsException eIOOBE){
		}
		return null;
    }
    
    class HotSpotGroup{
        private String name;
        
		private Vector spots;
		private int index = -1;
		
        HotSpotGroup(String name){
            this(name, null);
        }

        HotSpotGroup(String name, HotSpot spot){
		    this.name=name;
		    spots = new Vector();
		    if(spot != null) spots.addElement(spot);
		}
		
        void addSpot(HotSpot spot){
		    spots.addElement(spot);
		}

        HotSpot getSpot(int index){
		    return (HotSpot) spots.elementAt(index);
		}

        PAN_CtlPoint[] getBoundingPoints2(int index){
  		    HotSpot spot = (HotSpot) spots.elementAt(index);
		    return spot.getBoundingPoints();
		}

        String getName(){
		    return name;
		}

        int getSpotCount(){
		    return spots.size();
		}
    	
    	/**
    	 * Before any step the cursor is -1; it is reported as 0 here.
    	 */
    	int getCurrentIndex() {return Math.max(index,0);}
    	void nextSpot() {
			index++;
			if (index>=getSpotCount()) index = 0; 
    	}
		void previousSpot() {
			index--;
			// In an empty group this leaves the cursor at -1.
			if (index<0)index = getSpotCount()-1;
		}
    }

	/**
	 * Determine if current hot spot definition applies to current page. When
	 * the page key is defined, and matches current page, hot spots provided by
	 * this definition will be loaded when the page is loaded. Returns true if
	 * current page matches as described above, or if no page key is defined.
	 * False otherwise.
	 * @return true if page is applied.
	 */
    boolean isOnCurrentPage() {
		String pageStr= getDefinition(pageKey);
		if (pageStr==null)
			return true;
		pageStr = pageStr.trim();
		// if an empty page is provided, then don't apply
		if(pageStr.length()>0){
			try{
				int page = Integer.parseInt(pageStr);
				// A page value that is not an integer counts as not on the current page.
				return page==getBean().getPage();
			}catch(java.lang.NumberFormatException eNFE){}
		}
		return false;
	}
}
