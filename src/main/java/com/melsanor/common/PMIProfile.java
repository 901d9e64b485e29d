/*
 * Keeps PMI display settings for fifteen item categories: a boolean tree on/off flag and an
 * integer view visibility state for each, stored in two arrays indexed by the category constants.
 * setProfile fills both arrays from the "PMI" section of a Profile, and writeProfile stores them
 * back under the same keys. The getters hand out copies of the arrays, while the setters copy
 * values element by element into the arrays this object already owns. The copy constructor builds
 * on the getters, so two instances never share an array.
 */
package com.melsanor.common;

import com.melsanor.util.Profile;

public class PMIProfile {
	
	/**
	 * Section name passed with every key in setProfile and writeProfile, so all PMI settings are
	 * read from and written to one section.
	 */
	public static final String SECTION_PMI 				      = "PMI";
	public static final String COORDINATE_SYSTEM_TREE_VIS     = "COORDINATE_SYSTEM_TREE_VIS";
	public static final String DATUM_FEATURE_SYMBOL_TREE_VIS  = "DATUM_FEATURE_SYMBOL_TREE_VIS";
	public static final String DATUM_TARGET_TREE_VIS 		  = "DATUM_TARGET_TREE_VIS";
	public static final String DIMENSION_TREE_VIS 			  = "DIMENSION_TREE_VIS";
	public static final String FEATURE_CONTROL_FRAME_TREE_VIS = "FEATURE_CONTROL_FRAME_TREE_VIS";
	public static final String LINE_WELD_TREE_VIS 			  = "LINE_WELD_TREE_VIS";
	public static final String LOCATOR_TREE_VIS 			  = "LOCATOR_TREE_VIS";
	public static final String NOTE_TREE_VIS 				  = "NOTE_TREE_VIS";
	public static final String REFERENCE_GEOMETRY_TREE_VIS 	  = "REFERENCE_GEOMETRY_TREE_VIS";
	public static final String SPOT_WELD_TREE_VIS 		   	  = "SPOT_WELD_TREE_VIS";
	public static final String SURFACE_FINISH_TREE_VIS 		  = "SURFACE_FINISH_TREE_VIS";
	public static final String WIRE_TREE_VIS 				  = "WIRE_TREE_VIS";
	public static final String CAPTURE_TREE_VIS				  = "CAPTURE_TREE_VIS";
	public static final String VIEW_TREE_VIS				  = "VIEW_TREE_VIS";
	/**
	 * The stored key text is REFERENCEWIRE_TREE_VIS, not the constant's name; editing the string
	 * would stop setProfile finding values that writeProfile saved under the old text.
	 */
	public static final String REFERENCE_TREE_VIS			  = "REFERENCEWIRE_TREE_VIS";
	
	/**
	 * View keys exist only for categories 0 to 11; CAPTURE, VIEW and REFERENCE have no view key,
	 * matching their fixed value in setProfile.
	 */
	public static final String COORDINATE_SYSTEM_VIEW_VIS     = "COORDINATE_SYSTEM_VIEW_VIS";
	public static final String DATUM_FEATURE_SYMBOL_VIEW_VIS  = "DATUM_FEATURE_SYMBOL_VIEW_VIS";
	public static final String DATUM_TARGET_VIEW_VIS 		  = "DATUM_TARGET_VIEW_VIS";
	public static final String DIMENSION_VIEW_VIS 			  = "DIMENSION_VIEW_VIS";
	public static final String FEATURE_CONTROL_FRAME_VIEW_VIS = "FEATURE_CONTROL_FRAME_VIEW_VIS";
	public static final String LINE_WELD_VIEW_VIS 			  = "LINE_WELD_VIEW_VIS";
	public static final String LOCATOR_VIEW_VIS 			  = "LOCATOR_VIEW_VIS";
	public static final String NOTE_VIEW_VIS 				  = "NOTE_VIEW_VIS";
	public static final String REFERENCE_GEOMETRY_VIEW_VIS 	  = "REFERENCE_GEOMETRY_VIEW_VIS";
	public static final String SPOT_WELD_VIEW_VIS 		   	  = "SPOT_WELD_VIEW_VIS";
	public static final String SURFACE_FINISH_VIEW_VIS 		  = "SURFACE_FINISH_VIEW_VIS";
	public static final String WIRE_VIEW_VIS 				  = "WIRE_VIEW_VIS";
	
	/**
	 * These are array indexes, not flags. TOTAL must stay one past the last index because it sizes
	 * both arrays. A new category needs a slot before TOTAL, TOTAL raised by one, and its keys
	 * added to setProfile and writeProfile.
	 */
	public static final int COORDINATE_SYSTEM 		  = 0;
	public static final int DATUM_FEATURE_SYMBOL 	  = 1;
	public static final int DATUM_TARGET 			  = 2;
	public static final int DIMENSION 				  = 3;
	public static final int FEATURE_CONTROL_FRAME 	  = 4;
	public static final int LINE_WELD 				  = 5;
	public static final int LOCATOR					  = 6;
	public static final int NOTE					  = 7;
	public static final int REFERENCE_GEOMETRY		  = 8;
	public static final int SPOT_WELD				  = 9;
	public static final int SURFACE_FINISH			  = 10;
	public static final int WIRE					  = 11;
	public static final int CAPTURE					  = 12;
	public static final int VIEW					  = 13;
	public static final int REFERENCE				  = 14;
	public static final int TOTAL 					  = 15;
	
	/**
	 * Codes stored in viewVisibility; their numeric order carries no meaning (OFF is 0, ON is 1,
	 * DEFAULT is 2, NO_ITEMS is 3).
	 */
	public static final int VISIBILITY_ON	  		= 1;
	public static final int VISIBILITY_OFF		    = 0;
	public static final int VISIBILITY_DEFAULT		= 2;
	public static final int VISIBILITY_NO_ITEMS     = 3;
	
	/**
	 * Both arrays are allocated once with length TOTAL and never replaced, so every setter and
	 * loader writes into these same instances.
	 */
	private boolean[] treeVisibility = new boolean[TOTAL];
	//Control the ON/OFF state of the tree
	
	private int[]     viewVisibility = new int[TOTAL];
	//Control the visibility on the Window: on, off, default or no items

	public PMIProfile() {
		// Starting state: every tree flag on and every view entry VISIBILITY_DEFAULT. This matches
		// the defaults setProfile uses for missing keys, except for the last three view slots.
		for (int i = 0; i < TOTAL; i++) {
			treeVisibility[i] = true;
			viewVisibility[i] = VISIBILITY_DEFAULT;
		}
	}
	
	public PMIProfile(PMIProfile copy) {
		// Calling this() first allocates both arrays, so the loop below has targets to write into.
		this();
		boolean[] ivTree 		  = copy.getTreeVisibility();
		int[]	  ivView 		  = copy.getViewVisibility();
		
		// Both getters return arrays of length TOTAL, so one loop bound serves both copies and no
		// index can fall outside this object's arrays.
		for (int i = 0; i < ivTree.length; i++) {
			this.treeVisibility[i] = ivTree[i];
			this.viewVisibility[i] = ivView[i];
		}
	}
	
	public void setProfile(Profile profile) {
		 // Each tree flag is read with true as the default, so a missing key leaves that category
		 // switched on.
		 treeVisibility[COORDINATE_SYSTEM] = profile.getBoolean(SECTION_PMI,	COORDINATE_SYSTEM_TREE_VIS,    true);
		 treeVisibility[DATUM_FEATURE_SYMBOL] = profile.getBoolean(SECTION_PMI,	DATUM_FEATURE_SYMBOL_TREE_VIS, true);
		 treeVisibility[DATUM_TARGET] = profile.getBoolean(SECTION_PMI,	DATUM_TARGET_TREE_VIS, 		   true);
		 treeVisibility[DIMENSION] = profile.getBoolean(SECTION_PMI,	DIMENSION_TREE_VIS, 		   true);
		 treeVisibility[FEATURE_CONTROL_FRAME] = profile.getBoolean(SECTION_PMI,	FEATURE_CONTROL_FRAME_TREE_VIS,true);
		 treeVisibility[LINE_WELD] = profile.getBoolean(SECTION_PMI, LINE_WELD_TREE_VIS, 	           true);
		 treeVisibility[LOCATOR] = profile.getBoolean(SECTION_PMI,	    LOCATOR_TREE_VIS, 			   true);
		 treeVisibility[NOTE] = profile.getBoolean(SECTION_PMI,	    NOTE_TREE_VIS, 				   true);
		 treeVisibility[REFERENCE_GEOMETRY] = profile.getBoolean(SECTION_PMI,	REFERENCE_GEOMETRY_TREE_VIS,   true);
		 treeVisibility[SPOT_WELD] = profile.getBoolean(SECTION_PMI,	    SPOT_WELD_TREE_VIS, 		   true);
		 treeVisibility[SURFACE_FINISH] = profile.getBoolean(SECTION_PMI,	SURFACE_FINISH_TREE_VIS,  	   true);
		 treeVisibility[WIRE] = profile.getBoolean(SECTION_PMI, 	    WIRE_TREE_VIS, 				   true);
		 treeVisibility[CAPTURE] = profile.getBoolean(SECTION_PMI, 	    CAPTURE_TREE_VIS, 			   true);
		 treeVisibility[VIEW] = profile.getBoolean(SECTION_PMI, 	    VIEW_TREE_VIS, 				   true);
		 treeVisibility[REFERENCE] = profile.getBoolean(SECTION_PMI,	REFERENCE_TREE_VIS, 		   	   true);
		
		 // View values fall back to VISIBILITY_DEFAULT and are stored without a range check, so an
		 // integer outside 0 to 3 in the profile is kept as it is.
		 viewVisibility[COORDINATE_SYSTEM] = profile.getInteger(SECTION_PMI,	COORDINATE_SYSTEM_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[DATUM_FEATURE_SYMBOL] = profile.getInteger(SECTION_PMI,	DATUM_FEATURE_SYMBOL_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[DATUM_TARGET] = profile.getInteger(SECTION_PMI,	DATUM_TARGET_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[DIMENSION] = profile.getInteger(SECTION_PMI,	DIMENSION_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[FEATURE_CONTROL_FRAME] = profile.getInteger(SECTION_PMI,	FEATURE_CONTROL_FRAME_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[LINE_WELD] = profile.getInteger(SECTION_PMI,	LINE_WELD_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[LOCATOR] = profile.getInteger(SECTION_PMI,	LOCATOR_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[NOTE] = profile.getInteger(SECTION_PMI,	NOTE_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[REFERENCE_GEOMETRY] = profile.getInteger(SECTION_PMI,	REFERENCE_GEOMETRY_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[SPOT_WELD] = profile.getInteger(SECTION_PMI,	SPOT_WELD_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[SURFACE_FINISH] = profile.getInteger(SECTION_PMI,	SURFACE_FINISH_VIEW_VIS, VISIBILITY_DEFAULT);  
		 viewVisibility[WIRE] = profile.getInteger(SECTION_PMI,	WIRE_VIEW_VIS, VISIBILITY_DEFAULT);  
		 // These three categories always get VISIBILITY_NO_ITEMS, whatever the profile holds,
		 // because no view key is read for them.
		 viewVisibility[CAPTURE] = VISIBILITY_NO_ITEMS;  
		 viewVisibility[VIEW] = VISIBILITY_NO_ITEMS;  
		 viewVisibility[REFERENCE] = VISIBILITY_NO_ITEMS;
		
	}
	
	/**
	 * Writes all fifteen tree flags but only twelve view values. CAPTURE, VIEW and REFERENCE view
	 * states are not saved, since setProfile overwrites them anyway.
	 */
	public void writeProfile(Profile profile) {
		 profile.addBoolean(SECTION_PMI,	COORDINATE_SYSTEM_TREE_VIS,    treeVisibility[COORDINATE_SYSTEM]);
		 profile.addBoolean(SECTION_PMI,	DATUM_FEATURE_SYMBOL_TREE_VIS, treeVisibility[DATUM_FEATURE_SYMBOL]);
		 profile.addBoolean(SECTION_PMI,	DATUM_TARGET_TREE_VIS, 		   treeVisibility[DATUM_TARGET]);
		 profile.addBoolean(SECTION_PMI,	DIMENSION_TREE_VIS, 		   treeVisibility[DIMENSION]);
		 profile.addBoolean(SECTION_PMI,	FEATURE_CONTROL_FRAME_TREE_VIS,treeVisibility[FEATURE_CONTROL_FRAME]);
		 profile.addBoolean(SECTION_PMI, LINE_WELD_TREE_VIS, 	           treeVisibility[LINE_WELD]);
		 profile.addBoolean(SECTION_PMI,	    LOCATOR_TREE_VIS, 			   treeVisibility[LOCATOR]);
		 profile.addBoolean(SECTION_PMI,	    NOTE_TREE_VIS, 				   treeVisibility[NOTE]);
		 profile.addBoolean(SECTION_PMI,	REFERENCE_GEOMETRY_TREE_VIS,   treeVisibility[REFERENCE_GEOMETRY]);
		 profile.addBoolean(SECTION_PMI,	    SPOT_WELD_TREE_VIS, 		   treeVisibility[SPOT_WELD]);
		 profile.addBoolean(SECTION_PMI,	SURFACE_FINISH_TREE_VIS,  	   treeVisibility[SURFACE_FINISH]);
		 profile.addBoolean(SECTION_PMI, 	    WIRE_TREE_VIS, 				   treeVisibility[WIRE]);
		 profile.addBoolean(SECTION_PMI, 	    CAPTURE_TREE_VIS, 			   treeVisibility[CAPTURE]);
		 profile.addBoolean(SECTION_PMI, 	    VIEW_TREE_VIS, 				   treeVisibility[VIEW]);
		 profile.addBoolean(SECTION_PMI,	REFERENCE_TREE_VIS, 		   	   treeVisibility[REFERENCE]);
		
		 profile.addInteger(SECTION_PMI,	COORDINATE_SYSTEM_VIEW_VIS, viewVisibility[COORDINATE_SYSTEM]);  
		 profile.addInteger(SECTION_PMI,	DATUM_FEATURE_SYMBOL_VIEW_VIS, viewVisibility[DATUM_FEATURE_SYMBOL]);  
		 profile.addInteger(SECTION_PMI,	DATUM_TARGET_VIEW_VIS, viewVisibility[DATUM_TARGET]);  
		 profile.addInteger(SECTION_PMI,	DIMENSION_VIEW_VIS, viewVisibility[DIMENSION]);  
		 profile.addInteger(SECTION_PMI,	FEATURE_CONTROL_FRAME_VIEW_VIS, viewVisibility[FEATURE_CONTROL_FRAME]);  
		 profile.addInteger(SECTION_PMI,	LINE_WELD_VIEW_VIS, viewVisibility[LINE_WELD]);  
		 profile.addInteger(SECTION_PMI,	LOCATOR_VIEW_VIS, viewVisibility[LOCATOR]);  
		 profile.addInteger(SECTION_PMI,	NOTE_VIEW_VIS, viewVisibility[NOTE]);  
		 profile.addInteger(SECTION_PMI,	REFERENCE_GEOMETRY_VIEW_VIS, viewVisibility[REFERENCE_GEOMETRY]);  
		 profile.addInteger(SECTION_PMI,	SPOT_WELD_VIEW_VIS, viewVisibility[SPOT_WELD]);  
		 profile.addInteger(SECTION_PMI,	SURFACE_FINISH_VIEW_VIS, viewVisibility[SURFACE_FINISH]);  
		 profile.addInteger(SECTION_PMI,	WIRE_VIEW_VIS, viewVisibility[WIRE]);
		}
	
	/**
	 * Returns a new array, so a caller that edits the result does not change this profile's state.
	 */
	public boolean[] getTreeVisibility(){
		boolean[] result = new boolean[treeVisibility.length];
		for (int i = 0; i < treeVisibility.length; i++) { 
			result[i] = treeVisibility[i];
		}
		return result;
	}
	
	/**
	 * Copies the first ivt.length entries, starting at index 0. For example, a 3-element array
	 * updates only COORDINATE_SYSTEM, DATUM_FEATURE_SYMBOL and DATUM_TARGET and leaves the rest as
	 * they were. An array longer than TOTAL throws ArrayIndexOutOfBoundsException after the first
	 * fifteen entries are written.
	 */
	public void setTreeVisibility(boolean[] ivt){
		for (int i = 0; i < ivt.length; i++) { 
			treeVisibility[i] = ivt[i];
		}
	}
	
	/**
	 * Returns a copy for the same reason as getTreeVisibility; the copy constructor relies on this
	 * to avoid sharing arrays.
	 */
	public int[] getViewVisibility(){
		int[] result = new int[viewVisibility.length];
		for (int i = 0; i < viewVisibility.length; i++) { 
			result[i] = viewVisibility[i];
		}
		return result;
	}
	
	/**
	 * Works like setTreeVisibility: it copies by position from index 0, and the values are not
	 * checked against the VISIBILITY codes.
	 */
	public void setViewVisibility(int[] viv){
		for (int i = 0; i < viv.length; i++) { 
			viewVisibility[i] = viv[i];
		}
	}
}
