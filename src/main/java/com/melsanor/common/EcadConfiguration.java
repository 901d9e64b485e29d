/*
 * Holds the settings used to display ECAD data as primitive fields with defaults set by the
 * constructor: selection highlighting and dimming, zoom behaviour, colors, snapping, default board
 * and component sizes, hole display and transparency. The same 27 values travel in three forms:
 * setProfile reads them from a Profile under the "ECAD" section, getProfile turns them into
 * WIN_INIENTRY records, and setOptions and getOptions move them through a double array whose slot
 * positions both methods must share. On the profile path only board and component colors are
 * converted through Util; the array path copies every value as stored. The snap limit is kept
 * non-negative on the setter and profile paths, and equals and the copy constructor work field by
 * field over the same set.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.Serializable;

/**
 * Hold the configuration to display ECAD data
 */
public class EcadConfiguration implements Serializable {

   //Selection highlight: use the entity color
	 public static final int ENTITY_COLOR = 0;

	 //Selection highlight: dim the unselected entities
	 public static final int DIM_UNSELECTED = 1;

	 //Highlight mode: keep the current zoom level
	 public static final int KEEP_CURRENT_ZOOM_LEVEL = 0;
	 //Zoom selected entity(ies)
	 public static final int ZOOM_SELECTED = 1;
	 //Zoom Fit
	 public static final int ZOOM_FIT = 2;

    //Hole visibility: native display
    public static final int ECAD_DISPLAY_NATIVE = 0;
    //Hole visibility: always shown
    public static final int ECAD_DISPLAY_ON = 1;
    //Hole visibility: always hidden
    public static final int ECAD_DISPLAY_OFF = 2;

	 /**
	  * Every key that setProfile reads and getProfile writes is placed under this one section
	  * name.
	  */
	 public static final String SECTION_ECAD_OPTIONS				= "ECAD";

	/**
	 * The stored value is ENTITY_COLOR or DIM_UNSELECTED, which reuse the numbers 0 and 1 also
	 * used by the zoom constants, so the key and not the number tells which set of constants
	 * applies.
	 */
	public static final String ENTRY_SEL_HIGHLT               = "ECAD_SELECTIONHIGHLIGHT";

	 public static final String ENTRY_DIM_LEVEL                 = "ECAD_DIMLEVEL";
	 /**
	  * Its value is meant to be one of KEEP_CURRENT_ZOOM_LEVEL, ZOOM_SELECTED or ZOOM_FIT, though
	  * nothing in this class checks that.
	  */
	 public static final String ENTRY_HIGHLIGHT_MODE 			     = "ECAD_HIGHLIGHT_MODE";

	 public static final String ENTRY_SEL_COLOR                 = "ECAD_SELECTIONCOLOR";
	 public static final String ENTRY_MEASURE_COLOR             = "ECAD_MEASURECOLOR";
	 public static final String ENTRY_FIRST_SET_COLOR           = "MINDIST_SET1";
	 public static final String ENTRY_SECOND_SET_COLOR          = "MINDIST_SET2";
	 public static final String ENTRY_SNAP_RADIUS               = "ECAD_SNAPRADIUS";
	 public static final String ENTRY_SNAP_LIMIT                = "ECAD_SNAPLIMIT";
	 public static final String ENTRY_BOARD_COLOR               = "ECAD_3D_BOARDCOLOR";
	 public static final String ENTRY_COMPONENT_COLOR           = "ECAD_3D_COMPONENTCOLOR";
	 public static final String ENTRY_DEF_BOARD_THICKNESS       = "ECAD_3D_DEFAULTBOARDTHICKNESS";
	 public static final String ENTRY_DEF_COMPONENT_HEIGHT      = "ECAD_3D_DEFAULTCOMPONENTTHICKNESS";
	 public static final String ENTRY_DEF_UNIT                  = "ECAD_3D_DEFAULTTHICKNESSUNIT";
	 public static final String ENTRY_COMPARE_PROPAGATE_PAGE    = "COMPARE_PROPAGATE_PAGE";
	 public static final String ENTRY_COMPARE_PROPAGATE_LAYER   = "COMPARE_PROPAGATE_LAYER";
    public static final String ENTRY_TOOLTIP                   = "Tooltip";
	 public static final String ENTRY_CROSSPROBE_ACTION         = "CrossProbe_Action";

    public static final String ENTRY_PLATED_HOLE_COLOR          = "ECAD_PLATED_HOLE_COLOR";
    public static final String ENTRY_NON_PLATED_HOLE_COLOR      = "ECAD_NON_PLATED_HOLE_COLOR";
    public static final String ENTRY_PLATED_HOLE_VISIBILITY     = "ECAD_PLATED_HOLE_VISIBILITY";
    public static final String ENTRY_NON_PLATED_HOLE_VISIBILITY = "ECAD_NON_PLATED_HOLE_VISIBILITY";
    public static final String ENTRY_PAD_FILLING                = "ECAD_PAD_FILLING";
    public static final String ENTRY_LINE_CAPS_JOINS            = "ECAD_LINE_CAPS_JOINS";

    public static final String ENTRY_NATIVE_PLATED_HOLE_COLOR   = "ECAD_NATIVE_PLATED_HOLE_COLOR";
    public static final String ENTRY_NATIVE_NON_PLATED_HOLE_COLOR = "ECAD_NATIVE_NON_PLATED_HOLE_COLOR";

    public static final String ENTRY_GLOBAL_TRANSPARENCY        = "ECAD_GLOBAL_TRANSPARENCY";

    /**
     * Equals the number of option fields and the length of the arrays built by getOptions and
     * getProfile; adding a field means raising this count and giving the field its place in
     * setOptions, getOptions, getProfile, setProfile, equals and the copy constructor.
     */
    public static final int NB_LOCAL_ENTRIES                   = 27;

	 /**
	  * Integer.MAX_VALUE is exact as a double (2147483647.0), so a getOptions then setOptions
	  * round trip returns this default unchanged.
	  */
	 public static final int DEFAULT_SNAP_LIMIT					= Integer.MAX_VALUE;

    public static final String ENTRY_PCBCOMPONENTS              = "EDAPCBCOLCOMPINST";
    public static final String ENTRY_PCBCOMPONENT_ASSOC         = "EDAPCBCOLCOMPPIN";
    public static final String ENTRY_PCBNETS                    = "EDAPCBCOLNET";
    public static final String ENTRY_PCBNETS_ASSOC              = "EDAPCBCOLNETPIN";
    public static final String ENTRY_SCHCOMPONENTS              = "EDASCHCOLCOMPINST";
    public static final String ENTRY_SCHCOMPONENT_ASSOC         = "EDASCHCOLCOMPPIN";
    public static final String ENTRY_SCHNETS                    = "EDASCHCOLNET";
    public static final String ENTRY_SCHNETS_ASSOC              = "EDASCHCOLNETPIN";

    public static final String ENTRY_PCBCOMPONENTS_HIDDEN              = "EDAPCBCOLCOMPINSTHIDDEN";
    public static final String ENTRY_PCBCOMPONENT_ASSOC_HIDDEN         = "EDAPCBCOLCOMPPINHIDDEN";
    public static final String ENTRY_PCBNETS_HIDDEN                    = "EDAPCBCOLNETHIDDEN";
    public static final String ENTRY_PCBNETS_ASSOC_HIDDEN              = "EDAPCBCOLNETPINHIDDEN";
    public static final String ENTRY_SCHCOMPONENTS_HIDDEN              = "EDASCHCOLCOMPINSTHIDDEN";
    public static final String ENTRY_SCHCOMPONENT_ASSOC_HIDDEN         = "EDASCHCOLCOMPPINHIDDEN";
    public static final String ENTRY_SCHNETS_HIDDEN                    = "EDASCHCOLNETHIDDEN";
    public static final String ENTRY_SCHNETS_ASSOC_HIDDEN              = "EDASCHCOLNETPINHIDDEN";

    public static final String ENTRY_PCBCOMPONENTS_ORDERS              = "EDAPCBCOLCOMPINSTORDERS";
    public static final String ENTRY_PCBCOMPONENT_ASSOC_ORDERS         = "EDAPCBCOLCOMPPINORDERS";
    public static final String ENTRY_PCBNETS_ORDERS                    = "EDAPCBCOLNETORDERS";
    public static final String ENTRY_PCBNETS_ASSOC_ORDERS              = "EDAPCBCOLNETPINORDERS";
    public static final String ENTRY_SCHCOMPONENTS_ORDERS              = "EDASCHCOLCOMPINSTORDERS";
    public static final String ENTRY_SCHCOMPONENT_ASSOC_ORDERS         = "EDASCHCOLCOMPPINORDERS";
    public static final String ENTRY_SCHNETS_ORDERS                    = "EDASCHCOLNETORDERS";
    public static final String ENTRY_SCHNETS_ASSOC_ORDERS              = "EDASCHCOLNETPINORDERS";

    public static final String ENTRY_SAVECOLUMNS                        = "EDASAVECOLSETTINGS";

    private int     m_selectionHighlight;		// = (0 or 1)
    /**
     * Default 0.5; neither the setter, setProfile nor setOptions bounds it, so any double,
     * including negatives or values above one, is kept.
     */
    private double  m_dimLevel;
    private int	    m_highlightMode;		   //highlight of selected object(which ever is selected last)
    /**
     * Colors in these int fields use the packed ARGB form returned by Color.getRGB; for example
     * Color.yellow gives 0xFFFFFF00, which as a signed int is -256.
     */
    private int     m_selectionColor;
    private int     m_measureColor;
    private int     m_firstSetColor;
    private int     m_secondSetColor;
    private int     m_snapRadius;
    /**
     * Kept at zero or above by setSnapLimit and setProfile, which both turn any negative value
     * into 0.
     */
    private int     m_snapLimit;
    /**
     * Held in Color.getRGB form; only setProfile and getProfile convert it, through Util.winToJRGB
     * and Util.jToWinRGB, when it passes to or from the profile.
     */
    private int     m_boardColor;
    private int     m_componentColor;
    private double  m_defBoardThickness;
    private double  m_defComponentHeight;
    private int     m_defUnit;
    private boolean m_propagatePage;
    private boolean m_propagateLayer;
    private boolean m_tooltipEnabled;
    private int	    m_crossProbeAction;
    /**
     * Hole colors go to and from the profile as stored, without the Util conversion applied to
     * board and component colors.
     */
    private int     m_platedHoleColor;
    private int     m_nonPlatedHoleColor;
    /**
     * Expected to hold ECAD_DISPLAY_NATIVE, ECAD_DISPLAY_ON or ECAD_DISPLAY_OFF; no setter or
     * reader enforces this.
     */
    private int     m_platedHoleVisibility;
    private int     m_nonPlatedHoleVisibility;
    private int     m_padFilling;
    private int     m_lineCapsJoins;
    private boolean m_nativePlatedHoleColor;
    private boolean m_nativeNonPlatedHoleColor;
    /**
     * Default 255; stored and passed on by every path without a range check.
     */
    private int m_globalTransparency;

    /**
     * Constructor
     */
    public EcadConfiguration()
    {
 		  // Every field gets a value here, so a later setProfile call, which hands each field's
 		  // current value to its lookup, always has a value to supply for every key.
 		  m_selectionHighlight    = ENTITY_COLOR;
		  m_dimLevel              = 0.5000;
		  m_highlightMode 			 = ZOOM_FIT;
        m_selectionColor        = Color.yellow.getRGB();
        m_measureColor          = Color.red.getRGB();
        m_firstSetColor         = Color.blue.getRGB();
        m_secondSetColor        = Color.cyan.getRGB();
        m_snapRadius            = 5;
		  m_snapLimit					 = DEFAULT_SNAP_LIMIT;
        // new Color(0, 100, 0) is opaque, so getRGB packs it to 0xFF006400; the component color
        // (40, 40, 40) packs likewise to 0xFF282828.
        m_boardColor            = new Color(0, 100, 0).getRGB();
        m_componentColor        = new Color(40, 40, 40).getRGB();
        m_defBoardThickness     = 40.0;
        m_defComponentHeight    = 40.0;
        m_defUnit               = 12;
        m_propagatePage         = true;
		  m_propagateLayer        = true;
        m_tooltipEnabled        = true;
        m_crossProbeAction      = 1;
		  m_platedHoleColor       = Color.black.getRGB();
		  m_nonPlatedHoleColor    = Color.black.getRGB();
	     m_platedHoleVisibility  = ECAD_DISPLAY_NATIVE;
	     m_nonPlatedHoleVisibility= ECAD_DISPLAY_NATIVE;
	     m_padFilling            = 0;
	     m_lineCapsJoins         = 0;
	     m_nativePlatedHoleColor = true;
	     m_nativeNonPlatedHoleColor = true;
        m_globalTransparency = 255;
    }

    /**
     *  Copy constructor
     */
	 public EcadConfiguration(EcadConfiguration config)
    {
        // All fields are primitives, so the new object shares no state with config; a null config
        // throws NullPointerException at this first field access.
        m_selectionHighlight    = config.m_selectionHighlight;
        m_dimLevel              = config.m_dimLevel;
        m_highlightMode 			 = config.m_highlightMode;
        m_selectionColor        = config.m_selectionColor;
        m_measureColor          = config.m_measureColor;
        m_firstSetColor         = config.m_firstSetColor;
        m_secondSetColor        = config.m_secondSetColor;
        m_snapRadius            = config.m_snapRadius;
        m_snapLimit             = config.m_snapLimit;
        m_boardColor            = config.m_boardColor;
        m_componentColor        = config.m_componentColor;
        // Height is copied before thickness, the reverse of declaration order; each reads only its
        // own source field, so the order has no effect.
        m_defComponentHeight    = config.m_defComponentHeight;
        m_defBoardThickness     = config.m_defBoardThickness;
        m_defUnit               = config.m_defUnit;
        m_propagatePage         = config.m_propagatePage;
		  m_propagateLayer        = config.m_propagateLayer;
        m_tooltipEnabled        = config.m_tooltipEnabled;
        m_crossProbeAction      = config.m_crossProbeAction;
        m_platedHoleColor       = config.m_platedHoleColor;
        m_nonPlatedHoleColor    = config.m_nonPlatedHoleColor;
        m_platedHoleVisibility  = config.m_platedHoleVisibility;
        m_nonPlatedHoleVisibility = config.m_nonPlatedHoleVisibility;
        m_padFilling            = config.m_padFilling;
		  m_lineCapsJoins         = config.m_lineCapsJoins;
        m_nativePlatedHoleColor = config.m_nativePlatedHoleColor;
        m_nativeNonPlatedHoleColor = config.m_nativeNonPlatedHoleColor;
        m_globalTransparency = config.m_globalTransparency;
    }

	 /**
    * Set the selection highlight option
    */
    public void setSelectionHighlight(int selectionHighlight)
    {
       // Stores the value as given, with no check that it is ENTITY_COLOR or DIM_UNSELECTED.
       m_selectionHighlight = selectionHighlight;
    }

    /**
    * Get the selection highlight option
    */
    public int getSelectionHighlight()
    {
        return m_selectionHighlight;
    }

	 /**
    * Set the dim level of unselected entities
    */
    public void setUnSelectedDimLevel(double value)
    {
       // Unlike setSnapLimit, no clamp is applied here.
       m_dimLevel = value;
    }

    /**
    * Get the dim level of unselected entities
    */
    public double getUnselectedDimlevel()
    {
        return m_dimLevel;
    }

	 /**
    * Set the highlight mode option
    */
    public void setHighlightMode(int highlightMode)
    {
       // Any int is accepted and stored unchanged.
       m_highlightMode = highlightMode;
    }

    /**
    * Get the highlight mode option
    */
    public int getHighlightMode()
    {
        return m_highlightMode;
    }

    /**
     * Takes a packed ARGB int such as Color.red.getRGB(); a caller can rebuild the Color with new
     * Color(getSelectionColor(), true) to keep its alpha byte.
     */
    public void setSelectionColor(int selectionColor)
    {
        m_selectionColor = selectionColor;
    }

    public int getSelectionColor()
    {
        return m_selectionColor;
    }

    public void setMeasureColor(int measureColor)
    {
        m_measureColor = measureColor;
    }

    public int getMeasureColor()
    {
        return m_measureColor;
    }

    public void setFirstSetColor(int firstSetColor)
    {
        m_firstSetColor = firstSetColor;
    }

    public int getFirstSetColor()
    {
        return m_firstSetColor;
    }

    public void setSecondSetColor(int secondSetColor)
    {
        m_secondSetColor = secondSetColor;
    }

    public int getSecondSetColor()
    {
        return m_secondSetColor;
    }

    public int getSnapRadius()
    {
         return m_snapRadius;
    }

    public void setSnapRadius(int snapRadius)
    {
         m_snapRadius = snapRadius;
    }

    /**
     * Returns Integer.MAX_VALUE until something lowers it, since that is the constructor's
     * default.
     */
    public int getSnapLimit()
    {
         return m_snapLimit;
    }

    /**
     * The one setter that clamps: 7 stays 7, 0 stays 0, and -3 becomes 0.
     */
    public void setSnapLimit(int snapLimit)
    {
         m_snapLimit = snapLimit > 0 ? snapLimit : 0;
    }

    public void setBoardColor(int boardColor)
    {
        m_boardColor = boardColor;
    }

    public int getBoardColor()
    {
        return m_boardColor;
    }

    public void setComponentColor(int componentColor)
    {
        m_componentColor = componentColor;
    }

    public int getComponentColor()
    {
        return m_componentColor;
    }

    public void setDefaultBoardThickness(double defBoardThickness)
    {
        m_defBoardThickness = defBoardThickness;
    }

    public double getDefaultBoardThickness()
    {
        return m_defBoardThickness;
    }

    public void setDefaultComponentHeight(double defComponentHeight)
    {
        m_defComponentHeight = defComponentHeight;
    }

    public double getDefaultComponentHeight()
    {
        return m_defComponentHeight;
    }

    public void setDefaultUnit(int defUnit)
    {
        m_defUnit = defUnit;
    }

    public int getDefaultUnit()
    {
        return m_defUnit;
    }

    public void setPropagatePage(boolean propagatePage)
    {
         m_propagatePage = propagatePage;
    }

    public boolean isPropagatePage()
    {
        return m_propagatePage;
    }

    public void setPropagateLayer(boolean propagateLayer)
    {
         m_propagateLayer = propagateLayer;
    }

    public boolean isPropagateLayer()
    {
        return m_propagateLayer;
    }
	 
	 public void setTooltipEnabled(boolean tooltipEnabled)
    {
         m_tooltipEnabled = tooltipEnabled;
    }

    public boolean isTooltipEnabled()
    {
        return m_tooltipEnabled;
    }

	 /**
	  * Any int is stored; nothing in this class restricts the range.
	  */
	 public void setCrossProbeAction(int crossProbeAction)
    {
      m_crossProbeAction = crossProbeAction;
    }

    public int getCrossProbeAction()
    {
        return m_crossProbeAction;
    }

    public void setPlatedHoleColor(int platedHoleColor)
    {
        m_platedHoleColor = platedHoleColor;
    }

    public int getPlatedHoleColor()
    {
        return m_platedHoleColor;
    }

    public void setNonPlatedHoleColor(int nonPlatedHoleColor)
    {
        m_nonPlatedHoleColor = nonPlatedHoleColor;
    }

    public int getNonPlatedHoleColor()
    {
        return m_nonPlatedHoleColor;
    }

   /**
    * Like its non-plated counterpart, this stores any int without checking it against the
    * ECAD_DISPLAY_ constants.
    */
   public void setPlatedHoleVisibility(int platedHoleVisibility)
	 {
       m_platedHoleVisibility = platedHoleVisibility;
    }

    public int getPlatedHoleVisibility()
    {
        return m_platedHoleVisibility;
    }

    public void setNonPlatedHoleVisibility(int nonPlatedHoleVisibility)
	 {
       m_nonPlatedHoleVisibility = nonPlatedHoleVisibility;
    }

    public int getNonPlatedHoleVisibility()
    {
        return m_nonPlatedHoleVisibility;
    }

   public void setPadFilling(int fillOpt)
   {
      m_padFilling = fillOpt;
   }

   public int getPadFilling()
   {
      return m_padFilling;
   }

   public void setLineCapsJoins(int capsJoinsOpt)
   {
      m_lineCapsJoins = capsJoinsOpt;
   }

   public int getLineCapsJoins()
   {
      return m_lineCapsJoins;
   }

   /**
    * Each native-color flag is stored on its own; no method here changes the matching hole color
    * when the flag changes.
    */
   public void setUseNativePlatedHoleColor(boolean useNative)
   {
      m_nativePlatedHoleColor = useNative;
   }

   public boolean useNativePlatedHoleColor()
   {
      return m_nativePlatedHoleColor;
   }

   public void setUseNativeNonPlatedHoleColor(boolean useNative)
   {
      m_nativeNonPlatedHoleColor = useNative;
   }

   public boolean useNativeNonPlatedHoleColor()
   {
      return m_nativeNonPlatedHoleColor;
   }
	 
   /**
    * Stored without bounds; only the constructor's value of 255 is set by this class itself.
    */
   public void setGlobalTransparency(int transparencyLevel)
   {
      m_globalTransparency = transparencyLevel;
   }

   public int getGlobalTransparency()
   {
      return m_globalTransparency;
   }

    /**
     *  Test if two EcadConfiguration objects are the same
     *
     *  @return boolean
     */
    public boolean equals(EcadConfiguration config)
    {
        // A null argument yields false rather than an exception.
        if(config == null)
        {
            return false;
        }

        // Compares all 27 fields; the doubles use ==, so a NaN dim level, thickness or height
        // makes two otherwise identical objects unequal, while 0.0 and -0.0 compare equal.
        if( (m_selectionHighlight == config.m_selectionHighlight) &&
        	     (m_dimLevel == config.m_dimLevel) && 
				 (m_highlightMode == config.m_highlightMode) &&
             (m_selectionColor == config.m_selectionColor) &&
             (m_measureColor == config.m_measureColor) &&
             (m_firstSetColor == config.m_firstSetColor) &&
             (m_secondSetColor == config.m_secondSetColor) &&
             (m_snapRadius == config.m_snapRadius) &&
             (m_snapLimit == config.m_snapLimit) &&
             (m_boardColor == config.m_boardColor) &&
             (m_componentColor == config.m_componentColor) &&
             (m_defComponentHeight == config.m_defComponentHeight) &&
             (m_defBoardThickness == config.m_defBoardThickness) &&
             (m_defUnit == config.m_defUnit) &&
             (m_propagatePage == config.m_propagatePage) &&
				 (m_propagateLayer == config.m_propagateLayer) &&
             (m_tooltipEnabled == config.m_tooltipEnabled) &&
             (m_crossProbeAction == config.m_crossProbeAction) &&
            (m_platedHoleColor == config.m_platedHoleColor) &&
            (m_nonPlatedHoleColor == config.m_nonPlatedHoleColor) &&
            (m_platedHoleVisibility == config.m_platedHoleVisibility) &&
            (m_nonPlatedHoleVisibility == config.m_nonPlatedHoleVisibility) &&
            (m_padFilling == config.m_padFilling) &&
            (m_lineCapsJoins == config.m_lineCapsJoins) &&
            (m_nativePlatedHoleColor == config.m_nativePlatedHoleColor) &&
            (m_nativeNonPlatedHoleColor == config.m_nativeNonPlatedHoleColor) &&
            (m_globalTransparency == config.m_globalTransparency)
           )
        {
            return true;
        }

        return false;
    }

    /**
     *  Set the EcadConfiguration object given a profile
     */
    public void setProfile(Profile prof)
    {
      // Each read passes the field's current value as its third argument, so whatever the
      // constructor, copy constructor or earlier setters left in a field is what the lookup for
      // that key is given.
      m_selectionHighlight    = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_SEL_HIGHLT, m_selectionHighlight);
		m_dimLevel              = prof.getDouble (SECTION_ECAD_OPTIONS, ENTRY_DIM_LEVEL, m_dimLevel);
		m_highlightMode 			 = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_HIGHLIGHT_MODE, m_highlightMode);
        m_selectionColor        = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_SEL_COLOR,  m_selectionColor);
        m_measureColor          = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_MEASURE_COLOR,  m_measureColor);
        m_firstSetColor         = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_FIRST_SET_COLOR,  m_firstSetColor);
        m_secondSetColor        = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_SECOND_SET_COLOR,  m_secondSetColor);
        m_snapRadius            = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_SNAP_RADIUS,  m_snapRadius);
        m_snapLimit             = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_SNAP_LIMIT,  m_snapLimit);
		  // Clamps after the read, so a stored limit of -1 becomes 0, the same rule setSnapLimit
		  // applies.
		  m_snapLimit				 = m_snapLimit > 0 ? m_snapLimit : 0;
        // The current color goes out through Util.jToWinRGB, the conversion getProfile uses when
        // writing this key, and the result comes back through Util.winToJRGB on the next line, so
        // the field ends in Color.getRGB form either way.
        m_boardColor            = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_BOARD_COLOR,  Util.jToWinRGB(m_boardColor));
        m_boardColor            = Util.winToJRGB(m_boardColor);
        m_componentColor        = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_COMPONENT_COLOR,  Util.jToWinRGB(m_componentColor));
        m_componentColor        = Util.winToJRGB(m_componentColor);
        m_defBoardThickness     = prof.getDouble(SECTION_ECAD_OPTIONS, ENTRY_DEF_BOARD_THICKNESS,  m_defBoardThickness);
        m_defComponentHeight    = prof.getDouble(SECTION_ECAD_OPTIONS, ENTRY_DEF_COMPONENT_HEIGHT,  m_defComponentHeight);
        m_defUnit               = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_DEF_UNIT,  m_defUnit);
        m_propagatePage         = prof.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_PAGE,  m_propagatePage);
		  m_propagateLayer        = prof.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_LAYER,  m_propagateLayer);
        m_tooltipEnabled        = prof.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_TOOLTIP,  m_tooltipEnabled);
        m_crossProbeAction      = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_CROSSPROBE_ACTION,  m_crossProbeAction);
        // Hole colors, like the selection, measure and set colors, are read with no conversion and
        // kept in whatever int form the profile holds.
        m_platedHoleColor       = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_PLATED_HOLE_COLOR,  m_platedHoleColor);
        m_nonPlatedHoleColor    = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_NON_PLATED_HOLE_COLOR,  m_nonPlatedHoleColor);
        m_platedHoleVisibility  = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_PLATED_HOLE_VISIBILITY,  m_platedHoleVisibility);
        m_nonPlatedHoleVisibility = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_NON_PLATED_HOLE_VISIBILITY,  m_nonPlatedHoleVisibility);
        m_padFilling            = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_PAD_FILLING,  m_padFilling);
		  m_lineCapsJoins         = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_LINE_CAPS_JOINS,  m_lineCapsJoins);
        m_nativePlatedHoleColor = prof.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_NATIVE_PLATED_HOLE_COLOR, m_nativePlatedHoleColor);
        m_nativeNonPlatedHoleColor = prof.getBoolean(SECTION_ECAD_OPTIONS, ENTRY_NATIVE_NON_PLATED_HOLE_COLOR, m_nativeNonPlatedHoleColor);
        m_globalTransparency    = prof.getInteger(SECTION_ECAD_OPTIONS, ENTRY_GLOBAL_TRANSPARENCY,  m_globalTransparency);
    }

    /**
     *  Get the profile information for this EcadConfiguration object
     *
     *  @return WIN_INIENTRY[] - array of profile entries
     */
    public WIN_INIENTRY[] getProfile()
    {
        // One entry per field, 27 in all, under SECTION_ECAD_OPTIONS; the order differs from the
        // double array (the set colors come after the default unit), which matters only to code
        // that reads this array by position.
        WIN_INIENTRY[] list =
        {
		     new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SEL_HIGHLT, m_selectionHighlight),
			  new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DIM_LEVEL, m_dimLevel),
			  new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_HIGHLIGHT_MODE, m_highlightMode),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SEL_COLOR,  m_selectionColor),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_MEASURE_COLOR,  m_measureColor),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SNAP_RADIUS,  m_snapRadius),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SNAP_LIMIT,  m_snapLimit),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_BOARD_COLOR,  Util.jToWinRGB(m_boardColor)),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_COMPONENT_COLOR,  Util.jToWinRGB(m_componentColor)),
			  new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DEF_BOARD_THICKNESS,  m_defBoardThickness),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DEF_COMPONENT_HEIGHT,  m_defComponentHeight),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_DEF_UNIT,  m_defUnit),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_FIRST_SET_COLOR,  m_firstSetColor),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_SECOND_SET_COLOR, m_secondSetColor ),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_PAGE,  m_propagatePage),
			  new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_COMPARE_PROPAGATE_LAYER,  m_propagateLayer),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_TOOLTIP,  m_tooltipEnabled),
		     new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_CROSSPROBE_ACTION,  m_crossProbeAction),
		     new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_PLATED_HOLE_COLOR,  m_platedHoleColor),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_NON_PLATED_HOLE_COLOR,  m_nonPlatedHoleColor),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_PLATED_HOLE_VISIBILITY,  m_platedHoleVisibility),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_NON_PLATED_HOLE_VISIBILITY,  m_nonPlatedHoleVisibility),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_PAD_FILLING,  m_padFilling),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_LINE_CAPS_JOINS,  m_lineCapsJoins),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_NATIVE_PLATED_HOLE_COLOR,  m_nativePlatedHoleColor),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_NATIVE_NON_PLATED_HOLE_COLOR,  m_nativeNonPlatedHoleColor),
           new WIN_INIENTRY(SECTION_ECAD_OPTIONS, ENTRY_GLOBAL_TRANSPARENCY,  m_globalTransparency),
        };
        // The array and its entries are created on each call, so changing them does not touch this
        // object.
        return list;
    }

    /**
     * Set the options given an array of options.
     *
     * @param doubleOptions - Array holding all options.
     *
     * @return success (true/false)
     */
    public boolean setOptions(double[] doubleOptions)
    {
        // Null or short arrays are rejected before any field is written, so on false the object is
        // unchanged; arrays longer than 27 are accepted and their extra slots ignored.
        if(doubleOptions == null || doubleOptions.length < NB_LOCAL_ENTRIES)
        {
            return false;
        }

        // Integer fields come back through (int) casts, which drop any fraction toward zero (2.9
        // gives 2, -2.9 gives -2) and saturate at the int limits; packed colors survive exactly
        // because every int fits in a double, so -256.0 returns -256.
        m_selectionHighlight    = (int)doubleOptions[0];
		  m_dimLevel              = doubleOptions[1];
		  m_highlightMode 			 = (int)doubleOptions[2];
        m_selectionColor        = (int)doubleOptions[3];
        m_measureColor          = (int)doubleOptions[4];
        m_firstSetColor         = (int)doubleOptions[5];
        m_secondSetColor        = (int)doubleOptions[6];
        m_snapRadius            = (int)doubleOptions[7];
        // The snap limit is taken as given here, so a negative value in slot 8 is stored without
        // the clamp that setSnapLimit and setProfile apply.
        m_snapLimit             = (int)doubleOptions[8];
        // Board and component colors are taken in Color.getRGB form, with none of the Util
        // conversions setProfile applies.
        m_boardColor            = (int)doubleOptions[9];
        m_componentColor        = (int)doubleOptions[10];
        // Slot 11 holds the default unit and slots 12 and 13 hold thickness and height; getOptions
        // must write the same layout.
        m_defUnit               = (int)doubleOptions[11];
        m_defBoardThickness     = doubleOptions[12];
        m_defComponentHeight    = doubleOptions[13];
        // Any value above zero reads as true and zero or negatives read as false, so 1.0 and 0.5
        // both enable the option.
        m_propagatePage         = doubleOptions[14] > 0;
		  m_propagateLayer        = doubleOptions[15] > 0;
        m_tooltipEnabled        = doubleOptions[16] > 0;
        m_crossProbeAction      = (int)doubleOptions[17];
        m_platedHoleColor       = (int)doubleOptions[18];
        m_nonPlatedHoleColor    = (int)doubleOptions[19];
        m_platedHoleVisibility  = (int)doubleOptions[20];
        m_nonPlatedHoleVisibility = (int)doubleOptions[21];
        m_padFilling            = (int)doubleOptions[22];
        m_lineCapsJoins         = (int)doubleOptions[23];
        m_nativePlatedHoleColor = doubleOptions[24] > 0;
        m_nativeNonPlatedHoleColor = doubleOptions[25] > 0;
        m_globalTransparency    = (int)doubleOptions[26];
        return true;
    }

    /**
     * Get the options and store them into a double array
     * in the same order as read by setOptions
     *
     * @return double array of the options
     */
    public double[] getOptions()
    {
        // Sized to NB_LOCAL_ENTRIES so the result always passes the length check in setOptions.
        double[]    doubleOptions = new double[NB_LOCAL_ENTRIES];

        // Slot layout must match setOptions exactly; swapping slots 12 and 13, for example, would
        // exchange board thickness and component height on the next setOptions call.
        doubleOptions[0] = (double)m_selectionHighlight;
		  doubleOptions[1] = m_dimLevel;
		  doubleOptions[2] = (double)m_highlightMode;
        doubleOptions[3] = (double)m_selectionColor;
        doubleOptions[4] = (double)m_measureColor;
        doubleOptions[5] = (double)m_firstSetColor;
        doubleOptions[6] = (double)m_secondSetColor;
        doubleOptions[7] = (double)m_snapRadius;
        doubleOptions[8] = (double)m_snapLimit;
        doubleOptions[9] = (double)m_boardColor;
        doubleOptions[10] = (double)m_componentColor;
        doubleOptions[11] = (double)m_defUnit;
        doubleOptions[12] = m_defBoardThickness;
        doubleOptions[13] = m_defComponentHeight;
        // Booleans are written as 1 or 0, which setOptions reads back with its "> 0" test.
        doubleOptions[14] = m_propagatePage ? 1 : 0;
		  doubleOptions[15] = m_propagateLayer ? 1 : 0;
        doubleOptions[16] = m_tooltipEnabled ? 1 : 0;
        doubleOptions[17] = (double) m_crossProbeAction;
        doubleOptions[18] = (double) m_platedHoleColor;
        doubleOptions[19] = (double) m_nonPlatedHoleColor;
        doubleOptions[20] = (double) m_platedHoleVisibility;
        doubleOptions[21] = (double) m_nonPlatedHoleVisibility;
        doubleOptions[22] = (double) m_padFilling;
        doubleOptions[23] = (double) m_lineCapsJoins;
        doubleOptions[24] = m_nativePlatedHoleColor ? 1 : 0;
        doubleOptions[25] = m_nativeNonPlatedHoleColor ? 1 : 0;
        // The last slot, index 26, is why NB_LOCAL_ENTRIES must be at least 27.
        doubleOptions[26] = (double)m_globalTransparency;
        return doubleOptions;
    }
 }
