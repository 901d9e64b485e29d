/*
 * Collects the settings for building a mobile pack of the current document and turns them into a
 * MobilePackOptions object. The General tab lists the document's usable external resources and its
 * markups in check-box tables, and holds the output file, e-mail and password choices. The
 * Advanced tab holds the expiry date, the native-or-metafile choice and the PDF or TIFF rendition.
 * initControls seeds the controls from the AutoVueMobile profile section, locks each control whose
 * fixed key is present, and queues a job that disables choices the viewer cannot produce.
 * dialogAction keeps the controls consistent and stores password hashes; OK validates and saves
 * remembered defaults, and createPackOptions then reads the final state.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.markupbean.Markup;
import com.melsanor.util.Crypto;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.AttributeSet2;
import com.melsanor.vueframe.MarkupPropertyHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.swing.JTable;
import javax.swing.WindowConstants;

/**
 * Both tables are filled while the layout is built, so setResourceInfos and setMarkupProperty must
 * be called before the dialog is built.
 */
public class MobilePackDialog extends VueBasicDialog
{
    /**
     * Profile section that initControls reads and saveProfileDefaults writes.
     */
    private static final String SECTION_NAME = "AutoVueMobile";

    /**
     * A key without the Default prefix fixes a value: when present, the matching controls show
     * that value and are disabled, and saveProfileDefaults does not write the matching Default
     * key.
     */
    private static final String EXPIRE_AFTER_KEY = "ExpireAfter";
    private static final String INCLUDE_STREAMING_KEY = "IncludeStreamingFile";
    private static final String RENDITION_KEY = "Rendition";

    /**
     * Default keys hold the user's last choice from an accepted dialog and are read only when the
     * fixed key is absent.
     */
    private static final String DEFAULT_INCLUDE_STREAMING_KEY = "DefaultIncludeStreamingFile";
    private static final String DEFAULT_RENDITION_KEY = "DefaultRendition";
    private static final String DEFAULT_EXPIRE_AFTER_KEY = "DefaultExpireAfter";

    /**
     * Marks an absent expiry day count. saveProfileDefaults also writes it when the expiry box is
     * unchecked, so the next opening shows a seven-day date with the box cleared.
     */
    private static final int NO_VALUE = -1;

    /**
     * Rendition names stored in the profile. initControls compares them ignoring case, so pdf and
     * Pdf select the PDF radio, and any other text selects none.
     */
    private static final String NONE_RENDITION = "None";
    private static final String PDF_RENDITION = "PDF";
    private static final String TIFF_RENDITION = "TIFF";
    /**
     * Appended to a chosen output path whose name does not already end with it in any letter case.
     */
    private static final String AVP_EXTENSION = ".avp";

    // Preferred size of the table panels.
    static final int DIALOG_WIDTH = 400;
    /**
     * Preferred height of the markup scroll pane, returned by getMarkupTableHeight; the resource
     * table uses a fixed 100.
     */
    static final int DIALOG_HEIGHT = 100;

    /**
     * Preferred pixel widths of the check column in both tables and of the resource type column;
     * the resource file column gets the rest of DIALOG_WIDTH.
     */
    private static final int CHECKBOX_COLUMN_WIDTH = 25;
    private static final int TYPE_COLUMN_WIDTH = 80;

    private static final int MODE_FLAG_OFF = 0;
    private static final int MODE_FLAG_ON = 1;

    /**
     * Tab 0 is General and tab 1 is Advanced; validateExpiryDate selects tab 1 to show a rejected
     * expiry date.
     */
    private CTabbedPane tabbedPane;

    // Markup properties.
    private Property markupProperty = null;

    // Markup table.
    private CTable markupTable;
    /**
     * Stays null when the markup property lacks exactly one GUI child holding exactly one Display
     * child; getMarkupProperties then returns an empty array.
     */
    private MarkupPropTableDialog markupModel;
    /**
     * Header objects: a tri-state check box, the password title, then one localized title per
     * display column.
     */
    private Object[] markupColumnTitles;

    // external resources

    private PAN_RESOURCEINFO[] resourceInfos = null;

    /**
     * Rows come only from resources that pass the filter in buildResourceTable.
     */
    private CTable resourceTable;
    private SelectionModel resourceModel;
    private Object[] resourceColumnTitles;

	private CCheckBox passwordCheckBox;
    private CCheckBox expiryCheckBox;
    private CTextField expiryField;
    private CButton calendarButton;
    private CDateChooser dateChooser;
    private CCheckBox saveAsCheckBox;
    private CTextField outputField;
    private CButton browseButton;
    private CCheckBox emailCheckBox;
    private CRadioButton includeMetafileRadio;
    private CRadioButton includeNativeRadio;
    private CRadioButton noRenditionRadio;
    private CRadioButton tiffRenditionRadio;
    private CRadioButton pdfRenditionRadio;
    private CButton renditionOptionsButton;

    // Image format properties needed to create
    // rendition options, as well as handling
    // the response from user within Options Dialog.

    private PAN_Format tiffFormat = null;
    /**
     * Set by the queued job in initControls. It stays null when the viewer lists no matching
     * format, and the matching rendition radio is then disabled.
     */
    private PAN_Format pdfFormat = null;
    /**
     * Raster settings cached across calls. getRasterOptions loads them once from the profile, or
     * the options dialog replaces them, and each getRasterOptions call then overwrites part of
     * them.
     */
    private RasterConvertOptions rasterOptions = null;

    // The password to use.

    private byte[] password = null;
    /**
     * Hash from Crypto.hash, never the typed characters. It is null when the password box is
     * unchecked or its prompt gave no password.
     */
    private HashMap markupPasswords = null;
    /**
     * Icon names taken from IconCache by loadIcon; releaseIcons releases them all when the dialog
     * closes through OK or Cancel.
     */
    private Vector loadedIcons = new Vector();

    /**
     * The order fixes the indexes that buttonAction receives: 0 is OK, 1 is Cancel, 2 is Help.
     */
    private static final String[] BUTTON_LABELS =
        new String[] { "OK", "CANCEL", "HELP" };

    /**
     * Constructor
     *
     * @param owner Window parent of the dialog
     */
    public MobilePackDialog(Window owner)
    {
        super(owner, "CREATE_PACKNGO", null, BUTTON_LABELS, false);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Overrides parent.
     */
    protected void buildDialog()
    {
        // Order matters: initControls reads and changes the controls that buildLayout creates, so
        // it must run after it.
        super.buildDialog();
        buildLayout();
        initControls();
    }

    /**
     * Builds the dialog layout
     */
    protected void buildLayout()
    {
        // Tab indexes follow the add order, so each title is set on the tab just added.
        tabbedPane = GUIFactory.createTabbedPane();
        tabbedPane.add((Component) buildGeneralPanel());
        tabbedPane.setTitleAt(0, getResource("GENERAL"));

        tabbedPane.add((Component) buildAdvancedPanel());

        tabbedPane.setTitleAt(1, getResource("ADVANCED"));

        addToCenter(tabbedPane);
    }

    private CPanel buildGeneralPanel()
    {
        // Panels stack top to bottom in the order added: base file, resources, markups, output,
        // password.
        CPanel mainPanel =
            GUIFactory.createPanel(new StackLayout(1, 5, 5, 0));

        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));

        mainPanel.add((Component) createFileNamePanel());
        mainPanel.add((Component) createResourcePanel());
        mainPanel.add((Component) createMarkupPanel());
        mainPanel.add((Component) createOutputPanel());
        mainPanel.add((Component) createPasswordPanel());

        return mainPanel;
    }

    private CPanel buildAdvancedPanel()
    {
        CPanel mainPanel = GUIFactory.createPanel(new GridBagLayout());
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        mainPanel.add((Component) createPublishingPanel(), gbc);

        gbc.gridy = 1;
        gbc.gridwidth = 1;

        mainPanel.add((Component) createMetafilePanel(), gbc);

        // Only the rendition panel takes extra vertical space (weighty 1), so the panels above it
        // stay packed at the top.
        gbc.gridy = 2;
        gbc.gridx = 0;
        gbc.weighty = 1.0;

        mainPanel.add((Component) createRenditionPanel(), gbc);

        return mainPanel;
    }

    private void initControls()
    {
        // Each setting follows the same chain: the fixed key if present, else the Default key,
        // else a built-in fallback. Controls whose fixed key exists are then disabled so the value
        // cannot be changed.
        Profile profile = getPerformer().getProfile();

        //
        // Expire after
        //

        int expireAfter = getExpireAfter(profile);

        // Example: with neither ExpireAfter nor DefaultExpireAfter set, the field shows today plus
        // 7 and the box stays cleared, so the field stays disabled. With DefaultExpireAfter 30, it
        // shows today plus 30 with the box checked and editable.
        if (expireAfter == NO_VALUE)
        {
            // No default set. Make the date valid! Expire in a week.
            expireAfter = 7;
        }
        else
        {
            expiryCheckBox.setSelected(true);
            expiryField.setEnabled(true);
            calendarButton.setEnabled(true);
        }

        // Calendar.add rolls over months and years, so 7 days after the 28th lands in the next
        // month.
        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.DATE, expireAfter);

        // Written in the text form that getExpiryDate and validateExpiryDate parse back through
        // MrkFilterProperties.
        String s = MrkFilterProperties.convertDateToString(calendar.getTime());

        expiryField.setText(s);

        //
        // Streaming flag.
        //

        if (getIncludeStreaming(profile))
        {
            includeMetafileRadio.setSelected(true);
        }
        else
        {
            includeNativeRadio.setSelected(true);
        }

        //
        // Rendition.
        //

        String renditionValue = getRendition(profile);

        if (PDF_RENDITION.equalsIgnoreCase(renditionValue))
        {
            pdfRenditionRadio.setSelected(true);
        }
        else if (TIFF_RENDITION.equalsIgnoreCase(renditionValue))
        {
            tiffRenditionRadio.setSelected(true);
        }
        else
        {
            noRenditionRadio.setSelected(true);
        }

        // The options button serves only the TIFF rendition, so it starts disabled for the other
        // two choices.
        if (!tiffRenditionRadio.isSelected())
        {
            renditionOptionsButton.setEnabled(false);
        }

        // Disable controls whose values are fixed in the profile.

        if (!isEntryMissing(profile, EXPIRE_AFTER_KEY))
        {
            // The fixed value was already applied above; disabling the controls keeps the user
            // from changing it.
            expiryCheckBox.setEnabled(false);
            expiryField.setEnabled(false);
            calendarButton.setEnabled(false);
        }

        if (!isEntryMissing(profile, INCLUDE_STREAMING_KEY))
        {
            includeMetafileRadio.setEnabled(false);
            includeNativeRadio.setEnabled(false);
        }

        if (!isEntryMissing(profile, RENDITION_KEY))
        {
            noRenditionRadio.setEnabled(false);
            pdfRenditionRadio.setEnabled(false);
            tiffRenditionRadio.setEnabled(false);
        }

        // Request the convert formats in the background, then enable or
        // disable the rendition and metafile choices accordingly.

        getPerformer().getRootJobGroup().add(new Job("Request Convert Formats")
        {
            // Queued on the performer's root job group. tiffFormat and pdfFormat stay null until
            // it has run, because they are set only here.
            public void doWork()
            {
                // Obtain the TIFF and PDF formats.

                PAN_Format[] formats = MobilePackDialog.this.getPerformer().getConvertFormats();

                // TIFF is matched by format name ignoring case, and PDF by a type code of 4. When
                // several formats match, the last one in the list wins.
                for (int i = 0; i < formats.length; i++)
                {
                    if (formats[i].getName().equalsIgnoreCase("Tiff"))
                    {
                        tiffFormat = formats[i];
                    }

                    if (formats[i].getType() == 4)
                    {
                        pdfFormat = formats[i];
                    }
                }

                // A missing format disables its radio. If the profile had selected that radio, the
                // selection falls back to no rendition.
                if (pdfFormat == null)
                {
                    if (pdfRenditionRadio.isSelected())
                    {
                        // Force at the default.

                        noRenditionRadio.setSelected(true);
                    }

                    pdfRenditionRadio.setEnabled(false);
                }
                if (tiffFormat == null)
                {
                    if (tiffRenditionRadio.isSelected())
                    {
                        // Force at the default.

                        noRenditionRadio.setSelected(true);
                    }

                    tiffRenditionRadio.setEnabled(false);
                }

                // Make sure we can generate a metafile. If not, selection
                // needs to be native, then.

                boolean isMetafile = MobilePackDialog.this.getPerformer().getFileInfo().isFromMetafile() ||
                                     MobilePackDialog.this.getPerformer().getController().canCreateMetafile();

                // Metafile output is possible when the file came from a metafile or the controller
                // can create one. Otherwise native is forced and both radios are disabled.
                if (!isMetafile)
                {
                    // Force with native.

                    includeNativeRadio.setSelected(true);

                    // Disable both radio buttons, in order to signal that metafile is not
                    // supported.

                    includeMetafileRadio.setEnabled(false);
                    includeNativeRadio.setEnabled(false);
                }
            }
        });

    }

    /**
     * True when the section lacks the key, which is exactly the case where the user may edit the
     * matching controls.
     */
    private boolean isEntryMissing(Profile profile, String key)
    {
        return !profile.entryExists(SECTION_NAME, key);
    }

    private int getExpireAfter(Profile profile)
    {
        // Example: with ExpireAfter=14 this returns 14 even if DefaultExpireAfter is 3. With
        // neither key it returns NO_VALUE.
        int expireAfter = profile.getInteger(SECTION_NAME, EXPIRE_AFTER_KEY, NO_VALUE);

        if (isEntryMissing(profile, EXPIRE_AFTER_KEY))
        {
            expireAfter = profile.getInteger(SECTION_NAME, DEFAULT_EXPIRE_AFTER_KEY, NO_VALUE);
        }

        return expireAfter;
    }

    private boolean getIncludeStreaming(Profile profile)
    {
        // The fixed key wins whenever present, whatever its value. Only when it is absent does the
        // method fall back to the default key, and then to false.
        boolean streaming = profile.getBoolean(SECTION_NAME, INCLUDE_STREAMING_KEY, false);

        if (isEntryMissing(profile, INCLUDE_STREAMING_KEY))
        {
            streaming = profile.getBoolean(SECTION_NAME, DEFAULT_INCLUDE_STREAMING_KEY, false);
        }

        return streaming;
    }

    private String getRendition(Profile profile)
    {
        // Falls back to DefaultRendition and then to None; initControls treats unknown text as
        // None.
        String rendition = profile.getString(SECTION_NAME, RENDITION_KEY, NONE_RENDITION);

        if (isEntryMissing(profile, RENDITION_KEY))
        {
            rendition = profile.getString(SECTION_NAME, DEFAULT_RENDITION_KEY, NONE_RENDITION);
        }

        return rendition;
    }

    public void setResourceInfos(PAN_RESOURCEINFO[] infos)
    {
        // buildResourceTable reads this while the dialog is built; a null array gives an empty
        // table.
        resourceInfos = infos;
    }   // setResourceInfos


    private PAN_RESOURCEINFO[] getResourceInfos()
    {
        return resourceInfos;

    }   // getResourceInfos

    /**
     * Create the panel that displays the base filename
     *
     * @return the created panel
     */
    private CPanel createFileNamePanel()
    {
        CPanel panel = GUIFactory.createPanel(new BorderLayout(10, 0));

        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 2, 2, 2)));
        panel.add((Component) buildLabel("BASEFILE_"), BorderLayout.BEFORE_LINE_BEGINS);

        CTextField textField = GUIFactory.createTextField();

        // Shows the current document name in a disabled field, so it cannot be edited.
        textField.setText(getPerformer().getDocID().getDocName());
        textField.setEnabled(false);
        panel.add((Component) textField, BorderLayout.CENTER);

        return panel;
    }

    private CPanel createResourcePanel()
    {
        buildResourceTable();
        // The scroll pane gets a fixed preferred size of 400 by 100 pixels.
        return createScrollPanel(resourceTable, "SELECT_RESOURCE", new Dimension(DIALOG_WIDTH, 100));
    }

    private void buildResourceTable()
    {
        resourceTable = GUIFactory.createTable();

        PAN_RESOURCEINFO[] srcInfos = getResourceInfos();
        Vector supportedInfos = new Vector();

        // A null array leaves supportedInfos empty, which gives a table with no rows.
        if (srcInfos != null)
        {
            for (int i = 0; i < srcInfos.length; ++i)
            {
                // Add externals which are not missing.
                if (!srcInfos[i].isMissing())
                {
                    // A resource is listed only when it is not missing, its type is one of the
                    // five that getResourceTypeName names (0 to 4), and its first resolved file
                    // has a size above zero. getCheckedResources still adds checked resources of
                    // other types.
                    if (isSupportedResourceType(srcInfos[i].getType()))
                    {
                        ResourceFile[] rfs = srcInfos[i].getResolvedFiles();

                        // Only the first resolved file is examined, so a listed resource must have
                        // at least one resolved file.
                        if (rfs[0].getSize() > 0)
                        {
                            supportedInfos.add(srcInfos[i]);
                        }
                    }
                }
            }
        }

        String title1 = getResource("RESOURCE_TYPE");
        String title2 = getResource("RESOURCE_FILE");

        ResourceRow[] rows = new ResourceRow[supportedInfos.size()];

        for (int i = 0; i < supportedInfos.size(); ++i)
        {
            rows[i] = new ResourceRow((PAN_RESOURCEINFO)supportedInfos.elementAt(i));
        }

        // The empty first title belongs to the check column, whose header becomes the tri-state
        // check box set below.
        resourceModel = new SelectionModel(rows, new String[] { "", title1, title2 });
        resourceTable.setModel(resourceModel);
        resourceTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        CTriStateCheckBox checkBox = GUIFactory.createTriStateCheckBox();
        resourceColumnTitles = new Object[] { checkBox, title1, title2 };
        resourceTable.setHeaderAutoCheck(true);
        resourceTable.setColumnTitles(resourceColumnTitles);

        resourceTable.setPreferredColumnWidth(0, CHECKBOX_COLUMN_WIDTH);
        resourceTable.setPreferredColumnWidth(1, TYPE_COLUMN_WIDTH);
        // 400 - 25 - 80 - 2 leaves 293 pixels for the file name column.
        resourceTable.setPreferredColumnWidth(2, DIALOG_WIDTH - CHECKBOX_COLUMN_WIDTH - TYPE_COLUMN_WIDTH - 2);
    }

    private boolean isSupportedResourceType(int type)
    {
        // Must stay in step with getResourceTypeName and with the second pass in
        // getCheckedResources, which treats every other type as not listed.
        return (type == 0 ||
                type == 1 ||
                type == 2 ||
                type == 3 ||
                type == 4);
    }

    /**
     * Supplies the text for the type column. Only types 0 to 4 reach the table, so UNKNOWN is not
     * shown there.
     */
    private String getResourceTypeName(int type)
    {
        switch (type)
        {
            case 0:
                return "FONT";

            case 1:
                return "LINESTYLE";

            case 2:
                return "SHAPE";

            case 3:
                return "XREF";

            case 4:
                return "IMAGE";

            default:
                return "UNKNOWN";
        }
    }   // getResourceTypeName


    /**
     * buildMarkupTable reads this property's GUI, Display and Markup children, so it must be set
     * before the dialog is built and must not be null.
     */
    public void setMarkupProperty(Property prop)
    {
        markupProperty = prop;
    }

    private Property getMarkupProperty()
    {
        return markupProperty;
    }

    /**
     * Create The panel used for markup display
     *
     * @return The created panel
     */
    protected CPanel createMarkupPanel()
    {
        buildMarkupTable();
        return createScrollPanel(markupTable, "SELECT_MARKUP", new Dimension(DIALOG_WIDTH, getMarkupTableHeight()));
    }

    /**
     * Preferred height of the markup scroll pane: DIALOG_HEIGHT, 100 pixels.
     */
    protected int getMarkupTableHeight()
    {
        return DIALOG_HEIGHT;
    }

    /**
     * Maps each display key through the VueFrame resources. Returns null, not an empty array, when
     * getDisplayKeys finds none.
     */
    public static final String[] getLocalizedDisplayNames(Property markupProp)
    {
        String[] displayNames = getDisplayKeys(markupProp);

        if ((displayNames != null) && (displayNames.length != 0))
        {
            String[] displays = new String[displayNames.length];

            for (int i = 0; i < displays.length; i++)
            {
                displays[i] = getResource(displayNames[i], "VueFrame");
            }

            return displays;
        }

        return null;
    }

    /**
     * Keys are the names of the Display children in their order, which also sets the order of the
     * markup table columns after the check and password columns.
     */
    public static final String[] getDisplayKeys(Property markupProp)
    {
        Property[] props = getDisplayProperties(markupProp);

        if ((props != null) && (props.length != 0))
        {
            String[] keys = new String[props.length];

            for (int i = 0; i < keys.length; i++)
            {
                keys[i] = props[i].getName();
            }

            return keys;
        }

        return null;
    }

    /**
     * Each Display child's value must be integer text, since new Integer throws
     * NumberFormatException otherwise. The number is a width in characters, which buildMarkupTable
     * turns into pixels.
     */
    public static final int[] getDisplayWidths(Property markupProp)
    {
        Property[] props = getDisplayProperties(markupProp);

        if ((props != null) && (props.length != 0))
        {
            int[] widths = new int[props.length];

            for (int i = 0; i < widths.length; i++)
            {
                widths[i] = new Integer(props[i].getValue()).intValue();
            }

            return widths;
        }

        return null;
    }

    /**
     * Walks from markupProp to its single GUI child, then to that child's single Display child.
     * Zero or several children at either level give null.
     */
    public static final Property[] getDisplayProperties(Property markupProp)
    {
        Property[] props = markupProp.getChildrenWithName("GUI");

        if (props.length != 1)
        {
            return null;
        }

        props = props[0].getChildrenWithName("Display");

        if (props.length != 1)
        {
            return null;
        }

        return props[0].getChildren();
    }

    /**
     * Create the table that allows markups selection.
     */
    private void buildMarkupTable()
    {
        // Returns without building a model or table when the property lacks exactly one GUI child
        // holding exactly one Display child; markupModel then stays null.
        Property markupProp = getMarkupProperty();

        Property[] guis = markupProp.getChildrenWithName("GUI");

        if (guis.length != 1)
        {
            return;
        }

        if (guis[0].getChildrenWithName("Display").length != 1)
        {
            return;
        }

        int[] widths = getDisplayWidths(markupProp);

        String[] displays = getLocalizedDisplayNames(markupProp);

        String[] keys = getDisplayKeys(markupProp);

        // One table row per Markup child, in their order; row i matches markups[i] in the
        // preselection loop below.
        Property[] markups = markupProp.getChildrenWithName("Markup");

        // Create a new model that display markups and that allows
        // for each to specify the password.

        markupModel = new MarkupPropTableDialog(displays, keys, markups,
                                                getResource("PASSWORD"));

        // Model events reach dialogAction with the model as their source, and handleMarkupCheck
        // deals with them there.
        markupModel.setChangeListener(this);

        // Reflect the display based on the current markups.

        if (getPerformer().getMarkupBean() != null)
        {
            // A row is pre-checked when its markup id equals the name of a markup now loaded in
            // the viewer. If a markup bean exists but holds no markups, every row starts
            // unchecked.
            Markup[] currMarkups = getPerformer().getMarkupBean().getMarkups();

            if ((markups != null) && (currMarkups != null) && (currMarkups.length != 0))
            {
                // Example: for rows with ids A, B and C and loaded markups named B and C, rows 1
                // and 2 are checked and row 0 is not.
                for (int i = 0; i < markups.length; i++)
                {
                    // Get the current markup ID and compare it with
                    // one of the markups.

                    String id = MarkupPropertyHelper.getMarkupId(markups[i]);

                    boolean selected = false;

                    for (int j = 0; j < currMarkups.length; j++)
                    {
                        if (id.equals(currMarkups[j].getName()))
                        {
                            selected = true;

                            break;
                        }
                    }

                    if (selected)
                    {
                        markupModel.setCellValue(Boolean.TRUE, i, 0, false);
                    }
                }
            }
        }
        else
        {
            // All markups displayed.

            markupModel.setAllChecked(true);
        }

        markupTable = GUIFactory.createTable();

        markupTable.setHeaderAutoCheck(true);
        markupTable.setModel(markupModel);

        markupTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Titles must exist before setColumnTitles; buildColumnTitles fills markupColumnTitles
        // from the localized names.
        buildColumnTitles(displays);

        markupTable.setColumnTitles(markupColumnTitles);

        // Set column widths from the font metrics (number of characters * character width) in pixels.

        int charWidth = 8;

        // Any failure to get font metrics keeps the 8-pixel fallback width per character.
        try
        {
            FontMetrics fm = getFontMetrics(markupTable.getFont());

            charWidth = fm.charWidth('a');
        }
        catch (Throwable e)
        {
            // Do nothing.
        }

        markupTable.setPreferredColumnWidth(0, CHECKBOX_COLUMN_WIDTH);

        // Display column i goes to table column i + 2, after the check and password columns.
        // Example: 12 characters at 7 pixels give 7 * 12 + 10 = 94 pixels. The password column
        // keeps its default width.
        for (int i = 0; i < widths.length; i++)
        {
            markupTable.setPreferredColumnWidth(i + 2, (charWidth * widths[i]) + 10);
        }
    }   // buildMarkupTable

    private void buildColumnTitles(String[] titles)
    {
        // The titles.

        markupColumnTitles = new Object[titles.length + 2];

        // Layout: index 0 holds the header check box, index 1 the password title, and display
        // title i goes to index i + 2, so the array is two longer than titles.
        CTriStateCheckBox checkBox = GUIFactory.createTriStateCheckBox();

        markupColumnTitles[0] = checkBox;
        markupColumnTitles[1] = getResource("PASSWORD");

        for (int i = 0; i < titles.length; i++)
        {
            markupColumnTitles[i + 2] = titles[i];
        }
    }   // buildColumnTitles

    private CPanel createScrollPanel(CTable table, String title, Dimension dimension)
    {
        // Wrap the table in a scroll pane.

        CScrollPane scrollPane = GUIFactory.createScrollPane();

        // The preferred size applies to the scroll pane, not to the table inside it.
        scrollPane.setViewportView((Component) table);
        scrollPane.setPreferredSize(dimension);

        CPanel panel = buildBorderedPanel(title);
        panel.setLayout(new BorderLayout());
        panel.add((Component) scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Stacks the two buttons vertically, each stretched across the column with 10-pixel left and
     * bottom insets.
     */
    private CPanel createAllOnOffPanel()
    {
        CPanel panel = GUIFactory.createPanel();
        CButton allOn = buildButton("ECAD_ALL_ON");
        CButton allOff = buildButton("ECAD_ALL_OFF");

        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridy = 0;
        constraints.insets.left = 10;
        constraints.insets.bottom = 10;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        panel.add((Component) allOn, constraints);

        constraints.gridy = 1;

        panel.add((Component) allOff, constraints);

        return panel;
    }

    private CPanel createOutputPanel()
    {
        CPanel mainPanel = buildBorderedPanel("OUTPUT");

        // Save-as starts checked, so outputField and the browse button start enabled.
        saveAsCheckBox = GUIFactory.createCheckBox();
        saveAsCheckBox.setSelected(true);
        saveAsCheckBox.addActionListener(this);

        CLabel saveAsLabel = GUIFactory.createLabel(getResource("SAVEAS"));

        outputField = GUIFactory.createTextField();

        browseButton = buildButton("BROWSE");
        browseButton.addActionListener(this);

        mainPanel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.right = 5;
        constraints.gridx = 0;

        mainPanel.add((Component) saveAsCheckBox, constraints);

        constraints.gridx = 1;

        mainPanel.add((Component) saveAsLabel, constraints);

        constraints.gridx = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;

        mainPanel.add((Component) outputField, constraints);

        constraints.gridx = 3;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;

        mainPanel.add((Component) browseButton, constraints);

        // Now the email check box.

        emailCheckBox = GUIFactory.createCheckBox();
        // E-mail starts unchecked; dialogAction keeps at least one of save-as and e-mail selected.
        emailCheckBox.addActionListener(this);

        CLabel emailLabel = buildLabel("EMAIL");

        constraints.gridy = 1;
        constraints.gridx = 0;

        mainPanel.add((Component) emailCheckBox, constraints);

        constraints.gridx = 1;

        mainPanel.add((Component) emailLabel, constraints);
        constraints.fill = GridBagConstraints.HORIZONTAL;

        return mainPanel;
    }

    private CPanel createPasswordPanel()
    {
        CPanel panel = GUIFactory.createPanel(new BorderLayout(0, 0));

        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 2, 2, 2)));

        // Toggling this box opens the password prompt in dialogAction.
        passwordCheckBox = buildCheckBox("PASSWORD_PROTECTED");
        passwordCheckBox.addActionListener(this);

        panel.add((Component) passwordCheckBox, BorderLayout.CENTER);

        return panel;
    }

    private CPanel createPublishingPanel()
    {
        // Fixed preferred size for the expiry date field.
        Dimension tfDimension = new Dimension(90, 20);

        CPanel mainPanel = buildBorderedPanel("PUBLISHING");

        expiryCheckBox = buildCheckBox("EXPIRY_DATE");
        // The expiry box starts cleared and its field and calendar button start disabled;
        // initControls enables them when the profile holds an expiry value.
        expiryCheckBox.setSelected(false);
        expiryCheckBox.addActionListener(this);

        expiryField = GUIFactory.createTextField();
        expiryField.setPreferredSize(tfDimension);
        expiryField.setEnabled(false);

        calendarButton = GUIFactory.createButton();
        calendarButton.setIcon(loadIcon("CALENDAR_BUTTON"));
        calendarButton.setPreferredSize(new Dimension(16, 16));
        calendarButton.setEnabled(false);
        calendarButton.addActionListener(this);

        dateChooser = GUIFactory.createDateChooser((Component) mainPanel);
        dateChooser.setBorder(GUIFactory.createBevelBorder(0));
        // Each date picked in the chooser is written into expiryField as text, which getExpiryDate
        // later parses.
        dateChooser.setChangeListener(new CChangeListener()
        {
            public void stateChanged(EventObject event)
            {
                Date date = dateChooser.getDate();

                String dateString = MrkFilterProperties.convertDateToString(date);

                expiryField.setText(dateString);
            }
        });

        mainPanel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.right = 5;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        constraints.insets.bottom = 5;
        constraints.gridy = 1;
        constraints.gridx = 0;
        constraints.gridwidth = 1;

        // Row 0 and column 1 hold no component; the expiry box sits in row 1, column 0, and the
        // field stretches in column 2.
        mainPanel.add((Component) expiryCheckBox, constraints);

        constraints.gridx = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        mainPanel.add((Component) expiryField, constraints);

        constraints.gridx = 3;
        constraints.fill = GridBagConstraints.NONE;

        mainPanel.add((Component) calendarButton, constraints);

        return mainPanel;
    }

    private CPanel createMetafilePanel()
    {
        CPanel mainPanel = buildBorderedPanel("MELSANOR_METAFILE");
        mainPanel.setLayout(new StackLayout(1, 16, 5, 0));

        // One group keeps the two choices exclusive; native is listed first.
        CButtonGroup buttonGroup = GUIFactory.createButtonGroup();

        includeMetafileRadio = buildRadioButton("INCLUDE_METAFILE", buttonGroup, null);
        includeNativeRadio = buildRadioButton("INCLUDE_NATIVEFILE", buttonGroup, null);

        mainPanel.add((Component) includeNativeRadio);
        mainPanel.add((Component) includeMetafileRadio);

        return mainPanel;
    }

    private CPanel createRenditionPanel()
    {
        CPanel mainPanel = buildBorderedPanel("RENDITION");
        mainPanel.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        CButtonGroup buttonGroup = GUIFactory.createButtonGroup();

        // The three rendition radios share one group, so exactly one is selected once
        // noRenditionRadio is set below.
        noRenditionRadio = buildRadioButton("DONOT_INCLUDE_RENDITION", buttonGroup, null);
        tiffRenditionRadio = buildRadioButton("INCLUDE_TIFF_RENDITION", buttonGroup, null);
        pdfRenditionRadio = buildRadioButton("INCLUDE_PDF_RENDITION", buttonGroup, null);

        // Make the first radio button one by default.

        noRenditionRadio.setSelected(true);

        // Listen to events.

        noRenditionRadio.addActionListener(this);
        tiffRenditionRadio.addActionListener(this);
        pdfRenditionRadio.addActionListener(this);

        renditionOptionsButton = buildButton("OPTIONS_");
        // The options button sits in column 1 of row 2, beside the TIFF radio, since it edits only
        // raster settings.
        renditionOptionsButton.addActionListener(this);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1.0;

        mainPanel.add((Component) noRenditionRadio, constraints);

        constraints.gridy = 1;
        mainPanel.add((Component) pdfRenditionRadio, constraints);

        constraints.gridy = 2;
        mainPanel.add((Component) tiffRenditionRadio, constraints);

        constraints.gridx = 1;
        mainPanel.add((Component) renditionOptionsButton, constraints);

        return mainPanel;
    }

    private PAN_RESOURCEINFO[] getCheckedResources()
    {
        // Combines two sources: copies of the listed rows, whose first file carries the row's
        // exclusion flag, and the original infos of unlisted types. Listed-type resources that
        // buildResourceTable filtered out are never added.
        ArrayList checkedList = new ArrayList();

        PAN_RESOURCEINFO[] infos = resourceModel.getSelectedResourceInfos();

        for (int i = 0; i < infos.length; i++)
        {
            PAN_RESOURCEINFO info = infos[i];

            // The row check box does not decide membership here; it is recorded on the copy as the
            // first file's excluded flag, and isChecked decides inclusion.
            if (info.isChecked())
            {
                checkedList.add(info);
            }
        }

        // Also add the checked resources whose types are not listed
        // in the pack dialog.

        infos = getResourceInfos();

        if (infos != null)
        {
            for (int i = 0; i < infos.length; i++)
            {
                PAN_RESOURCEINFO info = infos[i];

                if (info.isChecked() && !isSupportedResourceType(info.getType()))
                {
                    checkedList.add(info);
                }
            }
        }

        int numChecked = checkedList.size();
        // Returns null rather than an empty array when nothing qualifies; mergeDuplicateResources
        // passes that null through.
        return (numChecked > 0) ? (PAN_RESOURCEINFO[])checkedList.toArray(new PAN_RESOURCEINFO[numChecked]) : null;
    }   // getCheckedResources

    /**
     * Creates and returns a mobile pack options.
     *
     * @return the mobile pack options.
     */

    public MobilePackOptions createPackOptions()
    {
        // Nothing is validated here; validation runs only for OK in buttonAction.
        MobilePackOptions options = new MobilePackOptions();
        options.setStreamingFileIncluded(isStreamingIncluded());

        // Resources that share an identifier are merged before being stored; the result may be
        // null.
        PAN_RESOURCEINFO[] resources = mergeDuplicateResources(getCheckedResources());

        options.setResources(resources);
        options.setMarkups(getMarkupProperties());
        // Holds the hash, or null when no pack password was set.
        options.setPassword(password);

        // An unchecked expiry box leaves the expiry date unset. A checked box with text that
        // validDate rejects sets null.
        if (expiryCheckBox.isSelected())
        {
            options.setExpiryDate(getExpiryDate());
        }

        // Null when save-as is unchecked; dialogAction then keeps e-mail checked.
        options.setFileName(getOutputFileName());
        options.setMailToRequired(emailCheckBox.isSelected());

        // Convert options are added only for a PDF or TIFF rendition.
        if (!noRenditionRadio.isSelected())
        {
            options.setConvertOptions(getConvertOptions());
        }

        // Each markup password hash is copied into the options under its markup name.
        HashMap map = getMarkupPasswords();

        if (map != null)
        {
            Set markupPasswords = map.entrySet();

            for (Iterator i = markupPasswords.iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry)(i.next());
                String markupName = (String)entry.getKey();
                byte[] password = (byte[])(entry.getValue());
                options.setMarkupPassword(markupName, password);
            }
        }

        return options;
    }   // createPackOptions


    /**
     * Merges the resources that share the same identifier by
     * concatenating their resolved files into the first one.
     *
     * @param resources
     * @return resources
     */
    private PAN_RESOURCEINFO[] mergeDuplicateResources(PAN_RESOURCEINFO[] resources)
    {
        // Example: A with id x and files [f1], B with id x and [f2], and C with a blank id and
        // [f3] give [A with [f1, f2], C]. B's files are appended to A and B itself is dropped.
        if (resources == null)
        {
            return null;
        }

        ArrayList list = new ArrayList(resources.length);

        for (int i = 0; i < resources.length; ++i)
        {
            String identifier = resources[i].getIdentifier();
            PAN_RESOURCEINFO resourceToAdd = null;

            // Null or blank identifiers never match, so such resources are always kept as separate
            // entries.
            if ((identifier != null) && !identifier.trim().equals(""))
            {
                // The scan does not stop at a match. Merging keeps at most one list entry per
                // identifier, so it finds the same element either way.
                for (int ii = 0; ii < list.size(); ++ii)
                {
                    PAN_RESOURCEINFO listElement = (PAN_RESOURCEINFO)list.get(ii);
                    String elementIdentifier = listElement.getIdentifier();

                    if ((elementIdentifier != null) && !elementIdentifier.trim().equals(""))
                    {
                        if (elementIdentifier.equals(identifier))
                        {
                            resourceToAdd = listElement;
                        }
                    }
                }
            }

            if (resourceToAdd != null)
            {
                ResourceFile[] fileArray = concatResourceFiles(resourceToAdd.getResolvedFiles(),
                                                               resources[i].getResolvedFiles());

                // The earlier resource object is changed in place, so its resolved files grow with
                // each duplicate.
                resourceToAdd.setResolvedFiles(fileArray);
            }
            else
            {
                list.add(resources[i]);
            }
        }

        return (PAN_RESOURCEINFO[])list.toArray(new PAN_RESOURCEINFO[list.size()]);
    }   // mergeDuplicateResources


    private ResourceFile[] concatResourceFiles(ResourceFile[] firstArray, ResourceFile[] secondArray)
    {
        // When one side is null the other array itself is returned. Otherwise a new array holds
        // the first array's files followed by the second's.
        if (firstArray == null)
        {
            return secondArray;
        }
        else if (secondArray == null)
        {
            return firstArray;
        }
        else
        {
            ResourceFile[] newArray = new ResourceFile[firstArray.length + secondArray.length];
            System.arraycopy(firstArray, 0, newArray, 0, firstArray.length);
            System.arraycopy(secondArray, 0, newArray, firstArray.length, secondArray.length);

            return newArray;
        }
    }   // concatResourceFiles


    private boolean isStreamingIncluded()
    {
        // The metafile radio stands for including the streaming file; native leaves it out.
        return includeMetafileRadio.isSelected();
    }

    /**
     * Hashes the password.
     *
     * @param password to be hashed.
     * @return the hashed password, or null if there is no password.
     */
    private byte[] hashPassword(char[] password)
    {
        // Returns null for a null password, otherwise the digest from Crypto.hash; callers clear
        // the characters afterwards.
        byte[] data = null;

        if (password != null)
        {
            data = Crypto.hash(password);
        }

        return data;
    }   // hashPassword.

    /**
     * Method getExpiryDate Returns the expiry date chosen on the dialog
     *
     * @return Date the date chosen on the dialog
     */
    private Date getExpiryDate()
    {
        Date expiryDate = null;
        // Only text that validDate accepts is converted; any other text, or null, returns null.
        String expiryDateString = expiryField.getText();

        if ((expiryDateString != null) && MrkFilterProperties.validDate(expiryDateString))
        {
            expiryDate = MrkFilterProperties.convertStringToDate(expiryDateString.trim());
        }

        return expiryDate;
    }

    private String getOutputFileName()
    {
        // The trimmed text may be empty; validateOutputFile rejects empty text on OK.
        if (saveAsCheckBox.isSelected())
        {
            return outputField.getText().trim();
        }
        else
        {
            return null;
        }
    }

    private ConvertOptions getConvertOptions()
    {
        // Returns null when neither the TIFF nor the PDF radio is selected.
        ConvertOptions2D options = null;

        if (tiffRenditionRadio.isSelected())
        {
            options = getRasterOptions();
        }
        else if (pdfRenditionRadio.isSelected())
        {
            options = getVectorOptions();
        }

        // The rendition gets the same checked markups as the pack.
        if (options != null)
        {
            // Apply the markup filtering onto the options.

            options.setProperties(getMarkupProperties());
        }

        return options;
    }

    private ConvertOptions2D getRasterOptions()
    {
        // Profile defaults are loaded only on first use. After that, the cached options are
        // reused, including any the options dialog put in their place.
        if (rasterOptions == null)
        {
            rasterOptions = new RasterConvertOptions();

            // Set up default options.

            Profile profile = getPerformer().getProfile();

            ConvertDialog.loadRasterOptions(rasterOptions, profile);
        }

        // editable loaded values

        RasterConvertOptions options = rasterOptions;

        // Current file.

        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();

        // Pages.

        options.setPages(0);        // "All" option.
        // Every call resets the range to all pages, from 1 to the page count, and the area to the
        // full page, overriding the values held in the cache.
        options.setFromPage(1);     // From Page 1...
        options.setToPage(fileInfo.getPagesNumber()); // ...To last page

        // Area/Crop.

        options.setInputRange(fileInfo.getPageSize());
        options.setArea(0);         // Page area.

        // Format.

        if (!options.getFormat().equals(tiffFormat.getModule()))
        {
            // Changed from the default.

            options.setFormat(tiffFormat.getModule());
            // When the cached format is not the TIFF module, the format switches to it and
            // subformat and color depth reset to 0 and -1. A matching format keeps the user's
            // subformat and depth.
            options.setSubFormatID(0);      // No specific subformat.
            options.setColorDepth(-1);
        }

        // Size.

        options.setUnits(0);

        applyForeground(options);

        return options;
    }

    private ConvertOptions2D getVectorOptions()
    {
        // A new object is built on each call from the profile defaults, so no edits carry over
        // from earlier calls.
        VectorConvertOptions options = new VectorConvertOptions();

        // Set up default values.

        ConvertDialog.loadVectorOptions(options, getPerformer().getProfile());

        options.setStepsPerInch(1.0);

        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();

        PAN_CtlRange origRange = getPerformer().getPageSizeEx();

        // Files of type code 5 use the file info's page size instead of getPageSizeEx.
        if (fileInfo.getType() == 5)
        {
            // Use the whole page for this file type.

            origRange = fileInfo.getPageSize();
        }

        options.setInputRange(origRange);
        options.setArea(0);         // Page area.
        options.setScaleFactor(100);
        options.setScaleType(1);

        // Size.

        options.setWidth(Math.abs(origRange.width()));
        // Absolute values keep width and height positive when the range runs in reverse; example:
        // a width of -210 gives 210.
        options.setHeight(Math.abs(origRange.height()));
        options.setUnits(1);

        // Pages

        options.setFromPage(1); // Start at Page 1
        options.setToPage(fileInfo.getPagesNumber()); // stop at Last Page

        // pdfFormat is set only by the queued job, which disables the PDF radio when no matching
        // format exists.
        options.setFormat(pdfFormat.getModule());
        options.setSubFormatID(0);

        applyForeground(options);

        return options;
    }

    private void applyForeground(ConvertOptions2D options)
    {
        // Force the configured foreground color on 3D pages.

        VueBean vueBean = getPerformer();
        // Applies only to 3D pages, and only when the profile configures a color at index 1; the
        // color passes through Util.jToWinRGB first.
        Color defaultColor = SMColorsConfiguration.getColor(vueBean.getProfile(), 1);

        if (vueBean.is3dPage() && (defaultColor != null))
        {
            options.setForeground(Util.jToWinRGB(defaultColor));
        }
    }

    protected Property[] getMarkupProperties()
    {
        // Returns an empty array when no markup table was built, so callers never receive null.
        if (markupModel == null)
        {
            return new Property[0];
        }

        return markupModel.getCheckedProperties();
    }

    public void dialogAction(ActionEvent event)
    {
        // Every listener in the dialog routes here, and each branch is chosen by comparing the
        // event source with a control.
        Object eventSource = event.getSource();

        if (eventSource == browseButton)
        {
            // Starts in the last used folder from the Options section, or an empty path when none
            // was stored.
            String path = getPerformer().getProfile().getString("Options", "LASTOPENPATH", "");
            CFileChooser fileChooser = GUIFactory.createFileChooser(new File(path));

            fileChooser.addExtensionFilter(AVP_EXTENSION, "AVP files");

            // A return of 0 means a file was chosen; any other value leaves the output field
            // unchanged.
            if (fileChooser.showSaveDialog(this, getResource("SAVEAS")) == 0)
            {
                File selectedFile = fileChooser.getSelectedFile();
                File sourcePath = fileChooser.getCurrentDirectory();
                String sourcePathStr = sourcePath != null ? sourcePath.getPath() : null;

                // The chooser's current folder is remembered under LASTOPENPATH for the next
                // browse.
                if (sourcePathStr != null)
                {
                    // Store the path.

                    getPerformer().getProfile().addString("Options", "LASTOPENPATH", sourcePath.getPath());
                }

                // Make sure to set the *.AVP extension.

                String selectedPath = selectedFile.getAbsolutePath();

                // The test ignores case, so report.AVP is kept and report becomes report.avp.
                if (!selectedPath.toLowerCase().endsWith(AVP_EXTENSION))
                {
                    selectedPath += AVP_EXTENSION;
                }

                // Update output path value.

                outputField.setText(selectedPath);
            }
        }
        else if (eventSource == calendarButton)
        {
            // Show the calendar, taking into account the current date.

            Date date = getExpiryDate();

            // Only a date that parses moves the chooser; otherwise it opens on its previous date.
            if (date != null)
            {
                dateChooser.setDate(date);
                dateChooser.setStartDate(new Date());
            }

            // Opens at the button's position within its parent.
            dateChooser.showPopup(calendarButton.getBounds().x,
                                  calendarButton.getBounds().y);
        }
        else if (eventSource == expiryCheckBox)
        {
            // The field and calendar button follow the box, while the text is kept, so checking
            // the box again restores the same date.
            boolean enabled = expiryCheckBox.isSelected();

            expiryField.setEnabled(enabled);
            calendarButton.setEnabled(enabled);
        }
        else if (eventSource == passwordCheckBox)
        {
            // Ask for the password and keep its hash.

            if (passwordCheckBox.isSelected())
            {
                // A null password from the prompt counts as cancel: it clears the box and the
                // stored hash.
                PasswordDialog2 dlg = new PasswordDialog2(this);
                dlg.show();

                char[] passwordChars = dlg.getPassword();

                if (passwordChars == null)
                {
                    passwordCheckBox.setSelected(false);
                    password = null;
                }
                else
                {
                    // Only the hash is kept; Crypto.obliterate overwrites the typed characters
                    // once they are hashed.
                    password = hashPassword(passwordChars);
                    Crypto.obliterate(passwordChars);
                }
            }
            else
            {
                password = null;
            }
        }
        else if (eventSource == saveAsCheckBox)
        {
            if (saveAsCheckBox.isSelected())
            {
                outputField.setEnabled(true);
                browseButton.setEnabled(true);
            }
            else
            {
                // Turning save-as off clears the path. When e-mail was off as well, it turns
                // e-mail on, so at least one of the two boxes stays checked.
                outputField.setText("");
                outputField.setEnabled(false);
                browseButton.setEnabled(false);

                // Without a saved file, the e-mail option must be checked.

                if (!emailCheckBox.isSelected())
                {
                    emailCheckBox.setSelected(true);
                }
            }
        }
        else if (eventSource == emailCheckBox)
        {
            // Unchecking e-mail forces save-as back on with its field and button enabled; for
            // example, with save-as off, clearing e-mail turns save-as on again.
            if (!emailCheckBox.isSelected())
            {
                saveAsCheckBox.setSelected(true);
                browseButton.setEnabled(true);
                outputField.setEnabled(true);
            }
        }
        else if ((eventSource == tiffRenditionRadio) ||
                 (eventSource == pdfRenditionRadio) ||
                 (eventSource == noRenditionRadio))
        {
            // Enable or disable the options button.

            renditionOptionsButton.setEnabled(tiffRenditionRadio.isSelected());
        }
        else if (eventSource == renditionOptionsButton)
        {
            // Show the conversion options for the Tiff format.

            RasterConvertDialog rasterOptionsDlg = new RasterConvertDialog(this, tiffFormat);

            // Edits raster settings for the TIFF format found by the queued job.
            rasterOptionsDlg.show();

            // The dialog's options replace the cache only on a positive result; getRasterOptions
            // still resets pages, area and units later.
            if (rasterOptionsDlg.getResult())
            {
                // A change in the settings.

                rasterOptions = rasterOptionsDlg.getOptions();
            }
        }
        else if (eventSource == markupModel)
        {
            handleMarkupCheck(event);
        }
    }

    private void handleMarkupCheck(ActionEvent event)
    {
        // Only check-box events from the model are handled; other events from it are ignored.
        if (event instanceof MarkupPropTableDialog.ChkBoxSelectActionEvent)
        {
            MarkupPropTableDialog.ChkBoxSelectActionEvent evt = (MarkupPropTableDialog.ChkBoxSelectActionEvent)event;
            int row = evt.getRow();
            int col = evt.getColumn();
            boolean checked;

            // Column 1 is the password check and column 0 the include check, as laid out by
            // buildColumnTitles.
            if (col == 1)           // Password was checked or unchecked.
            {
                checked = ((Boolean)markupModel.getValueAt(row, col)).booleanValue();

                if (checked)
                {
                    // Show the password dialog.

                    PasswordDialog2 dlg = new PasswordDialog2(this);

                    dlg.show();

                    // A confirmed prompt stores the password hash under the markup name taken from
                    // the row's property. A cancelled prompt resets the password cell to
                    // unchecked.
                    if (dlg.getResult())
                    {
                        char[] passwordChars = dlg.getPassword();

                        String markupName = AttributeSet2.getMarkupName(markupModel.getRow(row).getProperty());
                        HashMap markupMap = getMarkupPasswords();
                        markupMap.put(markupName, hashPassword(passwordChars));
                        Crypto.obliterate(passwordChars);
                    }
                    else
                    {
                        // Canceled.

                        markupModel.setCellValue(Boolean.FALSE, row, col, false);
                    }
                }
                else
                {
                    // Remove the password, since the markup had been deselected.

                    String markupName = AttributeSet2.getMarkupName(markupModel.getRow(row).getProperty());
                    // Clearing the password cell removes that markup's stored hash; removing a
                    // name that is absent does nothing.
                    getMarkupPasswords().remove(markupName);
                }
            }
            else if (col == 0)          // Checkbox was checked or unchecked.
            {
                boolean selected = ((Boolean)markupModel.getValueAt(row, col)).booleanValue();
                // Example: unchecking a row whose password cell is checked drops its hash and
                // unchecks the password cell. Unchecking a row without a password changes nothing
                // else.
                boolean withPassword = ((Boolean)markupModel.getValueAt(row, 1)).booleanValue();

                // Unchecking the checkbox implies that no password is needed.

                if (!selected && withPassword)
                {
                    String markupName = AttributeSet2.getMarkupName(markupModel.getRow(row).getProperty());
                    getMarkupPasswords().remove(markupName);

                    // Deselect the password cell.

                    markupModel.setCellValue(Boolean.FALSE, row, 1, false);
                }
            }
        }
    }

    private HashMap getMarkupPasswords()
    {
        // Created on first use, so callers always get a map.
        if (markupPasswords == null)
        {
            markupPasswords = new HashMap();
        }

        return markupPasswords;
    }

    protected void buttonAction(int buttonIndex)
    {
        switch (buttonIndex)
        {
            case 0:
                // Expiry is checked first and the && skips the output check when it fails, so a
                // bad date shows only its own message. Defaults are saved only after both checks
                // pass.
                if (validateExpiryIfSet() && validateOutputFile())
                {
                    setResult(true);
                    saveProfileDefaults();
                    releaseIcons();
                    close();
                }

                break;

            case 1:

                // Cancel sets a false result and releases icons without saving any defaults.
                setResult(false);
                releaseIcons();
                close();
                break;

            case 2:
                // Help leaves the dialog open.
                getFrame().help();
                break;
        }
    }

    private void saveProfileDefaults()
    {
        // Writes only Default keys, and only for settings whose fixed key is absent, so values
        // locked in the profile are never copied into the defaults.
        Profile profile = getPerformer().getProfile();

        // Save the defaults for the options that are not fixed in the profile.

        if (isEntryMissing(profile, INCLUDE_STREAMING_KEY))
        {
            profile.addBoolean(SECTION_NAME,
                               DEFAULT_INCLUDE_STREAMING_KEY,
                               includeMetafileRadio.isSelected());
        }

        if (isEntryMissing(profile, RENDITION_KEY))
        {
            // Writes the names that initControls reads back: PDF, TIFF or None.
            String renditionValue = null;

            if (pdfRenditionRadio.isSelected())
            {
                renditionValue = PDF_RENDITION;
            }
            else if (tiffRenditionRadio.isSelected())
            {
                renditionValue = TIFF_RENDITION;
            }
            else
            {
                renditionValue = NONE_RENDITION;
            }

            profile.addString(SECTION_NAME,
                              DEFAULT_RENDITION_KEY,
                              renditionValue);
        }

        if (isEntryMissing(profile, EXPIRE_AFTER_KEY))
        {
            // NO_VALUE is stored when the box is unchecked, so the next opening shows the box
            // cleared.
            int expireAfterValue = NO_VALUE;

            if (expiryCheckBox.isSelected())
            {
                // Determine the difference in days between the
                // current date, and the chosen expiry date.

                Date date = getExpiryDate();

                // The chosen date's time of day is replaced before the difference is taken against
                // the current time held in gCalendar1.
                GregorianCalendar gCalendar = new GregorianCalendar();

                gCalendar.setTime(date);

                GregorianCalendar gCalendar1 = new GregorianCalendar();

                gCalendar.set(Calendar.AM_PM, 1);
                gCalendar.set(Calendar.HOUR, 12);
                gCalendar.set(Calendar.MINUTE, 0);
                gCalendar.set(Calendar.SECOND, 0);
                gCalendar.set(Calendar.MILLISECOND, 0);

                long diffInMillis = gCalendar.getTimeInMillis() - gCalendar1.getTimeInMillis();

                // Integer division drops any partial day; example: a difference of 2.5 days,
                // 216000000 milliseconds, stores 2.
                final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;

                // Convert into days

                expireAfterValue = (int)(diffInMillis / MILLIS_IN_DAY);
            }

            profile.addInteger(SECTION_NAME,
                               DEFAULT_EXPIRE_AFTER_KEY,
                               expireAfterValue);
        }
    }

    private final CIcon loadIcon(String str)
    {
        // Reads the dialog resource entry for the key, skips its first part and uses the second
        // part as the icon name.
        StringBuffer sb = Resources.loadDialogStringBuffer(str);

        Resources.nextPart(sb);

        str = Resources.nextPart(sb);

        CIcon icon = IconCache.loadIcon(str);

        // Only icons actually returned are recorded, so releaseIcons releases exactly those.
        if (icon != null)
        {
            loadedIcons.addElement(str);
        }

        return icon;
    }

    private void releaseIcons()
    {
        for (Enumeration elems = loadedIcons.elements(); elems.hasMoreElements();)
        {
            IconCache.releaseIcon((String)elems.nextElement());
        }

        // Clearing the list after release makes a second call do nothing.
        loadedIcons.removeAllElements();
    }   // releaseIcons

    private boolean isOutputValid()
    {
        boolean ok = true;

        if (saveAsCheckBox.isSelected())
        {
            ok = validateOutputFile();
        }

        return ok;
    }

    private boolean validateOutputFile()
    {
        // Without save-as there is no file to check, so the dialog is accepted.
        if (!saveAsCheckBox.isSelected())
        {
            return true;
        }

        boolean ok = true;

        String s = outputField.getText();
        // Null text counts as empty, and empty text fails with the general file message at the
        // end.
        s = (s != null) ? s.trim() : "";

        try
        {
            if (s.length() > 0)
            {
                File f = new File(s);

                String filePath = f.getAbsolutePath();
                // The parent folder is the absolute path with the name cut off; example:
                // /data/packs/a.avp gives /data/packs/.
                int nameOffset = filePath.lastIndexOf(f.getName());
                filePath = filePath.substring(0, nameOffset);

                // Test that the directory exists.

                File parentDir = new File(filePath);

                // A missing folder shows its own message and returns false at once, without the
                // general file message.
                if (!parentDir.exists())
                {
                    COptionPane pane = GUIFactory.createOptionPane();

                    pane.showMessageDialog(this,
                                           Resources.loadDialogString("NOT_VALID_FOLDER_TRY_AGAIN"),
                                           Resources.loadDialogString("ERROR"),
                                           0);
                    return false;
                }

                if (f.exists())
                {
                    String pattern = Resources.loadDialogString("OVERWRITE_OUTPUT_FILE");
                    Object[] args = new Object[] { f.getName() };
                    COptionPane pane = GUIFactory.createOptionPane();
                    // Any answer other than 0 keeps the dialog open so another name can be chosen.
                    int result = pane.showConfirmDialog(getFrame(),
                                                        MessageFormat.format(pattern, args),
                                                        Resources.loadDialogString("WARNING"),
                                                        0);

                    if (result != 0)
                    {
                        return false;
                    }
                }

                try
                {
                    // Opening in append mode checks write access without truncating an existing
                    // file; a file that did not exist is created empty.
                    FileOutputStream fos = new FileOutputStream(s, true);

                    fos.close();
                }
                catch (IOException e)
                {
                    COptionPane pane = GUIFactory.createOptionPane();

                    pane.showMessageDialog(this,
                                           new MessageFormat(Resources.loadDialogString("ERROR_WRITE_PERMISSION")).format(new Object[] { s }),
                                           Resources.loadDialogString("ERROR"),
                                           0);
                    return false;
                }
            }
            else
            {
                ok = false;
            }
        }
        catch (Exception e)
        {
            // Any other exception leads to the general file message below.
            ok = false;
        }

        if (!ok)
        {
            COptionPane pane = GUIFactory.createOptionPane();

            pane.showMessageDialog(this,
                                   Resources.loadDialogString("ASKFORVALIDFILE"),
                                   Resources.loadDialogString("ERROR"),
                                   0);
        }

        return ok;
    }   // validateOutputFile

    private boolean validateExpiryIfSet()
    {
        boolean valid = true;

        // Expiry is checked only when its box is selected; an unchecked box passes whatever the
        // field holds.
        if (valid && expiryCheckBox.isSelected())
        {
            valid = validateExpiryDate();
        }

        return valid;
    }

    private boolean validateExpiryDate()
    {
        String s = expiryField.getText();

        // Both failures switch to tab 1, where the expiry field sits, so the user sees the
        // rejected value.
        if (!MrkFilterProperties.validDate(s))
        {
            COptionPane pane = GUIFactory.createOptionPane();

            pane.showMessageDialog(this, Resources.loadDialogString("MARKUP_FILTER_INVALID_DATE"),
                                   Resources.loadDialogString("ERROR"), 0);
            tabbedPane.setSelectedIndex(1);
            return false;
        }

        // Disallow expiry date before today

        if (Util.isBeforeToday(MrkFilterProperties.convertStringToDate(s)))
        {
            // Dates that Util.isBeforeToday reports get their own message and keep the dialog
            // open.
            COptionPane pane = GUIFactory.createOptionPane();

            pane.showMessageDialog(this, Resources.loadDialogString("ERROR_EXPIRYDATE_BEFORE_CURRDATE"),
                                   Resources.loadDialogString("ERROR"), 0);
            tabbedPane.setSelectedIndex(1);
            return false;
        }

        return true;
    }   // validateExpiryDate

    /**
     * Holds one listed resource with its display texts computed once. included starts as TRUE, so
     * every listed resource begins checked.
     */
    class ResourceRow
    {
        PAN_RESOURCEINFO resourceInfo;
        Boolean included = Boolean.TRUE;
        String typeName;
        String fileName;

        public ResourceRow(PAN_RESOURCEINFO pan_resourceinfo)
        {
            resourceInfo = pan_resourceinfo;
            typeName = getResourceTypeName(resourceInfo.getType());
            // Only the file name part of the resolved path is shown.
            fileName = Util.getFileName(resourceInfo.getResolvedPath());
        }
    }   // class ResourceRow

    /**
     * Table model over the ResourceRow array with three columns: include check, type name and file
     * name. Only the check column is editable, and getSelectedResourceInfos turns the rows back
     * into resource infos.
     */
    class SelectionModel implements CTableModel
    {
        private final static int COL_CHECK = 0;
        private final static int COL_TYPE = 1;
        private final static int COL_FILE = 2;
        private ResourceRow[] rows;
        private String[] columnNames = null;

        public SelectionModel(ResourceRow[] infos, String[] columnNames)
        {
            rows = infos;
            this.columnNames = columnNames;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            switch (columnIndex)
            {
                case COL_CHECK:
                    return rows[rowIndex].included;

                case COL_TYPE:
                    return rows[rowIndex].typeName;

                case COL_FILE:
                    return rows[rowIndex].fileName;

                default:
                    // Unknown columns show empty text.
                    return "";
            }
        }

        public void setValueAt(Object value, int rowIndex, int columnIndex)
        {
            if (columnIndex == COL_CHECK)
            {
                // Non-Boolean values are ignored, so the check column always holds a Boolean.
                if (value instanceof Boolean)
                {
                    rows[rowIndex].included = (Boolean)value;
                }
            }
        }

        public int getColumnCount()
        {
            return columnNames.length;
        }

        public int getRowCount()
        {
            return rows.length;
        }

        public String getColumnName(int columnIndex)
        {
            return columnNames[columnIndex];
        }

        public Class getColumnClass(int columnIndex)
        {
            // The class comes from the first row's value, so it is Boolean for column 0 and String
            // for the others.
            return getValueAt(0, columnIndex).getClass();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            if (columnIndex == COL_CHECK)
            {
                return true;
            }

            return false;
        }

        // Select or deselect all resources.

        public void setAllChecked(boolean checked)
        {
            int rc = getRowCount();

            for (int row = 0; row < rc; row++)
            {
                // Goes through setValueAt, so the same Boolean rule applies.
                setValueAt((checked ? Boolean.TRUE : Boolean.FALSE), row, 0);
            }
        }   // setAllChecked

        public PAN_RESOURCEINFO[] getSelectedResourceInfos()
        {
            if (rows == null)
            {
                return null;
            }

            PAN_RESOURCEINFO[] result = new PAN_RESOURCEINFO[rows.length];
            for (int i = 0; i < result.length; i++)
            {
                // Each row yields a new info built from the stored one. Its first resolved file is
                // marked excluded when the row is unchecked, and it is always marked selected.
                result[i] = new PAN_RESOURCEINFO(rows[i].resourceInfo);
                boolean included = rows[i].included.booleanValue();
                result[i].getResolvedFiles()[0].setResourceExcluded(!included);
                result[i].getResolvedFiles()[0].setSelected(true);
            }
            return result;
        }   // getSelectedResourceInfos
    }   // class SelectionModel

}   // class MobilePackDialog
