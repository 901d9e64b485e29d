/*
 * Reads and writes the inherited stamp list as a sectioned properties file. read hands the reader
 * to the inherited parseDefinition. write stores the stamp count under section "Stamps", then
 * gives each stamp its own section, Stamp0, Stamp1 and so on, whose attribute keys are numbered
 * from 1. It saves with a header comment and returns the number of stamps written.
 */
package com.melsanor.designer;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampProfile;
import com.melsanor.markupbean.IntelliStampSpec;
import com.melsanor.util.Messages;
import com.melsanor.vuelink.util.SectionPropertiesFile;

import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * Encapsulates the data and file format associated with a stamp profile
 */
public class StampProfile extends IntelliStampProfile
{
	public void clear()
	{
		getStamps().clear();
	}

	public int read(Reader reader)
	{	
		// The result is whatever parseDefinition returns; no extra argument is passed, as null.
		return parseDefinition(reader, null);
	}

	public int write(Writer writer)
	{
		SectionPropertiesFile pf = new SectionPropertiesFile();
		
		Vector stamps = getStamps();
		int numStamps = stamps.size();
		
		pf.putValue("Stamps", "NumStamps", numStamps + "");		
		for (int i = 0; i < numStamps; i++)
			writeDefinition(pf, i, (IntelliStampSpec)stamps.get(i));
		
		pf.save(writer, "#Intellisatmp profile version 2.0", false);
		return numStamps;
	}
	
	/**
	 * Booleans are stored as "1" or "0".
	 */
	private static String getProfileValue(boolean flag)
	{
		return (flag) ? "1" : "0";
	}
	
	/**
	 * Size is written only when the stamp has one, as "x,y, unit, flag". The flag is "0" for a
	 * fixed-size stamp and "1" otherwise, the reverse of isStampFixedSize. Font height is rounded
	 * to the nearest integer, so 11.6 is written as 12.
	 */
	protected void writeDefinition(SectionPropertiesFile pf, int index, IntelliStampSpec spec)
	{
		String stampName = "Stamp" + index;
		
		pf.putValue(stampName, "Name", spec.getName());
		PAN_CtlPoint stampSize = spec.getStampSize(null);
		if (stampSize != null)
		{
			String value = "1";
			if (spec.isStampFixedSize())
			{				
				value = "0";				
			}
			pf.putValue(stampName, "Size",  stampSize.x + "," + stampSize.y + ", " + spec.getStampSizeUnit() + ", " + value);
		}
		pf.putValue(stampName, "ReadOnly", getProfileValue(spec.isEntityReadOnly()));
		pf.putValue(stampName, "Isotropic", getProfileValue(spec.isIsotropic()));		
		
		String imageFile = spec.getMetafileName();
		if (imageFile != null)
			pf.putValue(stampName, "ImageFile", imageFile);
		
		CFont font = spec.getFont();
		if (font != null)
		{			
			// Style 1 is written as weight 700, and any other style as 400.
			int weight = 400;
			if (font.getStyle() == 1)
				weight = 700;
			pf.putValue(stampName, "Font", font.getName() + "," + (int) Math.rint(font.getHeight()) + "," + weight);
		}
			
		
		/**
		 * Output the individual attributes
		 */
		DMSAttributeSpec attributes[] = spec.getAttributes();
		
		// A null attribute array is written as NumAttributes 0 with no attribute keys.
		int numAttributes = 0;
		if (attributes != null)
			numAttributes = attributes.length;
		
		pf.putValue(stampName, "NumAttributes", numAttributes + "");
		
		for (int i = 0; i < numAttributes; i++)
		{
			writeAttribute(pf, stampName, i, attributes[i]);
		}
	}
	
	/**
	 * Each key takes index+1 as a suffix, so attribute 0 writes Attribute1, PosX1 and so on. A
	 * missing location logs an error and omits PosX/PosY, but the remaining keys are still written
	 * and true is returned; no path returns false.
	 */
	protected boolean writeAttribute(SectionPropertiesFile pf, String stampName, int index, DMSAttributeSpec spec)
	{		
		String num = Integer.toString(index + 1);
		pf.putValue(stampName, "Attribute" + num, spec.getName());
		PAN_CtlPoint location = spec.getLocation(null);
		if (location != null)
		{
			pf.putValue(stampName, "PosX" + num, location.x + "");
			pf.putValue(stampName, "PosY" + num, location.y + "");
		} else {
			Messages.error("Attribute " + spec.getName() + " has an invalid position");
		}
		pf.putValue(stampName, "Type" + num, spec.getValueType());
		pf.putValue(stampName, "Value" + num, spec.getDefaultValue());
		pf.putValue(stampName, "Format" + num, spec.getDateFormat());
		pf.putValue(stampName, "MappedTo" + num, spec.getDmsName());
		pf.putValue(stampName, "Hidden" + num, getProfileValue(spec.isHidden()));
		pf.putValue(stampName, "MultiValue" + num, getProfileValue(spec.isMultiValue()));
		pf.putValue(stampName, "Constrained" + num, getProfileValue(spec.isConstrained()));
		String picklist[] = spec.getPickList();
		
		if (picklist != null)
		{
			pf.putValue(stampName, "PickList" + num, DMSAttributeSpec.getFlatValue(picklist));
		}
		PAN_CtlPoint textSize = spec.getTextSize(null);
		if (textSize != null)
		{
			pf.putValue(stampName, "TextSize" + num, textSize.x + ", " + textSize.y);
		}
		pf.putValue(stampName, "TextAlignment" + num, spec.getTextAlignment() + "");
	
		int perms = spec.getPermissions();
		
		// Permission bits are matched against PERM_FLAGS in array order and their PERM_STRINGS
		// joined with commas; if no bit matches, null is passed to putValue.
		String permStr = null;
		for (int i = 0; i < PERM_FLAGS.length; i++)
		{
			if ((perms & PERM_FLAGS[i]) != 0)
			{				
				if (permStr == null)
					permStr = PERM_STRINGS[i];
				else
					permStr += "," + PERM_STRINGS[i];
			}
		}
		
		pf.putValue(stampName, "Permission" + num, permStr);		
		return true;
	}
}
