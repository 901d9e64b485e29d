/*
 * Connects the viewer bean to its server-backed document model. It reads and sets page and filter
 * state, manages markups and document properties, prints pages through EMF bands, uploads local
 * files, converts documents, builds mobile packs and resolves resources that server tasks ask for.
 * Most remote calls catch VueRemoteException and pass it to retryWithAuthorization, shouldRetry or
 * notifyAndRestoreDoc, which may ask the user for credentials, reconnect and reopen the document
 * before the call is repeated. Data moving to or from the server is gzipped, and uploads and
 * stream copies share one byte buffer, synchronizing on it while they use it. Failures reach the
 * user interface as events sent through the bean, often carrying a VueErrorState whose entries
 * name the error.
 */
package com.melsanor.vuebean;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.common.Configuration;
import com.melsanor.common.OfflineFileOptions;
import com.melsanor.core.Authorization;
import com.melsanor.core.Cancelable;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.DocID;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskRequest;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.core.ViewState3D;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.VueRemoteMarkupAccessException;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.FileTypes;
import com.melsanor.job.Job;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentControl;
import com.melsanor.model.RemoteDocumentCache;
import com.melsanor.util.Crypto;
import com.melsanor.util.DocumentStreamProvider;
import com.melsanor.util.BytesProvider;
import com.melsanor.util.FileFinder;
import com.melsanor.util.FilePathResolver;
import com.melsanor.util.HighResPrint;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.MailSender;
import com.melsanor.util.MailtoBuilder;
import com.melsanor.util.PathPrefixes;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Profile;
import com.melsanor.util.TempFileUtil;
import com.melsanor.util.Util;
import com.melsanor.vueconnection.AuthorizationHandler;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueconnection.VueInputStream;
import com.melsanor.vueconnection.VueInputStreamAdapter;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Acts as a mediator between the VueBean object and the document model. 
 * Provides functionality which is common to both 2D and 3D documents.
 */
public class VueBeanController
{
	private static final int MODE_NONE = 0;
		
	private static final int MODE_FIRST = 1;
	
	private static final int MODE_SECOND = 2;

	/**
	 * Size of the shared transfer buffer: 2 * 64 * 1024 = 131072 bytes, the same size the buffered
	 * and gzip streams in this class are given.
	 */
	private static final int BUFFER_SIZE = 2 * 64 * 1024;

	/**
	 * Shared by uploadFile and copyStream. Each holds this array's monitor for the whole read and
	 * write loop, so two transfers on different threads never interleave their data in it.
	 */
	private final byte[] buffer = new byte[BUFFER_SIZE];
	
	/**
	 * Owner of this controller; the document, the server connection, the profile and event
	 * delivery are all reached through it, so it must not be null for most methods.
	 */
	private final VueBean vueBean;
	
	/**
	 * Both sub-controllers are built in the constructor with a reference back to this controller,
	 * and this class forwards 3D-only work such as default view, zoom fit and layers to the 3D
	 * one.
	 */
	private final Vue3DController controller3D;
	
	private final Vue2DController controller2D;

	/**
	 * Optional hook that resolveResource consults before and after its own local search. It stays
	 * null until setResourceLocator is called, and then only the local search runs.
	 */
	private ResourceLocator resourceLocator = null;


	/**
	 * Builds the 2D and 3D sub-controllers with this instance, so they reach the document and
	 * server only through this controller and its bean.
	 */
	public VueBeanController(VueBean vueBean)
	{
		this.vueBean = vueBean;
		this.controller3D = new Vue3DController(this);
		this.controller2D = new Vue2DController(this);
	}

	public final VueBean getVueBean()
	{
		return vueBean;
	}

	/**
	 * The bean's current document. Methods that go on to getViewModel or getCurrentPage assume it
	 * is not null; the ones that can run without a document check it first.
	 */
	private final Document2 getModel()
	{
		return getVueBean().getDocument3();
	}

	/**
	 * The page currently shown; the filter getters below check it for null before reading its
	 * filters.
	 */
	private final DocumentPage getDataModel()
	{
        return (getModel().getCurrentPage());
	}
  
    private final RemoteDocumentCache getDocState()
    {
        // Returns null instead of throwing when there is no bean or no document, so callers treat
        // a missing cache as nothing to report.
        if (getVueBean() != null && getModel() != null)
            return getModel().getDocumentCache();
        return null;
    }
	
    private final DocumentControl getViewModel()
    {
        return getModel().getDocumentControl();
    }
    
	private final ServerControl getServerControl2()
	{
		return getVueBean().getServerControl();
	}
	
	/**
	 * Hands out the same array on every call; callers synchronize on it while they use it.
	 */
	private final byte[] getBuffer()
	{
		return buffer;
	}

	
	/**
	 * Every user-interface notification in this class goes through the bean's notifyVueEvent with
	 * an entity id, an event id and a payload that is a string, a number, an exception or an error
	 * state.
	 */
	private final void notifyEvent(int entityId, int eventId, Object param)
	{
		getVueBean().notifyVueEvent(entityId, eventId, param);
	}


	
	private void notifyStatus(String status)
	{
		// Sends a status string as entity 1, event 7. checkUploadSize uses it for the too-big case
		// when no error state is supplied.
		notifyEvent(1, 7, status);
	}


    /**
     * Report an exception on the connection and try to restore it.
     * @param remoteException the caught exception.
     * @return true if the connection was successfully restored.
     */
    protected boolean restoreConnection(VueRemoteException remoteException)
    {
        // Reporting comes first so the user interface learns of the failure even when the
        // reconnect fails. A null exception skips the report and only reconnects, which
        // notifyOpenFailure relies on.
        reportRemoteException(remoteException);
        boolean success = getVueBean().getServerControl().restoreVueConnection();
        return success;

	}
	

    /**
     * Reports the exception if necessary.
     * Then it tries to reconnect to the server and restore the document.
     * @param remoteException the caught exception.
     * @return true if the connection and the document were restored.
     */
    public boolean notifyAndRestoreDoc(VueRemoteException remoteException)
    {
        // DMS exceptions are treated as handled: they are reported and true is returned without
        // reconnecting or reopening the document. shouldRetry depends on this to avoid retrying
        // them.
        if (remoteException instanceof DMSRemoteException)
        {
            reportRemoteException(remoteException);
            return true;
        }   
        
        // For other exceptions the connection is restored first. If that fails, docResored stays
        // false; if it succeeds and there is no document, true is returned without a restore.
        boolean serverRestored = restoreConnection(remoteException);

        boolean docResored = serverRestored;

        if (serverRestored && getModel() != null)
        {
            // Reopening the document may itself fail for lack of DMS credentials. Each time
            // retryWithAuthorization obtains and sets new credentials the restore is tried again,
            // and the first failure it cannot fix makes the method return false.
            for (;;)
            {
                try
                {
                    docResored = getModel().restoreDocument();
                    break;
                }
                catch (VueRemoteException ex)
                {
                    if (retryWithAuthorization(ex))
                        continue;
                    
                    return false;
                }
            }
        }
        // A failed restore is only logged here; the report of the original exception already went
        // out in restoreConnection.
        if (!docResored)
        {
            Messages.debugMsg(10, "Unable to reconnect, doc not restored");
        }
        
        return docResored;
    }
    
    /**
     * Calls retryWithAuthorization() on the exception.
     * If the above method fails it calls isSessionLost().
     * If the session is really lost it returns false and notifies the GUI.
     * Otherwise, notifyAndRestoreDoc() is called.
     * @param e exception to be resolved.
     * @return true if the error can be corrected, false otherwise.
     */
    private boolean shouldRetry(VueRemoteException e)
    {
        // The checks run in a fixed order: first credentials, then a lost session, then a
        // reconnect and document restore. The first one that decides ends the method.
        boolean should = true;
        
        if (retryWithAuthorization(e))
        {
            should = true;
        }
        else if (isSessionLost())
        {
            // When the session is lost, a DMS exception is still reported so the user sees it,
            // while other exceptions end silently with false.
            if (e instanceof DMSRemoteException)
            {
                reportRemoteException(e);
            }
            
            should = false;
        }
        else if (notifyAndRestoreDoc(e) && !(e instanceof DMSRemoteException))
        {
            // Reached only when the document was restored and the exception is not a DMS one.
            // notifyAndRestoreDoc returns true for DMS exceptions after only reporting them, so
            // those fall to the else branch and are not retried.
            should = true;
        }
        else
        {
            should = false;
        }
        
        return should;
    }

    private boolean isSessionLost()
    {
        // Asks the document control for its file state; true means the session is lost. No
        // document, or a remote failure while asking, counts as not lost, so shouldRetry goes on
        // to attempt a restore.
        boolean sessionLost = false;
        
        Document2 doc = getModel();
        
        if (doc != null && doc.getDocumentControl() != null)
        {        
            try
            {
                sessionLost = doc.getDocumentControl().getFileState();
            }
            catch (VueRemoteException ex)
            {
               sessionLost = false;
            }
        }
        return sessionLost;
    }
	

	protected void reportRemoteException(VueRemoteException remoteException)
	{
		if (remoteException != null)
		{
			// Logs at debug level 50 and sends entity 4, event 9004 with the exception itself as
			// payload; a null exception sends nothing.
			Messages.debugMsg(50, "Remote exception ", remoteException);
			notifyEvent(4, 9004, remoteException);
		}
	}

	final void notifyOpenFailure(Throwable ex, String fileName)
	{
		// An inner DMS exception wins over every other classification: it is logged and reported,
		// the connection is restored, and no open-failure event is sent.
		DMSRemoteException dmsRemoveException = 
		    DMSRemoteException.getInnerDMSRemoteException(ex);
		
		if (dmsRemoveException != null)
		{
			Messages.error("Failed to open file: " + fileName, dmsRemoveException);
		    restoreConnection(dmsRemoveException);		    
		    return;
		}
		
		String errorType = null;

		VueErrorState stack = null;
		
		if (ex instanceof VueRemoteException)
		{
			VueRemoteException vueEx = (VueRemoteException) ex;

			Messages.error("Failed to open file: " + fileName, vueEx);

			// Passing null reconnects without a second report, because reportRemoteException
			// ignores null. The message checks below then choose the error name.
			restoreConnection((VueRemoteException) null);

			// The server's message text picks the error name first. A message containing "file not
			// supported" gives FILE_NOTSUPPORTED, sent as a bare string since no error state is
			// built in these two branches.
			if (vueEx.getMessage().indexOf("file not supported") != -1)
			{
				errorType = "FILE_NOTSUPPORTED";
			}
			else if (vueEx.getMessage().indexOf("PACKAGEFILE_IS_EXPIRED") != -1)
			{
				errorType = "PACKAGEFILE_IS_EXPIRED";
			}
			else
			{
				// Otherwise the cause chain decides: URL, host and file-not-found causes give
				// FILE_NOTFOUND, and an IllegalArgumentException whose message starts with the
				// product-support text gives FILE_FORMAT_NOT_SUPPORTED, each wrapped in an error
				// state with the exception as detail.
				Throwable thrown = getRootCause( (VueRemoteException) ex);

				if (thrown instanceof MalformedURLException ||
				    thrown instanceof UnknownHostException ||
				    thrown instanceof java.io.FileNotFoundException)
				{
					errorType = "FILE_NOTFOUND";
					stack = new VueErrorState();
					stack.push(errorType);
					stack.setErrorDetail(ex);
				}
				else if (thrown instanceof IllegalArgumentException &&
						thrown.getMessage() != null &&
						thrown.getMessage().startsWith("File not supported with product"))
				{
					errorType = "FILE_FORMAT_NOT_SUPPORTED";
					stack = new VueErrorState();
					stack.push(errorType);
					stack.setErrorDetail(ex);
				}
				else
				{
					// Get the task specific message
					errorType = getServerControl2().sessionGetLastError();

					// The server's last error for the session is used as is, without an error
					// state. Only when the server has none is a state built: ERROR_SERVER if the
					// chain ended in a non-remote cause, FILE_ERROR if it ended in null.
					if (errorType == null)
					{
						stack = new VueErrorState();

						if (thrown != null)
						{

							errorType = "ERROR_SERVER";
							stack.push(errorType);
							stack.setErrorDetail(ex);
						}
						else
						{
							errorType = "FILE_ERROR";
							stack.push(errorType);
							stack.setErrorDetail(ex);
						}
					}
				}
			}
		}
		else if (ex instanceof UnsupportedFormatException)
		{
			// Local read failures are classified by exception type; a format exception is sent as
			// a bare string without an error state.
			Messages.error("Exception while reading file " + fileName, ex);

			errorType = "FILE_FORMAT_NOT_SUPPORTED";

		}
		else if (ex instanceof java.io.FileNotFoundException)
		{
			Messages.error("Exception while reading file " + fileName, ex);

			// The "Access is denied" text in the exception message separates a permission failure
			// from a missing file; both names go into an error state with the exception as detail.
			if (ex.getMessage().indexOf("Access is denied") >= 0)
				errorType = "FILE_ACCESS_DENIED";
			else
				errorType = "FILE_NOTFOUND";

			stack = new VueErrorState();
			stack.push(errorType);
			stack.setErrorDetail(ex);
		}
		else if (ex != null)
		{
			Messages.error("Exception while reading file " + fileName, ex);

			errorType = "FILE_ERROR";
			stack = new VueErrorState();
			stack.push(errorType);
			stack.setErrorDetail(ex);
		}
		else
		{
			// With no exception at all, the server's last error is the only source of the name.
			errorType = getServerControl2().sessionGetLastError();
		}

		Messages.debugMsg("Notification " + errorType);

		// A missing or blank name becomes FILE_NOTFOUND, so listeners receive a name in every
		// case.
		if (errorType == null || errorType.trim().equals(""))
		{
			errorType = "FILE_NOTFOUND";
		}

		// The payload is the error state when one was built and the bare name string otherwise;
		// listeners must handle both types for entity 4, event 9002.
		notifyEvent(4, 9002, stack == null ? (Object) errorType : stack);
	}
	

	private void notifyMarkupNotFetched(VueRemoteException ex, Property markup)
	{
		// The state holds ERROR_FILENOTFETCHED followed by the markup's document name when it can
		// be read. A failure reading the name is logged and the name is left out rather than
		// stopping the notification.
		VueErrorState errorState = new VueErrorState();
		errorState.push("ERROR_FILENOTFETCHED");

		String markupName = null;
		
		try
		{
			markupName = markup.getSinglePropertyValue("CSI_DocName");
		}
		catch (Exception e)
		{
			Messages.error("Failed to get markup name", e);
		}
		
		if (markupName != null)
		{
		    errorState.push(markupName);
		}
		
		errorState.setErrorDetail(ex);

		notifyEvent(4, 9002, errorState);
	}
	

    /* get the root cause of a VueRemoteException */
    private Throwable getRootCause(VueRemoteException ex)
    {
        // Follows getDetail through nested VueRemoteExceptions until a non-remote throwable or
        // null is reached. For example, a remote exception wrapping another remote exception
        // wrapping an UnknownHostException yields the UnknownHostException.
        Throwable cause = ex;
        while (cause instanceof VueRemoteException)
            cause = ((VueRemoteException) cause).getDetail();
        return cause;
    }
	
    
	public void setAuthorizationHandler(AuthorizationHandler arg)
	{
	    // The handler is stored on the server control, so the bean and every controller that uses
	    // that server control share it.
	    getServerControl2().setAuthorizationHandler(arg);
	}
	
	public AuthorizationHandler getAuthorizationHandler()
	{
	    return getServerControl2().getAuthorizationHandler();
	}
	
	/**
	 * Requests authorization from the user.
	 * @return Authorization information received from user, 
	 * null if authorization was unsuccessful.
	 */
	Authorization requestAuthorization(VueRemoteException ex)
	{
		// Returns null when no handler is set, when the exception holds no inner DMS exception
		// with GUI elements, or when the handler throws. Unlike retryWithAuthorization, it does
		// not pass the result to the server; callers such as updateMobilePack attach it to their
		// options themselves.
		Authorization authorization = null;
		
		AuthorizationHandler authHandler = getAuthorizationHandler();
		
		if (authHandler != null)
		{
			DMSRemoteException dmsRemoteEx = DMSRemoteException.getInnerDMSRemoteException(ex);
			
			if (dmsRemoteEx != null && dmsRemoteEx.getGuiElements() != null)
			{
				try
				{
					authorization = authHandler.authorize(dmsRemoteEx.getGuiElements());
				}
				catch (Exception ex1)
				{
					Messages.debugMsg("Failed to get authorization information", ex1);
				}
			}
		}
		
	    return authorization;
	}
	
	/**
	 * Requests authorization from the user and sets it on the server.
	 * @return true if authorization succeeded, false otherwise.
	 */
	boolean retryWithAuthorization(VueRemoteException e)
	{
	    boolean success = false;
	    
	    AuthorizationHandler authHandler = getAuthorizationHandler();
		
        if (authHandler != null)
        {
            // Only a DMS exception carrying GUI elements can be answered, because those elements
            // are what the handler shows the user.
            DMSRemoteException dmsRemoteEx = DMSRemoteException.getInnerDMSRemoteException(e);
            
            if (dmsRemoteEx != null && dmsRemoteEx.getGuiElements() != null)
            {
                try
                {		
    	            Authorization authorization = null;
    
                    authorization = authHandler.authorize(dmsRemoteEx.getGuiElements());
    					
    				// A null answer means the user supplied nothing, so success stays false and
    				// the calling loops stop retrying.
    				if (authorization == null)
    				{
                        success = false;    				
    				}
    				else
    				{			
    					// Credentials are bound to the document named by the exception, falling
    					// back to the bean's open document when the exception names none.
    					DocID docID = dmsRemoteEx.getDMSDocID();
    					
    					if (docID == null)
    					    docID = this.getVueBean().getDocID();
    					
    					this.getServerControl2().setAuthorization(docID, authorization);
                        success = true;
    				}
                }
                catch (Exception ex1)
                {
                    // A failure in the handler or in setAuthorization is only logged and leaves
                    // success false.
                    Messages.debugMsg("Failed to set authorization", ex1);
                }
            }
        }               
	    
	    return success;	    
	}
	
	byte[] requestPassword()
	{
	    byte[] pwdHash = null;
	    
        AuthorizationHandler authHandler = getAuthorizationHandler();
        
        if (authHandler != null)
        {
            // Returns whatever the handler gives, or null when no handler is set.
            pwdHash = authHandler.getPasswordFromUser();
        }
        
        return pwdHash;
	}
	

	/**
	 * Called before the document state is changed; does nothing at present.
	 */
	private void lockUpdates()
	{
	}

	
	/**
	 * Called after the document state was changed; does nothing at present.
	 */
	private void unlockUpdates()
	{
	}


	/***************************************************/
	/********************* 3D **************************/
	/***************************************************/
    
    /**
     * Get the 3D tab controller.
     * @return the 3D tab controller.
     */
	public final Vue3DController get3DController()
	{
		return controller3D;
	}
    
    /**
     * Delegates to the DocumentControl object.
     */
    public double[] get3DModelViewTransform()
    {
 
        // Returns null on 2D pages and when any throwable is raised; errors are only logged, with
        // no reconnect or restore.
        double[] transform = null;
        
        try
        {
            if (getVueBean().is3dPage())
            {
                transform  = getViewModel().get3DModelViewTransform(getVueBean().getPage());
            }
        }
        catch (Throwable e)
        {
            Messages.msg("Error while getting 3d model view transform ... ", e);
        }
        
        return transform;
    }

	/**
	 * Delegates to the DocumentControl object.
	 */
	public void set3DState(TreeModifier treeModifier)
	{
		try
		{
			// Ignored on 2D pages; failures are only logged, like the other 3D delegations here.
			if (getVueBean().is3dPage())
			{
				getViewModel().set3DState(getVueBean().getPage(), treeModifier);
			}
		}
		catch (Throwable e)
		{
			Messages.msg("Error while setting 3d state... ", e);
		}
	}

	/**
	 * Delegates to the DocumentControl object.
	 */
	public void restore3DState( int nodeIDArray[])
	{
		try
		{
			if (getVueBean().is3dPage())
			{
				getViewModel().restore3DState(getVueBean().getPage(), nodeIDArray);
			}
		}
		catch (Throwable e)
		{
			Messages.msg("Error while restoring 3d state... ", e);
		}
	}

	private FileOutputStream openOutputFile(String fileName)
	{
				
		// A null result means the file could not be opened for writing; the error is already
		// logged, so callers only need to check for null.
		FileOutputStream out = null;
	
		try
		{
			out = new FileOutputStream(fileName);

		}
		catch (IOException ex)
		{
			Messages.error("Unable to open file " + fileName + " for writing", ex);
		}

		return out;
	}

	/***************************************************/
	/************* Document Properties *****************/
	/***************************************************/

	public PAN_RESOURCEINFO[] getResourceInfoState()
	{
		try
		{
			 // Returns null when there is no cache, and also after a remote failure once a restore
			 // has been attempted.
			 RemoteDocumentCache docState = getDocState();
            
            if (docState == null)
                return null;            
                
			PAN_RESOURCEINFO[] result = docState.getResourceInfos();
			
			return result;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}

	public PAN_BLOCK[] getBlocksNames()
	{
		try
		{
		    DocumentPage page = getDataModel();
            
            // Null when no page or filters exist, so callers can tell "no blocks" from an empty
            // array.
            if (page == null || page.getFilters() == null)
                return null;
                
			PAN_BLOCK[] result = page.getFilters().getBlocks();
			
			return result;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}

	public String getDrawingInfo(String fName, PAN_CtlRange marquee)
	{
	    
		String osName = getVueBean().getProfile().getString("RunTime", "ServerOS", "Unknown");

		String res = null;

		byte[] result;
		try
		{
			// The server returns raw bytes, decoded below with the platform's default charset.
			result = getViewModel().getDrawingInfo(fName, marquee);
		}
		catch(VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
			return null;
		}

		res = "";

		// A null answer becomes an empty string, while a remote failure returns null, so callers
		// can tell the two cases apart.
		if (result != null)
			res = new String(result);

		return res;
	}

	private PAN_Format[] filterFormats(PAN_Format[] formats)
	{
		// return only the supported formats
        // (formats of type 4 are not offered for conversion)
        
		Vector vFormats = new Vector();
		int i;

		// Keeps non-null formats whose type is not 4, in their original order. For example, five
		// formats with one of type 4 give a new array of four.
		for (i = 0; i < formats.length; ++i)
		{
			PAN_Format f = formats[i];

			if (f != null && f.getType() != 4)
			   vFormats.addElement(f);		
		}
		
		int finalCount = vFormats.size();		
				
		// Comparing the counts avoids a copy: when nothing was dropped, the array passed in is
		// returned itself.
		if (finalCount < formats.length)
		{
			formats = new PAN_Format[finalCount];
			vFormats.copyInto(formats);	
		}

		return formats;
	}


	public PAN_Format[] getConvertFormats()
	{
	    // Conversion is refused with an exception, not a null, when feature option 2 is off;
	    // option 3 decides whether formats of type 4 are offered.
	    if (!getVueBean().getFeatureChecker().isOption2())
	    {
	        throw new UnsupportedFeatureException("File conversion not supported.");
	    }
	    
	    
		try
		{
            RemoteDocumentCache docState = getDocState();
            
            if (docState == null)
                return null;
                
			PAN_Format[] formats = docState.getFormats();
			
			if (!getVueBean().getFeatureChecker().isOption3())
			{
			    formats = filterFormats(formats);
			}
			
			return formats;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}

	public PAN_VIEW[] getViewNames()
	{
		try
		{
		    DocumentPage page = getDataModel();
            
            if (page == null || page.getFilters() == null)
                return null;
                
			PAN_VIEW[] views = page.getFilters().getViews();
			return views;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}


	/***************************************************/
	/*******************  Search  **********************/
	/***************************************************/

	public PAN_CtlSearchInfo search(PAN_CtlSearchInfo searchInfo)
	{
		PAN_CtlSearchInfo searchinfo = null;
		try
		{
			// Returns null after a remote failure, once a restore has been attempted.
			searchinfo = getViewModel().search(searchInfo);
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}

		return searchinfo;

	}

	public String[] getStrings()
	{
		String[] pdata = null;
		Object aux = null;
		try
		{
			// Same pattern as search: a remote failure yields null after a restore attempt.
			pdata = getViewModel().getStrings();
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}
		return pdata;

	}


	/***************************************************/
	/*************** Print Meta-files ******************/
	/***************************************************/

    public boolean printHighRes(RenderOptions renderOptions)
    {
        // Returns false without printing; the banded path is printHighResPages.
        return false;
    }

	/**
	 * Prints the page through a high resolution EMF, in bands when needed.
	 */
	boolean printHighResPages(Graphics graphics, RenderOptions renderOptions)
	{
	    // Returns false, printing nothing, when there is no document or when the file is not a
	    // coordinate file type.
	    if (getModel() == null)
	        return false;
	            
	    // only coordinate file types are printed through a metafile

		if (!getVueBean().isCoordinateFileType())
			return false;


		Messages.msg("printHighRes");

		// The server is asked for EMF output, which printBand either hands to HighResPrint or
		// plays onto the graphics itself.
		renderOptions.setFormat("EMF");


		// The vertical printer resolution is used as the DPI; zero or a negative value falls back
		// to 150.
		int dpi = renderOptions.getPrintInfo().printerResY;
		
		if (dpi <= 0)
		{
			Messages.debugMsg("Illegal DPI value: " + dpi + ", using default: 150");
			dpi = 150;
		}
		
		PAN_CtlRange destinationRange = renderOptions.getDestination();
		PAN_CtlRange sourceRange = renderOptions.getSource();
		
		Rectangle rect = renderOptions.getPrintInfo().printerPageSize;

		long[] times = new long[3];

		int maxMemorySize = 119;

		// Page area in square inches. For example, 5100 x 6600 dots at 600 dpi is 8.5 x 11 = 93.5,
		// below 119, so it prints as one band; a 34 x 22 inch page (748) asks the server whether
		// printing uses DIB.
		double inchNum = (double) rect.width / dpi * ((double) rect.height / dpi);

		boolean printToMemory = false;

		if (inchNum > maxMemorySize)
		{
		    try
		    {
		        // If the query fails, printToMemory stays false and the page prints as a single
		        // band.
		        printToMemory = getViewModel().isPrintingUsesDIB();
		    }
		    catch (VueRemoteException ex)
		    {
		        Messages.error("Failed to retrieve printing property", ex);
		    }		    
		}

		// if the printer DPI is above the maximum then scale down
		int origDPI = dpi; 
 
		int maxPrinterDPI = 
		    getVueBean().getProfile().getInteger("Options", "MaxPrinterDPI", 600);
				
		if (maxPrinterDPI <= 0)
		{
			Messages.debugMsg("Illegal MaxPrinterDPI value: " + maxPrinterDPI + ", using default: 600");
			maxPrinterDPI = 600;
		}
		
		// For example, 1200 dpi with a maximum of 600 gives a scale of 2.0: the destination, the
		// printer resolution and the page rectangle are halved so the server renders at 600 dpi,
		// and printBand multiplies them back. At or below the maximum the scale stays 1.
		double printScale = ((double) origDPI) / maxPrinterDPI;
		
		if (printScale > 1.0)
		{
		    destinationRange.min.x = Math.rint(destinationRange.min.x / printScale);
		    destinationRange.min.y = Math.rint(destinationRange.min.y / printScale);
		    destinationRange.max.x = Math.rint(destinationRange.max.x / printScale);
		    destinationRange.max.y = Math.rint(destinationRange.max.y / printScale);
		    
		    renderOptions.setDestination(destinationRange);
		    renderOptions.getPrintInfo().printScale = printScale;
		    
		    renderOptions.getPrintInfo().printerResX /= printScale;
		    renderOptions.getPrintInfo().printerResY /= printScale;
		    		    
	        // The rectangle is scaled by its corners rather than its width and height, so rounded
	        // edges stay consistent. For example, x = 3 and width 9 at scale 2 give corners 2 and
	        // 6, so the width becomes 4.
	        int scaledX = (int) Math.rint(rect.x / printScale);
		    int scaledY = (int) Math.rint(rect.y / printScale);
		    int scaledXr = (int) Math.rint((rect.x + rect.width) / printScale);
		    int scaledYr = (int) Math.rint((rect.y + rect.height) / printScale);

		    renderOptions.getPrintInfo().printerPageSize =  new Rectangle(scaledX, scaledY, scaledXr - scaledX, scaledYr - scaledY);		    		    
	
		    // For file types other than 4, the source range is reshaped to the scaled
		    // destination's aspect ratio so the picture is not stretched.
		    if (getVueBean().getFileType() != 4)
		    {
		        double pageRatio = destinationRange.getWidth() / destinationRange.getHeight();	
    				    
		        sourceRange.setRatio(pageRatio);
		        renderOptions.setSource(sourceRange);
		    }	    
		    
		}
		else
		{
            renderOptions.getPrintInfo().printScale = 1;            
		}
		
		if (!printToMemory)
		{
            // Without banding, the whole page goes through one printBand call, which may print an
            // existing data file instead of rendering again.
            return printBand(graphics, renderOptions, times, false);
		}
		
		// split the output into bands
		double printBandSize = getVueBean().getProfile().getDouble("Options", "PrintBandSize", 5.0);
		
		// The PrintBandSize profile value, default 5.0, is counted in units of 1024 * 1024
		// destination units. For example, 5.0 gives 5,242,880; with a destination 5000 wide the
		// band height is ceil(1048.576) = 1049, capped at the page height.
		double maxImageSize = 1024 * 1024 * printBandSize;        
        double bandHeight = Math.min(Math.ceil(maxImageSize / destinationRange.getWidth())      
                ,destinationRange.getHeight());
        // The band takes the same fraction of the source height: 1049 of 7000 destination units
        // over a 700-unit source gives 104.9. For file type 2 it is negated, so the bands advance
        // the other way in source coordinates.
        double bandHeightOrig =  bandHeight / destinationRange.getHeight() * sourceRange.getHeight();
        if (getVueBean().getFileType() == 2)
        {
            bandHeightOrig = -bandHeightOrig;
        }
		
		// For example, a destination 7000 high with bands of 1049 needs ceil(6.67) = 7 bands, and
		// the seventh spans 6294 to 7343.
		int totalBandCount = (int) Math.ceil((destinationRange.getHeight() / bandHeight));
		
		// rd is a copy, so the per-band flags and ranges never overwrite the caller's options.
		// bandOrigRange and bandDestRange start at the top band and are moved down after each
		// print.
		RenderOptions rd = new RenderOptions(renderOptions);
		PAN_CtlRange bandOrigRange = new PAN_CtlRange(sourceRange);
		PAN_CtlRange bandDestRange = new PAN_CtlRange(destinationRange);
		bandOrigRange.max.y = bandOrigRange.min.y + bandHeightOrig;
		bandDestRange.max.y = bandDestRange.min.y + bandHeight;
		
		boolean supportsCancelable = renderOptions.getCancelable() != null;
		
		boolean result = true;
		long ts = System.currentTimeMillis();
		for (int i = 0; i < totalBandCount; i++)
		{
			// Cancellation is checked before each band; a cancel stops the remaining bands and the
			// method returns false.
			if (supportsCancelable && 
					renderOptions.getCancelable() != null && 
					renderOptions.getCancelable().isCanceled())
            {
                result = false;
                break;
            }		
					
			// Marks the first and the last band of the page in the band's print info.
			rd.getPrintInfo().startPage = i == 0;
			rd.getPrintInfo().endPage = (i == totalBandCount - 1);						
			rd.setSource(bandOrigRange);
			rd.setDestination(bandDestRange);
		    
			// Passing true forces a fresh server render for every band and deletes that band's
			// data file after printing.
			boolean success = printBand(graphics, rd, times, true);	
		    
			if (!success)
			{
			    result = false;
			    break;
			}
		    
			bandOrigRange.offsetY(bandHeightOrig);			
			bandDestRange.offsetY(bandHeight);
			
			if (bandDestRange.max.y >= destinationRange.max.y)
			{
			}
			
			if ((i + 1) % 10 == 0 || (i + 1) == totalBandCount)
			{
				Messages.debugMsg("Printed " + (i + 1) + " bands out of " + totalBandCount);
			}
		}
		
		// Averages of the three time slots printBand accumulates, per band: generation, transfer
		// and rendering.
		Messages.debugMsg("Average band print times[generation: " +
				times[0] / totalBandCount + 
				", transfer: " + times[1] / totalBandCount +
				", rendering: " + times[2] / totalBandCount + "]");
		
		Messages.debugMsg("Total print time: " + (System.currentTimeMillis() - ts));
        
        
		return result;
	}

	/**
	 * Renders one band as EMF and prints it.
	 */
	private boolean printBand(Graphics graphics, RenderOptions renderOptions, long[] times, boolean useTempFile)
	{
		String tempFile = null;
		try
		{
		    Cancelable cancelable = renderOptions.getCancelable();
		    
            // On 2D pages, the source is replaced by the bounding box of the destination mapped
            // back through the inverse view transform, so a rotated or flipped view still asks for
            // all the model area that falls into this band.
            if (!getVueBean().is3dPage())
            {
                Transform2D transfor2D = ViewTransform.computeTransform(renderOptions);
                
                Transform2D inverse = new Transform2D();
                transfor2D.inverse(inverse);
                
                PAN_CtlPolygon poly = TransformUtil.transformRangeToPolygon(inverse, renderOptions.getDestination(), (PAN_CtlPolygon) null);
                PAN_CtlRange newSource = new PAN_CtlRange(poly.getBounds(null));
                renderOptions.setSource(newSource);            
            }
            
		    
			// A sorted copy puts min below max in both axes before the range is sent to the
			// server.
			PAN_CtlRange range = new PAN_CtlRange(renderOptions.getSource());
		    range.sortpoints();
		    renderOptions.setSource(range);
			
		    if (cancelable != null && cancelable.isCanceled())
		        return false;

			long ts = System.currentTimeMillis();

			boolean useFile = true;  // false when the data is kept in memory
						
			String dataFile = renderOptions.getPrintInfo().fileName;			
	        OutputStream out = null;
			
			File f = dataFile != null ? new File(dataFile) : null;

			// The server renders when there is no data file name, when the named file is missing
			// or empty (length 0), or while banding; otherwise an existing data file is printed as
			// is.
			if (f == null || f.length() <= 0 || useTempFile)
			{
                Object rendered = getViewModel().renderObject(renderOptions);  

				times[0] += System.currentTimeMillis() - ts;

				ts = System.currentTimeMillis();
				
				if (cancelable != null && cancelable.isCanceled())
                    return false;
				
				// With a local server the transfer step is skipped and useFile stays true, so the
				// data file name is used directly for printing.
				if (!PathUtil.isLocalServer())
				{

					// A non-blank data file name receives the decompressed EMF and is remembered
					// as tempFile for deletion; otherwise the EMF is kept in memory and useFile
					// turns false.
					if (dataFile != null && dataFile.trim().length() >= 1)
					{
						out = openOutputFile(dataFile);

						tempFile = dataFile;
					}
					else
					{
						out = new ByteArrayOutputStream();

						useFile = false;
					}

					boolean transferSuccess = false;

					// The server result is gzipped, either as a byte array or as a remote stream;
					// copyStream decompresses both because zip is true.
					if (rendered instanceof byte[])
					{

						byte[] data = (byte[]) rendered;

						Messages.msg("emf compressed data size: " + data.length);

						transferSuccess = copyBytes(data, out, true, cancelable);
					}
                    else if (rendered instanceof VueInputStream)
					{
						transferSuccess = 
						    copyVueStream((VueInputStream) rendered, out, true, cancelable);
						
						if (dataFile != null)
						{
							Messages.debugMsg("emf data file: " + dataFile);
						}
						else if (out instanceof ByteArrayOutputStream)
						{
							Messages.debugMsg("emf uncompressed data size: " + ((ByteArrayOutputStream)out).size());
						}
					}
					else
					{
					    // An unrecognized result leaves transferSuccess false, so the band fails
					    // once the output is closed.
					    Messages.error("Can not recognize the file rendering result.");
					}

					out.flush();
					out.close();

					// transferSuccess is also false when the copy was canceled part way.
					if (!transferSuccess)
					    return false;					
				}
								
                if (cancelable != null && cancelable.isCanceled())
                    return false;

				times[1] += System.currentTimeMillis() - ts;
			}

			ts = System.currentTimeMillis();			
			double printScale = renderOptions.getPrintInfo().printScale;			
			
			if (useFile)
			{			
		        PAN_CtlRange dest = renderOptions.getDestination();
		        
		        // Scaling is undone for the output device: a destination of 0 to 2550 at scale 2
		        // becomes 0 to 5100 again.
		        if (printScale > 1.0d)
		        {
		            // reestablish the original scale for client printing
		            dest.min.x = Math.rint(dest.min.x * printScale);
		            dest.min.y = Math.rint(dest.min.y * printScale);
		            dest.max.x = Math.rint(dest.max.x * printScale);
		            dest.max.y = Math.rint(dest.max.y * printScale);
		        }
		        
                if (!renderOptions.isEmfClientPrinting())
                {
                    // HighResPrint gets a copy of the print info with resolution and page size
                    // scaled back up and printScale reset to 1, so the caller's print info keeps
                    // its scaled values for the next band.
                    PrintInfo printInfo = new PrintInfo(renderOptions.getPrintInfo());
                    
                    if (printScale != 1.0d)
                    {              
                        // scale the dc to the printer resolution
                        printInfo.printScale = 1.0d;
                        
                        printInfo.printerResX = (int) Math.rint(printInfo.printerResX * printScale);
                        printInfo.printerResY = (int) Math.rint(printInfo.printerResY * printScale);
                        
                        int scaledX = (int) Math.rint(printInfo.printerPageSize.x * printScale);
                        int scaledY = (int) Math.rint(printInfo.printerPageSize.y * printScale);
                        int scaledXr = (int) Math.rint((printInfo.printerPageSize.x + printInfo.printerPageSize.width) * printScale);
                        int scaledYr = (int) Math.rint((printInfo.printerPageSize.y + printInfo.printerPageSize.height) * printScale);
                        printInfo.printerPageSize =  new Rectangle(scaledX, scaledY, scaledXr - scaledX, scaledYr - scaledY);                        
                    }
                    
                    HighResPrint.print(dataFile, dest.toRectangle(), printInfo);
                }
                else
                {
                    // For client printing, the EMF file is played through a metafile onto a
                    // Graphics2D wrapper of the given graphics, inside dest. An interrupted play
                    // is only logged and the band still counts as printed.
                    Metafile meta = MetaFactory.createMetafile(1);
                    InputStream in = new BufferedInputStream(new FileInputStream(dataFile), 2 * 64 * 1024);
                    meta.setInputStream(in, 0);
                    
                    CGraphics2D graphics2D = Graphics2DFactory.createGraphics2D(graphics);
                    
                    try
                    {
                        meta.play(graphics2D, dest, createPlayOptions());
                    }
                    catch (InterruptedException e)
                    {
                        Messages.debugMsg("EMF play has been interrupted", e);
                    }
                    finally
                    {
                        // The file stream is closed whether the play completes, is interrupted or
                        // throws.
                        in.close();
                    }
                }				
				
				times[2] += System.currentTimeMillis() - ts;
			}
			else
			{
				// In-memory path: the page rectangle is sized back up by printScale, and
				// HighResPrint gets the raw printer data together with the EMF bytes.
				Rectangle rect =  new Rectangle(renderOptions.getPrintInfo().printerPageSize);
				
				if (printScale != 1.0d)
                {
				    rect.width = (int) Math.rint(rect.width * printScale);
				    rect.height = (int) Math.rint(rect.height * printScale);
                }
				
                if (!renderOptions.isEmfClientPrinting())
                {
                    HighResPrint.print(renderOptions.getPrintInfo().printerData, 
                        ((ByteArrayOutputStream) out).toByteArray(), rect);
                }
                else
                {
                    // Client printing from memory rescales dest the same way as the file path
                    // does, then plays the bytes.
                    PAN_CtlRange dest = renderOptions.getDestination();
                    if (printScale > 1.0d)
                    {
                        dest.min.x = Math.rint(dest.min.x * printScale);
                        dest.min.y = Math.rint(dest.min.y * printScale);
                        dest.max.x = Math.rint(dest.max.x * printScale);
                        dest.max.y = Math.rint(dest.max.y * printScale);
                    }
                    
                    Metafile meta = MetaFactory.createMetafile(1);
                    meta.setFile(((ByteArrayOutputStream) out).toByteArray(), 0);
                    
                    CGraphics2D graphics2D = Graphics2DFactory.createGraphics2D(graphics);
                    
                    try
                    {
                        meta.play(graphics2D, dest, createPlayOptions());
                    }
                    catch (InterruptedException e)
                    {
                        Messages.debugMsg("EMF play has been interrupted", e);
                    }
                }
			}

		}
		catch (IOException e1)
		{
            // Any IOException fails the band without a message; the caller stops banding and
            // returns false.
            return false;
		}
		catch (OutOfMemoryError e)
		{
			Messages.msg("Out of memory. Cannot print file.", e);
			return false;
		}
		finally
		{
			// Deletes the data file only when banding and when this call wrote it, so a data file
			// that was only printed as given stays in place.
			if (useTempFile && tempFile != null)
			{
				File f = new File(tempFile);

				f.delete();

				tempFile = null;
			}
		}

		return true;
	}
	
	private PlayOptions createPlayOptions()
	{
	    PlayOptions options = new PlayOptions();
        // Resources the metafile needs are fetched through the current page's loader, without
        // waiting for them to load.
        options.setLoader(getDataModel().getLoader());
        options.setLoadSync(false);
        return options;
	}
	
	
	/***************************************************/
	/********************  Upload  *********************/
	/***************************************************/
	
	/**
	 * Upload a local file.
	 * 
	 * @return file name on server or null if failure
	 */
	String resolveLocalFile(String path)
	{
	    // Errors are collected in a state and reported as one upload-failure event when no server
	    // name comes back.
	    VueErrorState outErrState = new VueErrorState();
		String result = resolveLocalFileWithState(path, outErrState);
				 
		if (result == null)
		    this.reportUploadFailure(outErrState);
		
		return result;
	}
	
    String resolveLocalFileWithState(String path, VueErrorState outErrState)
    {
        return resolveUploadPath(path, null, outErrState);
    }
    
    public boolean localFileExists(String path)
    {  
        // True only for local paths whose file exists; nothing is uploaded and no error is
        // reported.
        return PathUtil.isLocalPath(path) && resolveAndUpload(path, null, false, null, false) != null;
    }
    
    String resolveUploadPath(String path, String assocFile, VueErrorState outErrState)
    {   
        CollaborationBean collab = getVueBean().getCollaborationBean();
        
        if (collab != null)
        {
            // When the collaboration session already has this file loaded, the path is returned
            // unchanged and no upload happens.
            CollaborationSessionInfo collabInfo = collab.getSessionInfo();
            
            if (collabInfo != null && collabInfo.isFileLoaded(new DocID(path)))
            {
                return path;
            }
        }
        
        return resolveAndUpload(path, assocFile, true, outErrState, true);
    }
     
	private String resolveAndUpload(String path, String assocFile,  boolean performUpload, VueErrorState outErrState, boolean propagateErr)
	{		
	    // A path that cannot be turned into a local path yields null at once.
	    path = PathUtil.toLocalPath(path);
	    
	    if (path == null)
	        return null;
	        
	    
	    String mobilePackPath = null;
	    String pathToLoad = path;
	    // For package and archive paths the prefix is stripped for checking and uploading, while
	    // the prefixed form is kept to report back to the caller.
	    if (PathPrefixes.isPackagePath(path))
	    {
            mobilePackPath = path;
            pathToLoad = PathPrefixes.stripPackagePrefix(path);
	    }
	    else if (PathPrefixes.isArchivePath(path))
	    {
	        mobilePackPath = path;
	        pathToLoad = PathPrefixes.stripArchivePrefix(path);
	    }
	    
	    
		File f = new File(pathToLoad);

		try
		{
			if (!f.exists())
			{
				Messages.error("Could not open " + pathToLoad + " for upload.");

				// For a missing file with propagateErr, two names go onto the error state, or a
				// FILE_NOTFOUND event is sent when no state was given; without propagateErr the
				// failure is only logged.
				if (propagateErr)
				{
    				if (outErrState != null)
    				{
    					outErrState.push("FILE_NOTFOUND");
    					outErrState.push("LOCAL_FILE_NOT_EXIST");
    			    }
    				else
    				{
    				    notifyEvent(4, 9002, "FILE_NOTFOUND");
    				}
			    }

				return null;
			}
		}
		catch (SecurityException ex)
		{
		    // FILE_ACCESS_DENIED is recorded only when both a state and propagation were
		    // requested.
		    if (outErrState != null && propagateErr)
		    {
		        outErrState.push("FILE_ACCESS_DENIED");
		    }
			Messages.error("Security exception : " + pathToLoad, ex);
			return null;
		}

		// Without performUpload this is only an existence check, and the stripped local path is
		// returned.
		if (!performUpload)
		{
		    return pathToLoad;
		}
		
		Messages.msg("Uploading " + pathToLoad);
		
		String result = null;
		
		try
		{
			// Makes at most two upload attempts; a remote failure reports it and reconnects before
			// the second. After two failures, or on any other throwable, the result is null.
			for (int i = 0; i < 2; i ++)
			{
        		try
        		{
        		    result = uploadFile(f, pathToLoad, assocFile, outErrState);
					
				    // report the original path with its prefix
				    if (result != null && mobilePackPath != null)
				    {
				        // A successful upload of a package or archive reports the original
				        // prefixed path in URL form rather than the server name.
				        result = PathUtil.toLocalUrl(mobilePackPath);
				    }
        			
        		    return result;
        		}
        		catch(VueRemoteException ex)
        		{
        			restoreConnection(ex);
        		}
			}
			
			
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	
	private String uploadFile(File f, String fileName, String assocFileName, VueErrorState outErrState) throws VueRemoteException
	{
	    if (f == null)
	        return null;
	        
		// The server name is the local path in URL form. The file info carries the modification
		// date and size, and the associated file name, when given, goes in as the description.
		String serverFileName = PathUtil.toLocalUrl(fileName);
	    
		PAN_CtlFileInfo fileinfo = new PAN_CtlFileInfo();
		fileinfo.setFileName(serverFileName);		
		fileinfo.setDate(f.lastModified());

		long fileLength = f.length();
		fileinfo.setFileSize((int)fileLength);
		
		if (assocFileName != null)
		    fileinfo.setDescription(assocFileName);
		
		// check if the file is on the server already
		int checkSize = checkUploadSize(fileinfo, outErrState);
		
		// checkUploadSize returns 2 for too big (null here), 0 when the server already holds the
		// file (its name is returned without sending data) and 1 to go on and send.
		if (checkSize == 2)
		{
		    Messages.error("File is too big to be uploaded.");
		    return null;
		}
		else if (checkSize == 0)
			return serverFileName;
		
		OutputStream out = getServerControl2().sessionGetServerOutputStream(fileinfo);
		
		// No output stream from the server means nothing can be sent, so null is returned.
		if (out == null)
			return null;

		FileInputStream in = null;
		
		try
		{
			in = new FileInputStream(fileName);
		}
		catch (FileNotFoundException ex)
		{
		    if (outErrState != null)
		        outErrState.push("FILE_NOTFOUND");
			return null;
		}

	    // setState tells whether progress is being reported. When it is, the finally block
	    // restores the state and sends 100 percent even after a failure.
	    boolean isNotify = getVueBean().setState("STATE_UPLOADING", "CLIENT_IDLE");

		try
		{

		    byte[] byteBuff = getBuffer();
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			GZIPOutputStream zipOut = new GZIPOutputStream(byteOut);

			int k;
			int progress_upload = 0;
			// The shared buffer is held for the whole loop, so a stream copy on another thread
			// waits until the upload ends.
			synchronized (byteBuff)
			{
	            while ((k = in.read(byteBuff)) != -1)
	            {
	                // Each chunk read, up to 131072 bytes, goes into its own gzip stream that is
	                // finished and written out, so the server receives one gzip member per read. A
	                // new GZIPOutputStream is needed because a finished one accepts no more data.
	                zipOut.write(byteBuff, 0, k);
	                zipOut.finish();
	                byteOut.flush();
	                byteOut.writeTo(out);
	                byteOut.reset();
	                zipOut = new GZIPOutputStream(byteOut);
	                progress_upload += k;
	                // send progress notification events
	                Messages.debugMsg(10, "sent = " + progress_upload + " of " + fileLength);
	                if (isNotify)
	                {
	                	// For example, 262144 bytes sent of 1048576 gives a progress of 25, sent
	                	// as entity 1, event 9.
	                	int progress = (int) Math.round(100 * (double)progress_upload / fileLength);
	                	notifyEvent(1, 9, new Integer(progress));
	                }
	            }
            }

			in.close();
			zipOut.close();
			byteOut.close();
			out.close();

			Messages.debugMsg("Upload to server finished");
		}
		catch (IOException e)
		{
            Messages.debugMsg("Failed uploading the file ", e);
            // An I/O failure part way returns null, so the caller treats the upload as failed.
            serverFileName = null;
		}
		finally
		{
            if (isNotify)
            {
                getVueBean().setState("CLIENT_IDLE", "STATE_UPLOADING");
                notifyEvent(1, 9, new Integer(100));
            }
		}

		return serverFileName;
	}	
	
	private int checkUploadSize(PAN_CtlFileInfo f, VueErrorState outErrState) throws VueRemoteException
	{
	
		long lastModifiedDate = f.getDate();
	
		// -1 means too big
        PAN_CtlFileInfo cachedFileProps = getServerControl2().sessionGetFileCacheInfo(f);
        
		// No cache entry on the server means the file must be sent, code 1.
		if (cachedFileProps == null)
			return 1;

		long remDate = cachedFileProps.getDate();

		// A cached date of -1 gives code 2, with TOO_BIG_FOR_UPLOAD pushed onto the state or, when
		// there is none, sent as a status.
		if (remDate == -1)
		{
		    if (outErrState != null)
		        outErrState.push("TOO_BIG_FOR_UPLOAD");
		    else
		        notifyStatus("TOO_BIG_FOR_UPLOAD");
		        
			return 2;
		}

		Messages.debugMsg(10, "Last modified dates : cached = " + remDate + ", local = " + lastModifiedDate);

		// Any other cache entry gives code 0 and the server copy is used; the dates are only
		// logged, not compared.
		return 0;
	}	
	
	public Property getMarkupProperty(boolean isDynamic, boolean isPartial)
	{
		for (;;)
		{
    		try
    		{
    		    // Returns null when there is no cache, or once shouldRetry declines to try again.
    		    RemoteDocumentCache docState = getDocState();
                
                if (docState == null)
                    return null;
	
    			Property list = docState.getMarkupList(isDynamic, isPartial);
    			
    			return list;
    		}
    		catch (VueRemoteException e)
    		{
    		    if (!shouldRetry(e))
    		        break;
    		}			
		}
		
		return null;
	}

	public Property getMarkupPropertyFromDMS(boolean isDynamic)
	{
        for (;;)
        {
    		try
    		{
    		    // Only credential failures are retried here; any other failure triggers a restore
    		    // and the method returns null.
    		    return getViewModel().getMarkupListFromDMS(new Boolean(isDynamic));
    		}
    		catch (VueRemoteException e)
    		{
                if (retryWithAuthorization(e))
                {
                    continue;
                }
                
                notifyAndRestoreDoc(e);
    		    break;
    		}
        }
        
		return null;
	}	
	
	public InputStream readMarkup(Property markupProp)
	{
		if (markupProp == null)
			return null;

		for (;;)
		{

			try
			{
				// The server normally returns gzipped bytes. The GZIPInputStream constructor reads
				// the header at once, so non-gzip data fails there and the raw bytes are returned
				// instead.
				byte[] data = getViewModel().openMarkup(markupProp);

				if (data == null)
					return null;

				try
				{
					InputStream ungzipped = new GZIPInputStream(new ByteArrayInputStream(data));

					return ungzipped;
				}
				// Do not stack IOExceptions.
				catch (IOException e1)
				{
				}

				// Return file data anyway
				return new ByteArrayInputStream(data);
			}
			catch (VueRemoteException e)
			{
		        // A markup access failure asks the handler for markup credentials, binds them to
		        // the markup's document and retries. A null answer, or a failure setting them,
		        // returns null.
		        if (e instanceof VueRemoteMarkupAccessException)
		        {
		        	AuthorizationHandler authHandler = getAuthorizationHandler();
		        	Authorization authResult = authHandler.authorize(e);
		        	
		        	if (authResult != null)
		        	{
				        try
				        {
				        	DocID docID = ((VueRemoteMarkupAccessException)e).getMarkupDocID();
	
				            getServerControl2().setMarkupAuthorization(docID, authResult);
	
				            continue;
				        }
				        catch (Exception ex)
				        {
				        }
		        	}
		            return null;
		        }		
		        else if (retryWithAuthorization(e))
		        {
		            continue;            
		        }
                else
                {
                    notifyMarkupNotFetched(e, markupProp);
                }
		        
		        // A lost session ends the read, reporting DMS exceptions; otherwise non-DMS
		        // exceptions are retried after the document is restored.
		        if (isSessionLost())
		        {
		            if (e instanceof DMSRemoteException)                            
		            {
		                reportRemoteException(e);
		            }		            
		            
		            return null;
		        }
		        
		        if (notifyAndRestoreDoc(e) && !(e instanceof DMSRemoteException))
		            continue;
		        else
	            {
					return null;
	            }
			}
		}
	}

	public Property writeMarkup(Property newItem, ByteArrayOutputStream buff, boolean add)
	{
	    DocID docID = this.getVueBean().getDocID();
		
	    // Adding to a package file requires the local package to exist and be writable; otherwise
	    // null is returned without contacting the server.
	    if (add && docID.isPackageFile())
	    {
	        if (!isWriteableLocalFile(docID.getOriginalUrl()))
	            return null;
	    }
	    
		// The cached markup list is cleared before saving, so the next getMarkupProperty fetches
		// the changed list.
		getDocState().clearMarkupList();
        
        int retryCount = 0;
		
        for (;;)
		{
            try
            {
                ByteArrayOutputStream compressed;
                try
                {
                    // The content is compressed anew on each attempt from buff, which is left
                    // unchanged, so a retry sends the same data.
                    compressed = new ByteArrayOutputStream();
                    
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(compressed);
                    buff.writeTo(gzipOutputStream);
                    gzipOutputStream.flush();
                    gzipOutputStream.close();
                } 
                catch (IOException ex)
                {
                    return null;
                }
                
                byte[] rawBuff = compressed.toByteArray();
                
                Property propertyList = getViewModel().saveMarkup(newItem, rawBuff, add);
                
                // Update markup index
                CollaborationBean collabBean = 
                    getVueBean().getCollaborationBean();
                // During a collaboration session the saved markup's name is passed to the
                // collaboration bean; a failure reading the name is only logged.
                if (collabBean != null && collabBean.isInSession())
                {
                    try
                    {                    
                        String markupName = newItem.getSinglePropertyValue("CSI_DocName");
                        collabBean.markupSaved(markupName);
                    }
                    catch (Exception e)
                    {
                        Messages.debugMsg(10, "Invalid property returned by markup save");
                    }
                }
                
                docID = this.getVueBean().getDocID();
                // After adding to a package file, the local copy is downloaded again and the
                // markup policy re-read, so the local package matches what the server saved.
                if (propertyList != null && docID.isPackageFile() && add)
                {
                    downloadPackageFile(docID.getOriginalUrl());
                    
                    // check the markup capabilities of the new package file
                    getMarkupPolicy(true);
                }
                
                return propertyList; 
            } 
            catch (VueRemoteException e)
            {
                if (shouldRetry(e))
                    continue;
                else
                    return null;               
            } 
			catch (IOException ex)
			{
				// An I/O failure in that refresh download returns null even though the server call
				// already returned.
				Messages.error("Unable to save markup", ex);
				return null;
			}
		}
	}
	
	private void downloadPackageFile(String docId) throws VueRemoteException, IOException
	{
	    // Acts only for a local path when the server is not local; otherwise it does nothing.
	    if (PathUtil.isLocalPath(docId) && !PathUtil.isLocalServer())
	    {
	        String fileName = PathUtil.toLocalPath(docId);
            
            VueInputStream vueStream = getViewModel().getPackageFile();
            if (vueStream != null)
            {
            	long remoteFileTimeStamp = vueStream.getLastModified();
            	
            	// The server stream is gzipped and is decompressed as it is written over the local
            	// package.
            	FileOutputStream out = openOutputFile(fileName);
                copyVueStream(vueStream, out, true, null);
                out.close();
                
                // Set the last modified value of the downloaded (real) file to sync with the server side file
                File localFile = new File(fileName);
                localFile.setLastModified(remoteFileTimeStamp);
            }
	    }
	}

	public MarkupPolicy getMarkupPolicy(boolean add)
	{
		for (;;)
		{
    		try
    		{
    		    RemoteDocumentCache docState = getDocState();
                
                if (docState == null)
                    return null;
	
    			// The policy is asked for the current user of the server control.
    			MarkupPolicy result = docState.getMarkupPolicy(add, getServerControl2().getUser());
    			
    			return result;
    		}
    		catch (VueRemoteException e)
    		{
    		    if (!shouldRetry(e))
    		        break;
    		}			
		}
		
		return null;
	}
	
	
	
	public void deleteTempMarkups(Property[] deletedMarkups)
	{
		for (;;)
		{
			try
			{
				// Failures are retried while shouldRetry allows; otherwise they are only logged.
				getViewModel().deleteTempMarkups(deletedMarkups);				
				return;
			}
			catch (VueRemoteException e)
			{
	            if (shouldRetry(e))
	                continue;
									
				Messages.error("Delete temp files exception", e);
				return;
			}
		}
	}
	

	
	
	public boolean deleteMarkup(Property markupProp)
	{
	    DocID docID = this.getVueBean().getDocID();
		
	    // Deleting from a package file requires the local package to be writable; otherwise false
	    // is returned without contacting the server.
	    if (docID.isPackageFile())
	    {
	        if (!isWriteableLocalFile(docID.getOriginalUrl()))
	            return false;
	    }
	    
		// The cached markup list is cleared first so the deleted markup disappears from the next
		// listing.
		getDocState().clearMarkupList();

		for (;;)
		{
			try
			{
				getViewModel().deletePropertyObject(markupProp);
				
				docID = this.getVueBean().getDocID();
				
				// A package file is downloaded again after the delete and the policy re-read, like
				// writeMarkup does after an add.
				if (docID.isPackageFile())
			    {
				    downloadPackageFile(docID.getOriginalUrl());
					// check the markup capabilities of the new package file
					getMarkupPolicy(true);
			    }				
				
				return true;
			}
			catch (VueRemoteException e)
			{
		        // Same markup-credential handling as readMarkup; other failures go through
		        // shouldRetry.
		        if (e instanceof VueRemoteMarkupAccessException)
		        {
		        	AuthorizationHandler authHandler = getAuthorizationHandler();
		        	Authorization authResult = authHandler.authorize(e);
		        	
		        	if (authResult != null)
		        	{
				        try
				        {
				        	DocID markupDocID = ((VueRemoteMarkupAccessException)e).getMarkupDocID();
	
				            getServerControl2().setMarkupAuthorization(markupDocID, authResult);
	
				            continue;
				        }
				        catch (Exception ex)
				        {
				        }
		        	}
		            return false;
		        }		
		        else if (shouldRetry(e))
		            continue;				
				else
					return false;
			} 
			catch (IOException ex)
			{
				Messages.error("Unable to delete markup", ex);
				return false;
			}
		}
	}
	
	public InputStream convertMarkup(String markupFileName, String[] newDocs, MarkupConvertOptions options) throws IOException
	{
	    
		byte[] serverData = null;

		if (markupFileName == null)
			return null;
		
        // The markup file is resolved, and uploaded when local, with the owning document's file
        // name as the associated file; each entry of newDocs is resolved the same way.
        String markupOwnerFile = getModel().getDocumentInfo().getFileName();
    
		String markupLocalFile = resolveUploadPath(PathUtil.toLocalUrl(markupFileName), markupOwnerFile, null);
		
		if (markupLocalFile == null)
		    return null;
				
		// markups may reside in the local file system, so resolve them here
		if (newDocs != null)
		{
		    for (int i = 0; i < newDocs.length; ++i)
		    {
		        // Any file that cannot be resolved stops the conversion with null before the
		        // server is asked.
		        if (resolveUploadPath(PathUtil.toLocalUrl(newDocs[i]), markupOwnerFile, null) == null)
		            return null;
		    }
		}

		// The conversion request is repeated while shouldRetry allows; once it declines, null is
		// returned.
		while (serverData == null)
		{
			try
			{
			    serverData = getViewModel().convertMarkup(markupLocalFile, options);
					
			}
			catch (VueRemoteException e)
			{
		        if (shouldRetry(e))
		            continue;
				
				return null;
			}
		}

		// The server data is gzipped; if it is not, the GZIPInputStream constructor throws an
		// IOException that reaches the caller.
		InputStream in = new GZIPInputStream(new ByteArrayInputStream(serverData));
		
		return in;
	}
	
	/***************************************************/
	/************ Document Properties **************/
	/***************************************************/


	// Get the named property.
	public Property getProperty(String propertyName)
	{
		while (true)
		{

			try
			{
				// Returns null when no document is open; remote failures loop through shouldRetry.
				if (getModel() == null)
				    return null;
				
				Property result = getViewModel().getProperty(propertyName);

				return result;
			}
			catch (VueRemoteException e)
			{
	            if (!shouldRetry(e))
	                break;
			}
		}
		return null;
	}

	public Property[] getDocProperties(DocID docId, Property[] list)
	{
		while (true)
		{
			try
			{
				// A server-level query that needs no open document; only credential failures are
				// retried, and other failures restore and return null.
				Property[] result = getVueBean().getServerControl().getDocProperties(docId, list);

				return result;
			}
			catch (VueRemoteException e)
			{
	            if (retryWithAuthorization(e))
	            {
	                continue;             
	            }
	            else
	            {
	                notifyAndRestoreDoc(e);
					return null;
	            }
			}
		}
	}

	// Get the property specified by the Property object.
	public Property getProperty(Property property)
	{
		while (true)
		{
			try
			{
				// Same retry pattern as the named-property lookup, but without the open-document
				// check.
				Property prop = getViewModel().getProperty(property);

				return prop;
			}
			catch (VueRemoteException e)
			{
                if (!shouldRetry(e))
                    break;
			}
		} 

		return null;
	}
	
	public Property[] getPropertiesFromDMS(Property[] list)
	{
		while (true)
		{
			try
			{
				// Same shouldRetry loop; null once it declines.
				return getViewModel().getPropertiesFromDMS(list);
			}
			catch (VueRemoteException e)
			{
				if (!shouldRetry(e))
					break;
			}
		}
		
		return null;
	}


	// Get the original property object specified by property.
	public Object getPropertyObject(Property property)
	{
		while (true)
		{
			try
			{
				// Returns the property object as the server gives it; null when retries stop.
				Object po = getViewModel().getPropertyObject(property);

				return po;
			}
			catch (VueRemoteException e)
			{
                if (!shouldRetry(e))
                    break;
			}
		}

		return null;
	}

	public Property[] getProperties(Property[] list)
	{
		while (true)
		{
			try
			{
				// Both property-list lookups return null with no document and loop through
				// shouldRetry on failure.
				if (getModel() == null)
				    return null;
				
				Property[] result = getViewModel().getProperties(list);

				return result;
			}
			catch (VueRemoteException e)
			{
                if (!shouldRetry(e))
                    break;
			}
		}
		
		return null;
	}
	
	public Property[] getProperties(String[] propertyList)
	{
		while (true)
		{
			try
			{
				if (getModel() == null)
				    return null;
				
				Property[] result = getViewModel().getProperties(propertyList);

				return result;
			}
			catch (VueRemoteException e)
			{
                if (!shouldRetry(e))
                    break;
			}
		}
		
		return null;
	}
	
	
	public boolean markupExists(Property markupProp)
	{
		
		while (true)
		{
			try
			{				
				// false is returned both when the markup is missing and when retries stop, so
				// callers cannot tell those apart.
				return getViewModel().markupExists(markupProp);
			}
			catch (VueRemoteException e)
			{
                if (!shouldRetry(e))
                    break;
			}
		}
		
		return false;
	}

	/***************************************************/
	/************ Help for PAN structures **************/
	/***************************************************/

	/**
	 * Get the viewports.
	 */
	public PAN_VIEWPORT[] getViewportsState()
	{

		try
		{
		    DocumentPage page = getDataModel();

			if (page == null) 
			    return null;
				
			// Returns null with no page, or after a remote failure once a restore has been
			// attempted.
			PAN_VIEWPORT[] viewports = page.getFilters().getViewports();

			return viewports;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}

	/**
	 * Use this function to set viewports
	 */
	public void setViewportsState(PAN_VIEWPORT[] viewports)
	{

		VueRemoteException ex = null;
		
		try
		{
			lockUpdates();
            
			// A failure is reported and a restore attempted, but the page is regenerated in any
			// case.
			getModel().getCurrentPage().getFilters().setViewports(viewports);
		}
		catch (VueRemoteException e)
		{
			ex = e;
		}
		finally
		{
			unlockUpdates();
		}

		if (ex != null)
			notifyAndRestoreDoc(ex);
		
		//Update the page with its new state
		getVueBean().regenerate(true);
	}


	/**
	 * Get the layers.
	 */
	public PAN_LAYER[] getLayersState()
	{

		try
		{
			if (getModel() == null)
			    return null;
				
            DocumentPage page = getDataModel();
            
            if (page == null || page.getFilters() == null)            
                return null;
                
			// Returns null with no document, page or filters.
			PAN_LAYER[] layers = page.getFilters().getLayers3();

			return layers;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}

	/**
	 * @param pdArray the layer states; if null, they are read from the document first.
	 */
	public void setLayersState(PAN_LAYER[] pdArray)
	{

		VueRemoteException ex = null;
		
		try
		{
			lockUpdates();
			
			// A null array re-applies the page's current layers; on 3D pages the layers are also
			// handed to the 3D controller.
			if (pdArray == null)
				pdArray = getModel().getCurrentPage().getFilters().getCurrentLayers();

			getModel().getCurrentPage().getFilters().setLayers2(pdArray);


            if (getVueBean().is3dPage())
            {
                get3DController().setLayers(pdArray);
            }
		}
		catch (VueRemoteException e)
		{
			ex = e;
		}
		finally
		{
			unlockUpdates();
		}
		
		if (ex != null)
			notifyAndRestoreDoc(ex);
		
		//Update the page with its new state
		getVueBean().regenerate(true);
	}


	/**
	 * Get the xrefs.
	 */
	public PAN_XREF[] getXRefsState()
	{

		try
		{
		    DocumentPage page = getDataModel();
            
            if (page == null || page.getFilters() == null)
                return null;
                
			// Null when no page or filters exist; null after a remote failure as well.
			PAN_XREF[] xrefs = page.getFilters().getXrefs();

			return xrefs;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}

	/**
	 * Use this function to set xrefs.
	 */
	public void setXRefsState(PAN_XREF[] xrefstates)
	{

		VueRemoteException ex = null;
		
		try
		{
			lockUpdates();

			// Like the viewport setter, the page is regenerated even after a failure.
			getModel().getCurrentPage().getFilters().setXrefs(xrefstates);
		}
		catch (VueRemoteException e)
		{
			ex = e;
		}
		finally
		{
			unlockUpdates();
		}
		
		if (ex != null)
			notifyAndRestoreDoc(ex);
		
		//Update the page with its new state
		getVueBean().regenerate(true);
	}


	/**
	 * Get the bookmarks.
	 */
	public PAN_BOOKMARK[] getBookmarks()
	{

		try
		{
            if (getDocState() == null)
                return null;
                
			// Bookmarks come from the document cache rather than the page filters.
			return getDocState().getBookmarks();
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}


	/**
	 * Get the hyperlinks
	 */
	public PAN_LINK[] getLinks()
	{
		try
		{
		    DocumentPage page = getDataModel();
            
            if (getDocState() == null || page == null)
                return null;
	
			// Needs both the cache and a page; null otherwise or after a remote failure.
			PAN_LINK[] links = page.getFilters().getLinks();
			return links;
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}
	
	public int[][] getSpreadSheetDimensions(PrintInfo printInfo)
	{
		try
		{
		    DocumentPage page = getDataModel();
            
			// Dimensions are computed for the given print info; null with no cache or page, or
			// after a failure.
			if (getDocState() != null && page != null)
				return page.getFilters().getPrintDimensions(printInfo);
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}
		
		return null;
	}

	/**
	 * Get the current block.
	 */
	public int getBlock()
	{
		// -1 stands for no page or a failed query.
		int result = -1;

		try
		{
		    DocumentPage page = getDataModel();
            
            if (page == null)
                return -1;
                
			result = page.getFilters().getBlock();
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}

		return result;
	}


	/** Sets the current block
	 */
	public void setBlock(int iBlock)
	{
		VueRemoteException ex = null;
		
		try
		{
			lockUpdates();

			getModel().getCurrentPage().getFilters().setBlock(iBlock);
		}
		catch (VueRemoteException e)
		{
			ex = e;
		}
		finally
		{
			unlockUpdates();
		}				

		if (ex != null)
		{
			// After a failure the restore is attempted and the method returns, skipping
			// regeneration and zoom fit.
			notifyAndRestoreDoc(ex);
			return;
		}

		// The profile's display options are sent to the document again after the block change.
		applyConfigurationOptions();

        int flags = getVueBean().getPageHints();
        
        // Regenerates when the page hints have any of the bits in 0x1180000 set, or when the file
        // info reports no block loading.
        boolean regenerate = (flags & 0x1180000) != 0 || 
                            !getVueBean().getFileInfo().isBlockLoading(); 
		
		getVueBean().regenerate(regenerate);

		// Fits both axes without the markup extents.
		zoomFitView(true, true, false);
	}

	
	protected java.util.Vector getEntityHighlights()
	{
	    // Returns the filters' own vector, so changes to it affect the page's highlights.
	    return getModel().getCurrentPage().getFilters().getEntities();
	}
	
    public void addEntityHighlight(PAN_CtlShowEntity[] entities)
    {
        VueRemoteException ex = null;
        
        try
        {
            lockUpdates();
            // Changes the highlight list only; no regeneration is triggered here.
            getModel().getCurrentPage().getFilters().addEntities(entities);
        }
        catch (VueRemoteException e)
        {
            ex = e;
        }
        finally
        {
            unlockUpdates();
        }                
        
        if (ex != null)
        {
            notifyAndRestoreDoc(ex);            
        }        
    }
    
    
    public void removeEntityHighlight(PAN_CtlShowEntity[] entities)
    {
        VueRemoteException ex = null;
        
        try
        {
            lockUpdates();
            getModel().getCurrentPage().getFilters().removeEntities(entities);
        }
        catch (VueRemoteException e)
        {
            ex = e;
        }
        finally
        {
            unlockUpdates();
        }                
        
        if (ex != null)
        {
            notifyAndRestoreDoc(ex);            
        }        
    }
    
    public void clearEntityHighlight()
    {
        VueRemoteException ex = null;
        
        try
        {
            lockUpdates();
            getModel().getCurrentPage().getFilters().clearEntities();
        }
        catch (VueRemoteException e)
        {
            ex = e;
        }
        finally
        {
            unlockUpdates();
        }                
        
        if (ex != null)
        {
            notifyAndRestoreDoc(ex);            
        }
    }
    	
	/*******************************************************/
	
	/**
	 * Get the current view.
	 */
	public PAN_VIEW getView()
	{
		try
		{
		    DocumentPage page = getDataModel();

			if (page == null)
			    return null;
				
			return page.getFilters().getView();
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);

			return null;
		}
	}

	public void setView(PAN_VIEW view, int mode)
	{
		VueRemoteException viewException = null;
		
        try
        {
            lockUpdates();
            // Any failure is reported after the update lock is released, and the display options
            // and refresh run even then.
            getModel().getCurrentPage().getFilters().setView(view, mode);
        }
        catch (VueRemoteException e1)
        {
            viewException = e1;
        }                
        finally
        {
            unlockUpdates();
        }        
        
        if (viewException != null)
        {
            notifyAndRestoreDoc(viewException);            
        }				
		
		applyConfigurationOptions();

		VueBean vueBean = getVueBean();
		
		vueBean.refresh();
		
		// A mode of 0 or more takes the extents from the view's two points; -1 restores the
		// default view; -2 and -3 zoom to fit; other values only refresh.
		if (mode >= 0)
		{
		    PAN_CtlPoint[] pts = view.getViewPoints();
		    if (pts != null && pts.length == 2)
		    {
		        PAN_CtlRange range = new PAN_CtlRange(pts[0], pts[1]);
		        
		        // For file type 2 the y values are swapped to match that type's direction.
		        if (getModel().getDocumentInfo().getType() == 2)
		        {
		            range.swapY();
		        }
		        
		        // Ranges with width or height below 1e-12 are ignored, leaving the refreshed
		        // extents unchanged.
		        if (Math.abs(range.width()) > 1e-12 && 
		                Math.abs(range.height()) > 1e-12)
		        {
			        vueBean.setViewExtents(range);
		        }
		    }
		}
		else if (mode == -1)
		{
		    setDefaultView();
		}
		else if (mode == -2 || mode == -3)
		{
		    zoomFit();
		}
	}

    public long getImageEx(int stateType)
    {
        long res = 0;
        
		try
		{
			// Returns 0 after a remote failure.
			res = getModel().getCurrentPage().getFilters().getImageValue(stateType);
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}
        
		return res;        
    }

    public void setImageEx(int state, long value)
    {
		try
		{
			// The page is regenerated even when setting the value failed.
			getModel().getCurrentPage().getFilters().setImageValue(state, value);
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}
		
		getVueBean().regenerate(true);        
    }

	public void setTileMode(int tileMode)
	{
		VueRemoteException viewException = null;
		
        try
        {
            lockUpdates();
            // The bean is refreshed whether or not the tile mode call succeeded.
            getViewModel().setTileMode(tileMode);
        }
        catch (VueRemoteException e)
        {
            viewException = e;
        }                
        finally
        {
            unlockUpdates();
        }        
        
        if (viewException != null)
        {
            notifyAndRestoreDoc(viewException);            
        }
        
        getVueBean().refresh();
    }
	
    public void setBaseFont(Font base)
    {
        // Does nothing when no document is open.
        if (getDocState() == null)
            return;
        
        VueRemoteException ex = null;
        
        try
        {            
            lockUpdates();
            getViewModel().setBaseFont(base);
        }
        catch (VueRemoteException e)
        {
            ex = e;
        }
        finally
        {
            unlockUpdates();
        }                
        
        if (ex != null)
            notifyAndRestoreDoc(ex);
    }
	
	public void enableModes(int flag, boolean setFlag)
	{
	    RemoteDocumentCache docState = getDocState();
	    
        if (docState != null)
        {	        
            // Sets the flag in the local cache only; nothing is sent to the server.
            docState.setFlag(flag, setFlag);
        }
	}
	
	public void enableOptions(int flag, boolean setFlag, boolean checkBlock)
	{
		// true sets the flag and false clears it; for example, flag 8 with false sends (0, 8).
		enableOptions(setFlag ? flag : 0, setFlag ? 0 : flag);
	}

	public void enableOptions(int flagsToSet, int flagsToClear)
	{
		VueRemoteException ex = null;

		try
		{
			lockUpdates();

			// Both masks go to the server in one call.
			getViewModel().enableOptions(flagsToSet, flagsToClear);
			
		}
		catch(VueRemoteException e)
		{
			ex = e;
		}
		finally
		{
			unlockUpdates();
		}
			
		if (ex != null)
			notifyAndRestoreDoc(ex);
	}

	/*******************************************************/
	
	/**
	 * Set the range displayed.  
	 */ 
	public void setDefaultView()
	{
		if (getVueBean().is3dPage())
		{
			get3DController().setDefaultView();
		}
		else
		{
	        // The stored default extents are used only when they have non-zero width and height
	        // and overlap the page size; otherwise the page is fit to the viewport.
	        PAN_CtlRange originalVE = getModel().getCurrentPage().getDefaultExtents2((PAN_CtlRange) null);
	        PAN_CtlRange pageSize = getModel().getPageSize();
	        
	        if (originalVE != null && originalVE.getWidth() != 0 && originalVE.getHeight() != 0 &&
	                pageSize.intersects(originalVE))
	            getVueBean().setViewExtents(originalVE);
	        else
	            zoomFit();
		}
	}

	/*******************************************************/

	/**
	 * Retrieve a range indicating the user visible extents.
	 * @return The view extents.
	 */
	public PAN_CtlRange getViewExtents()
	{

		PAN_CtlRange range = null;

		if (getVueBean().is3dPage())
	    {
	        // 3D pages take their extents from the 3D controller, 2D pages from the bean.
	        range = get3DController().getViewExtents(null);
	    }
	    else
	    {
	        range = getVueBean().getViewExtents();
	    }

		return range;
	}

	/*******************************************************/

	/**
	 * Retrieve a range indicating the visible extents without
	 * any applied transformations.
	 * 
	 * @return The drawing extents.
	 */
	public PAN_CtlRange getPageSizeEx()
	{

        PAN_CtlRange range = null;
        
        if (getVueBean().is3dPage())
        {
             // 3D pages report the model's maximum extents.
             range = get3DController().getModelExtents().getMaxExtents();
        }
		else
		{
		    range = getVueBean().getPageSizeEx();
		}

		return range;
	}

	/*******************************************************/

	/**
	 * Extended Zoom Fit command.
	 */
	public void zoomFit(boolean horizontal, boolean vertical)
	{
	    // The public fit includes markup extents; setBlock uses the private form without them.
	    zoomFitView(horizontal, vertical, true);
	}
	
    /**
     * Extended Zoom Fit command.
     * @param horizontal
     * @param vertical
     * @param forceZoomOut whether the markup extents are included in the fit.
     */
    private void zoomFitView(boolean horizontal, boolean vertical, boolean forceZoomOut)
    {
        Messages.debugMsg(20, "zoomFit(" + horizontal + ", " + vertical + ")");

        // Nothing to fit when neither axis is requested.
        if (!horizontal && !vertical)
            return;

        VueBean bean = getVueBean();
        
        if (bean == null)
            return;
                
        if (bean.getFileInfo() == null)
            return;
        
        PAN_CtlRange finalRange = computeZoomFitRange(horizontal, vertical, forceZoomOut);
        
        if (finalRange == null)
            return;

        // An all-zero range, returned by computeZoomFitRange for an empty page, is applied as is.
        if ((finalRange.min.x == 0) && (finalRange.max.x == 0) && (finalRange.min.y == 0) && (finalRange.max.y == 0))
        {
            bean.setViewExtents(finalRange);
            return;
        }
        
        // Otherwise the range must have non-zero width and height and be valid; failures are only
        // logged.
        if (finalRange != null && finalRange.width() != 0 && finalRange.height() != 0 && finalRange.isValidRange())
        {
            if (finalRange != null && finalRange.isValidRange())
            {
                bean.setViewExtents(finalRange);
            }
            else
            {
                Messages.debugMsg(10, "Page size is null or invalid, unable to zoom fit " + finalRange);
            }

        }
        else
        {
            Messages.debugMsg(10, "Page size is " + finalRange + ", unable to zoom fit");
        }
    }
	
	PAN_CtlRange computeZoomFitRange(boolean horizontal, boolean vertical, boolean useMarkups)
	{
        // Maps the page, and markups when asked, into viewport pixels, widens the result to the
        // viewport's aspect ratio with a small margin, and maps it back to model coordinates,
        // centered for a two-axis fit or aligned to an edge for a one-axis fit.
        VueBean bean = getVueBean(); 
	    PAN_CtlFileInfo fileInfo = bean.getFileInfo();
        Rectangle viewportRect = bean.getClientRectEx();
        int scrollbarThickness = bean.getScrollbarThickness();
        
	    boolean forceSwap = false;
	    PAN_CtlRange pageSize = fileInfo.getPageSize();
	    
	    int fileType = fileInfo.getType();
	    boolean isMarkupDriven = false;
	    
	    // For file type 2 with an empty page size, the bean's extended page size is tried, then
	    // the markup world extents with y swapped, and in that last case the fit is markup-driven.
	    if (pageSize != null && (pageSize.width() == 0 || pageSize.height() == 0) && fileType == 2)
	    {
	        pageSize = getVueBean().getPageSizeEx();
            if (pageSize.width() == 0 || pageSize.height() == 0)
            {
               MarkupBean markupBean = bean.getMarkupBean();
               if (markupBean != null)
               {
                   isMarkupDriven = true;
                   pageSize = markupBean.getWorldExtents();
                   if (pageSize != null)
                       pageSize.swapY();
               }
            }
	    }
	   
        // An all-zero range is returned unchanged as a marker for zoomFitView.
        if (pageSize != null && (pageSize.min.x == 0) && (pageSize.max.x == 0) && (pageSize.min.y == 0) && (pageSize.max.y == 0))
        {
            return pageSize;
        }

        // Any other empty page size cannot be fit, so null is returned.
        if (pageSize == null || pageSize.width() == 0 || pageSize.height() == 0)
        {            
            return null;
        }
        
        PAN_CtlRange workPageSize = new PAN_CtlRange(pageSize);
        ViewTransform viewTransform = new ViewTransform();
        
        // For example, a viewport of 800 x 400 gives a ratio of 2.0, and the working range is
        // widened or heightened to match it.
        double viewportRatio = (double) viewportRect.width / viewportRect.height;    
        workPageSize.setRatio( viewportRatio);
    
        // prepare the view transform
        viewTransform.setSource(workPageSize);
        viewTransform.setPageSize(pageSize);
        viewTransform.setDestinationRect(viewportRect);
        viewTransform.setRotationAngle((double) bean.getRotate());
        viewTransform.setFlip(bean.getFlip());
        
        // holds the block coordinates
        PAN_CtlRange blockCoordinates = null;
        if ( fileType == 5)
        {
            // For file type 5 the page size is shifted by the block's minimum y, and the block is
            // mapped to pixels; a block taller than the viewport sets forceSwap, which makes a
            // horizontal-only fit use the scrollbar correction.
            blockCoordinates = fileInfo.getCoordinates();
            pageSize.min.y += blockCoordinates.min.y;
            pageSize.max.y += blockCoordinates.min.y;
            viewTransform.transformForwardRangeInPlace(blockCoordinates);
            
            if (blockCoordinates.getHeight() > viewportRect.height)
            {
                forceSwap = true;          
            }
        }
        else if (!isMarkupDriven)
        {
            // Other types refit the bean's extended page size unless the fit is markup-driven.
            pageSize = getVueBean().getPageSizeEx();
        }
        
        if (pageSize == null || !pageSize.isValidRange())
            return pageSize;
            
         // map the pagesize to destination 
        PAN_CtlRange bbox = new PAN_CtlRange(pageSize);
        // The page corners are mapped to viewport pixels, and rect starts as their bounds.
        viewTransform.transformForwardRangeInPlace(bbox);
        
        PAN_Rectangle rect = new PAN_Rectangle(bbox);
         
        if (fileType != 5)
        {
            MarkupBean markupBean = bean.getMarkupBean();
            if (markupBean != null && useMarkups)
            {
                PAN_CtlRange markupRange = markupBean.getWorldExtents();
                
                if (markupRange != null)
                {
                    // The markup transform copies the view transform but takes the markup bean's
                    // own flip and rotation, so markups land in the same pixel space as the page;
                    // rect is widened to cover them.
                    ViewTransform markupVT = new ViewTransform(viewTransform);
                    markupVT.setFlip(markupBean.getFlip());
                    markupVT.setRotationAngle(markupBean.getRotationAngle());                                    
                    markupVT.transformForwardRangeInPlace(markupRange);
                    rect.add(new PAN_Rectangle(markupRange));
                }
            }		
		}
         
        // now undo the viewtransform to compute extremities of destination range
        // back into the model coordinates.
        bbox.setRange(rect);
 
        // Rotation and flip are cleared before the inverse mapping, so the bounds come back as an
        // axis-aligned model range.
        viewTransform.setFlip(0);
        viewTransform.setRotationAngle(0.0);
        viewTransform.transformInverseRangeInPlace(bbox); 
    
        // make sure that the coordinates follow the direction(one may flip the y)
        if (bbox.width() * pageSize.width() < 0)
        {
            // A negative product of widths (or heights, below) means the range runs opposite to
            // the page, so it is swapped to match.
            bbox.swapX();
        }
        if (bbox.height() * pageSize.height() < 0)
        {
            bbox.swapY();
        }
        
        // in pixels the safety margin for border
        double safetyMargin = 2;
        
        // The margin is 2 pixels, or 5 for a scrollable vector file when the vertical axis is
        // fitted.
        if (getVueBean().isScrollableVector() && vertical)       
        {
            // give the user a bit more space 
        	safetyMargin = 5;
        }
        	
     
        // compute the width and height to fit	    
        double pixelSize = Math.abs( (double) viewportRect.width / workPageSize.width());
        
        // pixelSize is viewport pixels per model unit of the working range. For example, rect 600
        // pixels wide with margin 2 and pixelSize 2 gives 301 model units; the adjusts are half of
        // these widths.
        double safeZoomWidth  = (rect.getWidth() + safetyMargin) /pixelSize;
        double safeZoomHeight = (rect.getHeight() + safetyMargin) /pixelSize; 
         
        double safeXAdjust = safeZoomWidth * 0.5;     
        double safeYAdjust = safeZoomHeight * 0.5;
        
        if (!isMarkupDriven)
        {
            // Unless markup-driven, the final direction check uses the bean's page size.
            pageSize = bean.getPageSize();
        }
        
        if (horizontal && vertical)
        {      
             // adjust the x or y extent as needed
            double yExtent =  safeYAdjust * viewportRatio;           
            // For example, at ratio 2 with adjusts 50 and 40, yExtent is 80, not below 50, so the
            // x adjust becomes 80 and the range is 160 x 80; with an x adjust of 100 the y adjust
            // would instead become 50.
            if (yExtent < safeXAdjust) 
            {
               // we need to zoom out  
               safeYAdjust = safeXAdjust / viewportRatio;
            }
            else
            {
                safeXAdjust =  yExtent;
            }  
        }
        else if (vertical)
        {
          // adjust the x or y extent as needed
            double yExtent =  safeYAdjust * viewportRatio;
            // A vertical-only fit that must zoom out widens the x adjust by the viewport ratio
            // with the scrollbar taken from the height: 800 / (400 - 16) is about 2.083.
            boolean zoomedOut = safeXAdjust > yExtent;
            
            if (zoomedOut)
            {
                // we need to zoom out  
                // zoom fit adjust x-extent on the vertical axis
                double correctionRatio = (double) viewportRect.width / (viewportRect.height - scrollbarThickness);
                safeXAdjust = correctionRatio * safeYAdjust;
                safeYAdjust = safeXAdjust / viewportRatio; 
            }
            else
            {
                // we need to zoom into the image.
                safeXAdjust = yExtent;
            }
        }
        else if (horizontal)
        {               
            // adjust the x or y extent as needed
            double xExtent = safeXAdjust / viewportRatio;
            // A horizontal-only fit zooms in to the width unless the height needs more room or
            // forceSwap is set; then the scrollbar is taken from the viewport width.
            boolean zoomIn = !(safeYAdjust > xExtent);
            
            if (zoomIn && !forceSwap)
            {
               safeYAdjust = xExtent;
            }
            else 
            {
                // compensate for the scrollbar taken from the viewport width
                double correctionRatio = (double) (viewportRect.width - scrollbarThickness) / viewportRect.height;
                safeYAdjust = safeXAdjust / correctionRatio;
                safeXAdjust = safeYAdjust * viewportRatio;
            }                             
        }  
        
        double xAdjust = safeXAdjust;
        double yAdjust = safeYAdjust;
 
        // compute the center of the range as the average of the extent.        
        double xCenter = bbox.getCenterX();
        double yCenter = bbox.getCenterY();
        
        // For a one-axis fit, the range starts at the left edge of the page bounds; scrollable
        // vector files align it with the top and other files with the bottom.
        if (!horizontal || !vertical)
        {
            // align the range with the left side of the page
            workPageSize.setRange(bbox); 
            viewTransform.setSource(workPageSize);
             // make sure the range has a positive direction
            workPageSize.sortpoints(); 
            viewTransform.setDestination(workPageSize); 
            viewTransform.transformForwardRangeInPlace(bbox);

            xCenter = bbox.getMinX() + xAdjust; 
            
            boolean isScrollable = false;
            PAN_CtlFileInfo fileInfoLocal = getVueBean().getFileInfo();
            if (fileInfoLocal != null)
            {
                isScrollable = fileInfoLocal.isScrollableVector();
            }

            if (isScrollable)
            {
                // align the range with the top of the model
                yCenter = bbox.getMaxY() - yAdjust;
            }
            else
            {
                // align the range with the bottom of the model
                yCenter = bbox.getMinY() + yAdjust;                 
            }       
        }
        
        // now compute the new bbox by constructing a range using plus and minus the adjusts.        
        bbox.min.x = xCenter -xAdjust;
        // The result spans the center plus and minus each adjust; for example, center (100, 50)
        // with adjusts 80 and 40 gives 20 to 180 by 10 to 90.
        bbox.max.x = xCenter + xAdjust;
        bbox.min.y = yCenter -yAdjust;
        bbox.max.y = yCenter + yAdjust;
     
        // adjust undone direction if applicable
        if (pageSize.width() * bbox.width() < 0)
        {
            // The final direction is matched to the page size, undoing any sorting done for the
            // one-axis alignment.
            bbox.swapX();
        }
        if (pageSize.height() * bbox.height() < 0)
        {
            bbox.swapY();
        }        
        
         return  bbox;          
    }	
	
	
	/**
	 * Extended Zoom Fit command.
	 */
	public void zoomFit()
	{
        if (getVueBean().is3dPage())
        {
            // 3D pages are fit by the 3D controller; 2D pages fit both axes including markups.
            get3DController().zoomFit();
        }
        else
        {
            zoomFit(true, true);
        }
	}


	/***************************************************/
	/*********************  Set   **********************/
	/***************************************************/


	public void setDMSProperty(Property propertyList)
	{
		while (true)
		{
			try
			{
				// Retried while shouldRetry allows; otherwise it returns silently.
				getViewModel().setProperty(propertyList);
				return;
			}
			catch (VueRemoteException e)
			{
	            if (shouldRetry(e))
	                continue;
									
				return;
			}
		}
	}
	


	/**
	 * Sets a list of properties to the backend.
	 */
	public void setProperties(Property[] propertyList)
	{
	    DocID docID = this.getVueBean().getDocID();
	    
	    // Writing to a package file that is not locally writable returns silently without
	    // contacting the server.
	    if (docID.isPackageFile())
	    {
	        if (!isWriteableLocalFile(docID.getOriginalUrl()))
	            return;
	    }	    
	    
		boolean succeeded = false;
		
		for (;;)
		{
			try
			{
				getViewModel().setProperties(propertyList);
				
				succeeded = true;
				break;
			}
			catch (VueRemoteException e)
			{
	            if (shouldRetry(e))
	                continue;
						
				break;
			}
		}

		
		if (succeeded)
		{
		    docID = this.getVueBean().getDocID();
		    
		    // After a successful write, a package file is downloaded again; a failed download is
		    // only logged.
		    if (docID.isPackageFile())
		    {
    		    try
    		    {
    		        downloadPackageFile(docID.getOriginalUrl());
    		    }
    		    catch (Exception ex)
    		    {
    		        Messages.error("Unable to update Mobile Pack after setting properties: ", ex);
    		    }
		    }
		}		
	}

	public final Vue2DController get2DController()
	{
		return controller2D;
	}

	public int getPageForEntity(String entityType, String entityId)
	{
		int page = -1;
		
		try
		{
			// -1 means the entity was not found or the query failed.
			page = getViewModel().getPageForEntity(entityType, entityId);
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}
		
		return page;
	}

	public ViewState getViewState()
	{
		if (getVueBean().is3dPage())
		{
			return get3DController().getViewState();
		}
		
		// 2D state holds extents, rotation and flip; markup flip and rotation come from the markup
		// bean only when markup mode is on, and otherwise copy the view's.
		ViewState2D viewState = new ViewState2D(getViewExtents());
		viewState.setRotationAngle(getVueBean().getRotate());
		viewState.setFlip(getVueBean().getFlip());
		
		if (getVueBean().isMarkupModeEnabled() && getVueBean().getMarkupBean() != null)
		{
			viewState.setMarkupFlip(getVueBean().getMarkupBean().getFlip());
			viewState.setMarkupRotationAngle(getVueBean().getMarkupBean().getRotationAngle());
		}
		else
		{
			viewState.setMarkupFlip(getVueBean().getFlip());
			viewState.setMarkupRotationAngle(getVueBean().getRotate());
		}
		
		viewState.setPage(getVueBean().getPage());
		
		// The block is stored only for file type 2.
		if (getVueBean().getFileType() == 2)
		{
			viewState.setBlock(getVueBean().getBlock());
		}
		
		return viewState;
	}

	public void setViewState(ViewState state)
	{
		// A state equal to the current one changes nothing, avoiding redundant block changes and
		// redraws.
		if (getViewState().equals(state))
			return;
		
		if (getVueBean().is3dPage())
		{
			if (state instanceof ViewState3D)
			{
				get3DController().setViewState((ViewState3D) state);
			}
		}
		else if (state instanceof ViewState2D)
		{
			ViewState2D viewState = (ViewState2D) state;
			
			int block = viewState.getBlock();
			// The block changes only when given (0 or more) and different from the current one.
			if (block >= 0 && block != getBlock())
			{
				getVueBean().setBlock(block);
			}
			
			getVueBean().setFlip(viewState.getFlip());
			getVueBean().setRotate((int) viewState.getRotationAngle());
			
			PAN_CtlRange viewExtents = viewState.getViewExtents();
			PAN_CtlRange pageSize = getVueBean().getPageSize();
			
			// For file type 2 with a page whose y runs downward, extents stored with y upward are
			// swapped to match.
			if (getVueBean().getFileType() == 2 && pageSize != null && pageSize.min.y > pageSize.max.y
					&& viewExtents.min.y < viewExtents.max.y)
			{
				viewExtents.swapY();
			}
			
			getVueBean().setViewExtents(viewExtents);
			
			// The markup bean, when present, gets its own stored flip and rotation.
			if (getVueBean().getMarkupBean() != null)
			{
				getVueBean().getMarkupBean().setFlip(viewState.getMarkupFlip());
				getVueBean().getMarkupBean().setRotationAngle(viewState.getMarkupRotationAngle());
			}
		}
	}

	/**
	 * Sends the display options of the profile configuration to the document.
	 */
	void applyConfigurationOptions()
	{
		Configuration configuration = new Configuration();
		configuration.setProfile(getVueBean().getProfile());
		
		// Each option maps to one bit, which goes in exactly one of the two masks: text 1, font 2,
		// linestyle 4, dimensions 8, filling 16, xrefs 32, line weight 64. For example, only text
		// and font enabled gives set 3 and clear 124.
		enableOptions(0 | (configuration.isTextEnabled() ? 1 : 0) | (configuration.isLinestyleEnabled() ? 4 : 0)
				| (configuration.isDimensionsEnabled() ? 8 : 0) | (configuration.isFillingEnabled() ? 16 : 0)
				| (configuration.isLineWeightEnabled() ? 64 : 0) | (configuration.isXRefsEnabled() ? 32 : 0)
				| (configuration.isFontEnabled() ? 2 : 0),
				0 | (!configuration.isTextEnabled() ? 1 : 0) | (!configuration.isLinestyleEnabled() ? 4 : 0)
				| (!configuration.isDimensionsEnabled() ? 8 : 0) | (!configuration.isFillingEnabled() ? 16 : 0)
				| (!configuration.isLineWeightEnabled() ? 64 : 0) | (!configuration.isXRefsEnabled() ? 32 : 0)
				| (!configuration.isFontEnabled() ? 2 : 0));
	}

	public boolean processSymbolLibrary(SymbolLibraryRequest request, TaskProgressListener listener)
	{
		// For action 0, every library file is uploaded first and the request rebuilt with server
		// names; a failed upload leaves a null entry and sends its own failure event.
		if (request.getAction() == 0)
		{
			int numFiles = request.getNumFiles();
			String[] uploadedFiles = new String[numFiles];
			
			for (int i = 0; i < numFiles; i++)
			{
				uploadedFiles[i] = resolveLocalFile(request.getFile(i));
			}
			
			request = new SymbolLibraryRequest(request.getLibraryName(), request.getLibraryDescription(),
					request.getLibraryAuthor(), request.getLibraryKeywords(), request.getAction(), uploadedFiles);
		}
		
		boolean result = false;
		
		try
		{
			result = getViewModel().processSymbolLibrary(request, listener);
		}
		catch (VueRemoteException e)
		{
			notifyAndRestoreDoc(e);
		}
		
		return result;
	}

	public boolean updateMobilePack(MobilePackSyncOptions options)
	{
		try
		{
			DocID docID = getVueBean().getDocID();
			
			// Only package files can be updated; anything else returns false at once.
			if (!docID.isPackageFile())
				return false;
			
			// The server returns null when the update is complete, or the options again carrying
			// an exception; after a markup access failure credentials are set and the returned
			// options are sent again.
			while (options != null)
			{
				options = getViewModel().updatePackageFile(options);
				
				if (options == null)
				{
					try
					{
						// Once complete, the local package is downloaded again; a failed download
						// is logged but the update still counts as done.
						downloadPackageFile(docID.getOriginalUrl());
						return true;
					}
					catch (Exception ex)
					{
						Messages.error("Unable to download package file after it's updated: ", ex);
						return true;
					}
				}
				
				VueRemoteException remoteEx = options.getVueRemoteException();
				
				if (remoteEx != null && remoteEx instanceof VueRemoteMarkupAccessException)
				{
					VueRemoteMarkupAccessException accessEx = (VueRemoteMarkupAccessException) remoteEx;
					Authorization authorization = getAuthorizationHandler().authorize(accessEx);
					
					if (authorization == null)
						return false;
					
					DocID markupDocID = accessEx.getMarkupDocID();
					
					try
					{
						getServerControl2().setMarkupAuthorization(markupDocID, authorization);
					}
					catch (Exception ex)
					{
						return false;
					}
				}
			}
			
			return false;
		}
		catch (VueRemoteException e)
		{
			// A remote failure asks the user for DMS credentials and calls itself again with them
			// attached; without credentials, a restore is attempted and false returned.
			Authorization authorization = requestAuthorization(e);
			
			if (authorization == null)
			{
				notifyAndRestoreDoc(e);
				return false;
			}
			
			options.setAuthorization(authorization);
			return updateMobilePack(options);
		}
	}

	public boolean syncMobilePack(MobilePackSyncOptions options)
	{
		try
		{
			DocID docID = getVueBean().getDocID();
			// The original options are kept because the loop replaces options with the server's
			// reply.
			MobilePackSyncOptions originalOptions = options;
			
			while (options != null)
			{
				options = getViewModel().syncPackageFile(options);
				
				if (options == null)
				{
					try
					{
						// The local package is downloaded only when the original options ask for
						// an update after synchronizing and list updated markups.
						if (originalOptions.isUpdateAfterSynchEnabled() && originalOptions.getUpdatedMarkups() != null)
						{
							downloadPackageFile(docID.getOriginalUrl());
						}
						return true;
					}
					catch (Exception ex)
					{
						Messages.error("Unable to download package file after it's synched: ", ex);
						return true;
					}
				}
				
				VueRemoteException remoteEx = options.getVueRemoteException();
				
				if (remoteEx != null && remoteEx instanceof VueRemoteMarkupAccessException)
				{
					VueRemoteMarkupAccessException accessEx = (VueRemoteMarkupAccessException) remoteEx;
					Authorization authorization = getAuthorizationHandler().authorize(accessEx);
					
					if (authorization == null)
						return false;
					
					DocID markupDocID = accessEx.getMarkupDocID();
					
					try
					{
						getServerControl2().setMarkupAuthorization(markupDocID, authorization);
					}
					catch (Exception ex)
					{
						return false;
					}
				}
			}
			
			return false;
		}
		catch (VueRemoteException e)
		{
			Authorization authorization = requestAuthorization(e);
			
			if (authorization == null)
			{
				notifyAndRestoreDoc(e);
				return false;
			}
			
			options.setAuthorization(authorization);
			return syncMobilePack(options);
		}
	}

	public boolean createOfflineFile(String fileName, OfflineFileOptions options) throws VueRemoteException
	{
		MobilePackBuilder builder = getVueBean().getMobilePackBuilder();
		
		if (builder != null)
		{
			// The builder is told to include every resource before any other option is applied.
			builder.includeAllResources();
			
			boolean failed = false;
			
			if (options.getIncludePassword())
			{
				try
				{
					// The password is copied to a char array, hashed, and the array wiped with
					// obliterate; any failure skips creation and returns false.
					StringBuffer password = options.getPassword();
					char[] passwordChars = new char[password.length()];
					password.getChars(0, password.length(), passwordChars, 0);
					byte[] passwordHash = Crypto.hash(passwordChars);
					Crypto.obliterate(passwordChars);
					builder.setPassword(passwordHash);
				}
				catch (Exception ex)
				{
					Messages.error("createOfflineFile:Password processing failed due to an internal error.");
					failed = true;
				}
			}
			
			if (!failed)
			{
				if (options.getIncludeMarkups())
				{
					builder.includeAllMarkups();
				}
				
				// A base file type of 1 also includes the streaming file.
				if (options.getBasefileType() == 1)
				{
					builder.includeStreamingFile();
				}
				
				builder.saveTo(fileName);
				
				// The builder turns the chosen content and target name into pack options, which go
				// through the same creation path as createMobilePack.
				return createMobilePackFile(builder.createMobilePackOptions());
			}
		}
		
		return false;
	}

	public boolean createMobilePack(MobilePackOptions options) throws VueRemoteException
	{
		// Feature option 13 must be enabled; otherwise false is returned without a server call.
		if (!getVueBean().getFeatureChecker().isOption13())
			return false;
		
		return createMobilePackFile(options);
	}

	private boolean createMobilePackFile(MobilePackOptions options) throws VueRemoteException
	{
		OutputStream out = null;
		
		// Validation throws IllegalArgumentException before any server call, and a missing file
		// name is replaced by a temporary path.
		validateMobilePackOptions(options);
		ensureMobilePackFileName(options);
		
		Cancelable cancelable = options.getCancelable();
		boolean created = false;
		
		// The loop ends through the finally block once the pack is created or canceled; a failed
		// attempt that is retried loops back after its partial file is deleted.
		for (;;)
		{
			try
			{
				if (cancelable != null && cancelable.isCanceled())
					return created;
				
				VueInputStream in = getViewModel().createPackageFile(options);
				String fileName = options.getFileName();
				
				if (in != null)
				{
					long lastModified = in.getLastModified();
					out = openOutputFile(fileName);
					
					if (cancelable != null && cancelable.isCanceled())
						return created;
					
					// The stream is gzipped and decompressed into the file; with no cancelable the
					// copy finishes whole.
					created = copyVueStream(in, out, true, null);
					out.close();
					// The file's modification time is set to the server's value after the file is
					// closed.
					new File(fileName).setLastModified(lastModified);
				}
				else if (PathUtil.isLocalServer())
				{
					// With a local server a null stream counts as success.
					created = true;
				}
				else
				{
					Messages.error("Unable to create Mobile Pack, received empty stream from server");
					return created;
				}
				
				if (cancelable != null && cancelable.isCanceled())
					return created;
				
				// When mailing is required, the mail library is loaded from the server and the
				// pack sent as an attachment.
				if (options.isMailToRequired())
				{
					loadServerLibrary();
					sendByMail(fileName);
				}
			}
			catch (VueRemoteException e)
			{
				// Retries when shouldRetry agrees or when a DMS exception carries GUI elements;
				// otherwise the failure is rethrown wrapped with a general message.
				boolean retry = shouldRetry(e);
				DMSRemoteException dmsRemoteEx = DMSRemoteException.getInnerDMSRemoteException(e);
				
				if (dmsRemoteEx != null && dmsRemoteEx.getGuiElements() != null || retry)
					continue;
				
				throw new VueRemoteException("Server error", e);
			}
			catch (IOException e)
			{
				Messages.error("Unable to create Mobile Pack", e);
				return created;
			}
			finally
			{
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						Messages.error("Unable to close the Mobile Pack stream", e);
					}
				}
				
				// An unfinished or canceled pack file is deleted so no partial pack is left on
				// disk.
				if (!created || cancelable != null && cancelable.isCanceled())
				{
					File f = new File(options.getFileName());
					if (f.exists())
					{
						Messages.debugMsg("Deleting " + options.getFileName()
								+ " since Mobile Pack creation wasn't completed");
						f.delete();
					}
				}
				
				// otherwise try again
				if (created || cancelable != null && cancelable.isCanceled())
					return created;
			}
		}
	}

	private void validateMobilePackOptions(MobilePackOptions options)
	{
		if (options == null)
			throw new IllegalArgumentException("Mobile Pack Option is null.");
		
		// An expiry date before today is rejected.
		if (options.getExpiryDate() != null && Util.isBeforeToday(options.getExpiryDate()))
			throw new IllegalArgumentException("Mobile Pack Options: invalid expiry date.");
		
		Profile profile = getVueBean().getProfile();
		String section = "AutoVueMobile";
		
		// When the profile sets ExpireAfter, an expiry date is required and must fall exactly that
		// many days from today; for example, 7 accepts only the day one week ahead.
		if (profile.entryExists(section, "ExpireAfter"))
		{
			int expireAfterDays = profile.getInteger(section, "ExpireAfter", -1);
			
			if (options.getExpiryDate() == null)
				throw new IllegalArgumentException("Mobile Pack Options: expiry option violates company wide policy.");
			
			GregorianCalendar expiry = new GregorianCalendar();
			expiry.setTime(options.getExpiryDate());
			
			GregorianCalendar allowedExpiry = new GregorianCalendar();
			allowedExpiry.add(GregorianCalendar.DATE, expireAfterDays);
			
			if (!Util.isSameDay(expiry, allowedExpiry))
				throw new IllegalArgumentException("Mobile Pack Options: expiry option violates company wide policy.");
		}
		
		// The pack needs a file name or a mail recipient.
		if (options.getFileName() == null && !options.isMailToRequired())
			throw new IllegalArgumentException("Mobile Pack Options: no output target.");
		
		if (!FileTypes.isValidPath(options.getFileName()) || !FileTypes.isWritablePath(options.getFileName()))
			throw new IllegalArgumentException("Mobile Pack Options: invalid output target.");
		
		// Including the streaming file needs the server to be able to create a metafile, checked
		// with a remote call.
		if (options.isStreamingFileIncluded() && !canCreateMetafile())
			throw new IllegalArgumentException("Mobile Pack Options: can not create metafile.");
		
		// A profile IncludeMetafile entry must equal the streaming option whichever way it is set.
		if (profile.entryExists(section, "IncludeMetafile")
				&& profile.getBoolean(section, "IncludeMetafile", false) != options.isStreamingFileIncluded())
			throw new IllegalArgumentException("Mobile Pack Options: metafile option violates company wide policy.");
		
		if (profile.entryExists(section, "Rendition"))
		{
			String rendition = profile.getString(section, "Rendition", "None").trim();
			ConvertOptions convertOptions = options.getConvertOptions();
			
			// Any Rendition entry requires convert options; PDF requires the format PCVC_PDF and
			// TIFF requires PCRS_TIF, compared without case.
			if (convertOptions == null
					|| rendition.equalsIgnoreCase("PDF") && !convertOptions.getFormat().equalsIgnoreCase("PCVC_PDF")
					|| rendition.equalsIgnoreCase("TIFF") && !convertOptions.getFormat().equalsIgnoreCase("PCRS_TIF"))
				throw new IllegalArgumentException("Mobile Pack Options: rendition option violates the company wide policy");
		}
	}

	private void ensureMobilePackFileName(MobilePackOptions options)
	{
		if (options.getFileName() == null)
		{
			String path = createTempMobilePackPath();
			
			// A null temporary path aborts creation with an exception.
			if (path == null)
				throw new IllegalArgumentException("Can not temporarily save the created Mobile Pack");
			
			options.setFileName(path);
		}
	}

	private String createTempMobilePackPath()
	{
		String tempDir = TempFileUtil.getTempDir();
		String fileName = Util.getFileName(getVueBean().getDocID().getDocName());
		
		// The document's extension is replaced: "plan.dwg" becomes "plan.avp" in the temporary
		// folder.
		int extIndex = fileName.lastIndexOf('.');
		if (extIndex >= 0)
		{
			fileName = fileName.substring(0, extIndex);
		}
		
		String packName = fileName + ".avp";
		String path;
		
		// A separator is added only when the temporary folder does not already end with one.
		if (tempDir.charAt(tempDir.length() - 1) == File.separatorChar)
			path = tempDir + packName;
		else
			path = tempDir + File.separatorChar + packName;
		
		if (path != null)
		{
			// The temporary pack is removed when the Java virtual machine exits.
			new File(path).deleteOnExit();
		}
		
		Messages.debugMsg("Create temp mobile pack: " + path);
		
		return path;
	}

	public static final boolean isWarningEnabled() 
	{
		// True only when JavaVendor reports a Unix platform.
		if (JavaVendor.isUnix())
			return true;
		return false;
	}    


	final void reportUploadFailure(VueErrorState errState)
	{
	    // The state returns to idle first; a non-empty error state then gets FILE_NOTUPLOADED in
	    // front, while an empty or missing one is replaced by that bare name.
	    getVueBean().setState("CLIENT_IDLE", "STATE_WAIT");
	    
	    if (errState != null && errState.getErrorCount() > 0)
	    {
	        errState.prepend("FILE_NOTUPLOADED");
	        getVueBean().notifyVueEvent(4, 9002, errState);	        
	    }
	    else
	    {
	        getVueBean().notifyVueEvent(4, 9002, "FILE_NOTUPLOADED");
	    }
	}
	
	public void setFile(String fName, boolean exec, boolean noTask, DocID docID, Authorization authorization, String options)
	{
	    // Delegates to the bean with the file, execution flags, document id and credentials.
	    getVueBean().setFile(fName, exec, noTask, docID, authorization);
	}
	
	/******************************************************************************/

	
	public void convert(ConvertOptions convertOptions)
	{
	    if (!getVueBean().getFeatureChecker().isOption2())
	    {
	        throw new UnsupportedFeatureException("File conversion not supported.");
	    }
	    
	    // Without option 3, any format name containing "pdf" in any case is refused.
	    if (!getVueBean().getFeatureChecker().isOption3())
	    {
            String formatString = convertOptions.getFormat();
            if (formatString != null && formatString.toLowerCase().indexOf("pdf") >= 0)
            {
                throw new UnsupportedFeatureException("Export to PDF not supported.");
            }
	    }
	    
		// page range adjustments for 2D
		if (convertOptions instanceof ConvertOptions2D)
		{
	        ConvertOptions2D twoDOptions = (ConvertOptions2D)convertOptions;
	        
    		// Page mode 0 converts every page and 2 only the current page; mode 1 keeps the given
    		// range after fixing its ends.
    		if (twoDOptions.getPages() == 0)
    		{
    			twoDOptions.setFromPage(1);
    			twoDOptions.setToPage(getVueBean().getPagesNumber());
    		}
    		else if (twoDOptions.getPages() == 2)
    		{
    			twoDOptions.setFromPage(getVueBean().getPage());
    			twoDOptions.setToPage(getVueBean().getPage());				
    		}
    		else if (twoDOptions.getPages() == 1)
    		{
				int fromPage = twoDOptions.getFromPage();
				int toPage = twoDOptions.getToPage();
				
				// For example, from 0 to 5 becomes 1 to 5; from 2 to 0 becomes 2 to the last page;
				// and from 7 to 3 is swapped to 3 to 7.
				if (fromPage < 1 && toPage != 0)
				{
				    fromPage = 1;
				    twoDOptions.setFromPage(fromPage);
				}
				
				if (toPage == 0 && fromPage > 0)
				{
					toPage = getVueBean().getPagesNumber();
					twoDOptions.setToPage(toPage);
				}
				    				
				fromPage = twoDOptions.getFromPage();
				toPage = twoDOptions.getToPage();
				
				if (toPage > 0) 
				{
	    			if (fromPage > toPage)
		            {
	    				twoDOptions.setFromPage(toPage);
				        twoDOptions.setToPage(fromPage);
		            }
				}
    		}    		
		}
		
	
		Cancelable cancelable = convertOptions.getCancelable();
		
		FileOutputStream out = null;
		boolean converted = false;
		DMSRemoteException dmsRemoteEx = null;
		
		try
		{
            // For renditions, or with a local server, nothing is written locally and a completed
            // task counts as converted; otherwise the output file is opened first and must open.
            boolean isRequestReqired = convertOptions.isRendition() || PathUtil.isLocalServer();
            
            if (!isRequestReqired)
            {
                out = openOutputFile(convertOptions.getFileName());
                
                if (out == null)
                    throw new IllegalArgumentException("Conversion failed");
            }
			
			try
			{
    			if (cancelable == null || !cancelable.isCanceled())
    			{
				    // Wraps the resource-resolving listener; on cancel it cancels the server task
				    // and returns null instead of resolving anything.
				    TaskProgressListener listener = new TaskProgressListener()
					{
				        private TaskProgressListener delegate = 
				            createResultsListener(getVueBean().getDocID().getOriginalUrl());
				            
						public Object onResultsUpdate(TaskResults results)
						{
						    if (cancelable != null && cancelable.isCanceled())
						    {
						        cancelCurrentTask();              
						        
						        return null;
						    }                    
						        
		                    return delegate.onResultsUpdate(results);
						}
					};
	    							
					// The server returns an id for the result; the stream is fetched only when an
					// id came back and the task was not canceled.
					ObjectID fileID = getViewModel().convert(convertOptions, listener);
					
			        if (cancelable == null || !cancelable.isCanceled())
			        {
        			  
	        			VueInputStream in = null;
	
        				if (fileID != null)
        					in = getViewModel().getRemoteStream(fileID);

        				if (cancelable == null || !cancelable.isCanceled())
        				{
        				    if (isRequestReqired)
        				    {
        				        converted = true;
        				    }
        				    else if (in != null)
        					{	
        						converted = 
        						    copyVueStream(in, out, 
        								true,
        								cancelable);
        					}					   
        				}
			        }
    			}
            }
            catch (VueRemoteException ex)
            {
                // A remote failure is reported and a restore attempted; a DMS failure suppresses
                // the final exception.
                notifyAndRestoreDoc(ex);
                dmsRemoteEx = DMSRemoteException.getInnerDMSRemoteException(ex);
            }
			finally
			{
			    if (out != null)
			    {
			        out.close();
			    }
			    
			    // An unfinished or canceled conversion deletes the output file.
			    if (!converted || (cancelable != null && cancelable.isCanceled()))
			    {            
                    File f = new File(convertOptions.getFileName());            
                    if (f.exists())
                    {
                        Messages.debugMsg("Deleting " + convertOptions.getFileName() + " since conversion wasn't completed");
        		        f.delete();
                    }
		        }				        
			}
		}
		catch (IOException ex)
		{
			Messages.error("IOException while saving converted file", ex);
			converted = false;
		}         
        
		// Throws only for a plain failure, not for a cancel or a reported DMS failure.
		if (!converted && 
			(cancelable == null || !cancelable.isCanceled()) &&
			dmsRemoteEx == null)
		{
		    throw new IllegalArgumentException("Conversion failed");
		}
			
	}
	
	
	
	/***************************************************/
	/*****************  File Copy  *********************/
	/***************************************************/
	
	private final boolean copyVueStream(VueInputStream src, OutputStream dst, boolean zip, Cancelable cancelable) 
		throws IOException
	{
		// Remote streams are adapted to InputStream so one copy loop serves all sources.
		return copyStream(new VueInputStreamAdapter(src), dst, zip, cancelable);
	}
	
	private final boolean copyBytes(byte[] data, OutputStream out, boolean zip, Cancelable cancelable) 
		throws IOException
	{
	    return copyStream(new ByteArrayInputStream(data), out, zip, cancelable);
	}	
	
	/**
	 * Copies the source into the destination, un-gzipping it when zip is set.
	 * @return false if the copy was canceled.
	 */
	private final boolean copyStream(InputStream src, OutputStream dst, boolean zip, Cancelable cancelable) 
		throws IOException
	{
	
        boolean complete = true;
        
		// With zip set, the source is decompressed as a gzip stream; the GZIPInputStream
		// constructor reads the header and throws on non-gzip data.
		InputStream input = new BufferedInputStream(src, 2 * 64 * 1024);
		
		if (zip)
		{
			input = new GZIPInputStream(input, 2 * 64 * 1024);
		}

		byte[] buffer = getBuffer();


		// The shared buffer is held for the whole copy, so an upload on another thread waits.
		synchronized (buffer)
		{
    		int len = input.read(buffer);
    		// A read of 0 bytes also ends the copy, as does end of stream.
    		while (len != -1 && len != 0)
    		{
                if ( cancelable != null && cancelable.isCanceled())
                {
                    complete = false;
                    break;
                }
    		    
    			dst.write(buffer, 0, len);
    			len = input.read(buffer);
    		}
		}

		// The input chain is closed here; the destination is left open for the caller to close.
		input.close();
		
		return complete;
	}	
	
	public boolean canCreateMetafile()
	{
	    try
	    {
            // Returns false after a remote failure, once a restore has been attempted.
            return getViewModel().canCreateMetafile();
	    }
        catch (VueRemoteException ex)
        {
            notifyAndRestoreDoc(ex);
        }
	    
	    return false;
	}
	
	public boolean saveMetafile()
	{
	    return saveMetafile(true, false);
	}
	
	
	public boolean saveMetafile(boolean autoVueCache, boolean partialyFetched)
	{
	    boolean result = false;
	    
        try
        {
            // The stream is opened only to be closed; the result is true whenever the call did not
            // throw, even when no stream came back.
            VueInputStream in = getViewModel().getMetafile(autoVueCache, partialyFetched, false);
    
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ex)
                {
                    Messages.debugMsg(10, "Error while trying to close metafile stream", ex);
                }
    
            }
            
            result = true;
        }
        catch (VueRemoteException e)
        {
            notifyAndRestoreDoc(e);
        }
        
        return result;
	}
	
	
	public InputStream getMetafile(Cancelable cancelable)
	{
	    try
	    {
            // The whole metafile is read into memory; a cancel before or after the read returns
            // null.
            VueInputStream remoteStream = getViewModel().getMetafile(true);

            if (remoteStream == null)
                return null;

            if (cancelable != null && cancelable.isCanceled())
            {
                remoteStream.close();
                return null;
            }

            byte[] metafileData = remoteStream.readAllAndClose();

            if (cancelable != null && cancelable.isCanceled())
                return null;

            ByteArrayInputStream metafileStream = 
                new ByteArrayInputStream(metafileData);
            return metafileStream;            
	    }
		catch (VueRemoteException e)
		{
            notifyAndRestoreDoc(e);
		}
        catch (IOException ex1)
        {
            Messages.error("IOException while saving cached metafile", ex1);
        }
		
		return null;
	}
		
	
	/**
	 * Checks if the specified path is a writable local file.
	 * @param fileName
	 * @return true if the file exists and can be written
	 */
	public final boolean isWriteableLocalFile(String fileName)
	{
	    // Non-local paths are never writable here.
	    if (!PathUtil.isLocalPath(fileName))
	        return false;
	    
		// Check the location of the file. 
		String localFName = PathUtil.toLocalPath(fileName);

		boolean canWrite = false;

		File f = new File(localFName);
		
		try
		{
		    // Opening the file for append confirms write access without changing its content; any
		    // failure gives false.
		    if (f.exists() && f.canWrite())
		    {
		        canWrite = true;
		        
    	        // opening the file for append confirms the write access
    	        FileOutputStream out = new FileOutputStream(localFName, true);
    	        out.close();		        
		    }
		}
		catch (Exception ex)
		{
		    canWrite = false;
		}
		
	    return canWrite;
	}
	
    public void sendByMail(String fileName)
    {   
        // A null or blank file name sends nothing.
        if (fileName == null || fileName.trim().equals(""))
            return;
        

        if (PathUtil.isLocalPath(fileName))
        {
            fileName = PathUtil.toLocalPath(fileName);
        }
        
        final MailtoBuilder mail = new MailtoBuilder();
        mail.setAttachments(new String[] { fileName });
        
        // The profile may name a template file on the server whose text becomes the mail body.
        final String templateServer = getVueBean().getProfile().getString("AutoVueMobile", 
                "EmailTemplate", "");

        loadServerLibrary();
        
        // Sending runs as a job in the bean's root job group, so the template download and the
        // send do not block the caller; a failed template fetch sends the mail without a body.
        Job mailJob = new Job("Send Mail")
        {
            public void doWork()
            {
                if (!templateServer.trim().equals(""))
                {
                    try
                    {                    
                        byte[] serverData = getServerControl2().sessionDownloadServerFile(templateServer, null);
                        if (serverData != null)
                        {                        
                            mail.setBody(new String(serverData));
                        }                  
                    }
                    catch (VueRemoteException e)
                    {
                        Messages.error("Can not fetch mail template from server side: ", e);
                    }                    
                }

                MailSender.send(mail);
            }
        };
        
        getVueBean().getRootJobGroup().add(mailJob);
    }

    private void loadServerLibrary()
    {
    	// The mail library's bytes come from the server through a lazy provider.
    	BytesProvider fileLoader = 
    	    getServerFileLoader(MailSender.getLibraryName());
    	
    	MailSender.loadLibrary(fileLoader);
    }
    
    public BytesProvider getServerFileLoader(final String remoteFileName)
    {
    	// Each getBytes call downloads the file again; a remote failure is logged and yields null.
    	return new BytesProvider()
    	{
    	    public byte[] getBytes()
    	    {
    	        try
                {
    	        	return getServerControl2().sessionDownloadServerFile(remoteFileName, null);
                }
                catch (VueRemoteException e)
                {
                	Messages.error("Failed to download " + remoteFileName + " library from server", e);
                	return null;
                }
    	    }
    	};
    }
    
    public void testLengthyTask()
    {
    	try
    	{
            // Each duration comes from a system property in milliseconds, with the default used
            // when it is missing or not a number.
            final long duration = getLongProperty("task.time", 30 * 1000); // 30 sec
            final long updateTime = getLongProperty("update.time", 1 * 1000); // 1 sec.
            final long wait = getLongProperty("partial.time", 3 * 1000); // 3 sec
            
            System.out.println("testLengthyTask");
        	getViewModel().execLengthyTask(duration, updateTime);
            System.out.println("testLengthyTask: sent");

        	long ts = System.currentTimeMillis();
            
            // stop starts 5 seconds before the start time, so the polling runs about duration
            // minus 5 seconds: with the defaults, about nine polls 3 seconds apart.
            for (long crt = ts, stop = crt - 5 * 1000; crt - stop < duration; 
                crt = System.currentTimeMillis())
            {
                Thread.sleep(wait);            
                
                Object[] partialResults = getViewModel().fetchPartialResults().getResults();
                
                System.out.println("Partial results: " + (partialResults != null ? partialResults.length : 0));
                
                if (partialResults != null)
                {
                    for (int i = 0; i < partialResults.length; i++)
                    {
                        System.out.println("[" + i +"]= " + partialResults[i]);
                    }
                }
            }
            
            System.out.println("testLengthyTask: cancel");
            // The server task is canceled after the polling window.
            cancelCurrentTask();          
            System.out.println("testLengthyTask: done");
    	}
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


	/**
	 * Helper method to get a numerical value given at startup.
	 * @param key key name of the property
	 * @param def default value
	 * @return the property
	 */
	private long getLongProperty(String key, long def)
	{
		// A missing or non-numeric system property falls back to the default.
		long val = def;
		String propVal = System.getProperty(key);
		if (propVal != null)
		{
			try
			{
				val = Long.parseLong(propVal);
			}
			catch (NumberFormatException ex)
			{
				val = def;
			}
		}
		return val;
	}
	
	public void cancelCurrentTask()
	{
		try
		{
			// A remote failure is reported and a restore attempted.
			getViewModel().cancelCurrentTask();
		}
		catch(VueRemoteException e)
		{
            notifyAndRestoreDoc(e);
		}
	}
	
	TaskProgressListener createResultsListener(final String basePath)
	{
		// The cache map lives as long as the listener, so every update of one task shares its
		// resolved paths.
		return new TaskProgressListener()
		{
			/** shared by the resource resolutions of this task. */
			private Map cache = new HashMap();

			/** Resolve the resources requested in the partial results */
			public Object onResultsUpdate(TaskResults results)
            {
            	TaskRequest retVal = null;
            	
            	// Without resource requests the listener returns null, giving the server no
            	// request.
            	if (results != null && results.getResourceRequests() != null)
                {
                	PAN_RESOURCEINFO[] resources = results.getResourceRequests();
                	
                	Vector list = new Vector();

                	for (int i = 0; resources != null && i < resources.length; i++)
                	{
                		PAN_RESOURCEINFO ri = resources[i];

                		// Each request is resolved against the base path and the shared cache and
                		// added whether or not it resolved.
                		PAN_RESOURCEINFO resolved = resolveResource(ri, basePath, cache);
                		
                		list.addElement(resolved);
                	}

                	PAN_RESOURCEINFO[] result = null;
                	
                	// An empty request list leaves the resolved array null inside the request.
                	if (list.size() > 0)
                	{
                		result = new PAN_RESOURCEINFO[list.size()];
                		list.copyInto(result);
                	}

                	retVal = new TaskRequest(); 
                	retVal.setResolvedResources(result);                            	
                }
			
				return retVal;				
            }
		};
	}

	/**
	 * Resource resolution method.
	 * @param in the <code>Resource</code> need to be resolved
	 * @param basePath path of the base file, could be file location or URL base
	 * @param cache map shared by the resolutions of one task
	 */
	public PAN_RESOURCEINFO resolveResource(PAN_RESOURCEINFO in, String basePath, Map cache)
	{
		Messages.debugMsg("Resolve resource request: " + in);
		
		// A request with no name is returned unchanged.
		if (in.getName() == null || in.getName().trim().equals(""))
			return in;

		ResourceLocator resLocator = resourceLocator;
		
		ResourceFile[] outFiles = in.getResolvedFiles();
		
		boolean rawPath = false;
		boolean isSpreadSheet = false;
	
		// A local base path is converted to a file path and allows the local search below.
		if (PathUtil.isLocalPath(basePath))
		{
			rawPath = true;
			basePath = PathUtil.toLocalPath(basePath);
		}

		// The locator's pre-search runs first, and only when the request has no resolved files
		// yet.
		if (outFiles == null && resLocator != null)
		{
		    String[] resolved = resLocator.preLocate(in, basePath);
		    outFiles = toResourceFiles(resolved);  
		}
		
		// search relative folders only when the file is
		// opened from a local path or the search paths ask for it
		String paths = in.getSearchPaths();
		// Search paths containing "$(Direct)" also allow the local search for bases that are not
		// local.
		isSpreadSheet = paths != null ? (paths.indexOf("$(Direct)") > -1) : false;
		
		if (outFiles == null && (rawPath || isSpreadSheet))
		{
			// resolve locally, paths made of [Path][//][Find File]
			String _path = getParentDirectory(basePath);
			// The local search starts in the base file's folder and honors the request's result
			// limit, using the profile and the shared cache.
			try 
			{
				FileFinder fileFinder = new FileFinder();
				fileFinder.setMaxResults(in.getMaxResults());
				
				
				File[] files = FilePathResolver.resolveFiles(in, _path, 
				    getVueBean().getProfile(), cache, fileFinder);
				
				
				if (files != null && files.length > 0)
				{
				    outFiles = new ResourceFile[files.length];
				    
				    
				    for (int i = 0; i < files.length; ++i)
				    {
				        File f = files[i];
				        outFiles[i] =
		                    new ResourceFile(PathUtil.toLocalUrl(files[i].getPath()), 
		                    		f.lastModified(), f.length());
				    }
				} 
			} 
			catch (Throwable th) 
			{
			    Messages.error("Exception while searching resource file: " + in.getName(), th);
			}
		} 

		// The locator's post-search runs only when nothing was found so far.
		if (outFiles == null && resLocator != null)
		{
		    String[] resolved = resLocator.postLocate(in, basePath);
            outFiles = toResourceFiles(resolved);	
		}
		
		
		if (outFiles != null && outFiles.length > 0)
		{
		    // auto select resource
		    if (outFiles.length == 1)
		    {
		        // A single candidate is selected automatically.
		        outFiles[0].setSelected(true);
		    }
		    
			ArrayList compacted = new ArrayList(outFiles.length);
			
            for (int i = 0; i < outFiles.length; ++i)
            {
                ResourceFile f = outFiles[i];
                
                // Selected local files are referenced directly when the server is local; otherwise
                // they are uploaded, and a failed upload drops the file. Unselected files are
                // kept.
                if (f.isSelected())
                {
        					
        			String resolvedPath = f.getResolvedPath();
                    
        			// try to upload  file
        			if (PathUtil.isLocalPath(resolvedPath))
        			{
                        // refer directly to the local file, 
                        // no need to upload it.				        
        			    if (PathUtil.isLocalServer())
        			    {        				        
        		            f.setServerResolvedPath(PathUtil.toLocalPath(resolvedPath));
        			    }
        			    else
        			    {
        			        // upload the file
        			        resolvedPath = resolveAndUpload(resolvedPath, null, true, null, false);
        			    }
        			}
        			
        			
        			// resolved path is a server path
        			if (resolvedPath == null)
        			{
        			    // skip files that can not be resolved correctly
        			    f = null;
        			}
                }

                // Files still in hand are collected; the request is marked state 1 only when at
                // least one remains.
                if (f != null)
        			compacted.add(f);
            }


            
            if (compacted.size() > 0)
            {
                outFiles = new ResourceFile[compacted.size()];
                compacted.toArray(outFiles);
                
                in.setResolvedFiles(outFiles);
                in.setState(1);
            }
			
		}
		
		Messages.debugMsg("Resolve resource result: " + in);
		
		return in;
	}
	

	private ResourceFile[] toResourceFiles(String[] resolved)
	{
	    if (resolved == null)
	        return null;

		ArrayList compacted = new ArrayList(resolved.length);
		
	    for (int i = 0; i < resolved.length; ++i)
	    {
	        String resolvedPath = resolved[i];
	        
            // Existing local paths get their date and size; other strings are kept only when they
            // parse as URLs with a non-empty path part.
            File f = new File(resolvedPath);
            if (f.exists())
            {       	   
            	compacted.add(new ResourceFile(PathUtil.toLocalUrl(resolvedPath), f.lastModified(), f.length()));
            }                    	    
            else                    	    
            {
            	try
            	{
            		// A URL with no path part is dropped, as is a string that is not a URL.
            		URL url2 = new URL(resolvedPath);
            		String file = url2.getFile();
            		if (file != null && !file.equals(""))
            		{
                		compacted.add(new ResourceFile(resolvedPath));
            		}
            	}
            	catch (MalformedURLException ex)
            	{
            		Messages.debugMsg(10, resolvedPath + " is not a valid url.");
            	}
            }
	    }

	    ResourceFile[] outFiles = null;

		if (compacted.size() > 0)
		{
			outFiles = new ResourceFile[compacted.size()];
			compacted.toArray(outFiles);
		}	    
	    
	    return outFiles;
	}
	
	public void setResourceLocator(ResourceLocator resLocator)
    {
        // The locator is consulted by later resolveResource calls, including those of already
        // created listeners.
        resourceLocator = resLocator;
    }

    
	
    private String getParentDirectory(String path)
    {
        // Backslashes are tried before slashes. "C:\dir\file.dwg" gives "C:\dir\"; a separator at
        // index 0, or none, gives "".
        int lastFileSeparatorIdx = path.lastIndexOf("\\");
        if (lastFileSeparatorIdx < 0)
        {
            lastFileSeparatorIdx = path.lastIndexOf("/");
        }
        
        if (lastFileSeparatorIdx > 0)
        {
            return path.substring(0, lastFileSeparatorIdx + 1);
        }
        else
        {
            return "";
        }
    }
    
	private String getFileNameOnly(String path)
	{
		// Returns the whole path when there is no separator or only one at index 0.
		int lastFileSeparatorIdx = path.lastIndexOf("\\");
		if (lastFileSeparatorIdx < 0)
		{
			lastFileSeparatorIdx = path.lastIndexOf("/");
		}

		if (lastFileSeparatorIdx > 0)
		{
			return path.substring(lastFileSeparatorIdx + 1);
		}
		else
		{
			return path;
		}
	}
	
	private String withTrailingSeparator(String base)
	{
		// Adds the platform separator only when it is missing.
		return base.endsWith(File.separator) ? base : base + File.separator;
	}

	public DocumentStreamProvider getFileLoader()
	{
	    // Each call returns a new loader bound to this controller.
	    return new ResolvingFileLoader();
	}
	
	class ResolvingFileLoader implements DocumentStreamProvider
	{
        public InputStream openStream(DocID docID)
        {
            InputStream in = null;

            boolean localFileUsed = false;
            
            String path = docID.getRemoteName(); 
            
            try
            {
                // A local path is converted and written back into the document id before the file
                // is opened.
                if (PathUtil.isLocalPath(path))
                {
                    path = PathUtil.toLocalPath(path);
                    docID.setOriginalUrl(path);
                }
                
                File f = new File(path);
                // An existing local file is read directly, without the server.
                if (f.exists())
                {
                    localFileUsed = true;
                    in = new BufferedInputStream(new FileInputStream(f));
                }
            }
            catch (IOException ex)
            {
                Messages.error("Failed to load as a local file " + path, ex);
            }
            
            if (!localFileUsed)
            {
	        	// download the file from the server
	            VueInputStream vueIn = null;
                try
                {
                    // Otherwise the file is downloaded from the server; a failure is logged and
                    // leaves the stream null.
                    vueIn = getServerControl2().sessionFileDownload(docID);
                }
                catch (VueRemoteException ex)
                {
                    Messages.error("Failed to download file " + docID, ex);
                }
                
                if (vueIn != null)
                {
	                // The server data is gzipped; a bad header is logged and returns null, or the
	                // buffered raw stream when the failure comes after it was built.
	                try
	                {
	                    in = new BufferedInputStream(new VueInputStreamAdapter(vueIn), 2 * 64 * 1024);
	                    in = new GZIPInputStream(in, 2 * 64 * 1024);
	                }
	                catch (IOException ex)
	                {
                        Messages.error("Failed to download file " + docID, ex);
	                }
                }
            }
            
            return in;
        }
    }	
    
    
}
