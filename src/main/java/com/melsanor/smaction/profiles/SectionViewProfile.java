package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/** Section view profile. */
public final class SectionViewProfile extends ProfileBase {
    /** Dynamic section */
    public static final int PROFILE_DYNAMIC_SECTION = 0;

    /** Show section plane */
    public static final int PROFILE_SHOW_SECTION_PLANE = 1;
   /** show the Section being shaded*/
    public static final int PROFILE_SHOW_SHADED_SECTION= 2;

    /** number of profile items known to this object */
    public static final int PROFILE_ITEM_COUNT = 3;

    /** dynamic section */
    public static final boolean DEFAULT_DYNAMIC_SECTION = true;

    /** show section plane */
    public static final boolean DEFAULT_SHOW_SECTION_PLANE = true;
  /** Show Shaded section*/
    public static final boolean DEFAULT_SHOW_SHADED_SECTION = false;

    private boolean dynamicSection;
    private boolean showSectionPlane;
    private boolean showShadedSection;
  /**
    * Default constructor
    */
    public SectionViewProfile()
    {
        // The defaults go through the setters so a subclass overriding them sees the same values a
        // fresh instance holds.
        setDynamicSection( DEFAULT_DYNAMIC_SECTION );
        setShowSectionPlane( DEFAULT_SHOW_SECTION_PLANE );
        setShowShadedSection(DEFAULT_SHOW_SHADED_SECTION);
    }

    /**
    * Copy constructor
    * @param profile : the profile to copy
    */
    public SectionViewProfile(SectionViewProfile profile)
    {
        // Defaults are set first, so if copy rejects the argument the new object still holds valid
        // defaults.
        this();
        copy(profile);
    }

  /**
   * Callers iterate readProfile and getProfile over 0..this count-1, so a new item needs a new
   * index, a bumped count and cases in both switches.
   */
  protected int entryCount()
  {
    return PROFILE_ITEM_COUNT;
  }

    /**
    * @return the dynamic section flag
    */
    public boolean getDynamicSection()
    {
        return dynamicSection;
    }

    /**
    * @return the show section plane
    */
    public boolean getShowSectionPlane()
    {
        return showSectionPlane;
    }
  /**
    * @return the show shaded section flag
    */
    public boolean getShowShadedSection()
    {
        return showShadedSection;
    }

  /**
    * Set the flag showShadedSection
    * @param showShadedSection: the new showShadedSection flag
    */
    public void setShowShadedSection( boolean showShadedSection )
    {
        this.showShadedSection = showShadedSection;
    }

    /**
    * Set the flag dynamicSection
    * @param dynamicSection : the new dynamicSection flag
    */
    public void setDynamicSection( boolean dynamicSection )
    {
        this.dynamicSection = dynamicSection;
    }

    /**
    * Set the flag showSectionPlane
    * @param showSectionPlane : the new showSectionPlane flag
    */
    public void setShowSectionPlane( boolean showSectionPlane )
    {
        this.showSectionPlane = showSectionPlane;
    }

    /**
     * This overloads rather than overrides Object.equals, so hash-based collections do not use it;
     * it compares all three flags and is false for null or another profile type.
     */
    public boolean equals( SMProfile profile )
    {
        if ( profile instanceof SectionViewProfile &&
                getShowSectionPlane() == ((SectionViewProfile)profile).getShowSectionPlane() &&
                getShowShadedSection() == ((SectionViewProfile)profile).getShowShadedSection() &&
               getDynamicSection() == ((SectionViewProfile)profile).getDynamicSection()  )
        {
            return true;
        }
        return false;
    }

    public boolean copy( SMProfile profile )
    {
        // Copying onto itself is a no-op reported as success.
        if (profile == this) return true;
        // A null or foreign profile is refused without touching any field.
        if (!(profile instanceof SectionViewProfile)) return false;
        try
        {
            setDynamicSection(((SectionViewProfile)profile).getDynamicSection());
            setShowSectionPlane(((SectionViewProfile)profile).getShowSectionPlane());
            setShowShadedSection(((SectionViewProfile)profile).getShowShadedSection());
            return true;
        }
        catch (ClassCastException ce)
        {
            return false;
        }
    }
  /**
    * Never update this profile
    * @param oldProfile state of the profile
    * @return false, never update
    */
    public boolean needUpdates( SMProfile oldProfile )
    {
        return false;
    }

  /**
   * Reads one entry by index from the SMView section; a missing key falls back to the matching
   * default. Returns false for an index outside 0..PROFILE_ITEM_COUNT-1.
   */
  public boolean readProfile(Profile p,
                                int i)
  {
    switch (i)
    {
    case PROFILE_DYNAMIC_SECTION:
      setDynamicSection(p.getBoolean("SMView", "DynamicSection", DEFAULT_DYNAMIC_SECTION));
      break;
    case PROFILE_SHOW_SECTION_PLANE:
      setShowSectionPlane(p.getBoolean("SMView", "ShowSectionPlane", DEFAULT_SHOW_SECTION_PLANE));
      break;
    case PROFILE_SHOW_SHADED_SECTION:
        setShowShadedSection(p.getBoolean("SMView","ShowShadedSection",DEFAULT_SHOW_SHADED_SECTION));
        break;
    default:
      return false;
    }
   return true;
  }

  /**
   * Builds the INI entry for one index, writing flags as "1" or "0"; keys must match those in
   * readProfile. Returns null for an unknown index.
   */
  public WIN_INIENTRY getProfile(int i)
  {
    WIN_INIENTRY entry = null;
    switch (i)
    {
    case PROFILE_DYNAMIC_SECTION:
      entry = new WIN_INIENTRY("SMView", "DynamicSection", getDynamicSection() ? "1" : "0");
      break;
    case PROFILE_SHOW_SECTION_PLANE:
      entry = new WIN_INIENTRY("SMView", "ShowSectionPlane", getShowSectionPlane() ? "1" :"0");
      break;
     case PROFILE_SHOW_SHADED_SECTION:
        entry = new WIN_INIENTRY("SMView", "ShowShadedSection", getShowShadedSection() ? "1" :"0");
        break;
    default:
      break;
    }
    return entry;
  }


}
