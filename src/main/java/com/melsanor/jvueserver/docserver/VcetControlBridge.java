/*
 * All methods here are native, with no Java body; only initializeLibrary is static, so every other
 * call needs a VcetControlBridge instance. createVcetControl and cloneVcetControl return a long,
 * and most other methods take a long as their first argument, so callers keep that value and pass
 * it on each call. initializeLibrary, runVcetThread, createVcetControl, convertToWMF,
 * invalidatePrivilegeManager and getMemoryPrivateBytes take no such argument. Long operations also
 * accept a TaskProgressListener. Every declared checked exception is VueRemoteException, except in
 * runVcetThread (VcetException) and initializeLibrary (none).
 */
package com.melsanor.jvueserver.docserver;

import com.melsanor.core.AttributeData;
import com.melsanor.core.BandListData;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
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

import java.awt.Font;
import java.util.Hashtable;
import java.util.Map;

/**
 * JNI bindings to the native VCET control; the leading long argument of most
 * methods is the handle of a native control instance.
 */
public class VcetControlBridge {
    /**
     * Being static and synchronized, the call holds the VcetControlBridge class monitor for its
     * whole native run, so two threads calling it at once run one after the other. It and
     * fileGetViewportsState are the only public members; the rest are reachable only from this
     * package.
     */
    public static synchronized native void initializeLibrary(String libraryPath);

    /**
     * Callers must catch VcetException here rather than VueRemoteException, and that exception can
     * carry a context handle through getVcetContextHandle.
     */
    native void runVcetThread() throws VcetException;

    native void destroyVcetControl(long handle) throws VueRemoteException;

    /**
     * contextName is the only input, and the long result is what the handle parameters of the
     * other methods take.
     */
    native long createVcetControl(String contextName) throws VueRemoteException;

    native void updateProfile(long handle, WIN_INIENTRY[] entries) throws VueRemoteException;

    native void updateResolvedResources(long handle, PAN_RESOURCEINFO[] resources, String path) throws VueRemoteException;

    /**
     * The password comes as a char array rather than a String, so the caller can overwrite it once
     * the call returns; properties is a raw Map with no declared key or value types.
     */
    native String fileOpen(long handle, String fileName, String displayName, int flags, char[] password, Map properties, String cachePath, TaskProgressListener listener) throws VueRemoteException;

    /**
     * Only the handle is passed, with no task key as in fileGetPartialResults, so the call cannot
     * name which task it targets.
     */
    native void fileCancelCurrentTask(long handle) throws VueRemoteException;

    /**
     * taskKey is typed Object, so the compiler checks nothing about the key the caller supplies.
     */
    native TaskResults fileGetPartialResults(long handle, Object taskKey) throws VueRemoteException;

    native boolean fileIsMetafileAllowed(long handle) throws VueRemoteException;

    native boolean fileCreateMetafile(long handle, String path) throws VueRemoteException;

    /**
     * The clone comes back as a plain long, not as a bridge object, and is passed as a handle in
     * the same way as the value from createVcetControl.
     */
    native long cloneVcetControl(long handle) throws VueRemoteException;

    /**
     * The declared result is Object, so callers must cast it to whatever type the native side
     * returns.
     */
    native Object fileRender(long handle, RenderOptions options, int[] pages, String outputPath) throws VueRemoteException;

    native void enableExcessScroll(long handle, boolean enable) throws VueRemoteException;

    native Object fileGetGlobalAttributeInfo(long handle, String name, Object request) throws VueRemoteException;

    native PAN_CtlFileInfo fileInfoEx(long handle, boolean extendedInfo, boolean refresh, TaskProgressListener listener) throws VueRemoteException;

    native void fileSetPage(long handle, int page, boolean notify) throws VueRemoteException;

    native int fileGetPage(long handle) throws VueRemoteException;

    native PAN_RESOURCEINFO[] fileGetResourceInfoState(long handle) throws VueRemoteException;

    native PAN_BOOKMARK[] fileGetBookmarks(long handle) throws VueRemoteException;

    native PAN_LINK[] fileGetLinks(long handle) throws VueRemoteException;

    native int[][] fileGetSpreadSheetDimensions(long handle, PrintInfo printInfo) throws VueRemoteException;

    native int fileGetBlock(long handle) throws VueRemoteException;

    native PAN_BLOCK[] fileGetBlocksNames(long handle) throws VueRemoteException;

    native void fileSetBlock(long handle, int block, TaskProgressListener listener) throws VueRemoteException;

    native void fileAddEntityHighlight(long handle, PAN_CtlShowEntity[] entities) throws VueRemoteException;

    native void fileRemoveEntityHighlight(long handle, PAN_CtlShowEntity[] entities) throws VueRemoteException;

    native void fileClearEntityHighlight(long handle) throws VueRemoteException;

    native PAN_VIEW[] fileGetViewsNames(long handle) throws VueRemoteException;

    native PAN_VIEW fileGetView(long handle) throws VueRemoteException;

    /**
     * Only the getter is public, so code outside this package can read viewport state but cannot
     * set it through fileSetViewportsState.
     */
    public native PAN_VIEWPORT[] fileGetViewportsState(long handle) throws VueRemoteException;

    native void fileSetViewportsState(long handle, PAN_VIEWPORT[] viewports) throws VueRemoteException;

    native PAN_LAYER[] fileGetLayersState(long handle) throws VueRemoteException;

    native void fileSetLayersState(long handle, PAN_LAYER[] layers) throws VueRemoteException;

    native PAN_XREF[] fileGetXRefsState(long handle) throws VueRemoteException;

    native void fileSetXRefsState(long handle, PAN_XREF[] xrefs) throws VueRemoteException;

    native void fileSetView(long handle, PAN_VIEW view, int flags, TaskProgressListener listener) throws VueRemoteException;

    native void fileSetRotate(long handle, int rotation) throws VueRemoteException;

    native void fileSetFlip(long handle, int flip) throws VueRemoteException;

    /**
     * The image crosses as a raw long keyed by an int type, which is the same pair fileSetImageEx
     * accepts, so Java never holds an object for it.
     */
    native long fileGetImageEx(long handle, int type) throws VueRemoteException;

    native void fileSetImageEx(long handle, int type, long image) throws VueRemoteException;

    native void fileSetTileMode(long handle, int mode) throws VueRemoteException;

    native void fileSetBaseFont(long handle, Font font) throws VueRemoteException;

    native void fileEnableModes(long handle, int modes, boolean enable) throws VueRemoteException;

    native void fileEnableOptions(long handle, int options, int value) throws VueRemoteException;

    native PAN_CtlSearchInfo fileSearch(long handle, PAN_CtlSearchInfo searchInfo) throws VueRemoteException;

    native String[] fileGetStrings(long handle) throws VueRemoteException;

    native int[] fileGetFormatClassesAccessed(long handle) throws VueRemoteException;

    /**
     * This call takes a file name, format and password of its own besides the handle, and returns
     * raw bytes that the caller must interpret.
     */
    native byte[] fileGetDrawingInfo(long handle, String fileName, String format, char[] password, PAN_CtlRange range) throws VueRemoteException;

    native PAN_Format[] fileGetConvertFormats(long handle) throws VueRemoteException;

    native String fileConvert(long handle, ConvertOptions2D options, int[] pages, String outputPath, TaskProgressListener listener) throws VueRemoteException;

    native String fileConvert3D(long handle, ConvertOptions3D options, String outputPath, TaskProgressListener listener) throws VueRemoteException;

    /**
     * Only a byte array goes in and comes out; no control handle is involved.
     */
    native byte[] convertToWMF(byte[] data) throws VueRemoteException;

    native byte[] convertMarkup(long handle, String format, byte[] markupData, MarkupConvertOptions options) throws VueRemoteException;

    /**
     * Entities are selected by a start index and a count, as in fileGet3DTreeStream;
     * fileGetExtentsForEntityRange instead takes a start and an end, so the two conventions must
     * not be mixed.
     */
    native byte[] fileGet3DEntityDefinitions(long handle, int start, int count) throws VueRemoteException;

    native byte[] fileGet3DTreeStream(long handle, int start, int count) throws VueRemoteException;

    /**
     * The model is chosen by an int id, and the requests array lets several model-data queries go
     * in one call, tuned by the two flags, a byte level and a long limit.
     */
    native ModelDataResponse fileGet3DModelData(long handle, int modelId, ModelDataRequest[] requests, boolean firstFlag, boolean secondFlag, byte level, long limit) throws VueRemoteException;

    native PAN_CtlCompareFile fileCompare3DModel(long handle, PAN_CtlCompareFile compareFile, String fileName, String cachePath, TaskProgressListener listener) throws VueRemoteException;

    /**
     * This takes an int id, not the PAN_CtlCompareFile that fileCompare3DModel returns, so the
     * caller must extract the id from that result.
     */
    native void fileEndCompare(long handle, int compareId) throws VueRemoteException;

    native PAN_CtlImportFile fileImport3DModel(long handle, PAN_CtlImportFile importFile, String fileName, String cachePath, TaskProgressListener listener) throws VueRemoteException;

    native byte[] fileGet3DEntityAttributes(long handle, int[] entityIds) throws VueRemoteException;

    native AttributeData fileGet3DAttributeData(long handle, AttributeData request) throws VueRemoteException;

    native void fileShow3DEntity(long handle, int mode, Vue3DShowEntity[] entities) throws VueRemoteException;

    native double[] fileGet3DModelViewTransform(long handle) throws VueRemoteException;

    native void fileSet3DState(long handle, TreeModifier modifier) throws VueRemoteException;

    native void fileRestore3DState(long handle, int[] state) throws VueRemoteException;

    native PAN_CtlMinimumDistance fileGet3DMinimumDistance(long handle, int mode, PAN_CtlEntityHeader[] firstSet, PAN_CtlEntityHeader[] secondSet) throws VueRemoteException;

    native void fileSimplifyModel(long handle, PAN_CtlReleaseData releaseData) throws VueRemoteException;

    /**
     * Two entity-header sets, a double tolerance, two flags, a TreeModifier and a progress
     * listener go in, and a TaskResults comes back, as with fileGetDesignRuleViolations.
     */
    native TaskResults fileGet3DCollisions(long handle, int mode, PAN_CtlEntityHeader[] firstSet, PAN_CtlEntityHeader[] secondSet, double tolerance, boolean firstFlag, boolean secondFlag, TreeModifier modifier, TaskProgressListener listener) throws VueRemoteException;

    native byte[] fileGetEntityDefinitions(long handle) throws VueRemoteException;

    /**
     * start and end bound the range, unlike the start and count used by the 3D paging calls.
     */
    native byte[] fileGetExtentsForEntityRange(long handle, String entityType, int start, int end) throws VueRemoteException;

    native double fileGetMinAcuteAngle(long handle, String entityId) throws VueRemoteException;

    native EntityListData[] fileGetEntityLists(long handle, EntityListData[] requests) throws VueRemoteException;

    /**
     * The two arrays are a String id array and a raw Hashtable array with no declared key or value
     * types.
     */
    native void fileSetEntityAttributes(long handle, String[] entityIds, Hashtable[] attributes) throws VueRemoteException;

    native String[] fileExtractTo(long handle, String targetDir) throws VueRemoteException;

    native byte[] fileSetHighlight(long handle, Vec2DShowEntity[] entities) throws VueRemoteException;

    native Pan2DHitInfo fileGetHits(long handle, PAN_Snap snap) throws VueRemoteException;

    native int[] fileGetLinkHits(long handle, PAN_CtlRange range) throws VueRemoteException;

    native void fileReleaseCachedData(long handle, int flags) throws VueRemoteException;

    native DRCViolation[] fileGetDRCViolationDetails(long handle, DRCViolation[] violations) throws VueRemoteException;

    native TaskResults fileGetDesignRuleViolations(long handle, DRCRequest request, TaskProgressListener listener) throws VueRemoteException;

    native int fileGetPageForEntity(long handle, String entityId, String entityType) throws VueRemoteException;

    native RasterData fileGetRasterData(long handle, RasterData request) throws VueRemoteException;

    native BandListData[] fileGetMetafileBandListData(long handle, BandListData[] requests) throws VueRemoteException;

    native Vec2DMinimumDistance fileGetMinimumDistance(long handle, Vec2DMinimumDistance request) throws VueRemoteException;

    native boolean fileProcessSymbolLibrary(long handle, SymbolLibraryRequest request, String path, TaskProgressListener listener) throws VueRemoteException;

    native boolean fileIsPasswordProtected(long handle) throws VueRemoteException;

    /**
     * Both BOM calls return Object arrays, so callers must cast each element; fileGetBom also
     * takes a list of attribute names.
     */
    native Object[] fileGetBomAttributes(long handle, boolean flag, TaskProgressListener listener) throws VueRemoteException;

    native Object[] fileGetBom(long handle, String[] attributes, boolean flag, TaskProgressListener listener) throws VueRemoteException;

    /**
     * With no handle, the call is not tied to any single control instance.
     */
    native void invalidatePrivilegeManager() throws VueRemoteException;

    native boolean fileIsPrintingUsesDIB(long handle) throws VueRemoteException;

    native PAN_Configuration fileGet3DConfiguration(long handle) throws VueRemoteException;

    native void fileSetResourceResolvingEnabled(long handle, boolean enabled) throws VueRemoteException;

    native boolean isResourceResolvingEnabled(long handle) throws VueRemoteException;

    /**
     * Like invalidatePrivilegeManager, this takes no handle and returns a single long.
     */
    native long getMemoryPrivateBytes() throws VueRemoteException;

    /**
     * fontIds selects the fonts, and one ServerFontMetrics array comes back for the set.
     */
    native ServerFontMetrics[] fileGetFontMetrics(long handle, int[] fontIds) throws VueRemoteException;
}
