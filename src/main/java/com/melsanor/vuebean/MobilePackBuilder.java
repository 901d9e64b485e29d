package com.melsanor.vuebean;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Pen;
import com.melsanor.core.Property;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.util.Crypto;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The Mobile Pack building helper class.  This class provides APIs to specify how a Mobile Pack
 * should be built and synchronized.  Client code sets the configuration options through the
 * builder APIs, then creates the options objects with {@link #createMobilePackOptions()} or
 * {@link #createMobilePackSyncOptions()}.
 */
public class MobilePackBuilder
{
    private VueBean bean;

    private boolean streamingFileIncluded;

    private PAN_RESOURCEINFO[] resourceInfos;

    private MarkupEntry[] markups;

    private ConvertOptions2D renditionOptions;

    private byte[] password;

    private String fileName;

    private Date expiryDate;

    private boolean mailToRequired;

    private MarkupEntry[] modifiedMarkups;

    private SelectableProperty[] modifiedProperties;

    MobilePackBuilder(VueBean bean)
    {
        this.bean = bean;

        initialize();
    }

    private VueBean getVueBean()
    {
        return bean;
    }

    /**
     * The resource and markup lists are snapshots of the bean's state taken once, when the builder
     * is constructed. Later changes in the bean are not seen. Every resource starts excluded and
     * every markup, modified markup and modified property starts unselected, so callers must opt
     * things in.
     */
    private void initialize()
    {
        streamingFileIncluded = false;

        {
            // The checked resources are marked excluded before being stored, so a resource enters
            // the pack only through one of the include or add calls.
            PAN_RESOURCEINFO[] rs = getCheckedResourceInfos();

            setResourcesExcluded(rs, true);

            resourceInfos = rs;
        }

        {
            Property[] propMarkups = getMarkupProperties();

            markups = new MarkupEntry[propMarkups.length];

            for (int i = 0; i < propMarkups.length; i++)
            {
                markups[i] = new MarkupEntry(propMarkups[i], false);
            }
        }

        renditionOptions = null;

        password = null;

        fileName = null;

        {
            // Only markups without Original set to "true" count as modified for synchronization.
            Property[] ms = filterOriginals(getMarkupProperties());

            modifiedMarkups = new MarkupEntry[ms.length];

            for (int i = 0; i < ms.length; i++)
            {
                modifiedMarkups[i] = new MarkupEntry(ms[i], false);
            }
        }

        {
            Property[] properties = getModifiedProperties();

            modifiedProperties = new SelectableProperty[properties.length];

            for (int i = 0; i < properties.length; i++)
            {
                modifiedProperties[i] = new SelectableProperty(properties[i], false);
            }
        }
    }

    /**
     * Builds the candidate resource list. Missing and unchecked resources are skipped, and so is
     * any resource whose first resolved file has size 0 or less. Only the first resolved file is
     * looked at, so each kept resource is assumed to have at least one. The kept entries are
     * copies whose first file is marked selected, which leaves the bean's own resource state
     * untouched.
     */
    private PAN_RESOURCEINFO[] getCheckedResourceInfos()
    {
        PAN_RESOURCEINFO[] resourcesInfos = bean.getResourceInfoState();

        List resources = new ArrayList();

        if (resourcesInfos != null)
        {
            for (int i = 0; i < resourcesInfos.length; i++)
            {
                if (resourcesInfos[i].isMissing()) continue;

                if (resourcesInfos[i].isChecked())
                {
                    ResourceFile rf = resourcesInfos[i].getResolvedFiles()[0];

                    if (rf.getSize() > 0)
                    {
                        PAN_RESOURCEINFO ri = new PAN_RESOURCEINFO(resourcesInfos[i]);

                        ri.getResolvedFiles()[0].setSelected(true);

                        resources.add(ri);
                    }
                }
            }
        }

        return (PAN_RESOURCEINFO[])resources.toArray(new PAN_RESOURCEINFO[resources.size()]);
    }

    /**
     * Only types 0 to 4 are accepted.
     */
    private boolean isValidResourceType(int resourceType)
    {
        if (resourceType == 0 ||
            resourceType == 1 ||
            resourceType == 2 ||
            resourceType == 3 ||
            resourceType == 4)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void setResourcesExcluded(PAN_RESOURCEINFO[] resourceInfo, boolean isExcluded)
    {
        for (int i = 0; i < resourceInfo.length; i++)
        {
            setResourceExcluded2(resourceInfo[i], isExcluded);
        }
    }

    private void setResourceExcluded2(PAN_RESOURCEINFO resourceInfo, boolean isExcluded)
    {
        ResourceFile[] resolvedFiles = resourceInfo.getResolvedFiles();

        for (int i = 0; i < resolvedFiles.length; i++)
        {
            resolvedFiles[i].setResourceExcluded(isExcluded);
        }
    }

    /**
     * Returns an empty array rather than null when there are no Markup children. The bean's markup
     * property itself is assumed to be non-null.
     */
    private Property[] getMarkupProperties()
    {
        Property prop = getVueBean().getMarkupProperty(true);

        Property[] markups = prop.getChildrenWithName("Markup");

        return (markups == null ? new Property[0] : markups);
    }

    /**
     * Includes the streaming file in the mobile pack.
     */
    public void includeStreamingFile()
    {
        streamingFileIncluded = true;
    }

    /**
     * Includes all resources in the mobile pack.
     */
    public void includeAllResources()
    {
        setResourcesExcluded(resourceInfos, false);
    }

    /**
     * Includes all resources of the specified type in the mobile pack.
     *
     * @param resourceType The resource type.  This parameter must be a resource type value from
     * 0 to 4, otherwise, this method does nothing.
     *
     * @see PAN_RESOURCEINFO
     */
    public void addAllResourcesOfType(int resourceType)
    {
        // Out-of-range types are ignored silently, as the contract allows.
        if (!isValidResourceType(resourceType)) return;

        for (int i = 0; i < resourceInfos.length; i++)
        {
            if (resourceInfos[i].getType() == resourceType)
            {
                setResourceExcluded2(resourceInfos[i], false);
            }
        }
    }

    /**
     * Includes a resource with the specified file name or resource name in the mobile pack.
     *
     * @param resource The file name or resource name of the resource.  This method will do nothing
     * if the resource can not be found by the specified name.
     */
    public void addResource(String resource)
    {
        setResourceByName(resource, true);
    }

    /**
     * Every resource whose name, or whose resolved file name, equals the argument is changed, not
     * just the first one. Blank names are ignored.
     */
    private void setResourceByName(String resource, boolean add)
    {
        if (resource == null || resource.trim().equals("")) return;

        for (int i = 0; i < resourceInfos.length; i++)
        {
            String resolvedPath = resourceInfos[i].getResolvedPath();
            String fileName = Util.getFileName(resolvedPath);

            if (resource.equals(resourceInfos[i].getName()) ||
                resource.equals(fileName))
            {
                setResourceExcluded2(resourceInfos[i], !add);
            }
        }
    }

    /**
     * Excludes a resource with the specified file name or resource name from being included in the
     * mobile pack.
     *
     * @param resource The file name or resource name of the resource.  This method will do nothing
     * if the resource can not be found by the specified name.
     */
    public void removeResource(String resource)
    {
        setResourceByName(resource, false);
    }

    /**
     * Includes all sticky note markups in the mobile pack.
     */
    public void includeAllMarkups()
    {
        for (int i = 0; i < markups.length; i++)
        {
            markups[i].selected = true;
        }
    }

    /**
     * Includes the sticky note markup with the specified markup name in the mobile pack.
     *
     * @param markup The markup name.
     */
    public void addMarkup(String markup)
    {
        setMarkupIncluded(markup, true);
    }

    /**
     * Only the first markup with a matching CSI_DocName is changed. Markups without a name never
     * match.
     */
    private void setMarkupIncluded(String markup, boolean add)
    {
        if (markup == null || markup.trim().equals("")) return;

        for (int i = 0; i < markups.length; i++)
        {
            if (markup.equals(getMarkupName(markups[i].property)))
            {
                markups[i].selected = add;

                break;
            }
        }
    }

    private String getMarkupName(Property markup)
    {
        String name = null;

        Property child = markup.getFirstChildWithName("CSI_DocName");

        if (child != null)
        {
            name = child.getValue();
        }

        return name;
    }

    /**
     * Excludes the sticky note markup with the specified markup name from being included in the
     * mobile pack.
     *
     * @param markup The markup name.
     */
    public void removeMarkup(String markup)
    {
        setMarkupIncluded(markup, false);
    }

    /**
     * Includes the static drawing or markup rendition file in the mobile pack.
     *
     * @param format The static format of the rendition file.  Currently only two format types are
     * supported and must be specified as "TIFF" or "PDF" respectively.
     */
    public void includeRendition(String format)
    {
        // Any earlier rendition is cleared first. An empty, unknown or unsupported format
        // therefore leaves no rendition. A format the bean can convert but that is neither TIFF
        // nor PDF also ends with no rendition.
        renditionOptions = null;

        if (format == null || format.trim().equals("")) return;

        format = format.trim();

        PAN_Format convertFormat = findConvertFormat(format);

        if (convertFormat == null) return;

        if (format.equalsIgnoreCase("TIFF"))
        {
            renditionOptions = createRasterOptions(convertFormat);
        }
        else if (format.equalsIgnoreCase("PDF"))
        {
            renditionOptions = createVectorOptions(convertFormat);
        }
    }

    private PAN_Format findConvertFormat(String formatName)
    {
        PAN_Format[] convertFormats = getVueBean().getConvertFormats();

        PAN_Format convertFormat = null;

        for (int i = 0; i < convertFormats.length; i++)
        {
            if (convertFormats[i].getName().equalsIgnoreCase(formatName))
            {
                convertFormat = convertFormats[i];

                break;
            }
        }

        return convertFormat;
    }

    /**
     * Builds TIFF rendition options. Profile values are loaded first and then overridden: all
     * pages from 1 to the page count, the file's page size as input range, area 0 and units 0. The
     * subformat and color depth are reset to defaults only when the profile's format differs from
     * the requested module, so a matching profile keeps its own values.
     */
    private ConvertOptions2D createRasterOptions(PAN_Format convertFormat)
    {
        RasterConvertOptions options = new RasterConvertOptions();

        loadRasterOptions(options, getVueBean().getProfile());

        PAN_CtlFileInfo fileInfo = getVueBean().getFileInfo();

        options.setPages(0);

        options.setFromPage(1);

        options.setToPage(fileInfo.getPagesNumber());

        options.setInputRange(fileInfo.getPageSize());

        options.setArea(0);

        if (!options.getFormat().equals(convertFormat.getModule()))
        {
            options.setFormat(convertFormat.getModule());

            // Set default subformat ID.
            options.setSubFormatID(0);

            // Set default color depth.
            options.setColorDepth(-1);
        }

        // The following options are always fixed.
        options.setUnits(0);

        // Set foreground color.
        applyForeground(options);

        return options;
    }

    /**
     * Builds PDF rendition options. The input range is the bean's extended page size, except for
     * file type 5, where the file's page size is used instead. The output width and height equal
     * the range's absolute size in units 1, at scale 100 with scale type 1. For example, a range
     * 210 wide by -297 high gives 210 by 297.
     */
    private ConvertOptions2D createVectorOptions(PAN_Format convertFormat)
    {
        VectorConvertOptions options = new VectorConvertOptions();

        loadVectorOptions(options, getVueBean().getProfile());

        // This overrides the profile's VECSTEPSPERINCH value, whose default is 1016, that
        // loadVectorOptions just applied.
        options.setStepsPerInch(1.0);

        PAN_CtlFileInfo fileInfo = getVueBean().getFileInfo();

        PAN_CtlRange range = getVueBean().getPageSizeEx();

        if (fileInfo.getType() == 5)
        {
            range = fileInfo.getPageSize();
        }

        options.setInputRange(range);

        options.setArea(0);

        options.setScaleFactor(100);

        options.setScaleType(1);

        // The output size is the absolute size of the current page range.
        double outputVectorWidth = Math.abs(range.width());
        double outputVectorHeight= Math.abs(range.height());

        options.setWidth(outputVectorWidth);
        options.setHeight(outputVectorHeight);

        options.setUnits(1);

        options.setFromPage(1);
        options.setToPage(fileInfo.getPagesNumber());

        // Set default output format.
        options.setFormat(convertFormat.getModule());

        // Set default subformat ID.
        options.setSubFormatID(0);

        applyForeground(options);

        return options;
    }

    /* Load the Save As options for a converter from the profile. */
    private static void loadConvertOptions(ConvertOptions opts,
                                           Profile profile)
    {
        opts.setFormat(profile.getString(
              "Output Options", "CONVERTTO", opts.getFormat()));
        opts.setSubFormatID(profile.getInteger(
              "Output Options", "CONVERTTOSUB", opts.getSubFormatID()));
        opts.setFileName(profile.getString(
              "Output Options", "OUTPUTDIR", opts.getFileName()));

        opts.setOverwrite(profile.getInteger("Output Options", "OVERWRITE",
                                            opts.isOverwrite() ? 1 : 0) == 1);
    }

    /**
     * Load the Save As options for a 2d converter from the profile.
     */
    private static void loadConvertOptions2D(ConvertOptions2D opts,
                                                    Profile profile)
    {
        loadConvertOptions(opts, profile);

        opts.setColorDepth(profile.getInteger(
              "Output Options", "COLORREDUCTION", opts.getColorDepth()));

        opts.setScaleType(profile.getInteger(
              "Output Options", "SCALING", opts.getScaleType()));

        // The scale factor is stored as text such as "75%". The text before the first '%' is
        // parsed, so "75%" gives 75. If it is unparsable or empty, the previous factor is kept.
        String scale = profile.getString(
              "Output Options", "SCALINGFACTOR",
              "" + opts.getScaleFactor() + "%");

        try {
            StringTokenizer strTok = new StringTokenizer(scale, "%");
            int x = Integer.parseInt(strTok.nextToken());
            opts.setScaleFactor(x);
        }
        catch (Exception e)
        {
        }

        opts.setPageSize(profile.getInteger(
              "Output Options", "OUTPUTPAGESIZE", opts.getPageSize()));

        opts.setUnits(ConvertOptions2D.getUnitInt(profile.getString(
          "Output Options", "UNITS",
          ConvertOptions2D.getUnitString(opts.getUnits()))));

        opts.setArea(ConvertOptions2D.getAreaInt(profile.getString(
          "Output Options", "CONVERTAREA",
          ConvertOptions2D.getAreaString(opts.getArea()))));

        opts.setPages(profile.getInteger("Output Options", "Pages",
                                        opts.getPages()));

        opts.setFromPage(profile.getInteger("Output Options", "FromPage",
                                           opts.getFromPage()));

        opts.setToPage(profile.getInteger("Output Options", "ToPage",
                                         opts.getToPage()));
    }

    /**
     * Load the Save As options for a vector converter from the profile.
     */
    private static void loadVectorOptions(VectorConvertOptions opts,
                                          Profile profile)
    {
        loadConvertOptions2D(opts, profile);

        int integralDigits = getIntegralDigitsNumber(profile);
        int digitsNumber = getDigitsNumber(profile);

        // The size is stored as "widthXheight", with a default of 10.5 by 8.0. If either half
        // fails to parse, parsing stops there. A bad height therefore still leaves the new width
        // applied.
        String size = profile.getString("Output Options", "VECTOROUTSIZE",
                                        formatSize(10.5, integralDigits,
                                                   digitsNumber)
                                        + "X"
                                        + formatSize(8.0, integralDigits,
                                                     digitsNumber));
        try
        {
            StringTokenizer strTok = new StringTokenizer(size, "X");
            double width = Profile.parseDouble(strTok.nextToken());
            opts.setWidth(width);
            double height = Profile.parseDouble(strTok.nextToken());
            opts.setHeight(height);
        }
        catch (Exception e)
        {
        }

        opts.setStepsPerInch(profile.getDouble("Output Options",
                                               "VECSTEPSPERINCH", 1016.0));
        opts.setPens(loadPens(profile));
    }

    /**
    * Load pens from the profile.
    */
    private static Pen[] loadPens(Profile profile)
    {
        Pen[] pens = new Pen[256];

        for (int i = 0; i < 256; i += 8)
        {
            String s = profile.getString("Pen Mapping", "PENS" + i + "-"
                                         + (i + 7), "");
            StringTokenizer strTok = new StringTokenizer(s, "[");

            for (int j = 0; j < 8; j++)
            {
                try
                {
                    pens[i + j] = Pen.parsePen(strTok.nextToken());
                }
                catch (Exception ex)
                {
                    pens[i + j] = new Pen(i + j);
                }
            }
        }

        return pens;
    }

    /**
     * Load the Save As options for a raster converter from the profile.
     */
    private static void loadRasterOptions(RasterConvertOptions opts,
                                          Profile profile)
    {
        loadConvertOptions2D(opts, profile);

        int integralDigits = getIntegralDigitsNumber(profile);
        int digitsNumber = getDigitsNumber(profile);

        // The raster size uses the same "widthXheight" form, with a default of 640 by 480. The
        // same partial-parse rule applies.
        String size = profile.getString("Output Options", "RASTEROUTSIZE",
                                        formatSize(640.0, integralDigits,
                                                   digitsNumber)
                                        + "X"
                                        + formatSize(480.0, integralDigits,
                                                     digitsNumber));

        try {
            StringTokenizer strTok = new StringTokenizer(size, "X");
            double width = Profile.parseDouble(strTok.nextToken());
            opts.setWidth(width);
            double height = Profile.parseDouble(strTok.nextToken());
            opts.setHeight(height);
        }
        catch (Exception e)
        {
        }

        opts.setStepsPerInch(profile.getDouble("Output Options", "RASTERDPI",
                                               200.0));
    }

    private final static String formatSize(double size, int numbersBeforeDot,
                                           int numbersAafterDot)
    {
        return Util.formatDouble(size, numbersBeforeDot, numbersAafterDot, true);
    }

    /**
     * The foreground color is applied only on a 3D page, and only when the profile defines color
     * 1. It is converted to the Windows RGB layout before being set.
     */
    private void applyForeground(ConvertOptions2D opts)
    {
        VueBean bean = getVueBean();
        Color c = SMColorsConfiguration.getColor(bean.getProfile(), 1);
        if (bean.is3dPage() && c != null)
        {
            opts.setForeground(Util.jToWinRGB(c));
        }
    }

    private static int getDigitsNumber(Profile profile)
    {
        return profile.getInteger("Options", "DigitsNumber", 6);
    }

    private static int getIntegralDigitsNumber(Profile profile)
    {
        return profile.getInteger("Options", "IntegralDigitsNumber", 5);
    }

    /**
     * Sets the options of the TIFF static drawing or markup rendition in the
     * mobile pack.
     *
     * @param subFormat The subformat of the TIFF image.  It must be one of the values: "Uncompressed",
     * "PackBits", "FAX III" and "FAX IV".
     *
     * @param colorDepth The color depth of the TIFF image.
     *
     * @param w The width of the TIFF image.
     *
     * @param h The height of the TIFF image.
     *
     * @exception IllegalArgumentException Thrown if the subformat is not supported.
     */
    public void setTiffRenditionOptions(String subFormat, int colorDepth,
                                        int w, int h)
    {
        // This rebuilds the TIFF options from the profile, so earlier TIFF settings are discarded.
        // If TIFF is not an available convert format, the call does nothing.
        includeRendition("TIFF");

        if (renditionOptions == null) return;

        // The subformat is resolved before any field is set. An unsupported name throws without
        // changing the options further, though the rendition has already been rebuilt.
        renditionOptions.setSubFormatID(getTiffSubFormatId(subFormat));
        renditionOptions.setColorDepth(colorDepth);
        renditionOptions.setWidth(w);
        renditionOptions.setHeight(h);
    }

    /**
     * The subformat names match case-insensitively and map to IDs 0 to 3. Null or any other name
     * throws.
     */
    private int getTiffSubFormatId(String subFormat)
    {
        if ("Uncompressed".equalsIgnoreCase(subFormat))
        {
            return 0;
        }
        else if ("PackBits".equalsIgnoreCase(subFormat))
        {
            return 1;
        }
        else if ("FAX III".equalsIgnoreCase(subFormat))
        {
            return 2;
        }
        else if ("Fax IV".equalsIgnoreCase(subFormat))
        {
            return 3;
        }
        else
        {
            throw new IllegalArgumentException("Unsupported Tiff subformat.");
        }
    }

    /**
     * Sets the password for the mobile pack to be created.
     *
     * @param password The password in byte array.
     */
    public void setPassword(byte[] password)
    {
        this.password = password;
    }

    /**
     * Returns null for a null or empty password. This means an empty password clears a markup's
     * password rather than setting one.
     */
    private byte[] hashPassword(char[] password)
    {
        byte[] hashedPassword = null;

        if (password != null && password.length > 0)
        {
            hashedPassword = Crypto.hash(password);
        }

        return hashedPassword;
    }

    /**
     * Sets a password for all sticky note markups in the mobile pack.  This method will override
     * passwords set for individual sticky note markup.
     *
     * @param password The password to be set.
     */
    public void setMarkupPassword(char[] password)
    {
        byte[] p = hashPassword(password);

        for (int i = 0; i < markups.length; i++)
        {
            markups[i].password = p;
        }
    }

    /**
     * Sets a password in the mobile pack for the sticky note markup of the specified name.  This
     * method will override password set for it by {@link #setMarkupPassword(char[])} as well.
     *
     * @param markup The name of the sticky note markup.
     *
     * @param password The password to be set.
     */
    public void setMarkupPassword(String markup, char[] password)
    {
        // Unlike the other name lookups, a blank but non-empty name is not rejected here. It
        // simply matches no markup unless a markup has that exact name.
        if (markup == null || markup.equals("")) return;

        byte[] p = hashPassword(password);

        for (int i = 0; i < markups.length; i++)
        {
            if (markup.equals(getMarkupName(markups[i].property)))
            {
                markups[i].password = p;

                break;
            }
        }
    }

    /**
     * Specifies the output file path in local file system for the mobile pack to be created.
     *
     * @param fileName The file pathname.
     */
    public void saveTo(String fileName)
    {
        this.fileName = fileName;
    }

    /**
     * Marks that an email message is required after creating the mobile pack.
     */
    public void sendByEmail()
    {
        mailToRequired = true;
    }

    /**
     * Sets the expiry date of the mobile pack to be created.
     *
     * @param dateString The date in a string of format "yyyyMMdd".
     *
     * @exception IllegalArgumentException Thrown if the date string can not be parsed
     * as a yyyyMMdd date.
     */
    public void setExpiryDate(String dateString)
    {
        // The previous date is cleared first, so null removes the expiry. A parse failure also
        // leaves the expiry cleared before the exception is thrown.
        expiryDate = null;

        if (dateString == null) return;

        // The format is lenient by default, so out-of-range fields roll over. For example,
        // "20240230" becomes 1 March.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        try
        {
            expiryDate = dateFormat.parse(dateString);
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("The expiry date string format must be yyyyMMdd");
        }
    }

    /**
     * Sets the expiry date of the mobile pack to be created.
     *
     * @param expiryDays The number of days after the current date at which the mobile pack
     * should expire.
     *
     * @exception IllegalArgumentException Thrown if expiryDays is less than 0.
     */
    public void expireAfter(int expiryDays)
    {
        // Zero is allowed and expires at the current time. The time of day is kept rather than
        // truncated to midnight.
        if (expiryDays < 0) throw new IllegalArgumentException("Invalid expiry days.");

        Calendar c = Calendar.getInstance();  // Now

        c.add(Calendar.DATE, expiryDays);

        expiryDate = c.getTime();
    }

    /**
     * Creates a MobilePackOptions with all properties set via the APIs of this class.
     *
     * @return The created MobilePackOptions object.
     *
     * @exception IllegalArgumentException Thrown if the current open document is a Mobile Pack.
     */
    public MobilePackOptions createMobilePackOptions()
    {
        if (getVueBean().getDocID().isPackageFile())
        {
            throw new IllegalArgumentException("Can not create a creation option a Mobile Pack.");
        }

        MobilePackOptions options = new MobilePackOptions();

        options.setStreamingFileIncluded(streamingFileIncluded);

        // Resources with the same identifier are merged into one entry.
        options.setResources(mergeResourceInfos(resourceInfos));

        options.setMarkups(getSelectedMarkups());

        options.setPassword(password);

        options.setExpiryDate(expiryDate);

        options.setFileName(fileName);

        options.setMailToRequired(mailToRequired);

        // The rendition options object is shared with the result. Its markup list is refreshed on
        // every call.
        if (renditionOptions != null)
        {
            // Only selected markups are included in the rendition.
            renditionOptions.setProperties(getSelectedMarkups());
        }

        options.setConvertOptions(renditionOptions);

        // Pass on the password of each selected markup that has one.
        for (int i = 0; i < markups.length; i++)
        {
            // A password is passed only for selected markups, keyed by markup name. Unselected
            // markups never carry a password into the pack.
            if (!markups[i].selected) continue;

            if (markups[i].password != null)
            {
                options.setMarkupPassword(getMarkupName(markups[i].property),
                                               markups[i].password);
            }
        }

        return options;
    }

    /**
     * Folds resources that share a non-blank identifier into the first entry with that identifier.
     * Later duplicates add their resolved files to it, so the first entry is changed in place and
     * the result can be shorter than the input. Entries with a null or blank identifier are always
     * kept as separate entries.
     */
    private PAN_RESOURCEINFO[] mergeResourceInfos(PAN_RESOURCEINFO[] resources)
    {
        if (resources == null) return null;

        List merged = new ArrayList(resources.length);

        for (int i = 0; i < resources.length; i++)
        {
            String id1 = resources[i].getIdentifier();

            PAN_RESOURCEINFO mergeSource = null;

            if (id1 != null && !id1.trim().equals(""))
            {
                for (int j = 0; j < merged.size(); j++)
                {
                    PAN_RESOURCEINFO ri = (PAN_RESOURCEINFO)merged.get(j);

                    String id2 = ri.getIdentifier();

                    if (id2 != null && !id2.trim().equals(""))
                    {
                        // There is no break, so if several merged entries had the same identifier
                        // the last one would win. Because duplicates are folded as they arrive, at
                        // most one merged entry ever carries a given identifier.
                        if (id2.equals(id1)) mergeSource = ri;
                    }
                }
            }

            if (mergeSource != null)
            {
                // merge the resoures.

                ResourceFile[] r1 = mergeSource.getResolvedFiles();
                ResourceFile[] r2 = resources[i].getResolvedFiles();

                r1 = concatResourceFiles(r1, r2);

                mergeSource.setResolvedFiles(r1);
            }
            else
            {
                merged.add(resources[i]);
            }
        }

        return (PAN_RESOURCEINFO[])merged.toArray(new PAN_RESOURCEINFO[merged.size()]);
    }

    /**
     * Returns one of the inputs unchanged when the other is null. Otherwise it builds a new array
     * with the first array's files before the second's, for example 2 + 3 files giving 5.
     */
    private ResourceFile[] concatResourceFiles(ResourceFile[] resources1, ResourceFile[] r2)
    {
        if (resources1 == null) return r2;

        if (r2 == null) return resources1;

        ResourceFile[] resources = new ResourceFile[resources1.length + r2.length];

        System.arraycopy(resources1, 0, resources, 0, resources1.length);

        System.arraycopy(r2, 0, resources, resources1.length, r2.length);

        return resources;
    }

    private Property[] getSelectedMarkups()
    {
        List selectedMarkups = new ArrayList();

        for (int i = 0; i < markups.length; i++)
        {
            if (markups[i].selected)
            {
                selectedMarkups.add(markups[i].property);
            }
        }

        return (Property[])selectedMarkups.toArray(new Property[selectedMarkups.size()]);
    }

    /**
     * INCLUDES all modified markups.  That is, modified markups will be included into
     * the sync options created by the {@link #createMobilePackSyncOptions()} API.
     */
    public void includeAllModifiedMarkups()
    {
        for (int i = 0; i < modifiedMarkups.length; i++)
        {
            modifiedMarkups[i].selected = true;
        }
    }

    /**
     * Get a list with the specified Markups that are not marked as original.
     *
     * @param origs  the Markups to filter
     * @return the Markups whose "Original" child is missing or not "true"
     */
    private Property[] filterOriginals(Property[] origs)
    {
        if( origs != null && origs.length != 0 )
        {
            List allOrig = new ArrayList(origs.length);

            for (int i = 0; i < origs.length; i++)
            {
                Property child = origs[i].getFirstChildWithName("Original");
                if( child == null || !child.getValue().equals("true") )
                {
                    allOrig.add(origs[i]);
                }
            }
            return (Property[])allOrig.toArray(new Property[allOrig.size()]);
        }
        return new Property[0];
    }

    /**
     * INCLUDES the modified markup of the specified markup name.
     *
     * @param nodeName The markup name.
     *
     * @see #removeModifiedMarkup(String)
     */
    public void addModifiedMarkup(String nodeName)
    {
        setModifiedMarkupIncluded(nodeName, true);
    }

    private void setModifiedMarkupIncluded(String nodeName, boolean add)
    {
        if ((nodeName == null) || (nodeName.trim().equals("")))
        {
            return;
        }

        for (int i = 0; i < modifiedMarkups.length; i++)
        {
            if (nodeName.equals(getMarkupName(modifiedMarkups[i].property)))
            {
                modifiedMarkups[i].selected = add;

                break;
            }
        }
    }

    /**
     * EXCLUDES a modified markup from being included in the sync options.
     */
    public void removeModifiedMarkup(String nodeName)
    {
        setModifiedMarkupIncluded(nodeName, false);
    }

    /**
     * INCLUDES all modified properties in the sync options.
     */
    public void includeAllModifiedProperties()
    {
        for (int i = 0; i < modifiedProperties.length; i++)
        {
            modifiedProperties[i].selected = true;
        }
    }

    /**
     * A property counts as modified when it has original values recorded. With no
     * CSI_ListAllProperties the list is empty.
     */
    private Property[] getModifiedProperties()
    {
        Property[] props = getAllPropertyChildren();

        if (props == null) return new Property[0];

        List modifieds = new ArrayList();

        for (int i = 0; i < props.length; i++)
        {
            if (props[i].getOriginalValues() == null) continue;

            modifieds.add(props[i]);
        }

        return (Property[])modifieds.toArray(new Property[modifieds.size()]);
    }

    private Property[] getAllPropertyChildren()
    {
        Property property = getVueBean().getProperty("CSI_ListAllProperties");

        if (property == null) return null;

        return property.getChildren();
    }

    /**
     * INCLUDES the specified modified property so that it will be included in the sync options.
     */
    public void addModifiedProperty(String name)
    {
        setModifiedPropertyIncluded(name, true);
    }

    /**
     * Every modified property with this exact name is toggled. A blank name is not rejected and
     * simply matches nothing unless a property has that name.
     */
    private void setModifiedPropertyIncluded(String name, boolean add)
    {
        if (name == null) return;

        for (int i = 0; i < modifiedProperties.length; i++)
        {
            if (name.equals(modifiedProperties[i].property.getName()))
            {
                modifiedProperties[i].selected = add;
            }
        }
    }

    /**
     * EXCLUDES the specified modified property so that it will not be included in the sync options.
     */
    public void removeModifiedProperty(String name)
    {
        setModifiedPropertyIncluded(name, false);
    }

    /**
     * Creates a {@link MobilePackSyncOptions} object with all property APIs set via this object.
     *
     * @exception IllegalArgumentException Thrown if the current open document is not a Mobile Pack.
     */
    public MobilePackSyncOptions createMobilePackSyncOptions()
    {
        if (!getVueBean().getDocID().isPackageFile())
        {
            throw new IllegalArgumentException("Can not create a synchronization option a non Mobile Pack.");
        }

        MobilePackSyncOptions options = new MobilePackSyncOptions();

        options.setUpdatedMarkups(getSelectedProperties(modifiedMarkups));

        options.setUpdatedProperties(getSelectedProperties(modifiedProperties));

        return options;
    }

    private Property[] getSelectedProperties(SelectableProperty[] markups)
    {
        List selectedMarkups = new ArrayList();

        for (int i = 0; i < markups.length; i++)
        {
            if (markups[i].selected)
            {
                selectedMarkups.add(markups[i].property);
            }
        }

        return (Property[])selectedMarkups.toArray(new Property[selectedMarkups.size()]);
    }

    /**
     * Adds a per-markup password to the selection flag. It stays null unless one of the
     * setMarkupPassword methods stores a hashed value for this entry.
     */
    private class MarkupEntry extends SelectableProperty
    {
        byte[] password;

        public MarkupEntry(Property prop, boolean isSelected)
        {
            super(prop, isSelected);

            password = null;
        }
    }

    /**
     * Pairs a property with an include flag. It is the shared base for modified properties and for
     * markup entries.
     */
    private class SelectableProperty
    {
        Property property;

        boolean selected;

        public SelectableProperty(Property prop, boolean isSelected)
        {
            property = prop;

            selected = isSelected;
        }
    }
}
