package com.melsanor.jvueserver.docserver;

import com.melsanor.core.AttributeData;
import com.melsanor.core.BandListData;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocID;
import com.melsanor.core.EntityListData;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.Vue3DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.UserProfile;

import java.awt.Font;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Map;

/**
 * The <code>JVcetControl</code> interface defines the object-oriented file
 * handling functionality available from a Vcet file context.
 */
public interface JVcetControl extends Remote {
	/**
	 * Obtains diagnosis information.
	 *
	 * @param tagger <code>Tagger</code> used to markup text
	 * @return report of diagnosis
	 */
	public StringBuffer getDiagnosticsReport(Tagger tagger) throws RemoteException, VueRemoteException;

	/**
	 * Obtains current statistics about the DocServer.
	 *
	 * @return the current statistics about the DocServer.
	 */
	public DocServerStats getDocServerStats() throws RemoteException, VueRemoteException;

	/**
	 * Cancel the current task for the given context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 */
	public void cancelCurrentTask(long lVCetContext)
		throws RemoteException, VueRemoteException;

	/**
	 * Obtains a portion of the result of performing the task for the given context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param resultsObj some object to be used to obtain results
	 * @return a portion of the result of performing the task
	 */
	public TaskResults getPartialResults(long lVCetContext, Object resultsObj) throws RemoteException, VueRemoteException;

	/**
	 * Executes any arbitrary task.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param lMethodID ID defining the method being invoked
	 * @param lTaskID request ID defining the task to be performed (diagnostics)
	 * @return results of the task
	 */
	public Object execLengthyTask(long lVCetContext, long lMethodID, long lTaskID)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains the host name of the machine running the docserver.
	 *
	 * @return the host name of the machine running the docserver.
	 */
	public String getHostName()
			throws RemoteException, VueRemoteException;
	
	/**
	 * Obtains the process ID of the java process hosting the DocServer.
	 *
	 * @return process ID of the java process.
	 */
	public String getProcessID()
			throws RemoteException, VueRemoteException;

	/**
	 * Allocates and initializes the resources for a Vcet file context.
	 *
	 * @param doc the <code>DocID</code> representing the open document
	 * @param hostName name of the client host
	 * @param localPath local path used by the context
	 * @param profile user profile for the context
	 * @return runtime context ID that represents the newly created VCET context
	 */
	public long createControl(DocID doc, String hostName, String localPath, UserProfile profile)
			throws RemoteException, VueRemoteException;

	/**
	 * Deallocates and cleans up the resources for a Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 */
	public void destroyControl(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Destroys all VcetControl instances belonging to a client session.
	 *
	 * @param docServerClientSessionID ID of the client session
	 */
	public void destroyControls(String docServerClientSessionID)
		throws RemoteException, VueRemoteException;

	/**
	 * Terminates the DocServer JVM.
	 */
	public void shutDown() throws RemoteException;

	/**
	 * Open a Vcet file context for an existing file.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param cFileName name of the file to open
	 * @param cPathName pathname of directory in which the file resides (null if not applicable)
	 * @param cPasswordBuffer buffer containing the password string (null if not needed)
	 * @param options a represenation of the print or conversion options (variable)
	 * @return name of the file as it was opened
	 */
	public String fileOpen(long lVCetContext, String cFileName,
						   String cPathName, int hdc,
						   char[] cPasswordBuffer,
						   Map options, String localPath, TaskProgressListener tpl)
			throws RemoteException, VueRemoteException;

	/**
	 * Applies the given profile entries to this context. Each entry is passed through as given;
	 * the effect of an entry depends on the context's file type.
	 */
	public void updateProfile(long lVCetContext, WIN_INIENTRY[] iniEntries)
			throws RemoteException, VueRemoteException;

	/**
	 * Supplies the resources the client resolved for this context. localPath names the directory
	 * on the calling host, so paths inside resolvedFiles are read relative to it, not to the
	 * server's own file system.
	 */
	public void updateResolvedResources(long lVCetContext, PAN_RESOURCEINFO[] resolvedFiles, String localPath)
			throws RemoteException, VueRemoteException;

	/**
	 * Reports whether fileCreateMetafile may be used for the file open in this context. Call it
	 * first, because metafile creation is not offered for every format.
	 */
	public boolean fileIsMetafileAllowed(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Writes a metafile of the open file to cFileName. It returns false when no metafile was
	 * produced, so callers must check the result and not assume the file exists.
	 */
	public boolean fileCreateMetafile(long lVCetContext, String cFileName)
			throws RemoteException, VueRemoteException;

	/**
	 * Clone a Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return context ID of the clone
	 */
	public long cloneControl(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Render HDC.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return the rendering result
	 */
	public Object fileRender(long lVCetContext, RenderOptions options, int[] preferredPageRange, String cacheDir) throws RemoteException, VueRemoteException;

	/**
	 * Turns scrolling past the drawing extents on or off for this context only. Other contexts
	 * keep their own setting.
	 */
	public void enableExcessScroll(long lVCetContext, boolean enable) throws RemoteException, VueRemoteException;

	/**
	 * Get detailed information about the file associated with this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return detailed information about the file associated with this Vcet file context. If the handle is invalid
	 * a null result is returned.
	 */
	public PAN_CtlFileInfo fileInfoEx(long lVCetContext,
										 boolean bFilterDwgSieve, boolean bDisableCADShx,
										 TaskProgressListener tpl)
			throws RemoteException, VueRemoteException;

	/**
	 * Get global attributes for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return gloabl attributes associated with this file context. If the handle is invalid
	 * a null result is returned.
	 */
	public Object fileGetGlobalAttributeInfo(long lVCetContext, String cName, Object oValue)
		throws RemoteException, VueRemoteException;

	/**
	 * Set the output page.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 */
	public void fileSetPage(long lVCetContext, int nPage, boolean bForceRepage)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the output page.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return the output page
	 */
	public int fileGetPage(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the extent information, as available, for resolving external resources of this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return external resource information
	 */
	public PAN_RESOURCEINFO[] fileGetResourceInfoState(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the bookmarks for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return bookmarks for this file
	 */
	public PAN_BOOKMARK[] fileGetBookmarks(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the links for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return links for this file
	 */
	public PAN_LINK[] fileGetLinks(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the dimensions of the spread sheets for this Vcet Excel file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param pPrinfo print info to use in calculating dimensions, if null (which may cause
	 * a deviation from calculation of actual print page) 
	 * @return dimensions of spread sheets for this Excel file
	 */
	public int[][] fileGetSpreadSheetDimensions(long lVCetContext, PrintInfo pPrinfo)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the active block for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return active block for this file
	 */
	public int fileGetBlock(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the block names for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return block names for this file
	 */
	public PAN_BLOCK[] fileGetBlocksNames(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the active block for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param nBlockRef reference (handle) of the block to activate
	 */
	public void fileSetBlock(long lVCetContext, int nBlockRef, TaskProgressListener lpCallData)
			throws RemoteException, VueRemoteException;

	/**
	 * Adds coloring or attribute text display to entities for highlighting purposes for 2D files.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param pCtlShowEntityArray array of entities of interest
	 */
	public void fileAddEntityHighlight(long lVCetContext, PAN_CtlShowEntity[] pCtlShowEntityArray)
			throws RemoteException, VueRemoteException;

	/**
	 * Removes coloring or attribute text display to entities for highlighting purposes for 2D files.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param pCtlShowEntityArray array of entities of interest
	 */
	public void fileRemoveEntityHighlight(long lVCetContext, PAN_CtlShowEntity[] pCtlShowEntityArray)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets all coloring or attribute text display to entities to default.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 */
	public void fileClearEntityHighlight(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the views names for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return views names for this file
	 */
	public PAN_VIEW[] fileGetViewsNames(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the active view for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return active view for this file
	 */
	public PAN_VIEW fileGetView(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the viewports state for this Vcet file context.
	 *
	 * @param lVCetContext file context
	 * @return viewports set for this file
	 */
	public PAN_VIEWPORT[] fileGetViewportsState(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the viewports state for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param pPanViewport new viewports
	 */
	public void fileSetViewportsState(long lVCetContext, PAN_VIEWPORT[] pPanViewport)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the layers state for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return layers state for this file
	 */
	public PAN_LAYER[] fileGetLayersState(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the layer state for this Vcet file context.
	 *
	 * @param lVCetContext    runtime context ID that represents this VCET context
	 * @param pPanLayer       array of layers to be enabled or disabled
	 */
	public void fileSetLayersState(long lVCetContext, PAN_LAYER[] pPanLayer)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtain the XRef state for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return XRef state for this file
	 */
	public PAN_XREF[] fileGetXRefsState(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the XRef state for this Vcet file context.
	 *
	 * @param lVCetContext    runtime context ID that represents this VCET context
	 * @param pPanXRef        array of xRefs to be enabled or disabled
	 */
	public void fileSetXRefsState(long lVCetContext, PAN_XREF[] pPanXRef)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the view for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param view new view
	 * @param bReset if true reset the view
	 * @param lpCallData TaskProgressListener for intermediate/callback results
	 */
	public void fileSetView(long lVCetContext, PAN_VIEW view, int bReset, TaskProgressListener lpCallData)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the rotation for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param nAngle new rotation angle
	 */
	public void fileSetRotate(long lVCetContext, int nAngle)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the flip for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param flipMode new flip mode
	 */
	public void fileSetFlip(long lVCetContext, int flipMode)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains a <code>FileImage</code> handle that represents the lowest magnification
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param drawingMode current drawing mode; determines which images are available
	 */
	public long fileGetImageEx(long lVCetContext, int drawingMode)
			throws RemoteException, VueRemoteException;

	/**
	 * Defines the image data to be displayed by the file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param drawingMode current drawing mode; determines which images are available
	 */
	public void fileSetImageEx(long lVCetContext, int drawingMode, long lFileimage)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the tile mode for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param tileMode new tile mode
	 */
	public void fileSetTileMode(long lVCetContext, int tileMode)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the base font for Web Office rendering
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param font the new base font
	 */
	public void fileSetBaseFont(long lVCetContext, Font font)
			throws RemoteException, VueRemoteException;

	/**
	 * Enables or disable the specified modes for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param modes modes to enable or disable
	 * @param bOnOff if true enable specified modes
	 */
	public void fileEnableModes(long lVCetContext, int modes, boolean bOnOff)
			throws RemoteException, VueRemoteException;

	/**
	 * Enables or disable the specified option modes for this Vcet file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param options options to enable or disable
	 * @param modes mode flags for the specified options
	 */
	public void fileEnableOptions(long lVCetContext, int options, int modes)
			throws RemoteException, VueRemoteException;

	/**
	 * Initiates a search operation and collects the results.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param perform search operation to be performed
	 * @return the results of the search
	 */
	public PAN_CtlSearchInfo fileSearch(long lVCetContext, PAN_CtlSearchInfo perform)
			throws RemoteException, VueRemoteException;

	/**
	 * Collect the text strings of the file.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return strings collected
	 */
	public String[] fileGetStrings(long lVCetContext) throws RemoteException, VueRemoteException;

	/**
	 * Obtain the format classes accessed during file load.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return array of class IDs
	 */
	public int[] fileGetFormatClassesAccessed(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains a metafile from the specified range of a file.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return metafile of the range
	 */
	public byte[] fileGetDrawingInfo(long lVCetContext, String cFileName,
	String cPathName, char[] cPasswordBuffer,
	PAN_CtlRange pCtlRange) throws RemoteException, VueRemoteException;

	/**
	 * Obtains a list of drawing formats supported for file conversion.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return array of drawing formats supported for file conversion
	 */
	public PAN_Format[] fileGetConvertFormats(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Converts the current file into the specified format, using the specified options.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param options various conversion options
	 * @param lpCallData TaskProgressListener for intermediate/callback results
	 */
	public String fileConvert(long lVCetContext, ConvertOptions2D options, int[] range, String localPath, TaskProgressListener lpCallData)
			throws RemoteException, VueRemoteException;
    
	/**
	 * The 3D form of fileConvert. It takes no page range, because a 3D conversion covers the whole
	 * model. As with the 2D form, localPath is the calling host's directory and lpCallData
	 * receives progress while the conversion runs.
	 */
	public String fileConvert3D(long lVCetContext, ConvertOptions3D options, String localPath, TaskProgressListener lpCallData)
			throws RemoteException, VueRemoteException;

	/**
	 * Converts the given data to WMF.
	 *
	 * @param data data to convert
	 * @return the converted data
	 */
	public byte[] convertToWMF(byte[] data)
	throws RemoteException, VueRemoteException;

	/**
	 * Converts the markup into the specified format, using the specified options.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param markup markup to convert
	 * @param records markup records
	 * @param options various conversion options
	 * @return represents the exported markup
	 */
	public byte[] convertMarkup(long lVCetContext, String markup, byte[] records, MarkupConvertOptions options)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains information for the entity definitions for entities in the range specified.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param lFirstID ID of the first entity of the range (inclusive)
	 * @param lLastID ID of the last entity of the range (inclusive)
	 * @return the packaged entity definition information for all members of the specified range
	 */
	public byte[] fileGet3DEntityDefinitions(long lVCetContext, int lFirstID, int lLastID)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains a 3D tree stream.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param lRootID root of stream to generate
	 * @param lScope scope of stream to generate
	 * @return 3D tree stream
	 */
	public byte[] fileGet3DTreeStream(long lVCetContext, int lRootID, int lScope)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains data for the specified model.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param lModelID model ID for model of interest
	 * @param geometryRequests IDs of meshes of interest ({0,-1} retrieves all meshes)
	 * @param bConfigurations if true return configuration information if any
	 * @param bAttributes if true return attribute information if any
	 * @param compression compression level requested
	 * @param timeout number of milliseconds allowed to produce the model
	 * @return data for the specified model
	 */
	public ModelDataResponse fileGet3DModelData(long lVCetContext, 
													int lModelID,
													ModelDataRequest[] geometryRequests,
													boolean bConfigurations,
													boolean bAttributes,
													byte compression,
													long timeout)
			throws RemoteException, VueRemoteException;

	/**
	 * Performs a 3D model comparison operation.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param pPanCompare arguments describing how the compare is to be performed
	 * @param cPath1 path to the first file in the compare operation
	 * @param cPath2 path to the second file in the compare operation
	 * @param lpCallData TaskProgressListener for intermediate/callback results
	 * @return the packaged compare results
	 */
	public PAN_CtlCompareFile fileCompare3DModel(long lVCetContext,
													 PAN_CtlCompareFile pPanCompare,
													 String cPath1,
													 String cPath2,
													 TaskProgressListener lpCallData)
			throws RemoteException, VueRemoteException;

	/**
	 * Terminates as in-progress compare operation and cleans up resources.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param dwCompareID ID of the compare operation
	 */
	public void fileEndCompare(long lVCetContext, int dwCompareID)
			throws RemoteException, VueRemoteException;

	/**
	 * Performs a 3D model import operation, putting the results into a file that can later by open by the rendition class factory.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param pPanImport arguments describing how the import is to be performed
	 * @param cFilePath model file to be imported
	 * @param cFileExtension file name extension
	 * @param lpCallData TaskProgressListener for intermediate/callback results
	 * @return the packaged import results
	 */
	public PAN_CtlImportFile fileImport3DModel(long lVCetContext,
												   PAN_CtlImportFile pPanImport,
												   String cFilePath,
												   String cFileExtension,
												   TaskProgressListener lpCallData)
	throws RemoteException, VueRemoteException;

	/**
	 * Obtains the encoded attribute data for a list of entities in a 3D file context.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param alEntities list of entities of interest
	 * @return list of encoded attributes
	 */
	public byte[] fileGet3DEntityAttributes(long lVCetContext, int[] alEntities)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains attribute data associated with the requested attribute for the various
	 * entities of the specified model.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param attributeData AttributeData to be filled in
	 * @return list of encoded attributes
	 */
	public AttributeData fileGet3DAttributeData(long lVCetContext, AttributeData attributeData)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets the display modes associated with a 3D model, mesh or subcomponent of a
	 * mesh (face, edge, or point).
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param lTreeNodeID ID (identifier) of model to operate on
	 * @param showEntities list of entities of interest and their display settings
	 */
	public void fileShow3DEntity(long lVCetContext, int lTreeNodeID, Vue3DShowEntity[] showEntities)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains the view transform of 3D model space for a context representing
	 * a 3D model.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return view transform of 3D model space
	 */
	public double[] fileGet3DModelViewTransform(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets state information for the context by applying the specified
	 * modification list.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param modifier modification list
	 */
	public void fileSet3DState(long lVCetContext, TreeModifier modifier)
			throws RemoteException, VueRemoteException;

	/**
	 * Restores state information for the context to the original state.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param aiEntityIds array of node IDs to restore.
	 */
	public void fileRestore3DState(long lVCetContext, int[] aiEntityIds)
			throws RemoteException, VueRemoteException;

	/**
	 * Gets the minimum distance between two entities.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param lTreeModelID model for which the minimum distance test is to be done
	 * @param entity1 collecting data for the first entity
	 * @param entity2 collecting data for the second entity
	 * @return minimum distance test result
	 */
	public PAN_CtlMinimumDistance fileGet3DMinimumDistance(long lVCetContext,
															   int lTreeModelID,
															   PAN_CtlEntityHeader[] entity1,
															   PAN_CtlEntityHeader[] entity2)
			throws RemoteException, VueRemoteException;

	/**
	 * Simplifies a model.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param entity model locator
	 */
	public void fileSimplifyModel(long lVCetContext, PAN_CtlReleaseData entity)
			throws RemoteException, VueRemoteException;

	/**
	 * Determines collisions among 3D entities.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param lTreeModelID ID of model to check for collisions
	 * @param entitiesA subset A of entities to check for collisions
	 * @param entitiesB subset B of entities to check for collisions
	 * @param dTolerance amount of allowable overlap
	 * @param bSelfCollisions true if collisions among entities of A should be checked
	 * @param bIncludeHidden true if hidden entities should be included in checking
	 * @param modifier modifier specifying free entities for collision analysis
	 * @param lpCallData TaskProgressListener for intermediate/callback results
	 * @return collision result
	 */
	public TaskResults fileGet3DCollisions(long lVCetContext, int lTreeModelID,
										   PAN_CtlEntityHeader[] entitiesA,
										   PAN_CtlEntityHeader[] entitiesB,
										   double dTolerance,
										   boolean bSelfCollisions,
										   boolean bIncludeHidden,
										   TreeModifier modifier,
										   TaskProgressListener lpCallData)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains information for the entity definitions of the file.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return the packaged entity definition information
	 */
	public byte[] fileGetEntityDefinitions(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains extents for the entity definitions for entities in the range specified.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param cEntityType 4-character list containing entity types of interest
	 * @param dwFirstID ID of the first entity of the range (inclusive)
	 * @param dwLastID ID of the last entity of the range (inclusive)
	 * @return the packaged entity definition information for all members of the specified range
	 */
	public byte[] fileGetExtentsForEntityRange(long lVCetContext, String cEntityType, int dwFirstID, int dwLastID)
			throws RemoteException, VueRemoteException;

    /**
     * Obtains the minimum acute angle for entities of the given type.
     *
     * @param lVCetContext runtime context ID that represents this VCET context
     * @param cEntityType entity type of interest
     * @return the minimum acute angle
     */
    public double fileGetMinAcuteAngle(long lVCetContext, String cEntityType)
		throws RemoteException, VueRemoteException;

	/**
	 * Obtains the entity lists requested by the given list data.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param listData list data containing request
	 * @return the packaged list information
	 */
	public EntityListData[] fileGetEntityLists(long lVCetContext, EntityListData[] listData)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets attributes by entity type. entityType and entityAttributes are parallel arrays, so
	 * entry i of one belongs with entry i of the other, and both must have the same length.
	 */
	public void fileSetEntityAttributes(long lVCetContext, String[] entityType, Hashtable[] entityAttributes)
			throws RemoteException, VueRemoteException;

	/**
	 * Extracts the contents of the open file into cDirectory and returns the names of what was
	 * written. Callers should rely on the returned names rather than listing the directory.
	 */
	public String[] fileExtractTo(long lVCetContext, String cDirectory)
			throws RemoteException, VueRemoteException;

	/**
	 * Sets highlight for entities in the file context depending on entity type.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param entities entities of interest (null to clear all highlighting)
	 * @return highlight data
	 */
	public byte[] fileSetHighlight(long lVCetContext, Vec2DShowEntity[] entities)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains information about hits located over a viewport of a file
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param hitInput snap type and position information
	 * @return snap location information
	 */
	public Pan2DHitInfo fileGetHits(long lVCetContext, PAN_Snap hitInput)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains the link hits within the given range.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param range rectangular boundaries of the viewport
	 * @return entity list
	 */
	public int[] fileGetLinkHits(long lVCetContext, PAN_CtlRange range)
			throws RemoteException, VueRemoteException;

	/**
	 * Releases data cached to facilitate display
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param pageNum page number of target file
	 */
	public void fileReleaseCachedData(long lVCetContext, int pageNum)
			throws RemoteException, VueRemoteException;

	/**
	 * Fills in details for violations already reported by fileGetDesignRuleViolations. The array
	 * passed in is the request, and the returned array carries the completed entries.
	 */
	public DRCViolation[] fileGetDRCViolationDetails(long lVCetContext, DRCViolation[] drcvArray)
			throws RemoteException, VueRemoteException;

	/**
	 * Runs a design rule check as a lengthy task. Progress and partial results go through
	 * listener, and the remainder can be collected with getPartialResults.
	 */
	public TaskResults fileGetDesignRuleViolations(long lVCetContext,
			DRCRequest drcRequest, TaskProgressListener listener)
			throws RemoteException, VueRemoteException;

	/**
	 * Finds the page holding the entity identified by entityType and entityID. The result is meant
	 * to be passed on to fileSetPage.
	 */
	public int fileGetPageForEntity(long lVCetContext, String entityType,
			String entityID) throws RemoteException, VueRemoteException;

	/**
	 * Request/response call: rasterRequests describes the data wanted, and the returned object
	 * carries the filled-in answer.
	 */
	public RasterData fileGetRasterData(long lVCetContext, RasterData rasterRequests)
			throws RemoteException, VueRemoteException;

	/**
	 * The same request/response pattern as fileGetRasterData. Each element of bandListRequests is
	 * one band request.
	 */
	public BandListData[] fileGetMetafileBandListData(long lVCetContext, BandListData[] bandListRequests)
			throws RemoteException, VueRemoteException;

	/**
	 * The 2D counterpart of fileGet3DMinimumDistance. The argument carries the request and the
	 * return value carries the result.
	 */
	public Vec2DMinimumDistance fileGetMinimumDistance(long lVCetContext,
			Vec2DMinimumDistance minDistanceRequests)
			throws RemoteException, VueRemoteException;

	/**
	 * Processes a symbol library named by request. localPath is the caller's directory, and
	 * listener reports progress. The boolean result tells whether processing succeeded.
	 */
	public boolean fileProcessSymbolLibrary(long lVCetContext,
			SymbolLibraryRequest request, String localPath, TaskProgressListener listener)
			throws RemoteException, VueRemoteException;

	/**
	 * Determines if a file is password protected or not
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @return true - if the file is password protected
	 * @return false - if the file is not password protected
	 */
	public boolean fileIsPasswordProtected(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Lists the attributes available for a bill of materials. allAttributes widens the list beyond
	 * the default set. Callers can use the result to pick attributeList for fileGetBom.
	 */
	public Object[] fileGetBomAttributes(long lVCetContext, boolean allAttributes, TaskProgressListener listener)
			throws RemoteException, VueRemoteException;

	/**
	 * Builds the bill of materials with the columns named in attributeList, or with every
	 * attribute when allAttributes is true. Progress is reported through listener.
	 */
	public Object[] fileGetBom(long lVCetContext,
			String[] attributeList, boolean allAttributes, TaskProgressListener listener)
			throws RemoteException, VueRemoteException;

	/**
	 * Returns bIsPrintingUsesDIB PAN_DMA variable of a drawing context
	 *
	 * @return bIsPrintingUsesDIB PAN_DMA variable
	 */
	public boolean fileIsPrintingUsesDIB(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Returns the configuration data of the 3D model open in this context.
	 */
	public PAN_Configuration fileGet3DConfiguration(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Allows turning on and off of resource resolving.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param enable if false resources are not resolved
	 */
	public void fileSetResourceResolvingEnabled(long lVCetContext, boolean enable)
			throws RemoteException, VueRemoteException;

	/**
	 * Obtains current status of resource resolving.
	 *
	 * @return true if resource resolving is enabled
	 */
	public boolean isResourceResolvingEnabled(long lVCetContext)
			throws RemoteException, VueRemoteException;

	/**
	 * Gets the font metrics for the specified fonts.
	 *
	 * @param lVCetContext runtime context ID that represents this VCET context
	 * @param fonts fonts for which metrics are requested
	 * @return the font metric information
	 */
	public ServerFontMetrics[] fileGetFontMetrics(long lVCetContext, int[] fonts)
			throws RemoteException, VueRemoteException;
}
