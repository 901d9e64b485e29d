package com.melsanor.jvue3d.gl;

/**
 * Identifies a display list in the render state: the geometry (or one primitive of it), the
 * color it was compiled with, the render pass, the level of detail, and the drawing options that
 * are built into the list.
 */
class CacheKey {
	/** id of the geometry, or of the primitive once setPrimitive is called */
	private long primitive;

	/** RGB of the color the list was compiled with, -1 for none */
	private final int colorId;

	private short pass = 0;

	private int level = 0;

	/** highest level of the geometry; not part of the identity */
	private int maxLevel = 0;

	private boolean stippled = false;

	private boolean reflection = false;

	private double transparency = 0.0;

	/**
	 * @param primitive the id of the geometry
	 * @param colorId the RGB of the color, -1 for none
	 */
	CacheKey(long primitive, int colorId) {
		this.primitive = primitive;
		this.colorId = colorId;
	}

	/**
	 * Copies every field; a new field must be added here too, or copies lose it.
	 */
	CacheKey(CacheKey other) {
		this.primitive = other.primitive;
		this.colorId = other.colorId;
		this.pass = other.pass;
		this.level = other.level;
		this.maxLevel = other.maxLevel;
		this.stippled = other.stippled;
		this.reflection = other.reflection;
		this.transparency = other.transparency;
	}

	CacheKey copy() {
		return new CacheKey(this);
	}

	/**
	 * Changing the primitive changes equals and hashCode; do it on a copy, never on a key already
	 * held in a map.
	 */
	void setPrimitive(long primitive) {
		this.primitive = primitive;
	}

	short getPass() {
		return pass;
	}

	void setPass(short pass) {
		this.pass = pass;
	}

	int getLevel() {
		return level;
	}

	/**
	 * @return the level, to be set back with setLevel
	 */
	int getLevelKey() {
		return level;
	}

	void setLevel(int level) {
		this.level = level;
	}

	void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	void setStippled(boolean stippled) {
		this.stippled = stippled;
	}

	boolean isReflection() {
		return reflection;
	}

	/**
	 * @param reflection true if the entity transform mirrors the geometry
	 */
	void setReflection(boolean reflection) {
		this.reflection = reflection;
	}

	double getTransparency() {
		return transparency;
	}

	void setTransparency(double transparency) {
		this.transparency = transparency;
	}

	/**
	 * @return true if the other key names the same list, whatever its level
	 */
	boolean matchesExceptLevel(CacheKey other) {
		// Transparency is compared with ==, so 0.0 and -0.0 match and NaN never does.
		return primitive == other.primitive && colorId == other.colorId && pass == other.pass
			&& stippled == other.stippled && reflection == other.reflection
			&& transparency == other.transparency;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CacheKey)) {
			return false;
		}
		CacheKey other = (CacheKey) obj;
		return level == other.level && matchesExceptLevel(other);
	}

	@Override
	public int hashCode() {
		// Hashes only fields that equals compares, so equal keys always hash alike. For example,
		// primitive 5, colorId -1, pass 1 and level 2 give 155 - 7 + 3 + 2 = 153.
		return (int) (primitive ^ (primitive >>> 32)) * 31 + colorId * 7 + pass * 3 + level;
	}
}
