package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * Title: SMProfile
 * Description: Common interface for user settings profile objects.
 */
public interface SMProfile extends Serializable {

	/**
         * Gets a copy of the current object
         *
         * @return SMProfile the copy.
         */
	public abstract SMProfile duplicate(); //returns self copy of object
	/**
         * Compares this object to profile
         *
         * @return boolean    True if profile parm is equivilent to this object.
         * False if not equivilent or if profile parm belongs to a different
	 * object
         */
	public abstract boolean equals(SMProfile profile); //compares two profiles
	/**
         * Copies profile parm into this object
         *
         * @return boolean    True if successful. False if unsuccessful or if
	 * profile parm belongs to a different object
         */
	public abstract boolean copy(SMProfile profile); //copy profile param to this
	/**
         * Load settings into this object from a profile
         *
         * @return boolean    True if successful. False if unsuccessful.
         */
	public abstract boolean readProfile(Profile profile); //load from global profile
	/**
         * Load settings into this object from a specific profile entry
         *
         * @return boolean    True if successful. False if unsuccessful.
         */
	public abstract boolean readProfile(Profile profile, int entry); //load from global profile
	/**
         * Save settings of this object into a profile
         *
         * @return boolean    True if successful. False if unsuccessful.
         */
	public abstract boolean writeProfile(Profile profile); //write to global profile
	/**
         * Save settings of this object into a specific profile entry
         *
         * @return boolean    True if successful. False if unsuccessful.
         */
	public abstract boolean writeProfile(Profile profile, int entry); //write to global profile
	/**
         * Gets the profile setting that this object is responsible for
         *
         * @return WIN_INIENTRY[]    Set of entries in a block
         */
	public abstract WIN_INIENTRY[] getProfile(); //fill the profile with settings
	/**
         * Gets a specific profile setting that this object is responsible for
         *
         * @return WIN_INIENTRY    Set of entries in a block
         */
	public abstract WIN_INIENTRY getProfile(int entry); //fill the profile with settings
	/**
	 * Checks if the this profile needs to be updated or not.
	 */
	public abstract boolean needUpdates(SMProfile profile);

	//profile section keys for quicker reference.
	//view profile
		//profile section name
	String VIEW_KEY = "SMView";
		//editor actions
	String MOUSE_MODE_KEY = "CurrentMouseMode";
	/**
	 * Key names are stored verbatim in the profile file, so renaming any of these strings orphans
	 * values that were already saved.
	 */
	String RENDER_MODE_KEY = "CurrentRenderMode";
	String SHOW_MODEL_TREE_KEY = "ShowModelTree";
		//view options
	String DYNAMIC_TRANSPARENCY_KEY = "DynamicTransparency";
	/**
	 * These keys are declared here for the view section, but none of the profile classes shown
	 * read or write them.
	 */
	String DYNAMIC_SECTION_KEY = "DynamicSection";
	String SHOW_SECTION_PLANE_KEY = "ShowSectionPlane";
	String SHOW_SHADED_SECTION_KEY = "ShowShadedSection";
	String PERSPECTIVE_KEY = "Perspective";
		//view settings
	int VIEW_VALUE_0 = 0;
	int VIEW_VALUE_1 = 1;
	int VIEW_VALUE_2 = 2;
	//light profile
		//profile section name
	String LIGHT_PROFILE_KEY = "SMLight";
		//ambient light
	String AMBIENT_LIGHT_KEY = "AmbientLight";
		//directional lights
	String LIGHT_COUNT_KEY = "LightCount";
	/**
	 * LightProfile appends the light index to this key, so light 0 is stored as "Light0", light 1
	 * as "Light1", and so on.
	 */
	String LIGHT_KEY = "Light";
	String DEFAULT_LIGHT_KEY = "DefaultLight";
	//measures profile
		//profile section name
	String MEASURES_KEY = "SMMeasures";
		//distances
	String DISTANCE_LENGTH_CUMULATIVE_KEY = "DistanceLengthCummulative";
	/**
	 * The spelling and casing of these stored keys must stay exactly as written, or existing saved
	 * values will no longer be found.
	 */
	String DISTANCE_SURFACE_CUMULATIVE_KEY = "DistancesurfaceCummulative";
	String DISTANCE_FIX_POSITION_KEY = "DistanceFixPosition";
	String DISTANCE_ENTITY1_TYPE_KEY = "DistanceEntity1Type";
	String DISTANCE_ENTITY2_TYPE_KEY = "DistanceEntity2Type";
		//angles
	String ARC_TYPE_KEY = "ArcType";
	String ANGLE_TYPE_KEY = "AngleType";
		//minumum distances
	String MIN_DISTANCE_SET1_TYPE_KEY = "MinDistanceSet1Type";
	/**
	 * Set 1 and set 2 are kept under separate keys, just like the two distance entities above.
	 */
	String MIN_DISTANCE_SET2_TYPE_KEY = "MinDistanceSet2Type";
		//mass properties
	String DEFAULT_DENSITY_KEY = "DefaultDensity";
	/**
	 * MeasuresProfile stores the density value and its use flag as two separate entries under the
	 * measures section.
	 */
	String DENSITY_USE_KEY = "DensityUse";
	String MASS_PROPERTIES_ACCURACY_KEY = "MassPropertiesAccuracy";
		//extra
	String INERTIA_TENSOR_POSITION_KEY = "InertiaTensorPosition";
	//units profile
		//profile name
	String UNITS_KEY = "SMUnits";
		//display units
	String DISPLAY_ANGLE_UNIT_KEY = "DisplayAngleUnit";
	/**
	 * SMProfileUnits never reads or writes the display length unit through this key; it redirects
	 * that slot to "MEASUREMENTUNITS" in the "Options" section.
	 */
	String DISPLAY_LENGTH_UNIT_KEY = "DisplayLengthUnit";
	String DISPLAY_MASS_UNIT_KEY = "DisplayMassUnit";
		//density units
	String DENSITY_LENGTH_UNIT_KEY = "DensityLengthUnit";
	/**
	 * These keys take slots 4 and 5 of SMProfileUnits.UNIT_KEYS, so their order there must match
	 * DENSITY_LENGTH_UNIT_INDEX and DENSITY_MASS_UNIT_INDEX.
	 */
	String DENSITY_MASS_UNIT_KEY = "DensityMassUnit";
	//calibration profile
		//profile section name
	String CALIBRATION_KEY = "SMCalibration";
		//mode
	String CALIBRATION_MODE_KEY = "CalibrationMode";
	//step profile
		//profile section name
	String STEP_KEY = "SMStep";
		//common modes steps
	String TRANSLATE_STEP_KEY = "TranslateStep";
	/**
	 * These step keys are not used by the profile classes shown, so the key names are the only
	 * contract here.
	 */
	String ROTATE_STEP_KEY = "RotateStep";
	String SCALE_STEP_KEY = "ScaleStep";
		//walkthrough
	String WALKTHROUGH_STEP_KEY = "WalkthroughStep";
	String WALKTHROUGH_GHOST_KEY = "WalkthroughGhost";



}
