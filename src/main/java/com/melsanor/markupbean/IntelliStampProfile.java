package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Messages;
import com.melsanor.vuelink.util.SectionPropertiesFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

/**
 * A stamp profile: the IntelliStamp definitions of a "dmstamps.ini" file, or of the
 * CSI_IntelliStamp_Definition property, and the DMS lookups of stamp attribute values.
 * <p>
 * The file has a section [Stamps] with NumStamps, and a section [Stamp&lt;i&gt;] per stamp, i
 * counting from 0, with the keys Name, Size ("width,height, unit, 0 for a fixed size else 1"),
 * ReadOnly, Isotropic, ImageFile, Font ("name,height,weight") and NumAttributes. Attribute n,
 * counting from 1, has the keys Attribute&lt;n&gt; (its name), PosX&lt;n&gt;, PosY&lt;n&gt;,
 * Type&lt;n&gt;, Value&lt;n&gt; (the default value), Format&lt;n&gt;, MappedTo&lt;n&gt;,
 * Hidden&lt;n&gt;, MultiValue&lt;n&gt;, Constrained&lt;n&gt;, PickList&lt;n&gt;,
 * TextSize&lt;n&gt;, TextAlignment&lt;n&gt; and Permission&lt;n&gt; (names of PERM_STRINGS
 * joined with ','). Flags are "1" or "0".
 */
public class IntelliStampProfile
{
	/** The permission bits, in the order of their names in PERM_STRINGS */
	protected static final int[] PERM_FLAGS =
	{
		DMSAttributeSpec.PERM_HIDDEN, DMSAttributeSpec.PERM_READ_ONCE, DMSAttributeSpec.PERM_READ,
		DMSAttributeSpec.PERM_MODIFY, DMSAttributeSpec.PERM_WRITE
	};

	/** The names of the permission bits in a profile */
	protected static final String[] PERM_STRINGS = { "hidden", "readonce", "read", "modify", "write" };

	/**
	 * A Font weight of 700 or more makes the font bold (style 1); a missing weight counts as 0.
	 */
	private static final int BOLD_WEIGHT = 700;

	/**
	 * Each parseDefinition call adds to what earlier calls read; nothing in this class clears it.
	 */
	private final Vector<IntelliStampSpec> stamps = new Vector<IntelliStampSpec>();

	/**
	 * @return the stamp definitions, kept by reference
	 */
	public Vector<IntelliStampSpec> getStamps()
	{
		// The live Vector: callers that add or remove stamps change this profile.
		return stamps;
	}

	/**
	 * Reads stamp definitions and adds them to the stamps.
	 *
	 * @param reader the profile text
	 * @param bean the markup bean the stamps are placed with, or null (designer); stamps read for
	 *        a bean take their default size and attribute values when placed
	 * @return the number of stamps read, or -1 if the text could not be read
	 */
	public int parseDefinition(Reader reader, MarkupBean bean)
	{
		SectionPropertiesFile pf = new SectionPropertiesFile();
		try
		{
			// SectionPropertiesFile reads only from an InputStreamReader.
			StringWriter text = new StringWriter();
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) > 0;)
				text.write(buffer, 0, n);
			// Encoding and decoding both use UTF-8, so the characters reach the loader unchanged;
			// the encoding exception is an IOException and lands in the catch below.
			pf.load(new InputStreamReader(new ByteArrayInputStream(text.toString().getBytes("UTF-8")), "UTF-8"));
		}
		catch (IOException e)
		{
			Messages.error("Failed to read the stamp profile", e);
			return -1;
		}

		// A missing, unreadable or negative NumStamps reads no stamps.
		int numStamps = parseInt(pf.getValue("Stamps", "NumStamps"), 0);
		int count = 0;
		for (int i = 0; i < numStamps; i++)
		{
			String section = "Stamp" + i;
			// A missing section is skipped and not counted, and sections from NumStamps on are
			// never read: NumStamps=3 with [Stamp0] and [Stamp2] gives 2.
			if (!pf.containsSection(section))
				continue;
			IntelliStampSpec spec = parseStamp(pf, section, bean);
			spec.setDefaultSizeUsed(bean != null);
			stamps.add(spec);
			count++;
		}
		return count;
	}

	private static IntelliStampSpec parseStamp(SectionPropertiesFile pf, String section, MarkupBean bean)
	{
		IntelliStampSpec spec = new IntelliStampSpec(bean, null, pf.getValue(section, "Name"));

		String[] size = split(pf.getValue(section, "Size"));
		// With fewer than three parts, the stamp has no default size. "2.5,1, 1, 0" gives 2.5 by 1
		// in unit 1 (in), fixed; setStampSize clears the size for a non-positive extent or an
		// invalid unit.
		if (size.length >= 3)
		{
			spec.setStampSize(new PAN_CtlPoint(parseDouble(size[0], 0), parseDouble(size[1], 0)),
					parseInt(size[2], 0));
			// Only an explicit 0 in the fourth part fixes the size; a missing or unreadable part
			// counts as 1. The flag is set even when the size was cleared.
			spec.setStampFixedSize(size.length > 3 && parseInt(size[3], 1) == 0);
		}
		// A missing key gives the default (ReadOnly false, Isotropic true); any present value
		// other than "1" gives false.
		spec.setEntityReadOnly(isSet(pf.getValue(section, "ReadOnly"), false));
		spec.setIsotropic(isSet(pf.getValue(section, "Isotropic"), true));
		spec.setMetafileName(pf.getValue(section, "ImageFile"));

		// The height is the font's character height, which is what the profile writer stores.
		CFont font = null;
		String[] fontParts = split(pf.getValue(section, "Font"));
		if (fontParts.length >= 2)
		{
			// "name,12,700" gives a bold font, and "name,12" a regular one.
			int weight = (fontParts.length > 2) ? parseInt(fontParts[2], 0) : 0;
			int style = (weight >= BOLD_WEIGHT) ? 1 : 0;
			font = Graphics2DFactory.createFont(fontParts[0], style, 0.0, parseDouble(fontParts[1], 0));
		}
		// Fewer than two Font parts, or a null from createFont, give the default font.
		if (font == null)
			font = Graphics2DFactory.getDefaultFont();
		spec.setFont(font);

		// A negative or missing count gives an empty array, never null, and never a
		// NegativeArraySizeException.
		int numAttributes = Math.max(0, parseInt(pf.getValue(section, "NumAttributes"), 0));
		DMSAttributeSpec[] attributes = new DMSAttributeSpec[numAttributes];
		for (int i = 0; i < numAttributes; i++)
			attributes[i] = parseAttribute(pf, section, Integer.toString(i + 1));
		spec.setAttributes(attributes);
		return spec;
	}

	private static DMSAttributeSpec parseAttribute(SectionPropertiesFile pf, String section, String num)
	{
		PAN_CtlPoint location = null;
		String posX = pf.getValue(section, "PosX" + num);
		String posY = pf.getValue(section, "PosY" + num);
		// A location is set only when both keys are present; an unreadable coordinate becomes 0.
		if (posX != null && posY != null)
			location = new PAN_CtlPoint(parseDouble(posX, 0), parseDouble(posY, 0));

		DMSAttributeSpec attr = new DMSAttributeSpec(pf.getValue(section, "Attribute" + num), new String[0], location);
		attr.setValueType(pf.getValue(section, "Type" + num));
		attr.setDefaultValue(pf.getValue(section, "Value" + num));
		attr.setDateFormat(pf.getValue(section, "Format" + num));
		attr.setDmsName(pf.getValue(section, "MappedTo" + num));
		attr.setMultiValue(isSet(pf.getValue(section, "MultiValue" + num), false));
		attr.setConstrained(isSet(pf.getValue(section, "Constrained" + num), false));
		attr.setPickList(DMSAttributeSpec.parseMultiValue(pf.getValue(section, "PickList" + num)));

		String[] textSize = split(pf.getValue(section, "TextSize" + num));
		if (textSize.length >= 2)
			attr.setTextSize(new PAN_CtlPoint(parseDouble(textSize[0], 0), parseDouble(textSize[1], 0)));
		attr.setTextAlignment(parseInt(pf.getValue(section, "TextAlignment" + num), 0));

		int perms = 0;
		String[] permNames = split(pf.getValue(section, "Permission" + num));
		// Names match case-insensitively, unknown names are skipped and repeats add nothing:
		// "read, Write,read" gives PERM_READ | PERM_WRITE.
		for (int p = 0; p < permNames.length; p++)
		{
			for (int i = 0; i < PERM_STRINGS.length; i++)
			{
				if (PERM_STRINGS[i].equalsIgnoreCase(permNames[p]))
					perms |= PERM_FLAGS[i];
			}
		}
		attr.setPermissions(perms);
		// Applied after the permissions; a missing or "0" Hidden key never calls setHidden.
		if (isSet(pf.getValue(section, "Hidden" + num), false))
			attr.setHidden(true);
		return attr;
	}

	// The comma separated parts of a value, trimmed; none for null.
	private static String[] split(String value)
	{
		if (value == null)
			return new String[0];
		// String.split drops trailing empty parts: "1,2,," gives two parts.
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}

	private static boolean isSet(String value, boolean def)
	{
		// Only "1" after trimming is true, so "true" or "2" count as false; def applies only to a
		// missing key.
		return (value != null) ? "1".equals(value.trim()) : def;
	}

	private static int parseInt(String value, int def)
	{
		try
		{
			// Catching Exception also covers a null value, so a missing key gives def; " 12 "
			// gives 12, and "12.5" gives def.
			return Integer.parseInt(value.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	private static double parseDouble(String value, double def)
	{
		try
		{
			return Double.parseDouble(value.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	/**
	 * @param attributes stamp attributes, or null
	 * @return the attributes whose values are read from the DMS
	 */
	public static ArrayList<DMSAttributeSpec> getReadableAttributes(DMSAttributeSpec[] attributes)
	{
		return getReadableAttributes(attributes, false);
	}

	/**
	 * @param attributes stamp attributes, or null
	 * @param withReadOnce true to add the attributes read only once, when the stamp is placed
	 * @return the attributes whose values are read from the DMS
	 */
	public static ArrayList<DMSAttributeSpec> getReadableAttributes(DMSAttributeSpec[] attributes,
			boolean withReadOnce)
	{
		ArrayList<DMSAttributeSpec> result = new ArrayList<DMSAttributeSpec>();
		for (int i = 0; attributes != null && i < attributes.length; i++)
		{
			DMSAttributeSpec attr = attributes[i];
			if (attr.canRead() || (withReadOnce && attr.hasPermission(DMSAttributeSpec.PERM_READ_ONCE)))
				result.add(attr);
		}
		return result;
	}

	/**
	 * Reads the DMS properties of attributes: each attribute is looked up by its DMS name, or by
	 * its own name if it has none.
	 *
	 * @param holder the DMS properties, or null if there are none
	 * @param attributes the attributes to look up
	 * @return the properties found, keyed by attribute name
	 */
	public static Map<String, Property> queryAttributes(MarkupPropertyHolder holder,
			ArrayList<DMSAttributeSpec> attributes)
	{
		Map<String, Property> result = new HashMap<String, Property>();
		// Never null: an empty map comes back when there is nothing to look up.
		if (holder == null || attributes == null || attributes.isEmpty())
			return result;

		String[] names = new String[attributes.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = getPropertyName(attributes.get(i));

		Property[] props = holder.getProperties(names);
		// The holder may return null, fewer properties or null entries; matching by name handles
		// any order.
		for (int p = 0; props != null && p < props.length; p++)
		{
			if (props[p] == null)
				continue;
			for (int i = 0; i < names.length; i++)
			{
				// Every attribute with this lookup name gets the property; Objects.equals also
				// matches null names.
				if (Objects.equals(names[i], props[p].getName()))
					result.put(attributes.get(i).getName(), props[p]);
			}
		}
		return result;
	}

	private static String getPropertyName(DMSAttributeSpec attr)
	{
		String name = attr.getDmsName();
		// An empty DMS name counts as none.
		return (name == null || name.length() == 0) ? attr.getName() : name;
	}
}
