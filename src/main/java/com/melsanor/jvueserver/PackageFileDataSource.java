/*
 * Serves documents held inside package files by passing each DataSource operation to a
 * PackageFileManager. That manager is either the local one built from the cache or a remote one
 * found through RMI by host name. getLocalFile fetches a base file and records in hostByUrl which
 * host served its URL. Most other operations find their manager through that record, so for a URL
 * not yet fetched they return null or false, or do nothing. Each manager resolved by host is
 * remembered in managersByHost, and authorization changes are pushed to all of them.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.Authorization;
import com.melsanor.core.DMSContext;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.packagefile.PackageFileManager;
import com.melsanor.jvueserver.packagefile.PackageFileManagerImpl;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.ArchiveUtil;

import java.io.OutputStream;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

class PackageFileDataSource extends DataSource
{
    private final static JVueLogger logger;
    /**
     * Maps a document's original URL to the host whose manager served its base file; written only
     * by getLocalFile.
     */
    private final HashMap hostByUrl;
    /**
     * Host name to manager, filled on every successful resolution; read only by the authorization
     * broadcasts.
     */
    private final Hashtable managersByHost;
    /**
     * Local manager, used when the requested host equals this cache's host.
     */
    private final PackageFileManager fileManager;
    private final String host;
    
    static
    {
        logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.mobilepack");
    }
    
    
    public PackageFileDataSource(JVueSettings jVueSettings,
                    MarkupManager aMarkupManager, Cache cache) throws InstantiationException, RemoteException
    {
        super(jVueSettings, aMarkupManager);
        hostByUrl = new HashMap();
        managersByHost = new Hashtable();
        host = cache.getHost();
        fileManager = new PackageFileManagerImpl(cache, jVueSettings);
    }
    
    protected static JVueLogger getLogger()
    {
        return(logger);
    }
    
    /**
     * Resolves the manager through hostByUrl, so it returns null until the document's base file
     * has been fetched; any failure is wrapped as DMSRemoteException.
     */
    public DocID getDMSDocID(SessionID sid, String VuePartPath, final DocID docID, Authorization authorization) throws DMSRemoteException
    {
        try
        {
            PackageFileManager packageFileManager = getPackageFileManager(docID);
            if (packageFileManager == null)
            {
                return null;
            }
            return packageFileManager.getBaseFileDocID(sid,  docID.getOriginalUrl());
        }
        catch (Exception e)
        {
            throw new DMSRemoteException("Unable to get base doc id", e);
        }
    }

    @Override
    public void removeAuthorization(SessionID sid)
    {
        try
        {
            // Only managers resolved so far are reached; a failure stops the loop and is logged,
            // not rethrown.
            for ( Iterator it = managersByHost.values().iterator(); it.hasNext(); )
            {
                PackageFileManager manager = (PackageFileManager)it.next();
                manager.removeAuthorization(sid);
            }
        }
        catch (Exception e)
        {
            PackageFileDataSource.getLogger().error("Can not remove authorization for sid: " + sid, e);
        }
    }

    @Override
    public void setAuthorization(SessionID sid, DMSContext context, final Authorization authorization)
    {
        // Authorization is tied to a document, so any other context is ignored.
        if ( !(context instanceof DocID) )
        {
            return;
        }
        
        DocID docID = (DocID)context;
        
        try
        {
            for ( Iterator it = managersByHost.values().iterator(); it.hasNext(); )
            {
                PackageFileManager manager = (PackageFileManager)it.next();
                manager.setAuthorization(sid, docID, authorization);
            }
        }
        catch (Exception e)
        {
            PackageFileDataSource.getLogger().error("Can not set authorization for sid: " + sid, e);
        }
    }

    @Override
    protected void fileDownload(SessionID sid, DocID docID, String docNum, OutputStream out) throws VueRemoteException
    {
    }

    @Override
    protected RemoteFileInfo queryRemoteFileInfo(SessionID sid, DocID docID) throws VueRemoteException
    {
        return(null);
    }

    /**
     * The context must be a DocID. A null or empty request returns null without contacting any
     * manager.
     */
    @Override
    public Property[] fileGetProperties(SessionID sid, DMSContext context, Property[] props) throws VueRemoteException
    {
        if (props == null || props.length == 0)
        {
            return null;
        }

        DocID docID = (DocID) context;
        PackageFileManager packageFileManager = getPackageFileManager(docID);

        if (packageFileManager != null)
        {
            String docName = docID.getOriginalUrl();
            Property[] ret = null;
            try
            {
                ret = packageFileManager.getProperties(sid, props, docName);
            }
            catch (Exception e)
            {
                throw new VueRemoteException("Failed to get file properties: " + docName, e);
            }

            return ret;
        }

        return null;
    }

    @Override
    public Property fileGetProperty(SessionID sid, DMSContext context, Property prop) throws VueRemoteException
    {
        // Symbol libraries are answered by getSymbolLibraries instead of the package manager.
        if (prop != null && "CSI_SymbolLibraries".equals(prop.getName()) && context instanceof DocID)
        {
            DocID docID = (DocID) context;
            return (getSymbolLibraries(sid, docID));
        }

        Property[] props = null;
        if (prop != null)
        {
            props = new Property[] { prop };
        }

        // A null prop leaves props null, which fileGetProperties turns into a null result.
        props = fileGetProperties(sid, context, props);
        if (props == null)
        {
            return(null);
        }

        // The manager may return several properties or null entries, so the first one whose name
        // matches the request is picked.
        for (int i = 0; i < props.length; i++)
        {
            if (props[i] != null)
            {
                if (props[i].getName().equals(prop.getName()))
                {
                    return props[i];
                }
            }
        }
        return null;
    }

    @Override
    public void fileSetProperties(SessionID sid, DMSContext context, Property[] properties) throws VueRemoteException
    {
        // The context must be a DocID; only RemoteException from the manager is wrapped, other
        // exceptions pass through.
        DocID docID = (DocID) context;
        PackageFileManager packageFileManager = getPackageFileManager(docID);
        
        if ( packageFileManager != null )
        {
            String docName= docID.getOriginalUrl();
            try
            {
                packageFileManager.setProperties(sid, properties, docName);
            }
            catch (RemoteException e)
            {
                throw new VueRemoteException("Failed to set file properties: " + docName, e);
            }
        }
    }

    /**
     * Cross-reference and rendition documents are routed first; only a plain document reaches the
     * base-file fetch that registers its host.
     */
    @Override
    public String getLocalFile(SessionID sid, DocID docID, Cache cache) throws VueRemoteException
    {
        if (docID.isXRef() )
        {
            return getLocalXRefFile(sid, docID, cache);
        }
        // has parent then it's renidition
        if (ArchiveUtil.isRenditionUrl(docID.getOriginalUrl()))
        {
            return getRendition(sid, docID.getParent(), cache);
        }

        String ret = null;
        try
        {
            // The manager is chosen by the cache's host, not through hostByUrl, since this is the
            // call that creates that mapping.
            String host = cache.getHost();
            PackageFileManager packageFileManager = getPackageFileManager(host);
            if (packageFileManager != null)
            {
                ret = packageFileManager.getBaseFile(sid, docID.getOriginalUrl());
            }
            if (ret != null)
            {
                // Recorded only on success, so later calls for a URL whose fetch returned null
                // still find no manager.
                hostByUrl.put(docID.getOriginalUrl(), host);
            }
        }
        catch (RemoteException e)
        {
            throw new VueRemoteException("Failed to get base file from: " + docID.getOriginalUrl(), e);
        }
        catch (DMSRemoteException e)
        {
            // The failing document is attached before rethrowing so callers can identify it.
            e.setDMSDocID(docID);
            throw e;
        }
        
        return ret;
    }

    /**
     * Receives the parent package's DocID and asks the cache host's manager for its rendition;
     * unlike getLocalFile it records nothing in hostByUrl.
     */
    private String getRendition(SessionID sid, DocID docID, Cache cache) throws VueRemoteException
    {
        String ret = null;
        try
        {
            PackageFileManager packageFileManager = getPackageFileManager(cache.getHost());
            if (packageFileManager != null)
            {
                ret = packageFileManager.getRenditionFile(sid, docID.getOriginalUrl());
            }
        }
        catch (RemoteException e)
        {
            throw new VueRemoteException("Failed to get the rendition for package file: " + docID.getOriginalUrl());
        }
        return ret;
    }

    @Override
    public PAN_RESOURCEINFO[] downloadXrefs(SessionID sid, DocID docID, Cache cache) throws VueRemoteException
    {
        PackageFileManager packageFileManager = getPackageFileManager(docID);
        PAN_RESOURCEINFO[] ret = null;
        
        if (packageFileManager != null)
        {
            String docName = docID.getOriginalUrl();
            try
            {
                ret = packageFileManager.getResourceInfos(sid, docName);
            }
            catch (Exception e)
            {
                throw new VueRemoteException("Failed to get xrefs for package: " + docName, e);
            }
        }
        return ret;
    }

    @Override
    public String getLocalXRefFile(SessionID sid, DocID docID, Cache cache) throws VueRemoteException
    {
        // A cross-reference lives inside its parent package, so the manager is found through the
        // package URL and the xref is passed by file name only.
        DocID packageID = docID.getParent();
        PackageFileManager packageFileManager = getPackageFileManager(packageID);
        String ret = null;
        
        if ( packageFileManager != null )
        {
            try
            {
                ret = packageFileManager.getXRefFile(sid, packageID.getOriginalUrl(), getFileName(docID.getOriginalUrl()));
            }
            catch (Exception e)
            {
                throw new VueRemoteException("Failed to get xref file: " + docID.getOriginalUrl() +
                                                " for package: " + packageID.getOriginalUrl(), e);
            }
        }
        
        return ret;
    }

    PackageFileManager getPackageFileManager(String host) throws VueRemoteException
    {
        PackageFileManager manager = null;
        
        if ( this.host.equals(host) )
        {
            manager = fileManager; 
        }
        else
        {
            String managerUrl = "rmi://" + host + "/PackageFileManager";
            try
            {
                manager = (PackageFileManager)Naming.lookup(managerUrl);
            }
            catch (Exception e)
            {
                throw new VueRemoteException("Failed to get package file manager for server: " + host, e);
            }
        }

        if ( manager != null )
        {
            managersByHost.put(host, manager);
        }
        return manager;
    }
    
    /**
     * Returns null for a URL with no recorded host, which callers treat as "not a known package
     * document".
     */
    private PackageFileManager getPackageFileManager(DocID docID) throws VueRemoteException
    {
        String docOriginalUrl = docID.getOriginalUrl();
        String host = (String)hostByUrl.get(docOriginalUrl);

        if ( host != null )
        {
            return getPackageFileManager(host);
        }
            
        return(null);
    }

    @Override
    public boolean fileMarkupExists (SessionID sid, DocID docID, Property aProperty, Cache cache)
        throws VueRemoteException
    {
        // Existence is decided by matching CSI_DocName against each "Markup" child of the list. A
        // missing list or one with no markups means false.
        String markupName = aProperty.getSinglePropertyValue("CSI_DocName");
        Property markupList = fileMarkupGetList(sid, docID);
        
        if ( markupList == null )
        {
            return(false);
        }
        
        Property []markups = markupList.getChildrenWithName("Markup");
        if ( markups == null || markups.length == 0 )
        {
            return(false);
        }

        boolean isExist = false;
        for ( int i = 0; i < markups.length; i++ )
        {
            if ( markupName.equals(markups[i].getSinglePropertyValue("CSI_DocName") ))
            {
                isExist = true;
                break;
            }
        }
        return isExist;
    }
    
    @Override
    public byte[] fileMarkupData (SessionID sid, DocID docID, 
                                Property aProperty, Cache cache)
                                throws VueRemoteException
    {
        PackageFileManager packageFileManager = getPackageFileManager(docID);
        
        if ( packageFileManager == null )
        {
            return null;
        }
        
        try
        {
            String docName= docID.getOriginalUrl();
            // Data is requested only when the manager reports a markup name; a VueRemoteException
            // is rethrown unchanged, while other exceptions are wrapped.
            if ( packageFileManager.getMarkupName(sid, docName, aProperty) == null )
            {
                return null;
            }
            
            return packageFileManager.getMarkupData(sid, docID, docName, aProperty);
        }
        catch (VueRemoteException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new VueRemoteException("Unable to get markup doc name", e);
        }
    }
    
    @Override
    public Property fileMarkupSave (SessionID sid, String aVueDocName,
                                DocID docID, Property aProperty,
                                byte[] markupData) throws VueRemoteException
    {
        PackageFileManager packageFileManager = getPackageFileManager(docID);
        if ( packageFileManager == null )
        {
            return null;
        }
        
        String docName= docID.getOriginalUrl();
        boolean success = false;
        try
        {
            success = packageFileManager.saveMarkup(sid, aVueDocName, docName, aProperty, markupData);
        }
        catch (Exception e)
        {
            throw new VueRemoteException("Failed to save markup into the package file: " + docName, e);
        }

        // The caller's property is echoed back on success; null signals that nothing was saved.
        return (success ? aProperty : null);
    }

    @Override
    public Property fileMarkupGetList (SessionID sid, DocID docID) throws VueRemoteException
    {
        PackageFileManager packageFileManager = getPackageFileManager(docID);
        if ( packageFileManager == null )
        {
            return ( null );
        }

        Property markupList = null;
        String docName= docID.getOriginalUrl();
        try
        {
            markupList = packageFileManager.getMarkupList(sid, docName);

            // The client needs the supported markup GUI in the list, so it is appended when the
            // manager's list lacks one.
            Property gui = markupList.getFirstChildWithName("GUI");
            if (gui == null)
            {
                //append supported markup list
                Property curChildren[] = markupList.getChildren();

                int curChildCount = (curChildren == null) ? 0 : curChildren.length;

                // Example: two existing children give a three-slot array, and the GUI entry goes
                // at index 2.
                Property children[] = new Property[curChildCount + 1];
                if (curChildren != null)
                {
                    System.arraycopy(curChildren, 0, children, 0, curChildren.length);
                }

                Property supportedMarkupList = getMarkupManager().getMarkupGUI();
                children[curChildCount] = supportedMarkupList;

                // A new Property with the same name is built because the children array cannot be
                // grown in place.
                markupList = new Property(markupList.getName(), children);

            }
        }
        catch (Exception e)
        {
            throw new VueRemoteException("Failed to get markup list for package: " + docName, e);
        }
        
        return ( markupList );
    }
    
    @Override
    public void fileDeletePropertyObject (SessionID sid, DocID docID,
                                                Property aProperty)
                                                throws VueRemoteException
    {
        PackageFileManager packageFileManager = getPackageFileManager(docID);
        if ( packageFileManager == null )
        {
            return;
        }

        String docName= docID.getOriginalUrl();
        try
        {
            packageFileManager.deletePropertyObject( sid, docID, docName, aProperty );
        }
        catch (RemoteException e)
        {
            throw new VueRemoteException("Failed to delete property from the package file: " + docName, e);
        }
    }
    
    @Override
    public MarkupPolicy getMarkupPolicy(SessionID sid, DocID docID,
                                               HashMap hashMap)
      throws VueRemoteException
    {
        PackageFileManager packageFileManager = getPackageFileManager(docID);
        if (packageFileManager == null)
        {
            return null;
        }

        MarkupPolicy mp = null;

        String docName= docID.getOriginalUrl();
        try
        {
            mp = packageFileManager.getMarkupPolicy(sid, docName, hashMap);
        }
        catch (RemoteException e)
        {
            throw new VueRemoteException("Failed to get markup policy of the package file: " + docName, e);
        }
      
        return mp;
    }

    /**
     * Looks up the stamp image inside the parent package, passing this document's URL as the part
     * path. A document without a parent returns null.
     */
    public String getIntelliStampImageFile(SessionID sid, DocID docID, Cache cache)
        throws VueRemoteException
    {
        String ret = null;
        DocID packageID = docID.getParent();
        // A parentless DocID yields no manager, so no package lookup is made for it.
        PackageFileManager packageFileManager = (packageID == null) ? null : getPackageFileManager(packageID);

        if (packageFileManager != null && packageID != null)
        {
            String packageName = packageID.getOriginalUrl();
            try
            {
                ret = packageFileManager.getIntelliStampImageFile(sid, packageName, docID.getOriginalUrl());
            }
            catch (RemoteException e)
            {
                throw new VueRemoteException("Failed to get intelli-stamp image file");
            }
        }

        return ret;
    }

    /**
     * The package DocID is given directly and vuePartPath names the part; an unfetched package
     * yields null.
     */
    @Override
    public String getIntelliStampImageFile(SessionID sid, DocID packageID, String vuePartPath, String docNum, Cache cache)
            throws VueRemoteException
    {
        String ret = null;
        PackageFileManager packageFileManager = getPackageFileManager(packageID);

        if (packageFileManager != null)
        {
            String packageName = packageID.getOriginalUrl();
            try
            {
                ret = packageFileManager.getIntelliStampImageFile(sid, packageName, vuePartPath);
            }
            catch (RemoteException e)
            {
                throw new VueRemoteException("Failed to get intelli-stamp image file");
            }
        }

        return ret;
    }
}
