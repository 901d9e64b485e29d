package com.melsanor.vueframe.hotspot;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Map;

/**
 * Hotspots built from the bean's links whose target contains "HOTSPOT="; spots are grouped by ID
 * or NAME key and indexed by link position.
 */
class NativeHotSpotDefinition extends HotSpotDefinition {

	private IntHashtable hotSpotsByLink = new IntHashtable();

	public NativeHotSpotDefinition(HotSpotManager parent, String name, Hashtable definitions) {
		super(parent, name, definitions);
	}

	/**
	 * Scans through links for native hotspot links. Creates appropriate
	 * hotspot group/spot for finding and rendering hotspots.
	 */
	@Override
	void load() {
        // Loading runs once; isHighlighted marks it done until reset clears it.
        if(!isVisible()||isHighlighted()||!isSupported())
            return;
        setHighlighted(true);
		PAN_LINK[] links = getBean().getLinks();
		for (int i = 0; links != null && i < links.length; i++) {
			if (!isHotSpotLink(links[i]))
				continue;
			PAN_LINK link = links[i];
			HotSpot spot = new HotSpot(getName(), link);
            // link index lets getHotSpot(int) map the link back to its spot
            spot.setProperty("LINK_INDEX", ""+i);
			String desc = spot.getProperty("DESCRIPTION");
			if (desc == null || desc.trim().length() == 0)
				spot.setDescription(getTooltip());
            // A link with neither ID nor NAME gets a null key; findGroup returns null for it, so
            // each such link creates its own group.
            String spotKey = spotKey(spot);
			HotSpotGroup hsg = findGroup(spotKey);
			if (hsg == null) {
				hsg = new HotSpotGroup(spotKey);
				addGroup(hsg);
			}
            // hyperlinks with an unusable range take their bounds from the 2D controller
			if(link.getType()==4
			   &&!isUsableRange(link.getRange())){
				PAN_Rectangle bounds = getBean().getController()
					.get2DController().getHyperLinkBounds(i, null);
				if(bounds!=null){
					PAN_CtlPoint[] pnt = rectangleToPoints(bounds);
					spot.setBoundingPoints(pnt);
				}
			}
			hsg.addSpot(spot);
            // link ID as a quick way to map hotspot to link
			hotSpotsByLink.put(i, spot);
		}
	}
	/**
	 * Converts a rectangle into its four corner points.
	 */
	private PAN_CtlPoint[] rectangleToPoints(PAN_Rectangle r) {
		PAN_CtlPoint[] pnt = new PAN_CtlPoint[4];
		pnt[0] = new PAN_CtlPoint(r.getX(), r.getY());
		pnt[1] = new PAN_CtlPoint(r.getX()+r.getWidth(), r.getY());
		pnt[2] = new PAN_CtlPoint(r.getX()+r.getWidth(), r.getY()+r.getHeight());
		pnt[3] = new PAN_CtlPoint(r.getX(), r.getY()+ r.getHeight());
		return pnt;
	}

	@Override
	boolean isSupported() {
		return !getBean().is3dPage();
	}

	@Override
	String getType() {
		return "DEFINITION_TYPE_NATIVE";
	}

	@Override
	public HotSpot findHotSpot(Point pt, Map context) {
        /* Native hotspots are not supported in 3D. */
        if(!isSupported()) return null;
		// Ensures spots exist before lookup; later calls return at once.
		load();
		try {
			PAN_LINK[] links = getBean().getLinks();
			if (links == null || links.length < 1)
				return null;
			int linkPageId = getBean().getPage();
			// A 4-unit square around the pointer in client coordinates, converted to world for the
			// hit test.
			PAN_CtlRange pcr = new PAN_CtlRange(pt.x - 2, pt.y - 2, pt.x + 2,
					pt.y + 2);
			getBean().clientToWorld(pcr);
			PAN_Rectangle r = new PAN_Rectangle(pcr);
			// Hit links are tried from the last entry so higher link indexes win.
			int[] hotLinks = getBean().linkHitTest(r, true);
            if(hotLinks!=null){
                // iterate from high to low
                for (int i = hotLinks.length - 1; i >= 0; i--) {
                    int idx = hotLinks[i];
                    if(idx>=links.length||idx<0){
                        Messages.error("Link ID "+idx+" is out of range");
                        continue;
                    }
                    if (!isHotSpotLink(links[idx]))
                        continue;
                    return getHotSpot(idx);
                }
            }
			PAN_CtlPoint cp = new PAN_CtlPoint(pt);
			getBean().clientToWorld(cp);
			// If no hotspot is found by the hit test, iterate on links
			// using higher numbered links as the overriding ones
			for (int i = links.length - 1; i >= 0; i--) {
				PAN_LINK link = links[i];
				if(link==null) continue;
				if(link.getPage()==linkPageId
                   &&isHotSpotLink(link)
				    &&link.getType()==0
					&&link.getRange().contains(cp))
					return getHotSpot(i);
			}
		} catch (Exception e) {
			Messages.debugMsg("Error when getting native hotspot link", e);
		}
		return null;
	}

    /**
     * Return true if the link is a hotspot; false otherwise
     */
    public static boolean isHotSpotLink(PAN_LINK l){
		// Throws if the link's target is null.
		return l!=null&&l.getTarget().indexOf("HOTSPOT=")>=0;
	}
    
    /**
     * @return link key or null if the link is not a hotspot link.
     */
    private String getLinkName(PAN_LINK link) {
		if(link!=null&&isHotSpotLink(link))
			return spotKey(new HotSpot(getName(), link));
		return null;
	}

    private static boolean isNotBlank(String key){
		return key!=null&&key.trim().length()>0;
	}
	/**
	 * To help uniquely identify each group. Native hotspots may have an ID
	 * value, which is given priority over the name.
	 * @param spot spot
	 * @return "ID_" + id, "NAME_" + name, or null if neither is available.
	 */
	private String spotKey(HotSpot spot){
		String id = spot.getProperty("ID"), key = null;
		if(isNotBlank(id))
			key = "ID_"+id;
		else{
			String name = spot.getProperty("NAME");
			if(isNotBlank(name))
				key = "NAME_"+name;
		}
		return key;
	}

	/**
	 * Return hot spot created from PAN_LINK with index key or null if not
	 * managed by this hotspot instance.
	 */
	private HotSpot getHotSpot(int index){
		return (HotSpot)hotSpotsByLink.get(index);
	}

	/**
	 * Looks up the group by the given name, then by the ID and NAME
	 * prefixed keys.
	 */
	@Override
	HotSpotGroup findGroup(String name){
		// A name given without prefix is tried as given, then as "ID_" and "NAME_" keys, matching
		// spotKey.
		HotSpotGroup hsg = super.findGroup(name);
		if(hsg==null){
			hsg = super.findGroup("ID_"+name);
			if(hsg==null)
		        hsg = super.findGroup("NAME_"+name);
		}
		return hsg;
	}
	
	/**
	 * Returns true if the range is finite, not degenerate and valid.
	 */
	private boolean isUsableRange(PAN_CtlRange range){
		if(range==null) return false;
		double w = range.getWidth(), h = range.getHeight();
		// Widths or heights below 1e-12 are treated as degenerate.
		return  !(Double.isNaN(w)||Double.isInfinite(w)||Double.isNaN(h)||Double.isInfinite(h)
			||w<1e-12||h<1e-12)
			&&range.isValidRange();
	}
}
