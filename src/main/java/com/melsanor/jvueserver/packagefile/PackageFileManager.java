package com.melsanor.jvueserver.packagefile;

import com.melsanor.core.Authorization;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is an interface for managing package file APIs
 */
public interface PackageFileManager extends Remote
{
    // boolean isPackageFile( String );
    public boolean isPackageFile( String vueFile ) throws java.rmi.RemoteException,
            com.melsanor.core.VueRemoteException;

    // void removeAuthorization( SessionID );
    public void removeAuthorization( SessionID sid ) throws RemoteException;

    // void setAuthorization( SessionID, DocID, Authorization );
    public void setAuthorization( SessionID sid, DocID idDocument, Authorization auth )
            throws RemoteException;

    // String getBaseFile( SessionID, String );
    public String getBaseFile( SessionID sid, String openMode ) throws java.rmi.RemoteException,
            com.melsanor.core.VueRemoteException;

    // String getMetaFileName( SessionID, String );
    public String getMetaFileName( SessionID sid, String openMode )
            throws java.rmi.RemoteException;

    // Property[] getProperties( SessionID, Property[], String );
    public Property[] getProperties( SessionID sid, Property readOptions[], String openMode )
            throws java.rmi.RemoteException, com.melsanor.core.VueRemoteException;

    // void setProperties( SessionID, Property[], String );
    public void setProperties( SessionID sid, Property prop[], String openMode )
            throws java.rmi.RemoteException;

    // boolean saveMarkup( SessionID, String, String, Property, byte[] );
    public boolean saveMarkup( SessionID sid, String openMode, String userName,
            Property markupPolicyProp, byte markupInfo[] ) throws java.rmi.RemoteException;

    // Property getMarkupList( SessionID, String );
    public Property getMarkupList( SessionID sid, String openMode ) throws java.rmi.RemoteException;

    // String getMarkupName( SessionID, String, Property );
    public String getMarkupName( SessionID sid, String openMode, Property markupProps )
            throws java.rmi.RemoteException;

    // byte[] getMarkupData( SessionID, DocID, String, Property );
    public byte[] getMarkupData( SessionID sid, DocID markupId, String markupName,
            Property markupInfo ) throws java.rmi.RemoteException,
            com.melsanor.core.VueRemoteException;

    // boolean deletePropertyObject( SessionID, DocID, String, Property );
    public boolean deletePropertyObject( SessionID sid, DocID propertyId, String openMode,
            Property tagList ) throws java.rmi.RemoteException,
            com.melsanor.core.VueRemoteException;

    // DocID getBaseFileDocID( SessionID, String );
    public DocID getBaseFileDocID( SessionID sid, String openMode ) throws java.rmi.RemoteException;

    // boolean isMetafileIncluded( SessionID, String );
    public boolean isMetafileIncluded( SessionID sid, String openMode )
            throws java.rmi.RemoteException;

    // String createPackageFile( PackageFileInfo, String );
    public String createPackageFile( PackageFileInfo packageFileInfo, String destDir )
            throws java.rmi.RemoteException;

    // boolean updatePackageFile( SessionID, PackageFileUpdateInfo );
    public boolean updatePackageFile( SessionID sid, PackageFileUpdateInfo updateInfo )
            throws java.rmi.RemoteException, com.melsanor.core.VueRemoteException;

    // Map getXrefs( SessionID, String );
    public Map getXrefs( SessionID sid, String openMode ) throws java.rmi.RemoteException;

    // String getXRefFile( SessionID, String, String );
    public String getXRefFile( SessionID sid, String openMode, String xrefName )
            throws java.rmi.RemoteException;

    // PAN_RESOURCEINFO[] getResourceInfos( SessionID, String );
    public PAN_RESOURCEINFO[] getResourceInfos( SessionID sid, String openMode )
            throws java.rmi.RemoteException;

    // MarkupPolicy getMarkupPolicy( SessionID, String, HashMap );
    public MarkupPolicy getMarkupPolicy( SessionID sid, String openMode, HashMap flagDictionary )
            throws java.rmi.RemoteException, com.melsanor.core.VueRemoteException;

    // String getRenditionFile( SessionID, String );
    public String getRenditionFile( SessionID sid, String renditionName )
            throws java.rmi.RemoteException;

    // String getRenditionFileName( SessionID, String );
    public String getRenditionFileName( SessionID sid, String renditionName )
            throws java.rmi.RemoteException;

    // String getIntelliStampImageFile( SessionID, String, String );
    public String getIntelliStampImageFile( SessionID sid, String openMode, String imageName )
            throws java.rmi.RemoteException;
}
