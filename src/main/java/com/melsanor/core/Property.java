package com.melsanor.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Instances of <code>Property</code> are used to encapsulate various
 * document and markup properties. A <code>Property</code> consists of a
 * name, string values, optional attributes and a set of optional child
 * properties.
 */
public class Property implements Serializable
{
    /**
     * Changing this value breaks deserialization of properties saved or sent earlier.
     */
    static final long serialVersionUID = 6635821678596915138L;

    /**
     * Vuelink application command property name.
     */
    public static final String CSI_XREFS = "CSI_XREFS";//$NON-NLS-1$

    /**
     * Vuelink markup command property name.
     */
    public static final String CSI_Markups = "CSI_Markups";//$NON-NLS-1$

    /**
     * Vuelink permissions command property name.
     */
    public static final String CSI_Permissions = "CSI_Permissions";//$NON-NLS-1$

    /**
     * Vuelink document ID command property name.
     */
    public static final String CSI_DocID = "CSI_DocID";//$NON-NLS-1$

    /**
     * Vuelink base document ID command property name.
     */
    public static final String CSI_BaseDocID = "CSI_BaseDocID";//$NON-NLS-1$

    /**
     * Vuelink document IS DMS command property name.
     */
    public static final String CSI_IsDMSDoc = "CSI_IsDMSDoc";//$NON-NLS-1$

    /**
     * Vuelink is multi content command property name.
     */
    public static final String CSI_IsMultiContent = "CSI_IsMultiContent";//$NON-NLS-1$

    /**
     * Vuelink multi content page command property name.
     */
    public static final String CSI_MultiContentPage = "CSI_MultiContentPage";//$NON-NLS-1$

    /**
     * Vuelink document name command property name.
     */
    public static final String CSI_DocName = "CSI_DocName";//$NON-NLS-1$

    /**
     * Vuelink document size command property name.
     */
    public static final String CSI_DocSize = "CSI_DocSize";//$NON-NLS-1$

    /**
     * Vuelink document creation date command property name.
     */
    public static final String CSI_DocDateCreate = "CSI_DocDateCreate";//$NON-NLS-1$

    /**
     * Vuelink document last modified date command property name.
     */
    public static final String CSI_DocDateLastModified = "CSI_DocDateLastModified";//$NON-NLS-1$

    /**
     * Vuelink document location command property name.
     */
    public static final String CSI_DocLocation = "CSI_DocLocation";//$NON-NLS-1$

    /**
     * Vuelink read only command property name.
     */
    public static final String CSI_DocReadOnly = "CSI_DocReadOnly";//$NON-NLS-1$

    /**
     * Vuelink author (user name) command property name.
     */
    public static final String CSI_DocAuthor = "CSI_DocAuthor";//$NON-NLS-1$

    /**
     * Filescripts offline document author command property name.
     */
    public static final String CSI_OfflineDocAuthor = "CSI_OfflineDocAuthor";//$NON-NLS-1$

    /**
     * Filescripts command property name for user name.
     */
    public static final String CSI_UserName = "CSI_UserName";//$NON-NLS-1$

    /**
     * Vuelink version command property name.
     */
    public static final String CSI_Version = "CSI_Version";//$NON-NLS-1$

    /**
     * Vuelink command property name for retrieving document versions.
     */
    public static final String CSI_Versions = "CSI_Versions";//$NON-NLS-1$

    /**
     * Vuelink command property name for listing items.
     */
    public static final String CSI_ListItems = "CSI_ListItems";//$NON-NLS-1$

    /**
     * Vuelink command property name for searching items and documents.
     */
    public static final String CSI_Search = "CSI_Search";//$NON-NLS-1$

    /**
     * Vuelink property name for setting item location and type.
     */
    public static final String CSI_ItemType = "CSI_ItemType";//$NON-NLS-1$

    /**
     * Vuelink property name for allowing user admin to browse this item.
     */
    public static final String CSI_AllowBrowse = "CSI_AllowBrowse";//$NON-NLS-1$

    /**
     * Vuelink property name for allowing user admin to search this item.
     */
    public static final String CSI_AllowSearch = "CSI_AllowSearch";//$NON-NLS-1$

    /**
     * Filescripts command property name for markup type.
     */
    public static final String CSI_MarkupType = "CSI_MarkupType";//$NON-NLS-1$

    /**
     * Filescripts command property name for markup policy.
     */
    public static final String CSI_MarkupPolicy = "CSI_MarkupPolicy";//$NON-NLS-1$

    /**
     * Filescripts property name for IntelliStamp.
     */
    public static final String CSI_IntelliStamp = "CSI_IntelliStamp";//$NON-NLS-1$

    /**
     * Filescripts property name for Stamp Definition.
     */
    public static final String CSI_IntelliStampDefinition = "CSI_IntelliStamp_Definition";//$NON-NLS-1$

    /**
     * Filescripts property name for Stamp Images.
     */
    public static final String CSI_IntelliStampImages = "CSI_IntelliStamp_Images";//$NON-NLS-1$

    /**
     * Filescripts property name for Image.
     */
    public static final String CSI_IntelliStampImage = "CSI_IntelliStamp_Image";//$NON-NLS-1$

    /**
     * Add Command property that may be used when adding Document or Stamp/Symbol.
     */
    public static final String CSI_ListAllProperties = "CSI_ListAllProperties";//$NON-NLS-1$

    /**
     * Add Command property that may be used when adding Document or Stamp/Symbol
     * to fetch or retrieve the files associated with the Rendition property.
     */
    public static final String CSI_Renditions = "CSI_Renditions";//$NON-NLS-1$

    /**
     * Fetch command property for a specific rendition.
     */
    public static final String CSI_RenditionType = "CSI_RenditionType";//$NON-NLS-1$

    /**
     * Fetch command property specifying the markup symbols library list.
     */
    public static final String CSI_SymbolLibraries = "CSI_SymbolLibraries";//$NON-NLS-1$

    /**
     * Fetch command property specifying whether to compress image or not.
     */
    public static final String CSI_Compression = "CSI_Compression";//$NON-NLS-1$

    /**
     * Add Command property that may be used when adding Document or Stamp/Symbol
     * to fetch or retrieve the files associated with the Notification property.
     */
    public static final String CSI_Notifications = "CSI_Notifications";//$NON-NLS-1$

    /**
     * Property field used when completing a print job.
     */
    public static final String CSI_DocumentPrinted = "CSI_DocumentPrinted";//$NON-NLS-1$

    /**
     * Property field used when completing a print job.
     */
    public static final String CSI_PagePrinted = "CSI_PagePrinted";//$NON-NLS-1$


    /**
     * Vuelink id property name.
     */
    public static final String PROP_VUELINK_ID = "VueLinkID";//$NON-NLS-1$

    /**
     * Vuelink authorization property name.
     */
    public static final String PROP_AUTHORIZATION = "Authorization";//$NON-NLS-1$

    /**
     * Vuelink markup property name.
     */
    public static final String PROP_MARKUP = "Markup";//$NON-NLS-1$

    /**
     * Vuelink markup symbol property name.
     */
    public static final String PROP_MARKUP_SYMBOL = "MarkupSymbol";//$NON-NLS-1$

    /**
     * Vuelink symbol library property name.
     */
    public static final String PROP_SYMBOL_LIBRARY = "SymbolLibrary";//$NON-NLS-1$

    /**
     * Vuelink markup id property name.
     */
    public static final String PROP_MARKUP_ID = "MarkupID";//$NON-NLS-1$

    /**
     * Vuelink markup save as property name.
     */
    public static final String PROP_MARKUP_SAVE_AS = "MarkupSaveAsName"; //$NON-NLS-1$

    /**
     * Vuelink name property name.
     */
    public static final String PROP_NAME = "Name";//$NON-NLS-1$

    /**
     * Vuelink short name property name.
     */
    public static final String PROP_SHORT_NAME = "ShortName";//$NON-NLS-1$

    /**
     * Vuelink file path property name.
     */
    public static final String PROP_FILE_PATH = "FilePath";//$NON-NLS-1$

    /**
     * Vuelink description property name.
     */
    public static final String PROP_DESCRIPTION = "Description";//$NON-NLS-1$

    /**
     * Vuelink comments property name.
     */
    public static final String PROP_COMMENTS = "Comments";//$NON-NLS-1$

    /**
     * Vuelink group name property name.
     */
    public static final String PROP_GROUP_NAME = "GroupName";//$NON-NLS-1$

    /**
     * Vuelink symbol metafile property name.
     */
    public static final String PROP_SYMBOL_METAFILE = "SymbolMetafile";//$NON-NLS-1$

    /**
     * Vuelink symbol icons property name.
     */
    public static final String PROP_SYMBOL_ICONS = "SymbolIcons";//$NON-NLS-1$

    /**
     * Vuelink external reference (XREF) property name.
     */
    public static final String PROP_XREF = "XREF";//$NON-NLS-1$

    /**
     * Vuelink version property name.
     */
    public static final String PROP_VERSION = "VERSION";//$NON-NLS-1$

    /**
     * Vuelink CSI_DocID property name.
     */
    public static final String PROP_DOC_ID = "CSI_DocID";//$NON-NLS-1$

    /**
     * Vuelink CSI_DocName property name.
     */
    public static final String PROP_DOC_NAME = "CSI_DocName";//$NON-NLS-1$

    /**
     * Vuelink CSI_DocAuthor property name.
     */
    public static final String PROP_DOC_AUTHOR = "CSI_DocAuthor";//$NON-NLS-1$

    /**
     * Vuelink CSI_DocDateLastModified property name.
     */
    public static final String PROP_DOC_DATE = "CSI_DocDateLastModified";//$NON-NLS-1$

    /**
     * Vuelink CSI_DocLocation property name.
     */
    public static final String PROP_DOC_LOCATION = "CSI_DocLocation";//$NON-NLS-1$

    /**
     * Vuelink CSI_DocSize property name.
     */
    public static final String PROP_DOC_SIZE = "CSI_DocSize";//$NON-NLS-1$

    /**
     * Vuelink CSI_DocReadOnly property name.
     */
    public static final String PROP_DOC_READONLY = "CSI_DocReadOnly";//$NON-NLS-1$

    /**
     * Vuelink browse property name.
     */
    public static final String PROP_BROWSE = "Browse";//$NON-NLS-1$

    /**
     * Vuelink search property name.
     */
    public static final String PROP_SEARCH = "Search";//$NON-NLS-1$

    /**
     * GUI options property name.
     */
    public static final String PROP_GUI = "GUI";//$NON-NLS-1$

    /**
     * GUI options display options property name.
     */
    public static final String PROP_GUI_DISPLAYOPTS = "DisplayOptions";//$NON-NLS-1$

    /**
     * GUI options display property name.
     */
    public static final String PROP_GUI_DISPLAY = "Display";//$NON-NLS-1$

    /**
     * GUI options edit property name.
     */
    public static final String PROP_GUI_EDIT = "Edit";//$NON-NLS-1$

    /**
     * GUI options MobilePack version.
     */
    public static final String PROP_MOBILEPACK_VERSION = "MobilePack_Version";//$NON-NLS-1$

    /**
      * MobilePack property for crypto information
      */
    public static final String PROP_MOBILEPACK_CRYPTOINFO = "MobilePack_CryptoInfo";//$NON-NLS-1$

    /**
     * Collaboration Properties
     */
    public static final String CSI_Folder = "CSI_Folder";//$NON-NLS-1$
    public static final String CSI_Document = "CSI_Document";//$NON-NLS-1$
    public static final String CSI_Collaboration = "CSI_Collaboration";//$NON-NLS-1$
    public static final String CSI_ClbInitSession = "CSI_ClbInitSession";//$NON-NLS-1$
    public static final String CSI_ClbCloseSession = "CSI_ClbCloseSession";//$NON-NLS-1$
    public static final String CSI_ClbDMS = "CSI_ClbDMS";//$NON-NLS-1$

    /**
     * Unlike the neighbouring collaboration names, these two values carry no CSI_ prefix.
     */
    public static final String CSI_ClbInvitation = "Invitation";//$NON-NLS-1$
    public static final String CSI_ClbSession = "session";//$NON-NLS-1$
    public static final String CSI_ClbSessionData = "CSI_ClbSessionData"; //$NON-NLS-1$
    public static final String CSI_ClbSessionID = "CSI_ClbSessionID"; //$NON-NLS-1$
    public static final String CSI_ClbInternalSessionID = "CSI_ClbInternalSessionID"; //$NON-NLS-1$
    public static final String CSI_ClbSessionSubject = "CSI_ClbSessionSubject"; //$NON-NLS-1$
    public static final String CSI_ClbSessionType = "CSI_ClbSessionType"; //$NON-NLS-1$
    public static final String CSI_ClbUsers = "CSI_ClbUsers"; //$NON-NLS-1$
    public static final String CSI_ClbPassword = "CSI_ClbPassword"; //$NON-NLS-1$
    public static final String CSI_ClbObserver = "CSI_ClbObserver"; //$NON-NLS-1$
    public static final String CSI_UserJoined  = "CSI_UserJoined"; //$NON-NLS-1$
    public static final String CSI_UserLeft  = "CSI_UserLeft"; //$NON-NLS-1$
    public static final String CSI_DocumentSet  = "CSI_DocumentSet"; //$NON-NLS-1$
    public static final String CSI_MarkupSaved = "CSI_MarkupSaved"; //$NON-NLS-1$
    public static final String CSI_ClbSaveChat = "CSI_ClbSaveChat";//$NON-NLS-1$
    public static final String CSI_ClbDocType = "CSI_ClbDocType"; //$NON-NLS-1$

    /**
    * Vuelink picklist property name.
    */
    public static final String PROP_PICKLIST = "PickList";//$NON-NLS-1$

    /**
    * Vuelink pickvalue property name.
    */
    public static final String PROP_PICKVALUE = "PickValue";//$NON-NLS-1$

    /**
     * Vuelink hash type property name.
     */
    public static final String PROP_HASH_TYPE = "HashType";//$NON-NLS-1$

    /**
     * Property attribute naming the type of the property values.
     */
    public static final String ATTRIB_VALUE_TYPE = "type";//$NON-NLS-1$

    /**
     * Property attribute indicating that the property may contain multiple
     * value elements.
     */
    public static final String ATTRIB_MULTI_VALUE = "multi";//$NON-NLS-1$

    /**
     * Property attribute indicating this is a constrained value set.
     */
    public static final String ATTRIB_CONSTRAINED = "constrained";//$NON-NLS-1$





    /**
     * Markup Password. Used to secure markup data
     */
    public static final String MARKUP_PASSWORD = "MarkupPassword"; //$NON-NLS-1$

    /**
     * Original name for markups.
     */
    public static final String ORIGINAL_MARKUP = "Original"; //$NON-NLS-1$

    /**
     * Allowed Formats list
     */
    public static final String PROP_ALLOWED_FORMAT_CLASSES = "AllowedFormatClasses"; //$NON-NLS-1$


    /**
     * This property's name
     */
    private final  String m_name;

    /**
     * This property's attributes
     */
    private final Hashtable m_attributes;

    /**
     * This property's values
     */
    private final String[] m_value;

    /**
     * This property's original values
     */
    private final String[] m_origValues;

    /**
     * This property's child properties.
     */
    private Property[] m_children;


    /**
     * Creates a new property with the specified name and no children or value.
     *
     * @param name      the name of this property
     */
    public Property(String name)
    {
        this(name, (String[])null, null);
    }

    /**
     * Creates a new property with the specified name and value but no children.
     *
     * @param name      the name of this property
     * @param value     the string value associated with this property.
     */
    public Property(String name, String value)
    {
        this(name, value, (Property[]) null);
    }

    /**
     * Creates a new property with the specified name and values but no children.
     *
     * @param name      The name of this property
     * @param values    A list of values for this property.
     */
    public Property(String name, String[] values)
    {
        this(name, values, (Property[]) null);
    }

    /**
     * Creates a new property with the specified name, no value and only children.
     *
     * @param name      the name of this property
     * @param children  the list of children.
     */
    public Property(String name, Property[] children)
    {
        this(name, (String[]) null, children);
    }

    /**
     * Creates a property with the specified name, value, and set of children.
     *
     * @param name      the name of this property
     * @param value     the string value associated with this property.
     * @param children  the list of children.
     */
    public Property(String name, String value, Property[] children)
    {
        // A null value still gives a one-element array holding null, so isSingleValue is true and
        // getValue returns null.
        this(name, new String[]{value}, children);
    }

    /**
     * Creates a property with the specified name, value, and set of children.
     *
     * @param name      the name of this property
     * @param values    the list of values associated with this property.
     * @param children  the list of children.
     */
    public Property(String name, String[] values, Property[] children)
    {
        this(name, values, null, children);
    }

    /**
     * Creates a property with the specified name, values and set of children.
     *
     * @param name              The name of this property.
     * @param values            The list of values associated with this property.
     * @param originalValues    The list of original values associated with
     *                          this property.
     * @param children          The list of children.
     */
    public Property(String name, String[] values, String[] originalValues, Property[] children)
    {
        this(name, values, originalValues, children, null);
    }

    /**
     * Creates a property with the specified name, values and set of children.
     *
     * @param name              The name of this property.
     * @param values            The list of values associated with this property.
     * @param originalValues    The list of original values associated with
     *                          this property.
     * @param children          The list of children.
     * @param attributes        A hashtable of property attributes.
     */
    public Property(String name, String[] values, String[] originalValues,
                    Property[] children, Hashtable attributes)
    {
        // The arrays and the attribute table are kept by reference, not copied, so callers must
        // not change them afterwards.
        m_name = name;
        m_value = values;
        m_origValues = originalValues;
        m_children = children;
        m_attributes = attributes;
    }

    /**
     * Creates a property with the contents of the same as the provided
     * property. Original values are not copied.
     *
     * @param src The source property to copy.
     */
    public Property(Property src)
    {
        // Original values are dropped on purpose, so a copy never equals its source when the
        // source had original values.
        m_origValues = null;
        m_name = src.getName();

        if(src.getValues() != null)
        {
            int len = src.getValues().length;
            m_value = new String[len];
            System.arraycopy(src.getValues(), 0, m_value, 0, len);
        }
        else
        {
            m_value = null;
        }

        if(src.getChildren() != null)
        {
            Property[] s = src.getChildren();
            m_children = new Property[s.length];

            for (int i = 0; i < s.length; i++)
            {
                // Children are deep-copied recursively; a null child element throws a
                // NullPointerException here.
                m_children[i] = s[i].copy();
            }
        }
        else
        {
            m_children = null;
        }

        if (src.m_attributes != null)
        {
            // The attribute table is cloned shallowly, so its keys and values are shared with the
            // source.
            m_attributes = (Hashtable)src.m_attributes.clone();
        }
        else
        {
            m_attributes = null;
        }
    }

    /**
     * Creates a copy of this property.
     *
     * @return
     *      A copy of this property.
     */
    public Property copy()
    {
        return new Property(this);
    }


    /**
     * Gets the index of this property. A negative index indicates that
     * no particular order has been set.
     *
     * @return
     *      The index of this property.
     */
    public int getIndex()
    {
        // Always -1, meaning no order is set; subclasses may override it.
        return -1;
    }

    /**
     * Gets the name of this property.
     *
     * @return
     *      The name of this property.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Gets the string value associated with this property. This method
     * will return the first value in the list of values associated with
     * this property.
     *
     * @return
     *      The string value associated with this property.
     */
    public String getValue()
    {
        // Returns null both for no values and for an empty value array.
        return (m_value != null && m_value.length > 0) ?
            m_value[0] : null;
    }

    /**
     * Gets the list of string values associated with this property.
     *
     * @return
     *      The list of values associated with this property.
     */
    public String[] getValues()
    {
        return m_value;
    }

    /*
     * Gets the list of original values associated with this property.
     *
     * @return
     *      The list of original values associated with this property.
     */
    public String[] getOriginalValues()
    {
        return m_origValues;
    }


    /**
     * Gets the value type associated with the associated values (named
     * with the ATTRIB_VALUE_TYPE identifier).
     * If the property has no attributes, it will default to "string".
     *
     * @return
     *      The value type associated with values for this property.
     *
     * @see #ATTRIB_VALUE_TYPE
     */
    public String getValueType()
    {
        // The "string" default applies only when there are no attributes at all; with attributes
        // but no type entry this returns null.
        return (m_attributes != null ?
            (String) m_attributes.get(ATTRIB_VALUE_TYPE) : "string"); //$NON-NLS-1$
    }


    /**
     * Checks to see if this property is constrained to a fixed value list.
     *
     * @return
     *      <code>true</code> if the property is constrained to a fixed value
     *      list, <code>false</code> otherwise.
     *
     * @see #ATTRIB_CONSTRAINED
     */
    public boolean isConstrained()
    {
        if (m_attributes != null)
        {
            // The attribute must be a Boolean; any other type stored under this key throws
            // ClassCastException.
            Boolean b = (Boolean) m_attributes.get(ATTRIB_CONSTRAINED);
            if (b != null)
            {
                return b.booleanValue();
            }
        }
        return false;
    }

    /**
     * Checks to see if this property supports only a single value.
     *
     * @return
     *      <code>true</code> if this property supports only a single value,
     *      otherwise <code>false</code> indicates the property may accept
     *      multiple values.
     */
    public boolean isSingleValue()
    {
        if (m_attributes != null)
        {
            // Only an explicit true "multi" attribute forces multi-value; false or missing falls
            // back to the value count.
            Boolean b = (Boolean) m_attributes.get(ATTRIB_MULTI_VALUE);
            // If 'multi' attribute does not exist try to determine single or
            // multi value by the values list.
            if (b != null && b.booleanValue() == true)
            {
                return false;
            }
        }

        // Where there is only a single value and there is no multi attribute
        // value we consider this to be a single value property.
        return (m_value != null && m_value.length == 1);
    }

    /**
     * Helper method to validate and return a single property value from
     * the specified child property. An IllegalArgumentException will be
     * thrown if no child property is found with the given name.
     *
     * @param propName
     *      The name of the child property to get the value of.
     *
     * @return
     *      The string value of the property or NULL if the value is
     *      missing.
     */
    public String getSinglePropertyValue(String propName)
    {
        // The search goes down through the whole subtree, so a matching grandchild also satisfies
        // this lookup.
        Property p = getFirstChildWithName(propName);

        if (p == null)
        {
            throw new IllegalArgumentException(
                "No " + propName + " specified in " + getName()); //$NON-NLS-1$  //$NON-NLS-2$
        }

        // A found child with no value returns null rather than throwing.
        return p.getValue();
    }



    /**
     * Gets the child properties of this property.
     *
     * @return
     *      An array of child properties.
     */
    public Property[] getChildren()
    {
        return m_children;
    }


    /**
     * Gets an array of child properties with the specified name. If there
     * are no child properties with the given name, <code>null</code> is
     * returned.
     *
     * @param name
     *      The name of the child properties to return.
     *
     * @return
     *      An array of child properties matching the given name or
     *      <code>null</code> if there are no matches.
     */
    public Property[] getChildrenWithName(String name)
    {
        if (m_children == null)
        {
            return null;
        }

        // Sized for the worst case where every child matches, then trimmed to the match count
        // below.
        Property[] mprop = new Property[m_children.length];
        int matches = 0;

        for (int i = 0; i < m_children.length; i++)
        {
            // Only direct children are matched here, unlike getFirstChildWithName, which also
            // searches descendants.
            if (m_children[i] != null &&
                m_children[i].getName().equals(name))
            {
                mprop[matches++] = m_children[i];
            }
        }
        if (matches > 0)
        {
            Property[] children = new Property[matches];
            System.arraycopy(mprop, 0, children, 0, matches);
            return children;
        }
        // With no match the result is null, never an empty array, so callers must check for null.
        return null;
    }



    /**
     * Checks to see if this property has a child property with the given name.
     *
     * @param targetName
     *      The name of the target child property.
     *
     * @return
     *      <code>true</code> if there is a child with the give name under
     *      this property, otherwise <code>false</code>.
     */
    public boolean hasChildWithName(String targetName)
    {
        return (getFirstChildWithName(targetName) != null);
    }

    /**
     * Finds a named property and returns either a <code>Property</code>
     * object representing the named child in the tree structure, or
     * <code>null</code> if there is no property with the given name.
     *
     * @param targetName
     *      The property to look for.
     *
     * @return
     *      The named property or <code>null</code> if the property could
     *      not be found.
     *
     * @see Property
     */
    public Property getFirstChildWithName(String targetName)
    {
        Property tempChild = null;

        if (m_children != null)
        {
            for (int i = 0; i < m_children.length; i++)
            {
                if (m_children[i] != null)
                {
                    // A child with a null name throws NullPointerException here.
                    if (m_children[i].getName().equals(targetName))
                    {
                        tempChild = m_children[i];
                    }
                    else if(targetName != null && targetName.length() ==
                                m_children[i].getName().length() &&
                                new String(m_children[i].getName()).equals(
                                new String(targetName)))
                    {
                        tempChild = m_children[i];
                    }
                    if (tempChild == null)
                    {
                        // The search is depth-first: each child's subtree is searched before the
                        // next sibling. For example, for children [A with child X, X], the X under
                        // A is returned.
                        tempChild = m_children[i].getFirstChildWithName(
                            targetName);
                    }
                }
                if (tempChild != null)
                {
                    break;
                }
            }
        }

        return tempChild;
    }

    /**
     * Adds a child property to the specified property and returns the result.
     * This creates a new child property to hold the specified  name and value.
     * Existing child properties of the same name are removed.
     *
     * @param parentProp        The property to append to.
     * @param name              The created property name.
     * @param value             The created property value.
     *
     * @return
     *      The property object with the newly added child property.
     */
    public static Property addChildProperty(Property parentProp, String name,
        String value)
    {
        Property[] childProps = parentProp.getChildren();
        ArrayList list = new ArrayList();
        if (childProps != null)
        {
            for (int i = 0; i < childProps.length; i++)
            {
                // Remove existing property.
                if (!childProps[i].getName().equals(name))
                {
                    list.add(childProps[i]);
                }
            }
        }

        // Add new property.
        Property prop = new Property(name, value);
        // The new child always goes last, so replacing a name moves it to the end of the child
        // list.
        list.add(prop);
        childProps = (Property[]) list.toArray(new Property[list.size()]);
        // Original values and attributes of the parent are not carried over to the returned
        // property, and the parent itself is unchanged.
        return new Property(parentProp.getName(), parentProp.getValues(),
            childProps);
    }


    /**
     * Adds a child property to this property.
     * This creates a new child property to hold the specified  name and value.
     * Existing child properties of the same name are removed.
     *
     * @param name              The created property name.
     * @param value             The created property value.
     */
    public void addChildProperty(String name, String value)
    {
        Property[] childProps = getChildren();
        ArrayList list = new ArrayList();
        if (childProps != null)
        {
            for (int i = 0; i < childProps.length; i++)
            {
                // Remove existing property.
                if (!childProps[i].getName().equals(name))
                {
                    list.add(childProps[i]);
                }
            }
        }

        // Add new property.
        Property prop = new Property(name, value);
        list.add(prop);
        // Unlike the static form, this changes this property in place; the children array is
        // replaced, not edited.
        m_children = (Property[]) list.toArray(new Property[list.size()]);
    }


    /**
     * Removes a child property from the specified property and returns
     * the result. If more than one property with the specified name exists,
     * all instances will be removed.
     *
     * @param parentProp    The property to remove from.
     * @param name          The property name to remove.
     *
     * @return
     *      The property object with removed child property.
     */
    public static Property deleteChildProperty(Property parentProp,
        String name)
    {
       Property[] childProps = parentProp.getChildren();
       ArrayList list = new ArrayList();
       if (childProps != null)
       {
           for (int i = 0; i < childProps.length; i++)
           {
               // Add back all properties except for the one to delete.
               if (!childProps[i].getName().equals(name))
               {
                   list.add(childProps[i]);
               }
            }
       }
       // With no children the result has an empty array, not null, which differs under equals from
       // a property with null children.
       childProps = (Property[]) list.toArray(new Property[list.size()]);
       return new Property(parentProp.getName(), parentProp.getValues(),
            childProps);
    }


    /**
     * Replaces a child property of the specified property and returns
     * the result. All occurrences of <code>name</code> are removed and, if
     * any existed, a single new property with the specified name and value
     * is added.
     *
     * @param parentProp        The property to replace the child in.
     * @param name              The child property name to replace.
     * @param value             The new property value.
     *
     * @return
     *      The property object with the child property replaced.
     */
    public static Property replaceChildProperty(Property parentProp,
        String name, String value)
    {
        Property[] childProps = parentProp.getChildren();
        ArrayList list = new ArrayList();
        boolean replacedFlag = false;
        if (childProps != null)
        {
            for (int i = 0; i < childProps.length; i++)
            {
                // Remove existing property; we may replace it later.
                if (!childProps[i].getName().equals(name))
                {
                    list.add(childProps[i]);
                }
                else
                {
                    replacedFlag = true;
                }
            }
        }
        // If the name was absent nothing is added, so this replaces and never inserts.
        if (replacedFlag)
        {
            // Add new property.
            Property prop = new Property(name, value);
            list.add(prop);
        }
        childProps = (Property[]) list.toArray(new Property[list.size()]);
        return new Property(parentProp.getName(), parentProp.getValues(),
            childProps);
    }


    /**
     * Gets the value associated with the specified property attribute.
     *
     * @param attribName
     *      The name of the attribute to get the value associated with.
     *
     * @return
     *      The value associated with the attribute or <code>null</code> if the
     *      attribute is unknown.
     */
    public Object getAttribute(String attribName)
    {
        return (m_attributes != null ? m_attributes.get(attribName) : null);
    }


    public String getValueString()
    {
        // A null value prints as "null", and " ..." is appended whenever the property is not
        // single-valued, including when it has no values.
        return (getValue() + (isSingleValue() ? "" : " ..."));//$NON-NLS$ //$NON-NLS-3$
    }
    /**
     * Gets a string representation of this property using the specified
     * indent level.
     *
     * @param indentLevel
     *      The indentation level. Each level is represented by two
     *      spaces.
     *
     * @return
     *      A string representation of this property.
     */
    public String toString(int indentLevel)
    {
        StringBuffer sb = new StringBuffer("[ Property : " + getName() + ", " + getValueString() + ", "); //$NON-NLS$ //$NON-NLS-1$  //$NON-NLS-4$  //$NON-NLS-3$
        if(m_children != null && m_children.length > 0)
        {
            sb.append((m_children.length == 1 ? "child:" : "children:"));//$NON-NLS$ //$NON-NLS-3$
            // Children are indented one level deeper than this property; for example, at level 1
            // the children get 4 spaces.
            StringBuffer indentBuf =
                new StringBuffer(2 * (indentLevel+1));
            for (int i = 0; i < (indentLevel+1); i++)
            {
                indentBuf.append("  "); //$NON-NLS-1$
            }

            String indentStr = indentBuf.toString();

            for ( int i = 0; m_children != null && i < m_children.length; i++ )
            {
                Property p = m_children[i];
                sb.append("\n" + indentStr + "[" + i + "]= " +//$NON-NLS-3$ //$NON-NLS-5$  //$NON-NLS-6$  //$NON-NLS-1$  //$NON-NLS-4$  //$NON-NLS-2$
                    (p != null ? p.toString(indentLevel+1) : "null"));//$NON-NLS$ //$NON-NLS-3$
            }
        }
        else
        {
            sb.append("no children");//$NON-NLS$ //$NON-NLS-3$
        }
        sb.append(" ]");//$NON-NLS$ //$NON-NLS-3$

        return sb.toString();
    }


    /**
     * Gets a string representation of this property with no indentation.
     *
     * @return
     *      A string representation of this property.
     */
    @Override
    public String toString()
    {
        return toString(0);
    }


    /**
     * Special "null safe" equality check for equality of objects
     * that may be null.
     *
     * @param a The object to compare.
     * @param b The object to compare.
     *
     * @return <code>True</code> if the objects are equal.
     *
     */
    private boolean equalsNullSafe(Object a, Object b)
    {
        // Two nulls are equal, and a null compared with a non-null is not.
        if( a == null )
        {
            return b == null;
        }

        return a.equals( b );
    }


    /**
     * Check if two Property's are the same.
     *
     * @param o The comparision object
     *
     * @returns <code>True</code> if equal, <code>False</code> if not equal.
     */
    @Override
    public boolean equals(final Object o)
    {
        // Without this override, equals(Object) would fall back to identity and disagree with
        // equals(Property). hashCode is not overridden, so equal properties may hash differently.
        if(o instanceof Property)
        {
            return this.equals((Property)o);
        }
        return false;
    }

    /**
     * Check if two Property's are the same.
     *
     * @param p The comparison Property
     *
     * @returns <code>True</code> if equal, <code>False</code> if not equal.
     */
    public boolean equals(final Property p)
    {
       if(p == null)
       {
           return false;
       }

       return
       ( equalsNullSafe(this.m_name, p.m_name) ) &&
       ( equalsNullSafe(this.m_attributes, p.m_attributes) ) &&
       ( Arrays.equals(this.m_value, p.m_value) ) &&
       ( Arrays.equals(this.m_origValues, p.m_origValues) ) &&
       ( Arrays.equals(this.m_children, p.m_children) );
    }
}
