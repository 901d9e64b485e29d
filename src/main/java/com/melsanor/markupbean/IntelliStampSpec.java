package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

/**
 * The spec of an IntelliStamp: a named stamp with a backdrop image (WMF, EMF or BMP data), a
 * default size and the attribute fields drawn on it. Stamp definitions read from a stamp
 * profile, and the designer, use it; a MarkupIntelliStamp is built from it.
 */
public class IntelliStampSpec extends RectangleSpec
{
	/** The unit code of an unset stamp size */
	private static final int NO_UNIT = 65535;

	private String name;
	private String metafileName = null;
	private byte[] metafileData = null;
	private DMSAttributeSpec[] attributes = null;
	private boolean entityReadOnly = false;
	private boolean isotropic = true;
	private PAN_CtlPoint stampSize = null;
	/**
	 * stampSize and stampSizeUnit change together: a valid setStampSize sets both, and otherwise
	 * they are null and NO_UNIT.
	 */
	private int stampSizeUnit = NO_UNIT;
	private boolean stampFixedSize = false;
	private boolean entityResizable = true;
	private boolean defaultSizeUsed = false;
	private TextSpec textSpec = null;

	/**
	 * @param base the common entity properties
	 * @param rect the stamp rectangle, or null for a stamp definition
	 * @param name the stamp name
	 */
	public IntelliStampSpec(MarkupEntitySpec base, PAN_Rectangle rect, String name)
	{
		super(base, rect);
		this.name = name;
	}

	/**
	 * @param bean the markup bean of the stamp, or null
	 * @param rect the stamp rectangle, or null for a stamp definition
	 * @param name the stamp name
	 */
	public IntelliStampSpec(MarkupBean bean, PAN_Rectangle rect, String name)
	{
		// The common properties come from a fresh MarkupEntitySpec of the bean.
		this(new MarkupEntitySpec(bean), rect, name);
	}

	@Override
	public String getEntityClassName()
	{
		return "com.melsanor.markupbean.MarkupIntelliStamp";
	}

	/**
	 * @param unit a unit code
	 * @return true for the length units a stamp size may have: 1 (in) to 15 (micro inch), except
	 *         3, which has no conversion
	 */
	public static boolean isValidUnit(int unit)
	{
		// 2 and 15 are valid, while 0, 3, 16 and NO_UNIT (65535) are not.
		return unit >= 1 && unit <= 15 && unit != 3;
	}

	/**
	 * @param size a stamp size
	 * @param unit its unit code
	 * @return true if both extents are positive and the unit is valid
	 */
	public static boolean isStampSizeValid(PAN_CtlPoint size, int unit)
	{
		// Zero or negative extents fail, and so does NaN, since it is not greater than 0.
		return size != null && size.x > 0.0 && size.y > 0.0 && isValidUnit(unit);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the name of the backdrop image file
	 */
	public String getMetafileName()
	{
		return metafileName;
	}

	public void setMetafileName(String metafileName)
	{
		this.metafileName = metafileName;
	}

	/**
	 * @return the backdrop image data, kept by reference, or null if not loaded
	 */
	public byte[] getMetafileData()
	{
		return metafileData;
	}

	public void setMetafileData(byte[] metafileData)
	{
		this.metafileData = metafileData;
	}

	/**
	 * @return the attribute fields, kept by reference, so that changes to them change the stamp
	 */
	public DMSAttributeSpec[] getAttributes()
	{
		return attributes;
	}

	public void setAttributes(DMSAttributeSpec[] attributes)
	{
		this.attributes = attributes;
	}

	/**
	 * @return true if the stamp is placed read only ("traditional" stamp)
	 */
	public boolean isEntityReadOnly()
	{
		return entityReadOnly;
	}

	public void setEntityReadOnly(boolean entityReadOnly)
	{
		this.entityReadOnly = entityReadOnly;
	}

	/**
	 * @return true if the backdrop keeps its aspect ratio
	 */
	public boolean isIsotropic()
	{
		return isotropic;
	}

	public void setIsotropic(boolean isotropic)
	{
		this.isotropic = isotropic;
	}

	/**
	 * Sets the default size of the stamp; an invalid size or unit clears it.
	 *
	 * @param size the size, copied
	 * @param unit its unit code
	 */
	public void setStampSize(PAN_CtlPoint size, int unit)
	{
		if (isStampSizeValid(size, unit))
		{
			// Copied, so later changes to the caller's point leave the default size alone.
			stampSize = new PAN_CtlPoint(size.x, size.y);
			stampSizeUnit = unit;
		}
		else
		{
			// Both are cleared, so getStampSizeUnit returns NO_UNIT whenever getStampSize returns
			// null.
			stampSize = null;
			stampSizeUnit = NO_UNIT;
		}
	}

	/**
	 * @param buffer a point to fill, or null to allocate one
	 * @return the default size of the stamp, or null if it has none
	 */
	public PAN_CtlPoint getStampSize(PAN_CtlPoint buffer)
	{
		if (stampSize == null)
			return null;
		if (buffer == null)
			return new PAN_CtlPoint(stampSize.x, stampSize.y);
		// The z coordinate of buffer is set to 0.
		buffer.setPoint(stampSize.x, stampSize.y, 0.0);
		return buffer;
	}

	public int getStampSizeUnit()
	{
		return stampSizeUnit;
	}

	/**
	 * @return true if the stamp keeps its default size
	 */
	public boolean isStampFixedSize()
	{
		return stampFixedSize;
	}

	public void setStampFixedSize(boolean stampFixedSize)
	{
		this.stampFixedSize = stampFixedSize;
	}

	public boolean isEntityResizable()
	{
		return entityResizable;
	}

	public void setEntityResizable(boolean entityResizable)
	{
		this.entityResizable = entityResizable;
	}

	/**
	 * @return true for a definition to place a new stamp from: the new stamp then takes the
	 *         default size and its attribute values
	 */
	public boolean isDefaultSizeUsed()
	{
		return defaultSizeUsed;
	}

	/**
	 * Package-private; parseDefinition sets it to true exactly when a bean was given.
	 */
	void setDefaultSizeUsed(boolean defaultSizeUsed)
	{
		this.defaultSizeUsed = defaultSizeUsed;
	}

	/**
	 * @param textSpec the spec of the text the stamp draws its attributes with
	 */
	public void setTextSpec(TextSpec textSpec)
	{
		this.textSpec = textSpec;
	}
}
