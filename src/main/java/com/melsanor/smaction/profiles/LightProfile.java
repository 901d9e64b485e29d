/*
 * LightProfile holds an ambient level, a default light index and a bounded list of light sources,
 * and moves them to and from a profile store one entry at a time. Entries 0 to 2 hold the ambient
 * level, the light count and the default light, and each later entry holds one light packed as a
 * comma-separated string. readProfile parses these strings through LightSource(String), and
 * getProfile writes them through LightSource.toString. Reading has to go in entry order: the light
 * count entry fills the list with placeholders, which sets entryCount, and each light entry then
 * takes one placeholder off the front and appends the parsed light. The per-index accessors return
 * null, 0, -1 or false when the index is outside the list.
 */
package com.melsanor.smaction.profiles;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Title: LightProfile
 * Description: Implementation of SMProfile used for light settings.
 */
public final class LightProfile extends ProfileBase {
        //tags
        public static final int INDEX_AMBIENT = 0;
        /**
         * Entries 0 to 2 are fixed settings; entry 3 and up map to lights, so entry 3 is light 0.
         */
        public static final int INDEX_LIGHT_COUNT = INDEX_AMBIENT + 1;
        /**
         * Entry indexes are chained so each one is one more than the last: ambient 0, light count
         * 1, default light 2, first light 3.
         */
        public static final int INDEX_DEFAULT_LIGHT = INDEX_LIGHT_COUNT + 1;
        public static final int INDEX_FIRST_LIGHT = INDEX_DEFAULT_LIGHT + 1;
        //constants
        public static final double NO_AMBIENT = -1;
        /**
         * This count is used when the store has no light count key, so a missing section still
         * yields one light entry to read.
         */
        public static final int DEFAULT_LIGHT_COUNT = 1;
        public static final int NO_DEFAULT_LIGHT = 0;
        public static final Color DEFAULT_COLOR = Color.white;
        /**
         * Built from Color.white, so this reads "255,255,255".
         */
        public static final String DEFAULT_COLOR_STRING = DEFAULT_COLOR.getRed()+","+DEFAULT_COLOR.getGreen()+","+DEFAULT_COLOR.getBlue();
        /**
         * The default light string follows the field layout parsed by LightSource(String):
         * direction, diffuse RGB, specular RGB, shininess, then two intensities.
         */
        public static final String DEFAULT_LIGHT_STRING = "0,0,1,"+DEFAULT_COLOR_STRING+","+DEFAULT_COLOR_STRING+",1,1.0,1.0";
        //fields
        private final Vector lights = new Vector(8);
        /**
         * The capacity is fixed at construction, and addLightSource rejects lights beyond it.
         */
        private int capacity = 0;
        /**
         * The default light index is stored and written as given, with no check against the light
         * list.
         */
        private int defaultLight = NO_DEFAULT_LIGHT;
        /**
         * -1 marks the ambient level as unset, and setAmbient accepts this value as well as the
         * range 0 to 1.
         */
        private double ambient = NO_AMBIENT;
        //constructors
        public LightProfile(int capacity) {
                // The capacity is not checked here, so zero or a negative value makes
                // addLightSource refuse every light.
                this.setCapacity(capacity);
        }
        public LightProfile(LightProfile source) {
                // The copy takes the source's capacity first, so copy can fit every light of the
                // source.
                this(source.getCapacity());
                this.copy(source);
        }
        //ambient
        public boolean hasAmbient() {
                // An exact comparison works here because -1 is only ever stored by direct
                // assignment in setAmbient.
                return this.getAmbient() != NO_AMBIENT;
        }
        //entries
        @Override
        protected int entryCount() {
                // The entry count grows with the light list, so reading the light count entry
                // changes how many light entries are processed after it.
                return INDEX_FIRST_LIGHT + this.getLightCount();
        }
        //get/set
        public double getAmbient() {
                return this.ambient;
        }
        public boolean setAmbient(double ambient) {
                // A value outside both cases, for example 1.5, returns false and leaves the old
                // ambient level in place.
                if ((ambient >= 0 && ambient <= 1) || ambient == NO_AMBIENT) {
                        this.ambient = ambient;
                        return true;
                } else return false;
        }
        public int getDefaultLight() {
                return this.defaultLight;
        }
        public void setDefaultLight(int defaultLight) {
                this.defaultLight = defaultLight;
        }
        public int getCapacity() {
                return this.capacity;
        }
        private void setCapacity(int capacity) {
                this.capacity = capacity;
        }
        private Vector getLightList() {
                return lights;
        }
        private LightSource getLight(int index) {
                // This returns null for an index outside the list, and also for a slot that still
                // holds a placeholder during reading.
                return (index >= 0 && index < this.getLightCount()) ? (LightSource)getLightList().elementAt(index) : null;
        }
        public int getLightCount() {
                return (this.getLightList() != null) ? this.getLightList().size() : 0;
        }
        private boolean addLightSource(LightSource source) {
                // A null source or a full list is refused, so the list never grows past the
                // capacity.
                if (source != null && this.getLightCount() < this.getCapacity()) {
                        getLightList().addElement(source);
                        return true;
                } else return false;
        }
        /**
         * For example, with capacity 3 and two lights, the new light makes the count 3, and 3 - 1
         * gives index 2.
         */
        public int appendBlankLight() {
                // On success this returns the index of the new light; when the list is at capacity
                // it returns -1.
                return (this.addLightSource(new LightSource()) ? this.getLightCount() : 0) - 1;
        }
        public boolean addLight(PAN_CtlPoint lightDirection, Color diffuse, Color specular, double diffuseIntensity, double specularIntensity) {
                if (lightDirection != null && diffuse != null) {
                        // If no specular color is given, the diffuse color is used for it too.
                        if (specular == null) specular = diffuse;
                        // The LightSource constructor normalizes the direction and clamps both
                        // intensities into the range 0 to 1.
                        return this.addLightSource(new LightSource(lightDirection, diffuse, specular, diffuseIntensity, specularIntensity));
                } else return false;
        }
        public boolean removeLight(int index) {
                if (index >= 0 && index < this.getLightCount()) {
                        getLightList().removeElementAt(index);
                        return true;
                } else return false;
        }
        private void clearLights() {
                // Removing the front element until the count is zero empties the list through the
                // same bounds-checked path as removeLight.
                while (this.getLightCount() > 0) {
                        this.removeLight(0);
                }
        }
        public PAN_CtlPoint getLightPosition(int index) {
                // The returned point is the light's own object, so a caller that changes it
                // changes the stored direction without normalization.
                return (this.getLight(index) != null) ? this.getLight(index).getPosition() : null;
        }
        public boolean setLightPosition(int index, PAN_CtlPoint lightDirection) {
                // setPosition returns false for a null direction, and that result is passed on to
                // the caller.
                return (index >= 0 && index < this.getLightCount()) ? this.getLight(index).setPosition(lightDirection) : false;
        }
        /**
         * A missing light returns 0, which no real result can equal, because Color(r, g,
         * b).getRGB() always sets the alpha byte to 255.
         */
        public int getDiffuseRgb(int index) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        Color color = source.getColor();
                        double intensity = source.getDiffuseIntensity();
                        // Each channel is scaled by the intensity and truncated; for example, red
                        // 255 at intensity 0.5 becomes 127.
                        return new Color((int)(intensity*color.getRed()), (int)(intensity*color.getGreen()), (int)(intensity*color.getBlue())).getRGB();
                } else return 0;
        }
        
	/**
	 * This returns the diffuse color as stored, without the intensity scaling that getDiffuseRgb
	 * applies.
	 */
	public Color getLightColor(int index) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        return source.getColor();
                } else return null;
	}
        
        /**
         * Scaling works as in getDiffuseRgb: for example, specular green 200 at intensity 0.25
         * becomes 50.
         */
        public int getSpecularRgb(int index) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        Color color = source.getSpecularColor();
                        double intensity = source.getSpecularIntensity();
                        return new Color((int)(intensity*color.getRed()), (int)(intensity*color.getGreen()), (int)(intensity*color.getBlue())).getRGB();
                } else return 0;
        }
        /**
         * The color is stored as given, and no null check is made.
         */
        public boolean setLightColor(int index, Color diffuse) {
                if (index >= 0 && index < this.getLightCount()) {
                        this.getLight(index).setColor(diffuse);
                        return true;
                } else return false;
        }
        public boolean setSpecularColor(int index, Color specular) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        source.setSpecularColor(specular);
                        return true;
                } else return false;
        }
        /**
         * The intensity is clamped by LightSource, so 2.0 is stored as 1.0 and -0.5 as 0.
         */
        public boolean setDiffuseIntensity(int index, double intensity) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        source.setDiffuseIntensity(intensity);
                        return true;
                } else return false;
        }
        /**
         * For a missing light this returns NO_AMBIENT (-1), a value that a clamped intensity can
         * never take.
         */
        public double getDiffuseIntensity(int index) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        return source.getDiffuseIntensity();
                } else return NO_AMBIENT;
        }
        public boolean setSpecularIntensity(int index, double intensity) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        source.setSpecularIntensity(intensity);
                        return true;
                } else return false;
        }
        public double getSpecularIntensity(int index) {
                LightSource source = this.getLight(index);
                if (source != null) {
                        return source.getSpecularIntensity();
                } else return LightProfile.NO_AMBIENT;
        }
        //comparison and copy
        public boolean equals(SMProfile profile) {
                // instanceof is false for null, so a null argument returns false. Because the
                // parameter is SMProfile, calls made through Object.equals do not reach this
                // method.
                if (!(profile instanceof LightProfile)) return false;
                int index = 0;
                // Lights are compared in order, up to the shorter of the two lists.
                while (index < this.getLightCount() && index < ((LightProfile)profile).getLightCount() && this.getLight(index).isSameLight(((LightProfile)profile).getLight(index))) {
                        index++;
                }
                // The default light is not compared, so profiles that differ only in that field
                // count as equal.
                return this.getAmbient() == ((LightProfile)profile).getAmbient() && this.getLightCount() == ((LightProfile)profile).getLightCount() && index == this.getLightCount();
        }
        public boolean copy(SMProfile profile) {
                if (profile == this) return true;
                if (!(profile instanceof LightProfile)) return false;
                // The source ambient level is already valid, so setAmbient accepts it.
                this.setAmbient(((LightProfile)profile).getAmbient());
                this.setDefaultLight(((LightProfile)profile).getDefaultLight());
                // Lights are cleared before copying, so this profile keeps none of its own lights.
                this.clearLights();
                // Copying stops at the first light that does not fit, and the return value then
                // reports false.
                for (int idx=0; idx<((LightProfile)profile).getLightCount() && this.addLightSource(new LightSource(((LightProfile)profile).getLight(idx))); idx++) {}
                // For example, a source with 5 lights copied into capacity 3 keeps the first three
                // lights and returns false.
                return this.getLightCount() == ((LightProfile)profile).getLightCount();
        }
        //i/o
        public boolean readProfile(Profile profile, int entry) {
                String lightString;
                // Before the light count entry is read, entryCount is 3 plus the current list
                // size, so light entries past the current size are refused.
                if (entry >= 0 && entry < this.entryCount()) {
                        if (entry == INDEX_AMBIENT) {
                                // The ambient level falls back to NO_AMBIENT when the key is
                                // missing; a stored value outside 0 to 1 is refused by setAmbient
                                // and the old value stays.
                                this.setAmbient(profile.getDouble(SMProfile.LIGHT_PROFILE_KEY, SMProfile.AMBIENT_LIGHT_KEY, NO_AMBIENT));
                        } else if (entry == INDEX_LIGHT_COUNT) {
                                // setSize fills the new slots with nulls, which hold places until
                                // the light entries replace them.
                                getLightList().setSize(profile.getInteger(SMProfile.LIGHT_PROFILE_KEY, SMProfile.LIGHT_COUNT_KEY, DEFAULT_LIGHT_COUNT));
                                //make sure light capacity is respected
                                if (this.getLightCount() > this.getCapacity()) {
                                        // For example, a stored count of 10 with capacity 4 cuts
                                        // the list to 4, so entries 7 to 12 fall outside
                                        // entryCount and return false.
                                        getLightList().setSize(this.getCapacity());
                                }
                        } else if (entry == INDEX_DEFAULT_LIGHT) {
                                // The default light index is read without a range check, as in
                                // setDefaultLight.
                                this.setDefaultLight(profile.getInteger(SMProfile.LIGHT_PROFILE_KEY, SMProfile.DEFAULT_LIGHT_KEY, NO_DEFAULT_LIGHT));
                        } else {
                                //replace lights one by one!!!
                                getLightList().removeElementAt(0);
                                // The front removal just above pairs with the append below. With N
                                // placeholders, entry 3 drops one null and appends light 0 at the
                                // end, and entry 4 does the same for light 1, so after N entries
                                // the list holds lights 0 to N-1 in order. Entry 5 reads the key
                                // LIGHT_KEY followed by "2". The list is never empty here, because
                                // an entry of 3 or more needs a size of at least 1.
                                lightString = profile.getString(SMProfile.LIGHT_PROFILE_KEY, SMProfile.LIGHT_KEY+Integer.toString(entry-INDEX_FIRST_LIGHT), DEFAULT_LIGHT_STRING);
                                try {
                                        // If parsing fails, a default light is appended in its
                                        // place, so the list keeps the stored count.
                                        this.addLightSource(new LightSource(lightString));
                                } catch (NumberFormatException nfe) {
                                        // The replacement default light still fits, because one
                                        // element was removed just before.
                                        Messages.debugMsg("Bad number format in light profile");
                                        this.addLightSource(new LightSource());
                                } //end try
                        }
                        // True means the entry index was in range; it does not mean the stored
                        // value was accepted.
                        return true; //everything OK
                } else return false;
        }
        public WIN_INIENTRY getProfile(int entry) {
                if (entry >= 0 && entry < this.entryCount()) {
                        if (entry == INDEX_AMBIENT) {
                                // An unset ambient level is written as -1, which reads back as
                                // NO_AMBIENT.
                                return new WIN_INIENTRY(SMProfile.LIGHT_PROFILE_KEY, SMProfile.AMBIENT_LIGHT_KEY, Profile.formatDouble(this.getAmbient()));
                        } else if (entry == INDEX_LIGHT_COUNT) {
                                // The count written is the current list size, so reading it back
                                // sizes the list for the same number of light entries.
                                return new WIN_INIENTRY(SMProfile.LIGHT_PROFILE_KEY, SMProfile.LIGHT_COUNT_KEY, Integer.toString(this.getLightCount()));
                        } else if (entry == INDEX_DEFAULT_LIGHT) {
                                // The default light index is written back exactly as it was read
                                // or set.
                                return new WIN_INIENTRY(SMProfile.LIGHT_PROFILE_KEY, SMProfile.DEFAULT_LIGHT_KEY, Integer.toString(this.getDefaultLight()));
                        } else {
                                // This assumes the light slot has been filled; a null placeholder
                                // left from reading would throw here.
                                return new WIN_INIENTRY(SMProfile.LIGHT_PROFILE_KEY, SMProfile.LIGHT_KEY+Integer.toString(entry-INDEX_FIRST_LIGHT), this.getLight(entry-INDEX_FIRST_LIGHT).toString());
                        }
                } else return null;
        }

	public boolean needUpdates(SMProfile profile) {
		// This returns true when the two profiles differ, which is the opposite of the result
		// of equals.
		return !equals(profile);
	}

	/**
	 * LightSource holds one light's direction, diffuse and specular colors, and intensities
	 * clamped to the range 0 to 1. It converts to and from the comma-separated form stored in the
	 * profile.
	 */
	private final class LightSource {
                /**
                 * Each light owns its point; setPosition copies into this object and does not
                 * replace the reference.
                 */
                private PAN_CtlPoint position = new PAN_CtlPoint();
                /**
                 * These defaults match DEFAULT_LIGHT_STRING: white diffuse and specular colors and
                 * full intensities.
                 */
                private Color color = Color.white;
                private Color specularColor = Color.white;
                private double diffuseIntensity = 1.0;
                private double specularIntensity = 1.0;
                //constructors
                public LightSource() {
                        //nothing specific
                }
                public LightSource(PAN_CtlPoint position, Color color, Color specularColor, double diffuseIntensity, double specularIntensity) {
                        // Each field goes through its setter, so the direction is normalized and
                        // both intensities are clamped even in copies.
                        this.setPosition(position);
                        this.setColor(color);
                        this.setSpecularColor(specularColor);
                        this.setDiffuseIntensity(diffuseIntensity);
                        this.setSpecularIntensity(specularIntensity);
                }
                public LightSource(LightSource source) {
                        // The position is copied by value through setPosition, while the Color
                        // references are shared.
                        this(source.position, source.color, source.specularColor, source.diffuseIntensity, source.specularIntensity);
                }
                /**
                 * Missing trailing fields keep their defaults; a missing coordinate or a partial
                 * RGB triple triggers the NoSuchElementException path.
                 */
                public LightSource(String lightString) throws NumberFormatException {
                        StringTokenizer st = new StringTokenizer(lightString, ",");
                        try {
                                // Profile.parseDouble can throw ParseException, which is caught
                                // below, and the light then keeps its default direction.
                                double x = Profile.parseDouble(st.nextToken()),
                                        y = Profile.parseDouble(st.nextToken()),
                                        z = Profile.parseDouble(st.nextToken());
                                this.setPosition(new PAN_CtlPoint(x, y, z));
                                //colors and shininess
                                if (st.hasMoreTokens()) {
                                        // A token that is not an integer throws
                                        // NumberFormatException out of this constructor. A channel
                                        // outside 0 to 255 makes Color throw
                                        // IllegalArgumentException, which is not caught here
                                        // either.
                                        int r = new Integer(st.nextToken()).intValue(),
                                                g = new Integer(st.nextToken()).intValue(),
                                                b = new Integer(st.nextToken()).intValue();
                                        this.setColor(new Color(r, g, b));
                                }
                                if (st.hasMoreTokens()) {
                                        int r = new Integer(st.nextToken()).intValue(),
                                                g = new Integer(st.nextToken()).intValue(),
                                                b = new Integer(st.nextToken()).intValue();
                                        this.setSpecularColor(new Color(r, g, b));
                                }
                                if (st.hasMoreTokens()) {
                                        // The shininess is parsed only to move past it, and the
                                        // value is discarded.
                                        new Integer(st.nextToken()).intValue();//shininess;
                                }
                                //intensities
                                if (st.hasMoreTokens()) {
                                        // The intensities are clamped by their setters, so "1.5"
                                        // is stored as 1.0.
                                        this.setDiffuseIntensity(new Double(st.nextToken()).doubleValue());
                                }
                                if (st.hasMoreTokens()) {
                                        this.setSpecularIntensity(new Double(st.nextToken()).doubleValue());
                                }
                        } catch (ParseException pe) {
                                // After either error, the fields parsed before the failure keep
                                // their new values, and the rest keep their defaults.
                                Messages.error("Error parsing light source: "+lightString, pe);
                        } catch (NoSuchElementException nsee) {
                                Messages.error("Bad light info entry in profile: "+lightString+"\nUsing default values for light source.");
                        } //end try
                }
                //get/set
                public PAN_CtlPoint getPosition() {
                        return position;
                }
                public boolean setPosition(PAN_CtlPoint position) {
                        if (position != null) {
                                // setPoint copies the coordinates into the owned point, so the
                                // caller's object is not changed by the normalization.
                                this.position.setPoint(position);
                                // Positions are stored as unit directions, so the stored length
                                // never matters.
                                this.position.normalize();
                                return true;
                        } else return false;
                }
                public Color getColor() {
                        return color;
                }
                public void setColor(Color color) {
                        this.color = color;
                }
                public Color getSpecularColor() {
                        return this.specularColor;
                }
                public void setSpecularColor(Color specularColor) {
                        this.specularColor = specularColor;
                }
                public double getDiffuseIntensity() {
                        return diffuseIntensity;
                }
                public void setDiffuseIntensity(double diffuseIntensity) {
                        // Clamping happens on every set, so both intensities stay within the range
                        // 0 to 1.
                        this.diffuseIntensity = this.clampIntensity(diffuseIntensity);
                }
                /**
                 * For example, 1.3 becomes 1 and -0.2 becomes 0. NaN fails both comparisons, so it
                 * passes through unchanged.
                 */
                private double clampIntensity(double intensity) {
                        if (intensity < 0) {
                                intensity = 0;
                        } else if (intensity > 1) {
                                intensity = 1;
                        }
                        return intensity;
                }
                public double getSpecularIntensity() {
                        return specularIntensity;
                }
                public void setSpecularIntensity(double specularIntensity) {
                        this.specularIntensity = this.clampIntensity(specularIntensity);
                }
                //other methods
                public boolean isSameLight(LightSource source) {
                        // Directions are compared as parallel through their cross product, so
                        // opposite directions also count as the same; colors are compared by
                        // value.
                        return this.getPosition().cross(source.getPosition()).norm() < 1e-08 &&
                                this.getColor().equals(source.getColor()) &&
                                this.specularColor.equals(source.specularColor) &&
                                this.diffuseIntensity == source.diffuseIntensity &&
                                this.specularIntensity == source.specularIntensity;
                }
                /**
                 * The output has twelve fields in the order LightSource(String) reads them, so a
                 * written light parses back to the same direction, colors and intensities.
                 */
                public String toString() {
                        Color diffuse = this.getColor();
                        Color specular = this.getSpecularColor();
                        // A fixed shininess of 1 is written to keep the field layout that the
                        // parser expects.
                        final int shininess = 1;
                        // Coordinates go through Profile.formatDouble, while the intensities use
                        // Java's default double formatting, such as "1.0".
                        return Profile.formatDouble(this.getPosition().x)+","+
                                Profile.formatDouble(this.getPosition().y)+","+
                                Profile.formatDouble(this.getPosition().z)+","+
                                diffuse.getRed()+","+diffuse.getGreen()+","+diffuse.getBlue()+","+
                                specular.getRed()+","+specular.getGreen()+","+specular.getBlue()+","+
                                shininess+","+
                                this.getDiffuseIntensity()+","+
                                this.getSpecularIntensity();
                }
	}
}
