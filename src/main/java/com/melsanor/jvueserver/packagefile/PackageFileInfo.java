package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Contains all the information associated with a package file in Vue
 */

public class PackageFileInfo implements Serializable
{
    
    // The file name of the base file associated with this package file
    private String m_baseFile = null;
    
    // The DocID of the base file
    private DocID m_baseFileDocID = null;
    
    // The name of the base file as it appears in the package file
    private String m_baseFileName = null;
    
    // The Property object representing the base file attributes
    private Property m_baseProp = null;
    
    // flag indicating whether the base file should be included in the package
    // file
    private boolean m_baseIncluded = false;
    
    // The file name of the meta file included with this package file
    private String m_metafile = null;
    
    // The list of resources included with this package file
    private PAN_RESOURCEINFO[] m_resources = null;
    
    // The list of markups inluded with this package file
    private Property[] m_markups = null;
    
    // The property object representing the markup gui for this package file
    private Property m_markupGUI = null;
    
    // HashMap containing the indidvidual markup data
    // Markup name is the key
    private HashMap m_markupData = null;
    
    // The markup policy for the package file
    private Property m_markupPolicy = null;
    // The intelliStamp definition for the package file
    private Property m_intelliStampDefinition = null;    
    // HashMap of intelliStamp image names and file paths
    private HashMap m_intelliStampImages = null;
    
    // passwords for the package file
    private byte[] m_pwd = null;
    
    // expiry date of the package file
    private Date m_expiryDate = null;
    
    // rendition to be included with the package file and its format
    private String m_rendition = null;
    private String m_renditionFormat = null;
    
    // HashMap of markup name and respective passwords
    private HashMap m_markupPasswords = null;
    
    // crypto info
    private PackageFileCryptoInfo m_cryptoInfo = null;

    /**
     * Every field starts null or false; callers fill the package description through the setters
     * before it is used.
     */
    public PackageFileInfo()
    {}

    public void setBaseFile( String a_baseFile )
    {
        m_baseFile = a_baseFile;
    }

    public String getBaseFile()
    {
        return m_baseFile;
    }

    public void setBaseFileIncluded( boolean a_baseIncluded )
    {
        m_baseIncluded = a_baseIncluded;
    }

    public boolean isBaseFileIncluded()
    {
        return m_baseIncluded;
    }

    public void setMetafile( String a_metafile )
    {
        m_metafile = a_metafile;
    }

    public String getMetafile()
    {
        return m_metafile;
    }

    public void setBaseFileDocID( DocID a_baseFileDocID )
    {
        m_baseFileDocID = a_baseFileDocID;
    }

    public DocID getBaseFileDocID()
    {
        return m_baseFileDocID;
    }

    public void setBaseFileName( String a_baseFileName )
    {
        m_baseFileName = a_baseFileName;
    }

    public String getBaseFileName()
    {
        return m_baseFileName;
    }

    public void setBaseFileProperty( Property a_baseProp )
    {
        m_baseProp = a_baseProp;
    }

    public Property getBaseFileProperty()
    {
        return m_baseProp;
    }

    public void setResources( PAN_RESOURCEINFO[] a_resources )
    {
        m_resources = a_resources;
    }

    /**
     * The array is held and returned by reference, so changes made by the caller are seen here.
     */
    public PAN_RESOURCEINFO[] getResources()
    {
        return m_resources;
    }

    public void setMarkupGUI( Property a_markupGUI )
    {
        m_markupGUI = a_markupGUI;
    }

    public Property getMarkupGUI()
    {
        return m_markupGUI;
    }

    public void setMarkupList( Property[] a_markups )
    {
        m_markups = a_markups;
    }

    public Property[] getMarkupList()
    {
        return m_markups;
    }

    public void setMarkupData( Property a_markup, byte[] a_markupData )
    {
        // Markup data is keyed by the markup's CSI_DocName value, so two markups sharing a name
        // overwrite each other's data.
        String markupName = getMarkupName( a_markup );

        // A markup whose name cannot be read is ignored silently rather than stored.
        if ( markupName != null )
        {
            // The map is created only when the first markup is stored, so getters must treat a
            // null map as no data.
            if ( m_markupData == null )
                m_markupData = new HashMap();
            
            m_markupData.put( markupName, a_markupData );
        }
    }

    public byte[] getMarkupData( Property a_markup )
    {
        String markupName = getMarkupName( a_markup );
        // A markup without a readable name has no data; this returns null just as an unknown name
        // does.
        if ( markupName != null )
            return getMarkupData( markupName );

        return null;
    }
    
    public byte[] getMarkupData( String a_markupName )
    {
        // Returns null both when no markup data was ever stored and when this name has no entry.
        if ( m_markupData != null )
            return ( byte[] ) m_markupData.get( a_markupName );
        
        return null;
    }    
        
    private String getMarkupName( Property a_markup )
    {
        try
        {
            // Any exception while reading the name, including a null markup, yields null instead
            // of propagating.
            return ( a_markup.getSinglePropertyValue( "CSI_DocName" ) );
        }
        catch ( Exception ex )
        {
            return null;
        }
    }

    public void setMarkupPolicy( Property a_markupPolicy )
    {
        m_markupPolicy = a_markupPolicy;
    }

    public Property getMarkupPolicy()
    {
        return m_markupPolicy;
    }

    public void setPassword( byte[] a_pwd )
    {
        m_pwd = a_pwd;
    }

    /**
     * Returns the held array itself, not a copy, and null when no password was set.
     */
    public byte[] getPassword()
    {
        return m_pwd;
    }

    public void setExpiryDate( Date a_expiryDate )
    {
        m_expiryDate = a_expiryDate;
    }

    public Date getExpiryDate()
    {
        return m_expiryDate;
    }

    public void setRendition( String a_rendition, String a_renditionFormat )
    {
        // The rendition and its format are always set together, so they cannot be changed one at a
        // time.
        this.m_rendition = a_rendition;
        this.m_renditionFormat = a_renditionFormat;
    }

    public String getRendition()
    {
        return m_rendition;
    }

    public String getRenditionFormat()
    {
        return m_renditionFormat;
    }

    
    /**
     * The map is returned by reference and may be null if none was set.
     */
    public HashMap getMarkupPasswords()
    {
        return m_markupPasswords;
    }

    public void setMarkupPasswords( HashMap a_markupPasswords )
    {
        this.m_markupPasswords = a_markupPasswords;
    }

    public Property getIntelliStampDefinition()
    {
        return m_intelliStampDefinition;
    }

    public void setIntelliStampDefinition( Property m_intelliStampDefinition )
    {
        this.m_intelliStampDefinition = m_intelliStampDefinition;
    }
    
    public void addIntelliStampImage( String a_imageName, String a_imageFile )
    {
        // The image map exists only after the first image is added; adding the same name again
        // replaces its file path.
        if ( m_intelliStampImages == null )
            m_intelliStampImages = new HashMap();
        
        m_intelliStampImages.put( a_imageName, a_imageFile );
    }
    
    public Iterator getIntelliStampImageNames()
    {
        // Image names are only exposed while an intelliStamp definition is set; without one this
        // returns null even if images were added, though getIntelliStampImageFile still finds
        // them.
        if ( m_intelliStampDefinition == null || m_intelliStampImages == null )
            return null;
        
        return m_intelliStampImages.keySet().iterator();
    }
    
    public String getIntelliStampImageFile( String a_imageName )
    {
        if ( m_intelliStampImages == null )
            return null;
        
        return ( String ) m_intelliStampImages.get( a_imageName );
    }

    public void setCryptoInfo( PackageFileCryptoInfo m_cryptoInfo )
    {
        this.m_cryptoInfo = m_cryptoInfo;
    }

    public PackageFileCryptoInfo getCryptoInfo()
    {
        // Crypto info is created on first read, so this getter never returns null; a value passed
        // to setCryptoInfo, including a later null, is used as given.
        if ( m_cryptoInfo == null )
            m_cryptoInfo = new PackageFileCryptoInfo( 3 );
        
        return m_cryptoInfo;
    }
}
