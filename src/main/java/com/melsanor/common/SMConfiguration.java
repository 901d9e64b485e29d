package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * This class handles the storage and persistance of the application
 * preferences. This class can also save its preferences to the specified
 * persistance.
 */

public class SMConfiguration implements Serializable {

    /**
     * The Profile section for the SM_MODE preferences.
     */
    public static final String SECTION_SM_OPTIONS = "Options";

    /**
     * The Profile entry for shading The value in profile will be &quot;0&quot;
     * or &quot;1&quot;.
     */
    public static final String ENTRY_SHADING = "SmoothShading";

    /**
     * The Profile entry for Back Face Removal The value in profile will be
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_BF_REMOVAL = "BackFaceRemoval";

    /**
     * The Profile entry for show Line Style The value in profile will be
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_LINE_STYLE = "SHOWLINESTYLE";

    /**
     * The Profile entry for hidden line precision The value in profile will be
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_HID_LINE = "HiddenLinePrecise";

    /**
     * The Profile entry for showing global axes The value in profile will be
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_SHOW_AXES = "ShowGlobalAxes";

    /**
     * The Profile entry for tristrip usage The value in profile will be
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_TRISTRIP = "TriStrip";

    /**
     * The Profile entry for dynamic rendering. The value in profile will be
     * an int.
     */
    public static final String ENTRY_DYN_RENDER = "DynamicRendering";

    /**
     * The Profile entry for selection highlighting The value in profile will be
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_SEL_HIGHLT = "SelectionHighLight";

    /**
     * The Profile entry for number of decimal digits The value in profile will
     * be an int wih non null value.
     */
    public static final String ENTRY_NB_DIGITS = "DigitsNumber";

    /**
     * The Profile entry for number of integral decimal digits. The value in
     * profile will be an int wih non null value.
     */
    public static final String ENTRY_NB_INTEGRAL_DIGITS = "IntegralDigitsNumber";

    /**
     * The Profile entry for default mesh resolution. The value in profile will
     * be an int from 0 to 2.
     */
    public static final String ENTRY_DEF_MESH = "DefaultMeshResolution";

    /**
     * The Profile entry for load mesh data. The value in profile will be
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_LOAD_MESH = "LoadFacetedData";

    /**
     * The Profile entry for using dynamic loader manager. The value in profile
     * will be &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_LOADER_MNGR = "3DPolicyManager";

    /**
     * The Profile entry for preferred frame rate at rendering time. The value
     * in profile will be an int from 0 to max.
     */
    public static final String ENTRY_PREF_FRAME_RATE = "PreferredFrameRate";

    /**
     * The Profile entry for initial model visibility. The value in profile will
     * be an int. Can be one of <BR>
     * <code>SMConfiguration.DEFAULTVISIBILITY</code><br>
     * <code>SMConfiguration.ALLVISIBLE</code> <br>
     * <code>SMConfiguration.ALLINVISIBLE</code>
     */
    public static final String ENTRY_INITIAL_VISIBILITY = "InitialVisibility";

    /**
     * The Profile entry for Manipulator alignwith UCS. The value in profile
     * will be &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_DEF_MANIP = "ManipulatorAlignwithUCS";

    /**
     * The Profile entry for Tree Mode level. The value in profile will be an
     * int.
     */
    public static final String ENTRY_INITIAL_EXPANDTREELEVEL = "ExpandTreeLevel";

    /**
     * The Profile entry for ConstructTreeOnDemand. The value in profile will
     * be &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_CONSTRUCT_TREE_ONDEMAND = "ConstructTreeOnDemand";

    /**
     * The Profile entry for PMI Rendering Style. The value in profile will be
     * an int.
     */
    public static final String ENTRY_PMI_RENDERING = "PmiTextRenderingStyle";
    
    /**
     * The Profile entry for PMI Initial Visibility. The value in profile will be 
     * &quot;0&quot; or &quot;1&quot;.
     */
    public static final String ENTRY_PMI_INITIAL_VISIBILITY = "PmiInitialVisibility";
    
    /**
     * The Profile entry of PMI Demand loading threshold. The value in profile will
     * be an int.
     */
    public static final String ENTRY_PMI_THRESHOLD = "PmiThreshold";
    
    /**
     * The Profile entry for background type, solid, gradient or image.
     */
    public static final String ENTRY_BACKGROUND_TYPE = "BkType";
    
    /**
     * The Profile entry for background images
     */
    public static final String ENTRY_BACKGROUND_IMAGES = "BkImages";
    
    /**
     * The Profile entry for axes' size.
     * Expressed in percentage of the default size.
     */
    public static final String ENTRY_AXES_SIZE = "AxesSize";
    
    /**
     * The Profile entry for heavy windows/lightweight widgets. The values in profile can be
     * &quot;0&quot; or &quot;1&quot;.
     * When true, use heavy windows. Otherwise, use lightweight widgets.
     */
    public static final String ENTRY_HEAVYWEIGHT = "HeavyWeight";

    /**
     * The Profile entry for walkthrough controller settings dialog visibility on
     * open. The values in profile can be &quot;0&quot; or &quot;1&quot;.
     * When true, the dialog is visible when in walkthrough mode. Otherwise, it is hidden.
     */
    public static final String ENTRY_WALKTHROUGH_SHOWDIALOG = "WalkthroughShowDialog";

    /**
     * The Profile entry for walkthrough controller settings and view point set
     * restoring. The values in profile can be &quot;0&quot; or &quot;1&quot;.
     * When true, the last walkthrough controller settings and view point set
     * are restored on open.
     */
    public static final String ENTRY_WALKTHROUGH_SAVESTATE = "WalkthroughSaveState";
    /**
     * State for a visibility set to default visibility of document for all
     * entities.
     */
    public static final int DEFAULTVISIBILITY = 0;

    /**
     * State for a visibility set to visible for all entities.
     */
    public static final int ALLVISIBLE = 1;

    /**
     * State for a visibility set to invisible for all entities.
     */
    public static final int ALLINVISIBLE = 2;

    /**
     * State for selection highlighting set to bounding box type.
     */
    public static final int BBOX_HIGHLIGHT = 0;

    /**
     * State for selection highlighting set to color inversion type.
     */
    public static final int ENTCOLOR_HIGHLIGHT = 1;

    /**
     * State for PMI Rendering style set to native rendering.
     */
    public static final int PMIRENDERMODE_NATIVE = 0x00000000;

    /**
     * State for PMI Rendering style set to 2D rendering style.
     */
    public static final int PMIRENDERMODE_2D = 0x00100000;

    /**
     * State for PMI Rendering style set to 3D rendering style.
     */
    public static final int PMIRENDERMODE_3D = 0x00200000;
    
    /**
     * All the integers value ranging from 0 to NB_LOCAL_ENTRIES -1
     * are reserved to access one of the local properties
     */
    public static final int SHADING = 0;
    /**
     * Each index constant must stay unique and below NB_LOCAL_ENTRIES, because it is used directly
     * as an array slot in getOptions and setOptions.
     */
    public static final int BACKFACE = 1;
    public static final int HIDDENLINE = 2;
    public static final int SHOWAXES = 3;
    public static final int RENDERING = 4;
    public static final int SELECT_HIGHLT = 5;
    public static final int MESHRESOL = 6;
    public static final int NBDIGITS = 7;
    public static final int DYNLOADMANAGER = 8;
    public static final int MESHDATA = 9;
    public static final int INITIALVISIBILITY = 10;
    public static final int PREFFRAMERATE = 11;
    public static final int TRISTRIP = 12;
    public static final int LINESTYLE = 13;
    public static final int MANIPALIGNWITHUCS = 14;
    public static final int TREEMODELTREE = 15;
    public static final int PMI_RENDERING_STYLE = 16;
    public static final int PMI_INITIALVISIBILITY = 17;
    public static final int PMI_THRESHOLD = 18;
    public static final int BACKGROUND_TYPE = 19;
    public static final int BACKGROUND_IMAGES = 20;
    public static final int AXES_SIZE = 21;
    public static final int HEAVYWEIGHT = 22;
    public static final int WALKTHROUGH_SHOWDIALOG = 23;
    public static final int CONSTRUCTTREEONDEMAND = 24;
    /**
     * This is the highest index, so NB_LOCAL_ENTRIES has to be one more than it (26).
     */
    public static final int WALKTHROUGH_SAVESTATE = 25;
    
    /**
     * Number of local entries.
     */
    public static final int NB_LOCAL_ENTRIES = 26;

    /**
     * Identifier for a plain background with no gradient.
     */
    public static final String NO_GRADIENT = "PLAIN";

    /**
     * Identifier for radial top left position.
     */
    public static final String RADIAL_TOP_LEFT = "TOP_LEFT";

    /**
     * Identifier for radial top position.
     */
    public static final String RADIAL_TOP = "TOP";

    /**
     * Identifier for radial top right position.
     */
    public static final String RADIAL_TOP_RIGHT = "TOP_RIGHT";

    /**
     * Identifier for radial left position.
     */
    public static final String RADIAL_LEFT = "LEFT";

    /**
     * Identifier for radial center position.
     */
    public static final String RADIAL_CENTER = "CENTER";

    /**
     * Identifier for radial right position.
     */
    public static final String RADIAL_RIGHT = "RIGHT";

    /**
     * Identifier for radial bottom left position.
     */
    public static final String RADIAL_BOTTOM_LEFT = "BOTTOM_LEFT";

    /**
     * Identifier for radial bottom position.
     */
    public static final String RADIAL_BOTTOM = "BOTTOM";

    /**
     * Identifier for radial bottom right position.
     */
    public static final String RADIAL_BOTTOM_RIGHT = "BOTTOM_RIGHT";

    /**
     * Identifier for directional top left (135&deg;) position.
     */
    public static final String DIRECTIONAL_TOP_LEFT = "135";

    /**
     * Identifier for directional top (90&deg;) position.
     */
    public static final String DIRECTIONAL_TOP = "90";

    /**
     * Identifier for directional top right (45&deg;) position.
     */
    public static final String DIRECTIONAL_TOP_RIGHT = "45";

    /**
     * Identifier for directional left (180&deg;) position.
     */
    public static final String DIRECTIONAL_LEFT = "180";

    /**
     * Identifier for directional right (0&deg;) position.
     */
    public static final String DIRECTIONAL_RIGHT = "0";

    /**
     * Identifier for directional bottom left (225&deg;) position.
     */
    public static final String DIRECTIONAL_BOTTOM_LEFT = "225";

    /**
     * Identifier for directional bottom (270&deg;) position.
     */
    public static final String DIRECTIONAL_BOTTOM = "270";

    /**
     * Identifier for directional bottom right (315&deg;) position.
     */
    public static final String DIRECTIONAL_BOTTOM_RIGHT = "315";

    /**
     * Identifier for top left background position.
     */
    public static final String BGND_POS_TOP_LEFT = "TOP_LEFT";

    /**
     * Identifier for top background position.
     */
    public static final String BGND_POS_TOP = "TOP";

    /**
     * Identifier for top right background position.
     */
    public static final String BGND_POS_TOP_RIGHT = "TOP_RIGHT";

    /**
     * Identifier for left background position.
     */
    public static final String BGND_POS_LEFT = "LEFT";

    /**
     * Identifier for center background position.
     */
    public static final String BGND_POS_CENTER = "CENTER";

    /**
     * Identifier for right background position.
     */
    public static final String BGND_POS_RIGHT = "RIGHT";

    /**
     * Identifier for bottom left background position.
     */
    public static final String BGND_POS_BOTTOM_LEFT = "BOTTOM_LEFT";

    /**
     * Identifier for bottom background position.
     */
    public static final String BGND_POS_BOTTOM = "BOTTOM";

    /**
     * Identifier for bottom right background position.
     */
    public static final String BGND_POS_BOTTOM_RIGHT = "BOTTOM_RIGHT";

    /**
     * Identifier for none background stretching.
     */
    public static final String BGND_STRETCH_NONE = "NONE";

    /**
     * Identifier for fill background stretching.
     */
    public static final String BGND_STRETCH_FILL = "FILL";

    /**
     * Identifier for uniform background stretching.
     */
    public static final String BGND_STRETCH_UNIFORM = "UNIFORM";

    /**
     * Identifier for uniform to fill background stretching.
     */
    public static final String BGND_STRETCH_UNIFORM_TO_FILL = "UNIFORM_TO_FILL";
    
    /**
     * The maximum size of the axes relative to the canvas.
     */
    public static final int MAXIMUM_AXES_SIZE = 100;

    /**
     * Default shading. By default, shading is activated.
     */
    public static final boolean DEF_SHADING = true;

    /**
     * Default back face. By default, back face removal is off.
     */
    public static final boolean DEF_BACKFACE = false;

    /**
     * Default lineStyle. By default, line style is drawn.
     */
    public static final boolean DEF_LINESTYLE = true;

    /**
     * Default hidden line. By default, hidden line is basic.
     */
    public static final boolean DEF_HIDDENLINE = false;

    /**
     * Default showAxes. By default, axes are shown.
     */
    public static final boolean DEF_SHOWAXES = true;

    /**
     * Default tristrip. By default, tristrip are created from facet data.
     */
    public static final boolean DEF_TRISTRIP = true;

    /**
     * Default loadMeshData. By default, facet data are loaded.
     */
    public static final boolean DEF_MESHDATA = true;

    /**
     * Default useDynamicLoadManager. By default, useDynamicLoaderManager flag
     * is on.
     */
    public static final boolean DEF_DYNLOADMANAGER = true;

    /**
     * Default manipAlignedwithCurUCS. By default, flag is off.
     */
    public static final boolean DEF_MANIPALIGNWITHUCS = false;

    /**
     * Default tree expansion level. By default, the tree is expanded to level 3.
     */
    public static final int DEF_TREEMODELTREE = 3;
    
    /**
     * Default dynamic rendering mode.
     */
    public static final int DEF_RENDERING = 5;
    
    /**
     * Default select highlighting. By default, Bounding Box is activated.
     */
    public static final int DEF_SELECT_HIGHLT = 0;
    
    /**
     * Default tessellation resolution.
     */
    public static final int DEF_MESHRESOL = 2;
    
    /**
     * Default number of decimal digit. By default, there are 6 decimal digits.
     */
    public static final int DEF_NBDIGITS = 6;
    
    /**
     * Default number of integral decimal digits. By default, there are 5 integral
     * decimal digits.
     */
    public static final int DEF_NB_INTEGRAL_DIGITS = 5;
    
    /**
     * Default visibility. By default, DEFAULTVISIBILITY.
     */
    public static final int DEF_INITIALVISIBILITY = 0;
    
    /**
     * Default preferred frame rate. By default, 0.
     */
    public static final int DEF_PREFFRAMERATE = 0;
    
    /**
     * Default PMI visibility. By default, FALSE.
     */
    public static final boolean DEF_PMI_INITIALVISIBILITY = false;
    
    /**
     * Default PMI Threshold. By default 200
     */
    public static final int DEF_PMI_THRESHOLD = 200;
    
    /**
     * The default background type (solid, gradient or image).
     */
    public static final String DEF_BACKGROUND_TYPE = SMConfiguration.NO_GRADIENT;
    
    /**
     * The defaut background images description.
     */
    public static final String DEF_BACKGROUND_IMAGES = "";

    /**
     * The default axes' size.
     */
    public static final int DEF_AXES_SIZE = 100;
    
    /**
     * Default point of view model construction. By default, 
     * Model is contructed at once on Load. Otherwise, on demand.
     */
    public static final boolean DEF_CONSTRUCTTREEONDEMAND = false;
    
    /**
     * Default heavy weight/light weigth. By default, depends if using
     * Windows 7 or later
     */
    public static final boolean DEF_HEAVYWEIGHT = !JavaVendor.isWindows7OrLater();
    
    /**
     * Default value for walkthrough controller settings dialog visibilty. By
     * default, it is visible.
     */
    public static final boolean DEF_WALKTHROUGH_SHOWDIALOG = true;
    
    /**
     * Default value for walkthrough controller settings and point view set save/restore.
     * By default, they are not saved nor restored.
     */
    public static final boolean DEF_WALKTHROUGH_SAVESTATE = false;
    
    /**
     * Indicating if the document should be shaded.
     */
    private boolean m_shading;

    /**
     * Indicating if the document surfaces that are back faced should be
     * removed.
     */
    private boolean m_backFace;

    /**
     * Indicating if the document should be line styled.
     */
    private boolean m_lineStyle;

    /**
     * Indicate if the document line should be precised.
     */
    private boolean m_hiddenLine;

    /**
     * Indicating if the document global axes should be displayed.
     */
    private boolean m_showAxes;

    /**
     * Indicating if the document permit the tri strip usage.
     */
    private boolean m_triStrip;

    /**
     * Indicating if mesh data should be loaded instead of mesh resolution.
     */
    private boolean m_meshData;

    /**
     * Indicating if Dynamic Loader Manager should be used.
     */
    private boolean m_dynamicLoadManager;
        
    /**
     * Indicating the level of the Application tree in Tree Mode.
     */
    private int m_expandTreeLevel;
    
    /**
     * Indicating if the manipulator should be aligned with Current UCS.
     */
    private boolean m_manipAlignwithCurUCS;

    /**
     * The visibility of the document entities when the document is loaded.
     */
    private int m_initialVisibility;

    /**
     * The dynamic rendering mode.
     */
    private int m_rendering;

    /**
     * The selection highlighting setting.
     */
    private int m_highlight;

    /**
     * The default tessellation resolution.
     */
    private int m_meshResol;

    /**
     * The number of decimal digits displayed for distances.
     */
    private int m_nbDigits;

    /**
     * The default default unit for import.
     */
    private int m_defUnit;

    /**
     * The preferred frame rate for dynamic operations.
     */
    private int m_frameRate;

    /**
     * The PMI rendering style (2D/3D/...)
     */
    private int m_pmiRenderingStyle;
    
    /**
     * Indicates if PMI should be loaded and rendered at document opening.
     */
    private boolean m_pmiInitialVisibility;
    
    /**
     * Indicates the PMI Demand loading threshold.
     */
    private int m_pmiThreshold;
    
    /**
     * The background type (gradient, image...)
     */
    private String m_backgroundType;
    
    /**
     * The background image description.
     */
    private String m_backgroundImages;
    
    /**
     * The axes' size
     */
    private int m_axesSize;
    
    /**
     * Indicates if heavy or light weight windows are used
     */
    private boolean m_heavyWeight = DEF_HEAVYWEIGHT;
    
    /**
     * Indicates if the walkthrough dialog should be shown
     */
    private boolean m_walkthroughShowDialog = true;
    
    /**
     * Indicates if the walkthrough settings and view point set should be saved
     */
    private boolean m_walkthroughSaveState = false;
    
    /**
     * Indicates if the point of view model construction should be done one demand
     */
    private boolean m_constructTreeOnDemand = false;

    /**
     * The colors profile.
     */
    private SMColorsConfiguration m_colorProfile;

    /**
     * Constructor of the viewer initial options. This constructor allows to
     * initialized the value for the default options fields.
     */
    public SMConfiguration()
    {
        // The no-argument constructor always supplies a new default color profile, so the colors
        // start non-null.
        this(new SMColorsConfiguration());
    }

    /**
     * Constructor of the viewer initial options. This constructor allows to
     * initialized the value from an other optionscontainer.
     * 
     * @param a_copy The options to copy.
     */
    public SMConfiguration(SMConfiguration a_copy)
    {
        // The source must be non-null; every field is copied through its setter, including those
        // with no default in the colors-only constructor.
        setSmoothShading(a_copy.isSmoothShading());
        setBackFaceRemoval(a_copy.isBackFaceRemoval());
        enableLineStyle(a_copy.isLineStyleEnabled());
        setHiddenLinePrecise(a_copy.isHiddenLinePrecise());
        setAxesShow(a_copy.isAxesShow());
        enableTriStrip(a_copy.isTriStripEnabled());
        setDynRendering(a_copy.getDynRendering());
        setSelHighlight(a_copy.getSelHighlight());
        setDefMeshRes(a_copy.getDefMeshRes());
        setDigitNumber(a_copy.getDigitNumber());
        setLoadMesh(a_copy.isLoadMesh());
        setDynamicLoadManager(a_copy.isDynamicLoadManager());
        setManipulatorAlignedWithCurUCS(a_copy.isManipulatorAlignedwithCurUCS());
        setExpandTreeLevel(a_copy.getExpandTreeLevel());
        setConstructTreeOnDemand(a_copy.isConstructTreeOnDemand());
        setInitialVisibility(a_copy.getInitialVisibility());
        setPreferredFrameRate(a_copy.getPreferredFrameRate());
        // A source without a color profile gets a fresh default color profile, so the new object
        // always holds a non-null color profile.
        if (a_copy.getColorProfile() != null)
        {
            // The color profile is built from the source's profile through the
            // SMColorsConfiguration copy constructor rather than by sharing the same reference.
            m_colorProfile = new SMColorsConfiguration(a_copy.getColorProfile());
        } else
        {
            m_colorProfile = new SMColorsConfiguration();
        }
        setPmiRenderingStyle(a_copy.getPmiRenderingStyle());
        setPmiInitialVisibility(a_copy.getPmiInitialVisibility());
        setPmiThreshold(a_copy.getPmiThreshold());
        setBackgroundType(a_copy.getBackgroundType());
        setBackgroundImages(a_copy.getBackgroundImages());
        setAxesSize(a_copy.getAxesSize());
        setHeavyWeight(a_copy.isHeavyWeight());
        showWalkthroughDialog(a_copy.isWalkthroughDialogShowing());
        saveWalkthroughState(a_copy.isWalkthroughSaveStateEnabled());
    }

    /**
     * Constructor of the viewer initial options. This constructor allows to
     * initialized the value.
     * 
     * @param a_colorProfile The color profile to be set.
     */
    public SMConfiguration(SMColorsConfiguration a_colorProfile)
    {
        // The PMI rendering style and initial visibility get no value here, so they stay at the
        // Java defaults of 0 and false until a profile or a copy sets them.
        setSmoothShading(DEF_SHADING);
        setBackFaceRemoval(DEF_BACKFACE);
        enableLineStyle(DEF_LINESTYLE);
        setHiddenLinePrecise(DEF_HIDDENLINE);
        setAxesShow(DEF_SHOWAXES);
        enableTriStrip(DEF_TRISTRIP);
        setDynRendering(DEF_RENDERING);
        setSelHighlight(DEF_SELECT_HIGHLT);
        setDefMeshRes(DEF_MESHRESOL);
        setDigitNumber(DEF_NBDIGITS);
        setLoadMesh(DEF_MESHDATA);
        setDynamicLoadManager(DEF_DYNLOADMANAGER);
        setManipulatorAlignedWithCurUCS(DEF_MANIPALIGNWITHUCS);
        setExpandTreeLevel(DEF_TREEMODELTREE);
        setConstructTreeOnDemand(DEF_CONSTRUCTTREEONDEMAND);
        setInitialVisibility(DEF_INITIALVISIBILITY);
        setHeavyWeight(DEF_HEAVYWEIGHT);
        showWalkthroughDialog(true);
        saveWalkthroughState(false);
        setPmiThreshold(DEF_PMI_THRESHOLD);
        setBackgroundType(DEF_BACKGROUND_TYPE);
        setBackgroundImages(DEF_BACKGROUND_IMAGES);
        setAxesSize(DEF_AXES_SIZE);
        // The color profile is stored as given with no null check, so passing null leaves this
        // object without colors, and copy, equals, needUpdates and the profile methods then fail
        // on it.
        setColorProfile(a_colorProfile);
    }

    /**
     * This method returns the number of local entries.
     * 
     * @return int The number of local entries.
     */
    protected int getLocalEntryCount()
    {
        // setProfile and getProfile(), which builds the whole entry array, loop to this count, so
        // it must match the number of cases handled in readProfile and getProfile(int).
        return NB_LOCAL_ENTRIES;
    }

    /**
     * This method returns the shading state.
     * 
     * @return boolean True - if smooth shading Is enable.
     */
    public boolean isSmoothShading()
    {
        return m_shading;
    }

    /**
     * Description: This method returns the back face removal mode.
     * 
     * @return boolean True if the back face removal is enabled.
     */
    public boolean isBackFaceRemoval()
    {
        return m_backFace;
    }

    /**
     * This method returns the line style mode.
     * 
     * @return boolean True if the line style mode is set.
     */
    public boolean isLineStyleEnabled()
    {
        return m_lineStyle;
    }

    /**
     * This method returns the hidden line precision.
     * 
     * @return boolean True if the hidden line precision option is on.
     */
    public boolean isHiddenLinePrecise()
    {
        return m_hiddenLine;
    }

    /**
     * This method returns the axis showing mode.
     * 
     * @return boolean True if showing global axis is enabled.
     */
    public boolean isAxesShow()
    {
        return m_showAxes;
    }

    /**
     * This method returns the tri strip enabling state.
     * 
     * @return boolean True, if tri strip usage is allowed
     */
    public boolean isTriStripEnabled()
    {
        return m_triStrip;
    }

    /**
     * This method returns the dynamic rendering state.
     * 
     * @return int The dynamic rendering state.
     */
    public int getDynRendering()
    {
        return m_rendering;
    }

    /**
     * This method returns the selection highlight state.
     * 
     * @return int The selection highlight state.
     */
    public int getSelHighlight()
    {
        return m_highlight;
    }

    /**
     * This method returns the default mesh resolution state.
     * 
     * @return int The default mesh resolution state.
     */
    public int getDefMeshRes()
    {
        return m_meshResol;
    }

    /**
     * This method returns the number of the digits.
     * 
     * @return int The number of the digits
     */
    public int getDigitNumber()
    {
        return m_nbDigits;
    }

    /**
     * This method returns whether mesh data should be loaded.
     * 
     * @return True is Mesh data should be loaded , true by default.
     */
    public boolean isLoadMesh()
    {
        return m_meshData;
    }

    /**
     * This method returns the state of 3DPolicy Manager.
     * 
     * @return True if dynamic load manager should be used , true by default.
     */
    public boolean isDynamicLoadManager()
    {
        return m_dynamicLoadManager;
    }

    /**
     * This method returns the Application tree in tree mode.
     * 
     * @return The level of Tree that should be expand on opening.
     */
    public int getExpandTreeLevel()
    {
        return m_expandTreeLevel;
    }

    /**
     * This method returns if point of view model should be constructed on demand
     *
     * @return True if point of view model should be constructed on demand.
     * 
     * @par Note:
     * Currently only implemented for Model Tree view.
     */
    public boolean isConstructTreeOnDemand()
    {
        return m_constructTreeOnDemand;
    }
    
    /**
     * This method returns the state of Manipulator Alignment with current UCS.
     * 
     * @return True if Manipulator should be aligned with current UCS (false by
     *         default).
     */
    public boolean isManipulatorAlignedwithCurUCS()
    {
        return m_manipAlignwithCurUCS;
    }

    /**
     * This method returns the document initial visibility state. The default is
     * to doesn't change anything in visibility
     * 
     * @return int The document initial visibility state.
     */
    public int getInitialVisibility()
    {
        return m_initialVisibility;
    }

    /**
     * This method returns the preferred frame rate for dynamic operations.
     * 
     * @return int The frame rate
     */
    public int getPreferredFrameRate()
    {
        return m_frameRate;
    }

    /**
     * This method returns the PMI rendering style.
     * 
     * @return int The PMI rendering style
     */
    public int getPmiRenderingStyle()
    {
        return m_pmiRenderingStyle;
    }

    /**
     * This method allows to set the preferred frame rate for dynamic
     * operations.
     * 
     * @param a_noFrame The new frameRate value.
     */
    public void setPreferredFrameRate(int a_noFrame)
    {
        m_frameRate = a_noFrame;
    }

    /**
     * This method gets the current color profile this viewer will use.
     * 
     * @return SMColorsConfiguration The color profile.
     */
    public SMColorsConfiguration getColorProfile()
    {
        return m_colorProfile;
    }

    /**
     * This method allows to set the shading mode.
     * 
     * @param a_shading Indicates the shading state. True for shaded mode.
     */
    public void setSmoothShading(boolean a_shading)
    {
        m_shading = a_shading;
    }

    /**
     * This method allows to set the back face mode.
     * 
     * @param a_backFace Indicates the back face removal state.
     */
    public void setBackFaceRemoval(boolean a_backFace)
    {
        m_backFace = a_backFace;
    }

    /**
     * This method allows to set the line style mode state.
     * 
     * @param a_lineStyle Indicates the line style mode state. Valid parameters
     *            are true and false.
     */
    public void enableLineStyle(boolean a_lineStyle)
    {
        m_lineStyle = a_lineStyle;
    }

    /**
     * This method allows to set the hidden line precision mode.
     * 
     * @param a_hidLinePre Indicates the hidden line precuision mode. Valid
     *            parameters are true and false.
     */
    public void setHiddenLinePrecise(boolean a_hidLinePre)
    {
        m_hiddenLine = a_hidLinePre;
    }

    /**
     * This method allows to set the showing global axes mode state.
     * 
     * @param a_axesShow The state of the showing global axes enabling state.
     *            Valid parameters are true and false.
     */
    public void setAxesShow(boolean a_axesShow)
    {
        m_showAxes = a_axesShow;
    }

    /**
     * This method allows to set the tri strip enabling mode state.
     * 
     * @param a_triStrip The state of the tri strip enabling mode state. Valid
     *            parameters are true and false.
     */
    public void enableTriStrip(boolean a_triStrip)
    {
        m_triStrip = a_triStrip;
    }

    /**
     * This method allows to set the dynamic rendering mode.
     * 
     * @param a_dynRend Indicates the dynamic rendering mode per entity.
     */
    public void setDynRendering(int a_dynRend)
    {
        m_rendering = a_dynRend;
    }

    /**
     * This method allows to select the selection highlighting mode.
     * 
     * @param a_metHigh The new selection highlighting mode.
     */
    public void setSelHighlight(int a_metHigh)
    {
        m_highlight = a_metHigh;
    }

    /**
     * This method allows to set the default mesh resolution.
     * 
     * @param a_nbMeshRes The default mesh resolution to set.
     */
    public void setDefMeshRes(int a_nbMeshRes)
    {
        m_meshResol = a_nbMeshRes;
    }

    /**
     * This method set the number of the digits.
     * 
     * @param a_nbDigits The new number of the digits to set.
     */
    public void setDigitNumber(int a_nbDigits)
    {
        m_nbDigits = a_nbDigits;
    }

    /**
     * This method allows to set whether mesh data should be loaded.
     * 
     * @param a_data.
     */
    public void setLoadMesh(boolean a_data)
    {
        m_meshData = a_data;
    }

    /**
     * This method allows to set the use of 3DPolicyManager.
     * 
     * @param a_data.
     */
    public void setDynamicLoadManager(boolean a_data)
    {
        m_dynamicLoadManager = a_data;
    }

    /**
     * This method allows to manipulator Alignment with current UCS state.
     * 
     * @param a_manipAlign.
     */
    public void setManipulatorAlignedWithCurUCS(boolean a_manipAlign)
    {
        m_manipAlignwithCurUCS = a_manipAlign;
    }

    /**
     * This method allows to set the Application tree in Tree mode.
     * 
     * @param a_level The level of the Application Tree.
     */
    public void setExpandTreeLevel(int a_level)
    {
        m_expandTreeLevel = a_level;
    }

    /**
     * This method allows to set if point of view model should be constructed on demand.
     * 
     * @param a_constructTreeOnDemand sets if point of view model should be constructed on demand.
     * 
     * @par Note:
     * Currently only implemented for Model Tree view.
     */
    public void setConstructTreeOnDemand(boolean a_constructTreeOnDemand)
    {
        m_constructTreeOnDemand = a_constructTreeOnDemand;
    }

    /**
     * This method allows to set a new initial visibility mode.
     * 
     * @param a_initialVisibility The new visibility to set.
     */
    public void setInitialVisibility(int a_initialVisibility)
    {
        m_initialVisibility = a_initialVisibility;
    }

    /**
     * This method sets the wanted color profile for colors generation.
     * 
     * @param a_colorProfile The wanted color profile.
     */
    public void setColorProfile(SMColorsConfiguration a_colorProfile)
    {
        m_colorProfile = a_colorProfile;
    }

    /**
     * This method allows to set the PMI rendering style.
     * 
     * @param a_renderingStyle The rendering style.
     */
    public void setPmiRenderingStyle(int a_renderingStyle)
    {
        m_pmiRenderingStyle = a_renderingStyle;
    }
    
    /**
     * This method allows to set the new PMI initial visibility.
     * 
     * @param a_bVisibility The new PMI initial visibility
     */
    public void setPmiInitialVisibility(boolean a_bVisibility)
    {
        m_pmiInitialVisibility = a_bVisibility;
    }
    
    /**
     * This method is called to get the PMI initial visibility.
     * 
     * @return boolean The initial visibility
     */
    public boolean getPmiInitialVisibility()
    {
        return m_pmiInitialVisibility;
    }
    
    /**
     * This method allows to set the new PMI threshold.
     * 
     * @param a_iThreshold The new PMI demand loading threshold.
     */
    public void setPmiThreshold(int a_iThreshold)
    {
        m_pmiThreshold = a_iThreshold;
    }
    
    /**
     * This method is called to get the PMI demand loading threshold.
     * 
     * @return int The threshold
     */
    public int getPmiThreshold()
    {
        return m_pmiThreshold;
    }
    
    /**
     * This method allows to specify the new background type.
     * 
     * @param a_backgroundType The new background type
     */
    public void setBackgroundType(String a_backgroundType)
    {
        m_backgroundType = a_backgroundType;
    }
    
    /**
     * This method is called to get the background type
     * 
     * @return String The background type
     */
    public String getBackgroundType()
    {
        return m_backgroundType;
    }
    
    /**
     * This method allows to specify the new image description for the background.
     * 
     * @param a_backgroundImages The new background images description
     */
    public void setBackgroundImages(String a_backgroundImages)
    {
        m_backgroundImages = a_backgroundImages;
    }
    
    /**
     * This method is called to get the background images description.
     * 
     * @return String The background images description
     */
    public String getBackgroundImages()
    {
        return m_backgroundImages;
    }
    
    /**
     * This method returns the maximum size of the axes.
     * 
     * @return The maximum size of the axes relative to the canvas.
     */
    public int getAxesMaximumSize()
    {
        return MAXIMUM_AXES_SIZE;
    }
    
    /**
     * This method returns the axes' scale.
     * 
     * @return The axes' scale (in percentage of its default size).
     */
    public int getAxesSize()
    {
        return m_axesSize;
    }
    
    /**
     * This method is called to set the axes' size.
     * 
     * @param v_iAxesSize the new axes' size.
     */
    public void setAxesSize(int v_iAxesSize)
    {
        // The axes size is clamped to the range 0..MAXIMUM_AXES_SIZE: -5 becomes 0 and 150 becomes
        // 100.
        if(v_iAxesSize < 0)
        {
            v_iAxesSize = 0;
        }
        else if(v_iAxesSize > MAXIMUM_AXES_SIZE)
        {
            v_iAxesSize = MAXIMUM_AXES_SIZE;
        }
        // Every path that sets the axes size, including the copy constructor, copy, setOptions and
        // readProfile, passes through this clamp, so m_axesSize always stays within range.
        m_axesSize = v_iAxesSize;
    }
    
    /**
     * This method is called to get the state of the heavy/lightweight
     * widgets.
     * 
     * @return true if heavyweight windows are used, false otherwise.
     */
    public boolean isHeavyWeight()
    {
        return m_heavyWeight;
    }

    /**
     * @param v_bIsheavyweight Sets the heavy weight components on/off
     */
    public void setHeavyWeight(boolean v_bIsheavyweight)
    {
        m_heavyWeight = v_bIsheavyweight;
    }    

    /**
     * This method is called to set the visibility of the walkthrough settings
     * dialog.
     *
     * @param v_showDialog Sets the walkthrough settings dialog visibility on
     *            <code>true</code> to make it visible, otherwise it is
     *            hidden.
     */
    public void showWalkthroughDialog(boolean v_showDialog)
    {
        m_walkthroughShowDialog = v_showDialog;
    }

    /**
     * This method is called to get the visibility of the walkthrough settings
     * dialog.
     *
     * @return Returns <code>true</code> if the walkthrough settings dialog is
     *         visible, otherwise returns <code>false</code> meaning the it
     *         is hidden.
     */
    public boolean isWalkthroughDialogShowing()
    {
        return m_walkthroughShowDialog;
    }

    /**
     * This method is called to set the saving and restoring of the walkthrough
     * controller settings and the view point set.
     *
     * @param v_saveState Sets the on the walkthrough controller settings and the view point set
     *            so it they are saved to be restored on the next associated document opening.
     */
    public void saveWalkthroughState(boolean v_saveState)
    {
        m_walkthroughSaveState = v_saveState;
    }

    /**
     * This method is called to be informed if the walkthrough settings and the view point set
     * should be saved to be restored on the next associated document opening.
     *
     * @return Returns <code>true</code> if the walkthrough walkthrough settings and the view point set
     * should be restored to on the next associated document opening, otherwise returns
     * <code>false</code>.
     */
    public boolean isWalkthroughSaveStateEnabled()
    {
        return m_walkthroughSaveState;
    }

    /**
     * Description: This method allows to test if this object is equal with the
     * provided object.
     * 
     * @param a_option The object use to test equality.
     * 
     * @return boolean True if the objects are equal, false if not
     */
    public boolean equals(SMConfiguration a_option)
    {
        // A null argument compares as unequal instead of throwing.
        if (a_option == null)
            return false;
        // The string and color comparisons call equals on this object's own values, so they
        // require this object's background type, background images and color profile to be
        // non-null.
        return ((isSmoothShading() == a_option.isSmoothShading()) && (isBackFaceRemoval() == a_option.isBackFaceRemoval()) && (isLineStyleEnabled() == a_option.isLineStyleEnabled()) && (isHiddenLinePrecise() == a_option.isHiddenLinePrecise()) && (isAxesShow() == a_option.isAxesShow()) && (isTriStripEnabled() == a_option.isTriStripEnabled()) && (getDynRendering() == a_option.getDynRendering()) && (getSelHighlight() == a_option.getSelHighlight()) && (getDefMeshRes() == a_option.getDefMeshRes()) && (getDigitNumber() == a_option.getDigitNumber()) && (isLoadMesh() == a_option.isLoadMesh()) && (isDynamicLoadManager() == a_option.isDynamicLoadManager()) && (isManipulatorAlignedwithCurUCS() == a_option.isManipulatorAlignedwithCurUCS()) && (getExpandTreeLevel() == a_option.getExpandTreeLevel()) && (isConstructTreeOnDemand() == a_option.isConstructTreeOnDemand()) && (getInitialVisibility() == a_option.getInitialVisibility()) && (getPreferredFrameRate() == a_option.getPreferredFrameRate()) && (getPmiRenderingStyle() == a_option.getPmiRenderingStyle()) && (getPmiInitialVisibility() == a_option.getPmiInitialVisibility()) && (getPmiThreshold() == a_option.getPmiThreshold()) && (getBackgroundType().equals(a_option.getBackgroundType())) && (getBackgroundImages().equals(a_option.getBackgroundImages())) && (getColorProfile().equals(a_option.getColorProfile())) && (getAxesSize() == a_option.getAxesSize()) && (isHeavyWeight() == a_option.isHeavyWeight()) && (isWalkthroughDialogShowing() == a_option.isWalkthroughDialogShowing()) && (isWalkthroughSaveStateEnabled() == a_option.isWalkthroughSaveStateEnabled()));
    }

    /**
     * Description: This method allows to copy the element of the object
     * provided in this object.
     * 
     * @param a_option The object use to get the copied value
     * 
     * @return boolean True if the copy is successfull, false if not
     */
    public boolean copy(SMConfiguration a_option)
    {
        // The argument must be non-null; every field is copied through its setter, so the axes
        // size is clamped again here.
        setSmoothShading(a_option.isSmoothShading());
        setBackFaceRemoval(a_option.isBackFaceRemoval());
        enableLineStyle(a_option.isLineStyleEnabled());
        setHiddenLinePrecise(a_option.isHiddenLinePrecise());
        setAxesShow(a_option.isAxesShow());
        enableTriStrip(a_option.isTriStripEnabled());
        setDynRendering(a_option.getDynRendering());
        setSelHighlight(a_option.getSelHighlight());
        setDefMeshRes(a_option.getDefMeshRes());
        setDigitNumber(a_option.getDigitNumber());
        setLoadMesh(a_option.isLoadMesh());
        setDynamicLoadManager(a_option.isDynamicLoadManager());
        setInitialVisibility(a_option.getInitialVisibility());
        setPreferredFrameRate(a_option.getPreferredFrameRate());
        setManipulatorAlignedWithCurUCS(a_option.isManipulatorAlignedwithCurUCS());
        setExpandTreeLevel(a_option.getExpandTreeLevel());
        setConstructTreeOnDemand(a_option.isConstructTreeOnDemand());
        setPmiRenderingStyle(a_option.getPmiRenderingStyle());
        setPmiInitialVisibility(a_option.getPmiInitialVisibility());
        setPmiThreshold(a_option.getPmiThreshold());
        setBackgroundType(a_option.getBackgroundType());
        setBackgroundImages(a_option.getBackgroundImages());
        setAxesSize(a_option.getAxesSize());
        setHeavyWeight(a_option.isHeavyWeight());
        showWalkthroughDialog(a_option.isWalkthroughDialogShowing());
        saveWalkthroughState(a_option.isWalkthroughSaveStateEnabled());
        // The colors are copied into the existing color profile object, so this object must
        // already hold a non-null color profile.
        getColorProfile().copy(a_option.getColorProfile());
        // Always returns true once the setters and the color copy have run.
        return true;
    }

    /**
     * Description: This method allows to test if the display must be updated
     * to reflect the provided options.
     * 
     * @param a_option The object use to get the needed option
     * 
     * @return boolean True if an update is needed, false if not
     */
    public boolean needUpdates(SMConfiguration a_option)
    {
        // Only the shading, back face, line style, hidden line, axes visibility, axes size and
        // color settings trigger a display update; changes to any other option return false here.
        return ((isSmoothShading() != a_option.isSmoothShading()) || (isBackFaceRemoval() != a_option.isBackFaceRemoval()) || (isLineStyleEnabled() != a_option.isLineStyleEnabled())
                || (isHiddenLinePrecise() != a_option.isHiddenLinePrecise()) || (isAxesShow() != a_option.isAxesShow()) || (getAxesSize() != a_option.getAxesSize()) || (getColorProfile().needUpdates(a_option.getColorProfile())));
    }

    /**
     * This method is called to read the given profile and fill this structure.
     * May use several pattern like the viewer WIN_INI pattern.
     * 
     * @param a_Profile The profile describes the window settings
     * 
     * @return True-if the profile has been read successfully, false otherwise.
     */
    public boolean setProfile(Profile a_Profile)
    {
        boolean t_bRet = true;
        // The loop runs over indices 0 to getLocalEntryCount() - 1 and relies on readProfile
        // handling every index in that range; an index with no case returns false and makes the
        // whole read report failure.
        for (int i = 0; i < getLocalEntryCount(); i++)
        {
            // The read result is evaluated before "&& t_bRet" so that every entry is read even
            // after an earlier one has failed; swapping the operands would short-circuit and leave
            // the remaining fields unread once one read returns false.
            t_bRet = (readProfile(a_Profile, i) && t_bRet);
        }
        // Colors are read last and their result is combined the same way, so the whole call
        // returns false if any single entry or the color profile failed, yet every field that
        // could be read has still been updated.
        return (getColorProfile().readProfile(a_Profile) && t_bRet);
    }

    /**
     * This method returns the options set as an array of integers.
     * 
     * @return int array
     */
    public int[] getOptions()
    {
        // The array is indexed by the local index constants; the BACKGROUND_TYPE and
        // BACKGROUND_IMAGES slots are left at 0 because those options are strings.
        int[] t_options = new int[NB_LOCAL_ENTRIES];
        // Booleans are encoded as 1 or 0, which matches the exact comparison with 1 in setOptions.
        t_options[SHADING] = isSmoothShading() ? 1 : 0;
        t_options[BACKFACE] = isBackFaceRemoval() ? 1 : 0;
        t_options[HIDDENLINE] = isHiddenLinePrecise() ? 1 : 0;
        t_options[SHOWAXES] = isAxesShow() ? 1 : 0;
        t_options[RENDERING] = getDynRendering();
        t_options[SELECT_HIGHLT] = getSelHighlight();
        t_options[MESHRESOL] = getDefMeshRes();
        t_options[NBDIGITS] = getDigitNumber();
        t_options[DYNLOADMANAGER] = isDynamicLoadManager() ? 1 : 0;
        t_options[MANIPALIGNWITHUCS] = isManipulatorAlignedwithCurUCS() ? 1 : 0;
        t_options[TREEMODELTREE] = getExpandTreeLevel();
        t_options[CONSTRUCTTREEONDEMAND] = isConstructTreeOnDemand() ? 1 : 0; 
        t_options[MESHDATA] = isLoadMesh() ? 1 : 0;
        t_options[INITIALVISIBILITY] = getInitialVisibility();
        t_options[PREFFRAMERATE] = getPreferredFrameRate();
        t_options[TRISTRIP] = isTriStripEnabled() ? 1 : 0;
        t_options[LINESTYLE] = isLineStyleEnabled() ? 1 : 0;
        t_options[PMI_RENDERING_STYLE] = getPmiRenderingStyle();
        t_options[PMI_INITIALVISIBILITY] = getPmiInitialVisibility() ? 1 : 0;
        t_options[PMI_THRESHOLD] = getPmiThreshold();
        t_options[AXES_SIZE] = getAxesSize();
        t_options[HEAVYWEIGHT] = isHeavyWeight()? 1 : 0;
        t_options[WALKTHROUGH_SHOWDIALOG] = isWalkthroughDialogShowing()? 1 : 0;
        t_options[WALKTHROUGH_SAVESTATE] = isWalkthroughSaveStateEnabled()? 1 : 0;
        
        return t_options;
    }

    /**
     * This method allows to set the options using an array of integers.
     * 
     * @param a_options the array of integers
     * @return boolean true if the set has succeeded
     */
    public boolean setOptions(int a_options[])
    {
        // The array must have at least NB_LOCAL_ENTRIES slots, because it is indexed directly by
        // the local index constants; a shorter or null array is rejected before any field is
        // changed.
        if ((a_options == null) || (a_options.length < NB_LOCAL_ENTRIES))
            return false;
        // A boolean option is true only when its slot is exactly 1; any other value, such as 2 or
        // -1, reads as false.
        setSmoothShading(a_options[SHADING] == 1);
        setBackFaceRemoval(a_options[BACKFACE] == 1);
        setHiddenLinePrecise(a_options[HIDDENLINE] == 1);
        setAxesShow(a_options[SHOWAXES] == 1);
        setDynRendering(a_options[RENDERING]);
        setSelHighlight(a_options[SELECT_HIGHLT]);
        setDefMeshRes(a_options[MESHRESOL]);
        setDigitNumber(a_options[NBDIGITS]);
        setDynamicLoadManager(a_options[DYNLOADMANAGER] == 1);
        setManipulatorAlignedWithCurUCS(a_options[MANIPALIGNWITHUCS] == 1);
        setExpandTreeLevel(a_options[TREEMODELTREE]);
        setConstructTreeOnDemand(a_options[CONSTRUCTTREEONDEMAND] == 1);
        setLoadMesh(a_options[MESHDATA] == 1);
        setInitialVisibility(a_options[INITIALVISIBILITY]);
        setPreferredFrameRate(a_options[PREFFRAMERATE]);
        enableTriStrip(a_options[TRISTRIP] == 1);
        enableLineStyle(a_options[LINESTYLE] == 1);
        setPmiRenderingStyle(a_options[PMI_RENDERING_STYLE]);
        setPmiInitialVisibility(a_options[PMI_INITIALVISIBILITY] == 1);
        setPmiThreshold(a_options[PMI_THRESHOLD]);
        setAxesSize(a_options[AXES_SIZE]);
        setHeavyWeight(a_options[HEAVYWEIGHT] == 1);
        showWalkthroughDialog(a_options[WALKTHROUGH_SHOWDIALOG] == 1);
        saveWalkthroughState(a_options[WALKTHROUGH_SAVESTATE] == 1);

        return true;
    }

    /**
     * This method is called to read the given profile and initialize the entry
     * numbered by the index.
     * 
     * @param a_Profile The profile describes the window settings
     * @param a_Index The integer identifying the attribute to be read within
     *            the profile.
     * 
     * @return True-if the profile has been read successfully, false otherwise.
     */
    public boolean readProfile(Profile a_Profile, int a_Index)
    {
        switch (a_Index)
        {
        case SHADING:
            setSmoothShading(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_SHADING, DEF_SHADING));
            break;
        case BACKFACE:
            setBackFaceRemoval(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_BF_REMOVAL, DEF_BACKFACE));
            break;
        case HIDDENLINE:
            setHiddenLinePrecise(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_HID_LINE, DEF_HIDDENLINE));
            break;
        case SHOWAXES:
            setAxesShow(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_SHOW_AXES, DEF_SHOWAXES));
            break;
        case RENDERING:
            setDynRendering(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_DYN_RENDER, DEF_RENDERING));
            break;
        case SELECT_HIGHLT:
            setSelHighlight(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_SEL_HIGHLT, DEF_SELECT_HIGHLT));
            break;
        case MESHRESOL:
            setDefMeshRes(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_DEF_MESH, DEF_MESHRESOL));
            break;
        case NBDIGITS:
            setDigitNumber(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_NB_DIGITS, DEF_NBDIGITS));
            break;
        case DYNLOADMANAGER:
            setDynamicLoadManager(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_LOADER_MNGR, DEF_DYNLOADMANAGER));
            break;
        case MESHDATA:
            setLoadMesh(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_LOAD_MESH, DEF_MESHDATA));
            break;
        case INITIALVISIBILITY:
            setInitialVisibility(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_INITIAL_VISIBILITY, DEF_INITIALVISIBILITY));
            break;
        case PREFFRAMERATE:
            setPreferredFrameRate(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PREF_FRAME_RATE, DEF_PREFFRAMERATE));
            break;
        case TRISTRIP:
            enableTriStrip(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_TRISTRIP, DEF_TRISTRIP));
            break;
        case LINESTYLE:
            enableLineStyle(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_LINE_STYLE, DEF_LINESTYLE));
            break;
        case MANIPALIGNWITHUCS:
            setManipulatorAlignedWithCurUCS(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_DEF_MANIP, DEF_MANIPALIGNWITHUCS));
            break;
        case TREEMODELTREE:
            setExpandTreeLevel(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_INITIAL_EXPANDTREELEVEL, DEF_TREEMODELTREE));
            break;
        case PMI_RENDERING_STYLE:
            // When the entry is missing, the PMI rendering style falls back to
            // PMIRENDERMODE_NATIVE, whose value is 0.
            setPmiRenderingStyle(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PMI_RENDERING, PMIRENDERMODE_NATIVE));
            break;
        case PMI_INITIALVISIBILITY:
            setPmiInitialVisibility(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_PMI_INITIAL_VISIBILITY, DEF_PMI_INITIALVISIBILITY));
            break;
        case PMI_THRESHOLD:
            setPmiThreshold(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PMI_THRESHOLD, DEF_PMI_THRESHOLD));
            break;
        case BACKGROUND_TYPE:
            setBackgroundType(a_Profile.getString(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_TYPE, DEF_BACKGROUND_TYPE));
            break;
        case BACKGROUND_IMAGES:
            setBackgroundImages(a_Profile.getString(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_IMAGES, DEF_BACKGROUND_IMAGES));
            break;
        case AXES_SIZE:
            // The value read goes through setAxesSize, so anything stored outside
            // 0..MAXIMUM_AXES_SIZE is clamped on load rather than kept as written.
            setAxesSize(a_Profile.getInteger(SECTION_SM_OPTIONS, ENTRY_AXES_SIZE, DEF_AXES_SIZE));
            break;
        case HEAVYWEIGHT:
            // The fallback is the current value rather than DEF_HEAVYWEIGHT, so a missing entry
            // keeps whatever was set before the read instead of resetting to the default.
            setHeavyWeight(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_HEAVYWEIGHT, isHeavyWeight()));
            break; 
        case WALKTHROUGH_SHOWDIALOG:
            // As with the heavyweight entry, a missing value leaves the current dialog visibility
            // unchanged.
            showWalkthroughDialog(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SHOWDIALOG, isWalkthroughDialogShowing()));
            break;
        case WALKTHROUGH_SAVESTATE:
            // A missing entry keeps the current save-state flag rather than forcing it back to its
            // default.
            saveWalkthroughState(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SAVESTATE, isWalkthroughSaveStateEnabled()));
            break;

        case CONSTRUCTTREEONDEMAND:
            setConstructTreeOnDemand(a_Profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_CONSTRUCT_TREE_ONDEMAND, DEF_CONSTRUCTTREEONDEMAND));
            break;

        // An index outside the handled cases changes nothing and returns false, and setProfile
        // counts that as a failed read.
        default:
            return false;
        }
        // Reaching this point only means a case matched; it does not tell whether the entry was
        // present in the profile, since each getter falls back to its default.
        return true;
    }

    /**
     * The method is called to get a value of a given entry
     * 
     * @param a_iEntry The entry
     * 
     * @return An instance of WIN_INIENTRY for a given entry/null otherwise
     */
    public WIN_INIENTRY getProfile(int a_iEntry)
    {
        WIN_INIENTRY t_optionEntry = null;

        switch (a_iEntry)
        {
        case SHADING:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_SHADING, isSmoothShading() ? "1" : "0");
            break;
        case BACKFACE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_BF_REMOVAL, isBackFaceRemoval() ? "1" : "0");
            break;
        case HIDDENLINE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_HID_LINE, isHiddenLinePrecise() ? "1" : "0");
            break;
        case SHOWAXES:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_SHOW_AXES, isAxesShow() ? "1" : "0");
            break;
        case RENDERING:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_DYN_RENDER, Integer.toString(getDynRendering()));
            break;
        case SELECT_HIGHLT:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_SEL_HIGHLT, Integer.toString(getSelHighlight()));
            break;
        case MESHRESOL:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_DEF_MESH, Integer.toString(getDefMeshRes()));
            break;
        case NBDIGITS:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_NB_DIGITS, Integer.toString(getDigitNumber()));
            break;
        case DYNLOADMANAGER:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_LOADER_MNGR, isDynamicLoadManager() ? "1" : "0");
            break;
        case MESHDATA:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_LOAD_MESH, isLoadMesh() ? "1" : "0");
            break;
        case INITIALVISIBILITY:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_INITIAL_VISIBILITY, Integer.toString(getInitialVisibility()));
            break;
        case PREFFRAMERATE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PREF_FRAME_RATE, Integer.toString(getPreferredFrameRate()));
            break;
        case TRISTRIP:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_TRISTRIP, isTriStripEnabled() ? "1" : "0");
            break;
        case LINESTYLE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_LINE_STYLE, isLineStyleEnabled() ? "1" : "0");
            break;
        case MANIPALIGNWITHUCS:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_DEF_MANIP, isManipulatorAlignedwithCurUCS() ? "1" : "0");
            break;
        case TREEMODELTREE:
            // This is the only integer entry built without Integer.toString; it passes the int
            // straight to the WIN_INIENTRY constructor.
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_INITIAL_EXPANDTREELEVEL, getExpandTreeLevel());
            break;
        case CONSTRUCTTREEONDEMAND:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_CONSTRUCT_TREE_ONDEMAND, isConstructTreeOnDemand() ? "1" : "0");
            break;

        case PMI_RENDERING_STYLE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_RENDERING, Integer.toString(getPmiRenderingStyle()));
            break;
        case PMI_INITIALVISIBILITY:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_INITIAL_VISIBILITY, getPmiInitialVisibility() ? "1" : "0");
            break;
        case PMI_THRESHOLD:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_THRESHOLD, Integer.toString(getPmiThreshold()));
            break;
        case BACKGROUND_TYPE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_TYPE, getBackgroundType());
            break;
        case BACKGROUND_IMAGES:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_IMAGES, getBackgroundImages());
            break;
        case AXES_SIZE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_AXES_SIZE, Integer.toString(getAxesSize()));
            break;
        case HEAVYWEIGHT:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_HEAVYWEIGHT, isHeavyWeight()?"1":"0");
            break; 
        case WALKTHROUGH_SHOWDIALOG:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SHOWDIALOG, isWalkthroughDialogShowing()?"1":"0");
            break;
        case WALKTHROUGH_SAVESTATE:
            t_optionEntry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SAVESTATE, isWalkthroughSaveStateEnabled()?"1":"0");
            break;
        
        // Unknown indices leave t_optionEntry null, and callers get null back.
        default:
            break;
        }
        return t_optionEntry;
    }

    /**
     * The method is called to get all the settings of this object.
     * <ul>
     * <li>Options section</li>
     * <li>in WIN_INI_COLOR color module profile.</li>
     * </ul>
     * 
     * @return An array filled with instances WIN_INIENTRY.
     */
    public WIN_INIENTRY[] getProfile()
    {
        // Each slot i holds the entry for local index i, so the options part of the combined array
        // keeps the index order of the SHADING..WALKTHROUGH_SAVESTATE constants.
        WIN_INIENTRY[] optProfile = new WIN_INIENTRY[getLocalEntryCount()];
        for (int i = 0; i < getLocalEntryCount(); i++)
        {
            // getProfile(int) returns null for an index it has no case for, so a subclass that
            // raises getLocalEntryCount() without adding cases leaves null slots in this array.
            optProfile[i] = getProfile(i);
        }

        WIN_INIENTRY colProfile[] = getColorProfile().getProfile();

        // The result holds the local entries followed by the color entries; for example 26 local
        // entries and 10 color entries give an array of 36 with colors starting at index 26.
        WIN_INIENTRY[] profile = new WIN_INIENTRY[optProfile.length + colProfile.length];

        // Local entries are copied first so that their positions match the local index constants;
        // the color entries are appended after them.
        System.arraycopy(optProfile, 0, profile, 0, optProfile.length);
        System.arraycopy(colProfile, 0, profile, optProfile.length, colProfile.length);
        return profile;
    }

    /**
     * This method is called to write in the given profile the view options and
     * color.
     * 
     * @param a_pProfile The profile to fill describing view options.
     * 
     * @return boolean True-if the profile has been written successfully, false
     *         otherwise.
     */
    public boolean writeProfile(Profile a_pProfile)
    {
        // This writes the local entries together with the color entries; it always returns true,
        // because no failure from Profile.add is checked.
        a_pProfile.add(getProfile());
        return true;
    }

    /**
     * This method is called to write in the given profile the view entry
     * 
     * @param a_pProfile The profile to fill describing view options.
     * @param a_iEntry The entry
     * 
     * @return TRUE if an entry has been written, FALSE otherwise
     */
    public boolean writeProfile(Profile a_pProfile, int a_iEntry)
    {
        WIN_INIENTRY t_optionEntry = getProfile(a_iEntry);
        // The entry is passed to the profile even when it is null, and only the return value
        // reports whether the index was known.
        a_pProfile.add(t_optionEntry);
        // Returns false only when the index had no matching case in getProfile(int).
        return ((t_optionEntry != null) ? true : false);
    }
}
