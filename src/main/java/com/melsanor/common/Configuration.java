/*
 * Holds vector display switches, raster fit mode, look-ahead, base font, search paths, unit
 * defaults, an anti-aliasing value and an overlay flag, and moves them to and from a sectioned
 * profile. The display switches are single bits in one int mask; the named is/set pairs read and
 * change them through isOptionEnabled and setOptionEnabled. setProfile reads each section/entry
 * pair named by the constants, and getProfile writes those pairs back as WIN_INIENTRY rows, then
 * appends rows produced by the background, ECAD and SM sub-configurations. equals, the hasSame
 * helpers and regen let callers tell whether another configuration differs and whether the view
 * must be rebuilt.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.awt.Font;
import java.io.Serializable;

/**
 * CAD/ECAD vector configuration and persistence handler.
 * Holds vector options, base font configurations, and raster scaling rules.
 */
public class Configuration implements Serializable {

    /**
     * Section under which setProfile reads and getProfile writes most entries: the flag bits,
     * raster mode, look-ahead, paths and units.
     */
    public static final  String SECTION_OPTIONS	= "Options";

    /**
     * Entry keys for the seven display bits 1, 2, 4, 8, 16, 64 and 32, in that order; each is read
     * with a default of true and written as "1" or "0".
     */
    public static final String ENTRY_OP_TEXT = "SHOWTEXT";
    public static final String ENTRY_OP_FONTS = "SHOWFONTS";
    public static final String ENTRY_OP_LINESTYLE = "SHOWLINESTYLE";
    public static final String ENTRY_OP_DIMENSIONS = "SHOWDIMENSION";
    public static final String ENTRY_OP_FILLING = "SHOWFILL";
    public static final String ENTRY_OP_LINEWEIGHT = "SHOWLINEWEIGHT";
    public static final String ENTRY_OP_LOADXREFS = "SHOWXREFS";

    /**
     * Force-to-black is kept as bit 8388608 of the mask and is read with a default of false.
     */
    public static final String ENTRY_OP_FORCETOBLACK = "FORCETOBLACK";
    public static final String ENTRY_OP_RASNOFORCETOBLACK = "RASNOFORCETOBLACK";
    public static final String ENTRY_OP_LOOKAHEAD = "LOOKAHEAD";
    public static final String ENTRY_OP_DETAILEDERROR = "DETAILEDERROR";

    /**
     * Written as "1" when the raster property equals FIT_TO_WINDOW and "0" otherwise, then read
     * back as an integer, so only the two constants FULL_RESOLUTION and FIT_TO_WINDOW round-trip.
     */
    public static final String ENTRY_RA_FIT_TO_WINDOW = "RASTERFIT";

    /**
     * Base font keys: the face name, an italic flag written as 255 or 0, a weight written as 700
     * or 400, and a size stored as the negative value from getMappedBaseFont.
     */
    public static final String SECTION_BASE_FONT = "BaseFont";
    public static final String ENTRY_BF_FONTNAME = "Face";
    public static final String ENTRY_BF_IS_ITALIC = "IsItalic";
    public static final String ENTRY_BF_IS_BOLD = "Weight";
    public static final String ENTRY_BF_FONTSIZE = "Size";
    public static final String ENTRY_OP_XREFPATHS = "XREFPATHS";
    public static final String ENTRY_OP_FONTPATHS = "XFONTPATHS";
    public static final String DYNAMIC_LINK_SEARCH = "DynamicLinkSearch";

    //Entries for Default File and Default Length Units
    public static final String ENTRY_DEF_FILEUNIT = "DEFAULTFILEUNITS";
    /**
     * The measurement entry holds the default length unit and the DEFAULTFILEUNITS entry the
     * default file unit.
     */
    public static final String ENTRY_MEASURE_UNIT = "MEASUREMENTUNITS";

    /**
     * The anti-aliasing value is an integer kept in its own section and read with a default of 0.
     */
    public static final String SECTION_DISABLE = "Disable";
    public static final String ENTRY_ANTIALIASING = "AntiAliasing";
    public static final String ENTRY_MARKUPFORCETOBLACK = "MarkupForceToBlack";

	/**
	 * The match-extents flag is read with a default of true.
	 */
	public static final String SECTION_OVERLAY = "Overlay Options";
	public static final String ENTRY_MATCH_EXTENTS = "MatchExtents";

    /**
     * Pixels per inch, used with 72 points per inch to convert the base font size between points
     * and the stored negative value.
     */
    private static final double screenDpi = 96.0;
    /**
     * Size of the fixed block at the front of getProfile's array; sub-configuration rows are
     * copied in starting at this index.
     */
    private static final int baseEntryCount = 21;

    public static final int FULL_RESOLUTION 	= 0;
    public static final int FIT_TO_WINDOW		= 1;

    /**
     * Default for both file and length units, used by the constructor and as the fallback in
     * setProfile.
     */
    public static final int DEF_UNIT = 1;

    /**
     * Bit mask of display switches; a switch is on when its bit is set.
     */
    private int m_cadOptions;

    private boolean m_lookAhead;

    private int m_rasterProp;

    private Font m_baseFont;

    private BackgroundColorConfiguration m_backColorConfig;

    private EcadConfiguration m_ecadConfiguration;

    private SMConfiguration m_smConfiguration;

    private String m_XRefPaths;

    private String m_FontPaths;

    private int m_defLengthUnit;

    private int m_defFileUnit;

    private int m_disabledAntiAliasing;

    private boolean m_overlayMatchExtents;

    public Configuration () {
        // An SM configuration is left out and an ECAD configuration is created.
        this (false, true);
    }

    public Configuration (boolean withSmConfiguration) {
        this (withSmConfiguration, true);
    }

    public Configuration (boolean withSmConfiguration, boolean withEcadConfiguration) {
        // 0x7F sets the seven low bits 1 through 64, so every display switch starts on while
        // force-to-black (8388608) starts off.
        m_cadOptions	= 0x7F;

        m_lookAhead                 = false;

        m_rasterProp                = FULL_RESOLUTION;

        m_baseFont					= new Font ("SansSerif", Font.PLAIN, 8);

        m_backColorConfig			= new BackgroundColorConfiguration ();

        // Sub-configurations may be null; setLinestyleEnabled, setProfile, getProfile and the
        // hasSame checks test for null before using them.
        m_smConfiguration			= (withSmConfiguration ? new SMConfiguration () : null);

        m_ecadConfiguration			= (withEcadConfiguration ? new EcadConfiguration () : null);

        m_XRefPaths                 = "";

        m_FontPaths                 = "";

        m_defFileUnit               = DEF_UNIT;

        m_defLengthUnit             = DEF_UNIT;

        m_disabledAntiAliasing      = 0; // no disabling for anti aliasing by default

        m_overlayMatchExtents       = true; // match extents by default
    }

    /**
     * The background, SM and ECAD configurations are rebuilt through their copy constructors
     * rather than shared, while the base font reference is shared.
     */
    public Configuration (Configuration config) {
        m_cadOptions				= config.getOptions ();

        m_lookAhead                 = config.isLookAheadEnabled();

        m_rasterProp				= config.getRasterProperty();

        m_baseFont					= config.getBaseFont ();

        m_backColorConfig			= new BackgroundColorConfiguration (config.getBackColorConfiguration ());

        // A null SM or ECAD configuration in the source stays null in the copy.
        if (config.getSMConfiguration () != null)
            m_smConfiguration		= new SMConfiguration (config.getSMConfiguration ());
        else m_smConfiguration		= null;

        if (config.getEcadConfiguration () != null)
            m_ecadConfiguration     = new EcadConfiguration (config.getEcadConfiguration ());
        else m_ecadConfiguration    = null;

        // XRef paths are only kept in the heavy version
        if (isHeavyVersion())
            m_XRefPaths = config.getXRefPaths();
        else
            m_XRefPaths = "";

        m_FontPaths = config.getFontPaths();

        m_defFileUnit = config.getDefaultFileUnit();

        m_defLengthUnit = config.getDefaultLengthUnit();

        m_disabledAntiAliasing = config.getDisabledAntiAliasing();

        m_overlayMatchExtents = config.isOverlayMatchExtents();
    }

    public int getOptions () {
        return m_cadOptions;
    }

    public void setOptions (int options) {
        m_cadOptions	= options;
    }

    /**
     * Reads a system property on each call; only the text "true", in any letter case, counts, so
     * an absent property gives false.
     */
    public static boolean isHeavyVersion() {
        String DesktopOption = System.getProperty("autovue.desktop");
        return "true".equalsIgnoreCase(DesktopOption);
    }

    /**
     * True only when every bit of aOption is set. With the default mask 0x7F and aOption 8, 8 &
     * 127 is 8, so it returns true; a combined mask needs all its bits, and aOption 0 always
     * returns true.
     */
    public boolean isOptionEnabled (int aOption) {
        int optionHandle = aOption & m_cadOptions;
        return (optionHandle == aOption);
    }

    /**
     * Sets or clears only the bits of aOption and leaves the rest. From 0x7F, disabling 4 gives
     * 127 & ~4 = 123, and enabling 4 again gives 127.
     */
    public void setOptionEnabled (int aOption, boolean aEnable) {
        m_cadOptions	= (aEnable ? m_cadOptions | aOption : m_cadOptions & ~aOption);
    }

    public boolean isTextEnabled () {
        return isOptionEnabled (1);
    }

    public void setTextEnabled (boolean aEnable) {
        setOptionEnabled (1, aEnable);
    }

    public boolean isFontEnabled  () {
        return isOptionEnabled (2);
    }

    public void setFontEnabled (boolean aEnable) {
        setOptionEnabled (2, aEnable);
    }

    public boolean isLinestyleEnabled ( ) {
        return isOptionEnabled(4);
    }

    /**
     * After bit 4 changes, its resulting state is passed to the SM configuration when one exists,
     * so both hold the same line style setting.
     */
    public void setLinestyleEnabled (boolean aEnable) {
        setOptionEnabled (4, aEnable);

        if (m_smConfiguration != null)
            m_smConfiguration.enableLineStyle (isLinestyleEnabled ());
    }

    public boolean isDimensionsEnabled () {
        return isOptionEnabled (8);
    }

    public void setDimensionsEnabled (boolean aEnable) {
        setOptionEnabled (8, aEnable);
    }

    public boolean isFillingEnabled () {
        return isOptionEnabled (16);
    }

    public void setFillingEnabled (boolean aEnable) {
        setOptionEnabled (16, aEnable);
    }

    public boolean isLineWeightEnabled ( ) {
        return isOptionEnabled (64);
    }

    public void setLineWeightEnabled (boolean aEnable) {
        setOptionEnabled (64, aEnable);
    }

    public boolean isXRefsEnabled () {
        return isOptionEnabled (32);
    }

    public void setXRefsEnabled (boolean aEnable) {
        setOptionEnabled (32, aEnable);
    }

    public boolean isForceToBlackEnabled () {
        return isOptionEnabled (8388608);
    }

    public void setForceToBlack (boolean aEnable) {
        setOptionEnabled (8388608, aEnable);
    }

    public boolean isLookAheadEnabled()           { return m_lookAhead; }

    public void setLookAheadEnabled(boolean value){ m_lookAhead = value;}

    public int getRasterProperty()                { return m_rasterProp; }

    public void setRasterProperty(int value)      { m_rasterProp = value;}

    public Font getBaseFont() {
        return m_baseFont;
    }

    public void setBaseFont(Font baseFont) {
        m_baseFont = baseFont;
    }

    /**
     * Turns the point size into the negative value that getProfile stores. The default 8-point
     * font gives round(-8 * 96 / 72) = round(-10.67) = -11, so the returned Font carries a
     * negative size; getProfile reads only that size from it.
     */
    public Font getMappedBaseFont() {
        Font font = getBaseFont ();

        double aSize        = font.getSize ();
        double fontSize     = Math.round (-aSize * screenDpi / 72.0);

        return new Font (font.getName (), font.getStyle (), (int)fontSize);
    }

    public BackgroundColorConfiguration getBackColorConfiguration() {
        return m_backColorConfig;
    }

    public void setBackColorConfiguration (BackgroundColorConfiguration config) {
        m_backColorConfig = config;
    }

    public EcadConfiguration getEcadConfiguration() {
        return m_ecadConfiguration;
    }

    public void setEcadConfiguration(EcadConfiguration config) {
        m_ecadConfiguration = config;
    }

    public SMConfiguration getSMConfiguration() {
        return m_smConfiguration;
    }

    public void setSMConfiguration (SMConfiguration config) {
        m_smConfiguration = config;
    }

    public void setXRefPaths(String xRefPaths)
    {
        // Null is stored as an empty string, so later equals calls on this field in
        // hasSameXRefPaths have a value to work with.
        m_XRefPaths = xRefPaths == null ? "" : xRefPaths;
    }

    public String getXRefPaths()
    {
        return m_XRefPaths;
    }

    /**
     * Use this to set the default length units to use when none is defined in
     * the file support
     */
    public void setDefaultLengthUnit(int defLengthUnit)
    {
        m_defLengthUnit = defLengthUnit;
    }

    public int getDefaultLengthUnit()
    {
        return m_defLengthUnit;
    }

    /**
     * Use this to set the default file units to use when none is defined in
     * the file support
     */
    public void setDefaultFileUnit(int defFileUnit)
    {
        m_defFileUnit = defFileUnit;
    }

    public int getDefaultFileUnit()
    {
        return m_defFileUnit;
    }

    public void setFontPaths(String fontPaths)
    {
        // As with XRef paths, null becomes an empty string.
        m_FontPaths = fontPaths == null ? "": fontPaths;
    }

    public String getFontPaths()
    {
        return m_FontPaths;
    }

    public int getDisabledAntiAliasing(){
        return m_disabledAntiAliasing;
    }

    public void setDisabledAntiAliasing(int anti) {
        m_disabledAntiAliasing = anti;
    }

    public boolean isOverlayMatchExtents() {
        return m_overlayMatchExtents;
    }

    public void setOverlayMatchExtents(boolean matchExtents) {
        m_overlayMatchExtents = matchExtents;
    }

    /**
     * Compares only the display bit mask, force-to-black bit included.
     */
    public boolean hasSameVectorConfig(Configuration config){
        return (m_cadOptions == config.getOptions ());
    }

    /**
     * Fonts match when name, point size and style match; other font attributes are ignored.
     */
    public boolean hasSameBaseFontConfig(Configuration config){
        return (	m_baseFont.getName().equals(config.getBaseFont().getName()) &&
                    m_baseFont.getSize() == config.getBaseFont().getSize() &&
                    m_baseFont.getStyle() == config.getBaseFont().getStyle()      );
    }

    /**
     * Two absent configurations match; a present one defers to its own equals, which receives the
     * argument even when it is null.
     */
    public boolean hasSameEcadConfiguration (EcadConfiguration config) {
        if (m_ecadConfiguration != null)
            return m_ecadConfiguration.equals (config);
        else return config == null;
    }

    public boolean hasSameSMConfiguration (SMConfiguration config) {
        if (m_smConfiguration != null)
            return m_smConfiguration.equals (config);
        else return config == null;
    }

    public boolean hasSameBgColorConfiguration (BackgroundColorConfiguration config) {
        if (m_backColorConfig != null)
            return m_backColorConfig.equals(config);
        else return config == null;
    }

    public boolean hasSameXRefPaths(Configuration config) {
        return m_XRefPaths.equals (config.getXRefPaths());
    }

    public boolean hasSameFontPaths(Configuration config) {
        return m_FontPaths.equals (config.getFontPaths());
    }

    /**
     * Compares each stored setting in turn, with the sub-configurations checked through the
     * hasSame helpers.
     */
    public boolean equals (Configuration otherConfiguration) {
        return (m_rasterProp == otherConfiguration.getRasterProperty() &&
                m_lookAhead == otherConfiguration.isLookAheadEnabled()&&
                hasSameVectorConfig(otherConfiguration)     &&
                hasSameBaseFontConfig(otherConfiguration)   &&
                m_backColorConfig.equals(otherConfiguration.getBackColorConfiguration ()) &&
                hasSameEcadConfiguration (otherConfiguration.getEcadConfiguration ()) &&
                hasSameSMConfiguration (otherConfiguration.getSMConfiguration ()) &&
                hasSameXRefPaths(otherConfiguration) &&
                hasSameFontPaths(otherConfiguration) &&
                m_defLengthUnit == otherConfiguration.getDefaultLengthUnit() &&
                m_defFileUnit == otherConfiguration.getDefaultFileUnit() &&
                m_disabledAntiAliasing == otherConfiguration.getDisabledAntiAliasing() &&
                m_overlayMatchExtents == otherConfiguration.isOverlayMatchExtents());
    }

    /**
     * True when the display bits or the base font differ; a change only to raster mode, paths,
     * units or sub-configurations returns false.
     */
    public boolean regen(Configuration newConfig) {

        // whether or not we need to regenerate the view with the new options or font
        return (!hasSameVectorConfig(newConfig) || !hasSameBaseFontConfig(newConfig));
    }

    /**
     * Loads every setting from the profile, falling back to the given defaults for missing
     * entries; the background, ECAD and SM configurations load their own entries from the same
     * profile.
     */
    public void setProfile(Profile profile) {
        m_baseFont.getName();
        m_baseFont.getSize();
        m_backColorConfig.setProfile(profile);
        setOptionEnabled(1, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_TEXT, true));
        setOptionEnabled(2, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_FONTS, true));
        setOptionEnabled(4, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LINESTYLE, true));
        setOptionEnabled(8, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_DIMENSIONS, true));
        setOptionEnabled(16, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_FILLING, true));
        setOptionEnabled(64, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LINEWEIGHT, true));
        setOptionEnabled(32, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LOADXREFS, true));
        setOptionEnabled(8388608, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_FORCETOBLACK, false));
        // A missing raster entry yields FIT_TO_WINDOW, while the constructor starts at
        // FULL_RESOLUTION.
        m_rasterProp = profile.getInteger(SECTION_OPTIONS, ENTRY_RA_FIT_TO_WINDOW, FIT_TO_WINDOW);

        m_lookAhead = profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LOOKAHEAD, false);
        String fontName = profile.getString(SECTION_BASE_FONT, ENTRY_BF_FONTNAME, "Arial");
        // Any nonzero italic value counts as italic and a weight of 700 or more counts as bold,
        // which accepts the 255 and 700 that getProfile writes.
        boolean italic = profile.getInteger(SECTION_BASE_FONT, ENTRY_BF_IS_ITALIC, 0) != 0;
        boolean bold = profile.getInteger(SECTION_BASE_FONT, ENTRY_BF_IS_BOLD, 400) >= 700;
        // Reverses getMappedBaseFont: a stored -11 gives round(11 * 72 / 96) = round(8.25) = 8
        // points, and the default -10 gives round(7.5) = 8.
        int pointSize = (int) Math.round((-profile.getInteger(SECTION_BASE_FONT, ENTRY_BF_FONTSIZE, -10) * 72D) / 96D);
        // Builds the AWT style bits; italic and bold together give ITALIC | BOLD.
        int style = italic ? Font.ITALIC : 0;
        style |= bold ? Font.BOLD : 0;
        m_baseFont = new Font(fontName, style, pointSize);
        if (m_ecadConfiguration != null)
            m_ecadConfiguration.setProfile(profile);
        if (m_smConfiguration != null)
            m_smConfiguration.setProfile(profile);
        // Outside the heavy version any stored XRef paths are dropped and the field is cleared.
        if (isHeavyVersion())
            m_XRefPaths = profile.getString(SECTION_OPTIONS, ENTRY_OP_XREFPATHS, "");
        else
            m_XRefPaths = "";
        m_FontPaths = profile.getString(SECTION_OPTIONS, ENTRY_OP_FONTPATHS, "");
        m_defLengthUnit = profile.getInteger(SECTION_OPTIONS, ENTRY_MEASURE_UNIT, DEF_UNIT);
        m_defFileUnit = profile.getInteger(SECTION_OPTIONS, ENTRY_DEF_FILEUNIT, DEF_UNIT);
        m_disabledAntiAliasing = profile.getInteger(SECTION_DISABLE, ENTRY_ANTIALIASING, 0);
        m_overlayMatchExtents = profile.getBoolean(SECTION_OVERLAY, ENTRY_MATCH_EXTENTS, true);
    }

    /**
     * Writes ECAD and SM rows too whenever those configurations exist.
     */
    public WIN_INIENTRY [] getProfile () {
        return getProfile (true, true);
    }

    /**
     * Sizes the array first: the fixed block plus the background rows, plus ECAD and SM rows only
     * when requested and present. Each sub-profile is fetched once here and reused in the copy
     * step, so the counted length matches what is copied.
     */
    public WIN_INIENTRY[] getProfile (boolean aWriteEcadConfiguration, boolean aWriteSMConfig) {
        int profileLength = baseEntryCount;

        WIN_INIENTRY [] bgInfo = null;
        if (m_backColorConfig != null) {
            bgInfo = m_backColorConfig.getProfile();
            profileLength += bgInfo.length;
        }

        WIN_INIENTRY [] ecadInfo = null;
        if (aWriteEcadConfiguration && m_ecadConfiguration != null) {
            ecadInfo = m_ecadConfiguration.getProfile();
            profileLength += ecadInfo.length;
        }

        WIN_INIENTRY [] smInfo = null;
        if (aWriteSMConfig && m_smConfiguration != null) {
            smInfo = m_smConfiguration.getProfile();
            profileLength += smInfo.length;
        }

        WIN_INIENTRY [] profile = new WIN_INIENTRY [profileLength];

        Font mappedBaseFont = getMappedBaseFont();
        int mfontSize =  mappedBaseFont.getSize();
        profile[0] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_TEXT,isTextEnabled()?"1":"0");
        profile[1] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_FONTS,isFontEnabled()?"1":"0");
        profile[2] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_LINESTYLE, isLinestyleEnabled()?"1":"0");
        profile[3] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_DIMENSIONS,isDimensionsEnabled ()?"1":"0");
        profile[4] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_FILLING,isFillingEnabled ()?"1":"0");
        profile[5] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_LOADXREFS, isXRefsEnabled()?"1":"0");
        profile[6] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_FORCETOBLACK, isForceToBlackEnabled ()?"1":"0");
        profile[7] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_RA_FIT_TO_WINDOW, m_rasterProp == FIT_TO_WINDOW?"1":"0");

        profile[8] = new WIN_INIENTRY(SECTION_BASE_FONT,ENTRY_BF_FONTNAME,m_baseFont.getName ());
        profile[9] = new WIN_INIENTRY(SECTION_BASE_FONT,ENTRY_BF_IS_ITALIC,m_baseFont.isItalic()?"255":"0");
        profile[10] = new WIN_INIENTRY(SECTION_BASE_FONT,ENTRY_BF_IS_BOLD,m_baseFont.isBold()?"700":"400");
        // The stored size is the negative value from getMappedBaseFont, for example -11 for an
        // 8-point font.
        profile[11] = new WIN_INIENTRY(SECTION_BASE_FONT,ENTRY_BF_FONTSIZE,java.lang.Integer.toString(mfontSize));

        profile[12] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_LOOKAHEAD, m_lookAhead?"1":"0");

        profile[13] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_LINEWEIGHT,isLineWeightEnabled()?"1":"0");

        profile[14] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_XREFPATHS, m_XRefPaths);

        profile[15] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_OP_FONTPATHS, m_FontPaths);

        profile[16] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_DEF_FILEUNIT, m_defFileUnit);

        profile[17] = new WIN_INIENTRY(SECTION_OPTIONS,ENTRY_MEASURE_UNIT, m_defLengthUnit);

        profile[18] = new WIN_INIENTRY(SECTION_DISABLE,ENTRY_ANTIALIASING, m_disabledAntiAliasing);
        profile[19] = new WIN_INIENTRY(SECTION_OVERLAY,ENTRY_MATCH_EXTENTS, isOverlayMatchExtents()?"1":"0");

        // Appends background, then ECAD, then SM rows in that order, moving start past each block
        // so the blocks do not overlap.
        int start = baseEntryCount;
        if (bgInfo != null) {
            System.arraycopy (bgInfo, 0, profile, start, bgInfo.length);
            start += bgInfo.length;
        }

        if (ecadInfo != null) {
            System.arraycopy (ecadInfo, 0, profile, start, ecadInfo.length);
            start += ecadInfo.length;
        }

        if (smInfo != null) {
            System.arraycopy (smInfo, 0, profile, start, smInfo.length);
            start += smInfo.length;
        }

        return profile;
    }
}
