/*
 * Forwards calls on the JVcetControl interface to a server object over Java RMI, so callers can
 * use the server as if it were a local JVcetControl. When the class is loaded, a static
 * initializer looks up one reflective Method per operation. Parameter Class objects are cached in
 * static fields so that each type is loaded once, and a failed lookup leaves the whole class
 * unusable. Each instance keeps only the RemoteRef passed to its constructor, and all instances
 * share the static Method handles. Every method boxes any primitive arguments, calls invoke once
 * with a fixed hash, converts the reply when there is one, and sorts exceptions into declared
 * types, RuntimeException or UnexpectedException.
 */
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
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Hashtable;
import java.util.Map;

/**
 * Client-side proxy for JVcetControl. Each method boxes its arguments into an Object[], hands them
 * to the RemoteRef with the matching Method and its hash, then casts or unboxes the reply. Beyond
 * that it only sorts exceptions, so any change to the interface must be reflected here method by
 * method.
 */
public final class JVcetControlImpl_Stub extends RemoteStub implements JVcetControl, Remote {
	/**
	 * A stub is serialized whenever it is passed to or returned from a remote call. The side that
	 * reads it must have a class with the same serialVersionUID, or deserialization fails.
	 */
	private static final long serialVersionUID = 2L;
	
	/**
	 * These Method handles are resolved once in the static initializer and passed to
	 * RemoteRef.invoke on every call. The numeric suffix only follows the declaration order;
	 * nothing looks it up.
	 */
	private static Method $method_cancelCurrentTask_0;
	/**
	 * Each handle below is read by exactly one method, the one whose name it carries. A handle
	 * that was never assigned cannot be seen at run time, because the static initializer either
	 * assigns all of them or fails.
	 */
	private static Method $method_cloneControl_1;
	private static Method $method_convertMarkup_2;
	private static Method $method_convertToWMF_3;
	private static Method $method_createControl_4;
	private static Method $method_destroyControl_5;
	private static Method $method_destroyControls_6;
	private static Method $method_enableExcessScroll_7;
	private static Method $method_execLengthyTask_8;
	private static Method $method_fileAddEntityHighlight_9;
	private static Method $method_fileClearEntityHighlight_10;
	private static Method $method_fileCompare3DModel_11;
	private static Method $method_fileConvert_12;
	private static Method $method_fileConvert3D_13;
	private static Method $method_fileCreateMetafile_14;
	private static Method $method_fileEnableModes_15;
	private static Method $method_fileEnableOptions_16;
	private static Method $method_fileEndCompare_17;
	private static Method $method_fileExtractTo_18;
	private static Method $method_fileGet3DAttributeData_19;
	private static Method $method_fileGet3DCollisions_20;
	private static Method $method_fileGet3DConfiguration_21;
	private static Method $method_fileGet3DEntityAttributes_22;
	private static Method $method_fileGet3DEntityDefinitions_23;
	private static Method $method_fileGet3DMinimumDistance_24;
	private static Method $method_fileGet3DModelData_25;
	private static Method $method_fileGet3DModelViewTransform_26;
	private static Method $method_fileGet3DTreeStream_27;
	private static Method $method_fileGetBlock_28;
	private static Method $method_fileGetBlocksNames_29;
	private static Method $method_fileGetBom_30;
	private static Method $method_fileGetBomAttributes_31;
	private static Method $method_fileGetBookmarks_32;
	private static Method $method_fileGetConvertFormats_33;
	private static Method $method_fileGetDRCViolationDetails_34;
	private static Method $method_fileGetDesignRuleViolations_35;
	private static Method $method_fileGetDrawingInfo_36;
	private static Method $method_fileGetEntityDefinitions_37;
	private static Method $method_fileGetEntityLists_38;
	private static Method $method_fileGetExtentsForEntityRange_39;
	private static Method $method_fileGetFontMetrics_40;
	private static Method $method_fileGetFormatClassesAccessed_41;
	private static Method $method_fileGetGlobalAttributeInfo_42;
	private static Method $method_fileGetHits_43;
	private static Method $method_fileGetImageEx_44;
	private static Method $method_fileGetLayersState_45;
	private static Method $method_fileGetLinkHits_46;
	private static Method $method_fileGetLinks_47;
	private static Method $method_fileGetMetafileBandListData_48;
	private static Method $method_fileGetMinAcuteAngle_49;
	private static Method $method_fileGetMinimumDistance_50;
	private static Method $method_fileGetPage_51;
	private static Method $method_fileGetPageForEntity_52;
	private static Method $method_fileGetRasterData_53;
	private static Method $method_fileGetResourceInfoState_54;
	private static Method $method_fileGetSpreadSheetDimensions_55;
	private static Method $method_fileGetStrings_56;
	private static Method $method_fileGetView_57;
	private static Method $method_fileGetViewportsState_58;
	private static Method $method_fileGetViewsNames_59;
	private static Method $method_fileGetXRefsState_60;
	private static Method $method_fileImport3DModel_61;
	private static Method $method_fileInfoEx_62;
	private static Method $method_fileIsMetafileAllowed_63;
	private static Method $method_fileIsPasswordProtected_64;
	private static Method $method_fileIsPrintingUsesDIB_65;
	/**
	 * The fileOpen handle is resolved from eight parameter types. Its argument array in fileOpen
	 * must list the same eight values in the same order.
	 */
	private static Method $method_fileOpen_66;
	private static Method $method_fileProcessSymbolLibrary_67;
	private static Method $method_fileReleaseCachedData_68;
	private static Method $method_fileRemoveEntityHighlight_69;
	private static Method $method_fileRender_70;
	private static Method $method_fileRestore3DState_71;
	private static Method $method_fileSearch_72;
	private static Method $method_fileSet3DState_73;
	private static Method $method_fileSetBaseFont_74;
	private static Method $method_fileSetBlock_75;
	private static Method $method_fileSetEntityAttributes_76;
	private static Method $method_fileSetFlip_77;
	private static Method $method_fileSetHighlight_78;
	private static Method $method_fileSetImageEx_79;
	private static Method $method_fileSetLayersState_80;
	private static Method $method_fileSetPage_81;
	private static Method $method_fileSetResourceResolvingEnabled_82;
	private static Method $method_fileSetRotate_83;
	private static Method $method_fileSetTileMode_84;
	private static Method $method_fileSetView_85;
	private static Method $method_fileSetViewportsState_86;
	private static Method $method_fileSetXRefsState_87;
	private static Method $method_fileShow3DEntity_88;
	private static Method $method_fileSimplifyModel_89;
	private static Method $method_getDiagnosticsReport_90;
	/**
	 * The handles for getDocServerStats, getHostName, getProcessID and shutDown are looked up with
	 * an empty Class array. Their methods pass null instead of an argument array.
	 */
	private static Method $method_getDocServerStats_91;
	private static Method $method_getHostName_92;
	private static Method $method_getPartialResults_93;
	private static Method $method_getProcessID_94;
	private static Method $method_isResourceResolvingEnabled_95;
	private static Method $method_shutDown_96;
	private static Method $method_updateProfile_97;
	private static Method $method_updateResolvedResources_98;
	
	// Lazily resolved parameter classes; array types are held in fields named after their element type
	static Class class$com$melsanor$jvueserver$docserver$JVcetControl;
	/**
	 * Each of these fields is filled the first time its class is needed and then reused by every
	 * later getMethod lookup.
	 */
	static Class class$java$lang$String;
	/**
	 * Holds byte[], loaded from the descriptor "[B". The convertMarkup and convertToWMF lookups
	 * are the only ones that read it.
	 */
	static Class class$byte$array;
	static Class class$com$melsanor$core$MarkupConvertOptions;
	static Class class$com$melsanor$core$DocID;
	static Class class$com$melsanor$jvueserver$util$UserProfile;
	/**
	 * Holds the array type PAN_CtlShowEntity[]. It is shared by the fileAddEntityHighlight and
	 * fileRemoveEntityHighlight lookups, so both parameters must keep that array type.
	 */
	static Class class$com$melsanor$core$PAN_CtlShowEntity;
	static Class class$com$melsanor$core$PAN_CtlCompareFile;
	/**
	 * The TaskProgressListener class is reused by every lookup whose method takes a progress
	 * listener. It is first filled during the fileCompare3DModel lookup.
	 */
	static Class class$com$melsanor$core$TaskProgressListener;
	static Class class$com$melsanor$core$ConvertOptions2D;
	/**
	 * Holds the class of int[], which is loaded by the descriptor "[I".
	 */
	static Class class$int$array;
	/**
	 * A scalar class, read only by the fileConvert3D lookup.
	 */
	static Class class$com$melsanor$core$ConvertOptions3D;
	/**
	 * A scalar class, read only by the fileGet3DAttributeData lookup.
	 */
	static Class class$com$melsanor$core$AttributeData;
	/**
	 * Holds PAN_CtlEntityHeader[] rather than the scalar class. Both fileGet3DCollisions and
	 * fileGet3DMinimumDistance read it twice, once for each of their two header arrays.
	 */
	static Class class$com$melsanor$core$PAN_CtlEntityHeader;
	/**
	 * A scalar class, shared by the fileGet3DCollisions and fileSet3DState lookups.
	 */
	static Class class$com$melsanor$core$TreeModifier;
	/**
	 * Holds ModelDataRequest[], loaded with the array descriptor. Only the fileGet3DModelData
	 * lookup uses it.
	 */
	static Class class$com$melsanor$core$ModelDataRequest;
	/**
	 * Holds the class of String[], which is loaded by the descriptor "[Ljava.lang.String;".
	 */
	static Class class$java$lang$String$array;
	/**
	 * Holds DRCViolation[], used only by fileGetDRCViolationDetails.
	 */
	static Class class$com$melsanor$core$DRCViolation;
	static Class class$com$melsanor$core$DRCRequest;
	/**
	 * Holds the class of char[], which is loaded by the descriptor "[C".
	 */
	static Class class$char$array;
	/**
	 * A scalar class, shared by the fileGetDrawingInfo and fileGetLinkHits lookups.
	 */
	static Class class$com$melsanor$core$PAN_CtlRange;
	/**
	 * Holds EntityListData[], loaded with the array descriptor for the fileGetEntityLists lookup.
	 */
	static Class class$com$melsanor$core$EntityListData;
	/**
	 * Plain java.lang.Object, which fileGetGlobalAttributeInfo and getPartialResults take as a
	 * parameter type.
	 */
	static Class class$java$lang$Object;
	/**
	 * A scalar class, read only by the fileGetHits lookup.
	 */
	static Class class$com$melsanor$core$PAN_Snap;
	/**
	 * Holds BandListData[], loaded with the array descriptor for fileGetMetafileBandListData.
	 */
	static Class class$com$melsanor$core$BandListData;
	static Class class$com$melsanor$core$Vec2DMinimumDistance;
	static Class class$com$melsanor$core$RasterData;
	static Class class$com$melsanor$core$PrintInfo;
	static Class class$com$melsanor$core$PAN_CtlImportFile;
	/**
	 * The raw java.util.Map interface, matching the untyped Map parameter of fileOpen.
	 */
	static Class class$java$util$Map;
	static Class class$com$melsanor$core$SymbolLibraryRequest;
	static Class class$com$melsanor$core$RenderOptions;
	static Class class$com$melsanor$core$PAN_CtlSearchInfo;
	/**
	 * java.awt.Font is loaded here, so the AWT Font class is loaded and initialized while this
	 * stub class initializes, before any call is made.
	 */
	static Class class$java$awt$Font;
	/**
	 * Despite its name, this field is only ever filled with the class of Hashtable[], which
	 * fileSetEntityAttributes takes.
	 */
	static Class class$java$util$Hashtable;
	/**
	 * Holds Vec2DShowEntity[], used only by the fileSetHighlight lookup.
	 */
	static Class class$com$melsanor$core$Vec2DShowEntity;
	/**
	 * Holds PAN_LAYER[] for the fileSetLayersState lookup. getMethod does not look at return
	 * types, so fileGetLayersState needs no class field.
	 */
	static Class class$com$melsanor$core$PAN_LAYER;
	/**
	 * Holds the scalar PAN_VIEW class for fileSetView. Methods that return PAN_VIEW or PAN_VIEW[]
	 * need no class here, because getMethod matches on name and parameter types only.
	 */
	static Class class$com$melsanor$core$PAN_VIEW;
	/**
	 * Holds PAN_VIEWPORT[] for the fileSetViewportsState lookup.
	 */
	static Class class$com$melsanor$core$PAN_VIEWPORT;
	/**
	 * Holds PAN_XREF[] for the fileSetXRefsState lookup.
	 */
	static Class class$com$melsanor$core$PAN_XREF;
	/**
	 * Holds Vue3DShowEntity[], used only by the fileShow3DEntity lookup.
	 */
	static Class class$com$melsanor$core$Vue3DShowEntity;
	/**
	 * A scalar class, read only by the fileSimplifyModel lookup.
	 */
	static Class class$com$melsanor$core$PAN_CtlReleaseData;
	/**
	 * A scalar class, read only by the getDiagnosticsReport lookup, the only lookup whose single
	 * parameter is this type.
	 */
	static Class class$com$melsanor$jvueserver$util$Tagger;
	/**
	 * Holds WIN_INIENTRY[] for the updateProfile lookup.
	 */
	static Class class$com$melsanor$core$WIN_INIENTRY;
	/**
	 * Holds PAN_RESOURCEINFO[] for the updateResolvedResources lookup.
	 */
	static Class class$com$melsanor$core$PAN_RESOURCEINFO;
	
	static {
		// Every lookup asks for the exact parameter types. If any interface method is renamed or
		// its parameters change, getMethod fails and class initialization aborts, so no method of
		// this stub can be used at all.
		try {
			// This pattern reuses the cached Class when present and otherwise loads it and stores
			// it in the same expression. Long.TYPE is the primitive long, which is what the
			// interface declares.
			$method_cancelCurrentTask_0 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("cancelCurrentTask", new Class[] { Long.TYPE });
			// From this lookup on, the interface field is already set by the line above, so
			// loadClass is not called again for JVcetControl. Every later line takes the cached
			// branch.
			$method_cloneControl_1 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("cloneControl", new Class[] { Long.TYPE });
			// Parameter order here must match the interface signature exactly. String, byte[] and
			// MarkupConvertOptions are each resolved through their own cached field.
			$method_convertMarkup_2 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("convertMarkup", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$byte$array != null ? class$byte$array : (class$byte$array = loadClass("[B"))), (class$com$melsanor$core$MarkupConvertOptions != null ? class$com$melsanor$core$MarkupConvertOptions : (class$com$melsanor$core$MarkupConvertOptions = loadClass("com.melsanor.core.MarkupConvertOptions"))) });
			// The byte[] field was filled by the convertMarkup lookup above, so "[B" is not loaded
			// a second time.
			$method_convertToWMF_3 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("convertToWMF", new Class[] { (class$byte$array != null ? class$byte$array : (class$byte$array = loadClass("[B"))) });
			// The two String parameters both read the String field. The second read always finds
			// it set, because the first one in the same array filled it.
			$method_createControl_4 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("createControl", new Class[] { (class$com$melsanor$core$DocID != null ? class$com$melsanor$core$DocID : (class$com$melsanor$core$DocID = loadClass("com.melsanor.core.DocID"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$com$melsanor$jvueserver$util$UserProfile != null ? class$com$melsanor$jvueserver$util$UserProfile : (class$com$melsanor$jvueserver$util$UserProfile = loadClass("com.melsanor.jvueserver.util.UserProfile"))) });
			// A single primitive long. Long.TYPE stands for long itself, not the Long wrapper.
			$method_destroyControl_5 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("destroyControl", new Class[] { Long.TYPE });
			// The only parameter is a String, so this lookup needs no primitive TYPE constant.
			$method_destroyControls_6 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("destroyControls", new Class[] { (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))) });
			// Boolean.TYPE matches the primitive boolean parameter. The wrapper Boolean.class
			// would not match.
			$method_enableExcessScroll_7 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("enableExcessScroll", new Class[] { Long.TYPE, Boolean.TYPE });
			// Three Long.TYPE entries in a row, matching the three long parameters of
			// execLengthyTask.
			$method_execLengthyTask_8 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("execLengthyTask", new Class[] { Long.TYPE, Long.TYPE, Long.TYPE });
			// The field named after PAN_CtlShowEntity holds the array class
			// "[Lcom.melsanor.core.PAN_CtlShowEntity;". Every use of the field loads that same
			// descriptor, so it must never be used for the scalar type.
			$method_fileAddEntityHighlight_9 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileAddEntityHighlight", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_CtlShowEntity != null ? class$com$melsanor$core$PAN_CtlShowEntity : (class$com$melsanor$core$PAN_CtlShowEntity = loadClass("[Lcom.melsanor.core.PAN_CtlShowEntity;"))) });
			// Takes only the control id, so the Class array holds a single Long.TYPE.
			$method_fileClearEntityHighlight_10 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileClearEntityHighlight", new Class[] { Long.TYPE });
			// The TaskProgressListener field is filled here for the first time. The many later
			// lookups that take a listener reuse it.
			$method_fileCompare3DModel_11 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileCompare3DModel", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_CtlCompareFile != null ? class$com$melsanor$core$PAN_CtlCompareFile : (class$com$melsanor$core$PAN_CtlCompareFile = loadClass("com.melsanor.core.PAN_CtlCompareFile"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// The int[] field is loaded here from "[I" and then reused by the
			// fileGet3DEntityAttributes, fileGetFontMetrics, fileRender and fileRestore3DState
			// lookups.
			$method_fileConvert_12 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileConvert", new Class[] { Long.TYPE, (class$com$melsanor$core$ConvertOptions2D != null ? class$com$melsanor$core$ConvertOptions2D : (class$com$melsanor$core$ConvertOptions2D = loadClass("com.melsanor.core.ConvertOptions2D"))), (class$int$array != null ? class$int$array : (class$int$array = loadClass("[I"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// Four parameters. The fileConvert3D argument array must list them in the same order.
			$method_fileConvert3D_13 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileConvert3D", new Class[] { Long.TYPE, (class$com$melsanor$core$ConvertOptions3D != null ? class$com$melsanor$core$ConvertOptions3D : (class$com$melsanor$core$ConvertOptions3D = loadClass("com.melsanor.core.ConvertOptions3D"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			$method_fileCreateMetafile_14 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileCreateMetafile", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))) });
			// The int and boolean after the control id use Integer.TYPE and Boolean.TYPE, in that
			// order.
			$method_fileEnableModes_15 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileEnableModes", new Class[] { Long.TYPE, Integer.TYPE, Boolean.TYPE });
			// Two Integer.TYPE entries. getMethod cannot tell swapped int parameters apart, so
			// their order is enforced only by the interface signature.
			$method_fileEnableOptions_16 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileEnableOptions", new Class[] { Long.TYPE, Integer.TYPE, Integer.TYPE });
			// The control id plus one int.
			$method_fileEndCompare_17 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileEndCompare", new Class[] { Long.TYPE, Integer.TYPE });
			$method_fileExtractTo_18 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileExtractTo", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))) });
			// The AttributeData class is loaded here on its first use, because no lookup above
			// needed it.
			$method_fileGet3DAttributeData_19 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DAttributeData", new Class[] { Long.TYPE, (class$com$melsanor$core$AttributeData != null ? class$com$melsanor$core$AttributeData : (class$com$melsanor$core$AttributeData = loadClass("com.melsanor.core.AttributeData"))) });
			// Both entity-header parameters share one cached array class. The primitive double and
			// the two booleans use their TYPE constants, not the wrapper classes.
			$method_fileGet3DCollisions_20 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DCollisions", new Class[] { Long.TYPE, Integer.TYPE, (class$com$melsanor$core$PAN_CtlEntityHeader != null ? class$com$melsanor$core$PAN_CtlEntityHeader : (class$com$melsanor$core$PAN_CtlEntityHeader = loadClass("[Lcom.melsanor.core.PAN_CtlEntityHeader;"))), (class$com$melsanor$core$PAN_CtlEntityHeader != null ? class$com$melsanor$core$PAN_CtlEntityHeader : (class$com$melsanor$core$PAN_CtlEntityHeader = loadClass("[Lcom.melsanor.core.PAN_CtlEntityHeader;"))), Double.TYPE, Boolean.TYPE, Boolean.TYPE, (class$com$melsanor$core$TreeModifier != null ? class$com$melsanor$core$TreeModifier : (class$com$melsanor$core$TreeModifier = loadClass("com.melsanor.core.TreeModifier"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// Control id only.
			$method_fileGet3DConfiguration_21 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DConfiguration", new Class[] { Long.TYPE });
			// Reuses the int[] field filled by the fileConvert lookup.
			$method_fileGet3DEntityAttributes_22 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DEntityAttributes", new Class[] { Long.TYPE, (class$int$array != null ? class$int$array : (class$int$array = loadClass("[I"))) });
			// Two int parameters after the control id.
			$method_fileGet3DEntityDefinitions_23 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DEntityDefinitions", new Class[] { Long.TYPE, Integer.TYPE, Integer.TYPE });
			// The same header-array field is read twice. This lookup has the first four parameter
			// types of fileGet3DCollisions and nothing after them.
			$method_fileGet3DMinimumDistance_24 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DMinimumDistance", new Class[] { Long.TYPE, Integer.TYPE, (class$com$melsanor$core$PAN_CtlEntityHeader != null ? class$com$melsanor$core$PAN_CtlEntityHeader : (class$com$melsanor$core$PAN_CtlEntityHeader = loadClass("[Lcom.melsanor.core.PAN_CtlEntityHeader;"))), (class$com$melsanor$core$PAN_CtlEntityHeader != null ? class$com$melsanor$core$PAN_CtlEntityHeader : (class$com$melsanor$core$PAN_CtlEntityHeader = loadClass("[Lcom.melsanor.core.PAN_CtlEntityHeader;"))) });
			// Byte.TYPE matches the primitive byte parameter. Using Byte.class would make
			// getMethod fail.
			$method_fileGet3DModelData_25 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DModelData", new Class[] { Long.TYPE, Integer.TYPE, (class$com$melsanor$core$ModelDataRequest != null ? class$com$melsanor$core$ModelDataRequest : (class$com$melsanor$core$ModelDataRequest = loadClass("[Lcom.melsanor.core.ModelDataRequest;"))), Boolean.TYPE, Boolean.TYPE, Byte.TYPE, Long.TYPE });
			$method_fileGet3DModelViewTransform_26 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DModelViewTransform", new Class[] { Long.TYPE });
			// Two Integer.TYPE entries after the control id. They are int here, unlike the long
			// transform parameter of fileGet3DModelData.
			$method_fileGet3DTreeStream_27 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGet3DTreeStream", new Class[] { Long.TYPE, Integer.TYPE, Integer.TYPE });
			$method_fileGetBlock_28 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetBlock", new Class[] { Long.TYPE });
			$method_fileGetBlocksNames_29 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetBlocksNames", new Class[] { Long.TYPE });
			// The String[] field is first filled here from "[Ljava.lang.String;".
			// fileSetEntityAttributes reuses it later.
			$method_fileGetBom_30 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetBom", new Class[] { Long.TYPE, (class$java$lang$String$array != null ? class$java$lang$String$array : (class$java$lang$String$array = loadClass("[Ljava.lang.String;"))), Boolean.TYPE, (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// Boolean.TYPE for includeFiles, followed by the cached listener class.
			$method_fileGetBomAttributes_31 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetBomAttributes", new Class[] { Long.TYPE, Boolean.TYPE, (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			$method_fileGetBookmarks_32 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetBookmarks", new Class[] { Long.TYPE });
			$method_fileGetConvertFormats_33 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetConvertFormats", new Class[] { Long.TYPE });
			// Loads DRCViolation[] through the array descriptor, so the field named after
			// DRCViolation holds the array type.
			$method_fileGetDRCViolationDetails_34 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetDRCViolationDetails", new Class[] { Long.TYPE, (class$com$melsanor$core$DRCViolation != null ? class$com$melsanor$core$DRCViolation : (class$com$melsanor$core$DRCViolation = loadClass("[Lcom.melsanor.core.DRCViolation;"))) });
			// DRCRequest is loaded as a scalar class, and the listener comes from the cache.
			$method_fileGetDesignRuleViolations_35 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetDesignRuleViolations", new Class[] { Long.TYPE, (class$com$melsanor$core$DRCRequest != null ? class$com$melsanor$core$DRCRequest : (class$com$melsanor$core$DRCRequest = loadClass("com.melsanor.core.DRCRequest"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// The char[] field is first filled here from "[C". fileOpen reuses it later.
			// PAN_CtlRange is loaded as a scalar class.
			$method_fileGetDrawingInfo_36 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetDrawingInfo", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$char$array != null ? class$char$array : (class$char$array = loadClass("[C"))), (class$com$melsanor$core$PAN_CtlRange != null ? class$com$melsanor$core$PAN_CtlRange : (class$com$melsanor$core$PAN_CtlRange = loadClass("com.melsanor.core.PAN_CtlRange"))) });
			$method_fileGetEntityDefinitions_37 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetEntityDefinitions", new Class[] { Long.TYPE });
			// EntityListData[] is loaded here, the only use of that field.
			$method_fileGetEntityLists_38 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetEntityLists", new Class[] { Long.TYPE, (class$com$melsanor$core$EntityListData != null ? class$com$melsanor$core$EntityListData : (class$com$melsanor$core$EntityListData = loadClass("[Lcom.melsanor.core.EntityListData;"))) });
			// A String followed by two Integer.TYPE entries.
			$method_fileGetExtentsForEntityRange_39 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetExtentsForEntityRange", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), Integer.TYPE, Integer.TYPE });
			$method_fileGetFontMetrics_40 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetFontMetrics", new Class[] { Long.TYPE, (class$int$array != null ? class$int$array : (class$int$array = loadClass("[I"))) });
			$method_fileGetFormatClassesAccessed_41 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetFormatClassesAccessed", new Class[] { Long.TYPE });
			// java.lang.Object is loaded here for the untyped attrData parameter.
			// getPartialResults reuses it later.
			$method_fileGetGlobalAttributeInfo_42 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetGlobalAttributeInfo", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$java$lang$Object != null ? class$java$lang$Object : (class$java$lang$Object = loadClass("java.lang.Object"))) });
			// PAN_Snap is loaded as a scalar class.
			$method_fileGetHits_43 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetHits", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_Snap != null ? class$com$melsanor$core$PAN_Snap : (class$com$melsanor$core$PAN_Snap = loadClass("com.melsanor.core.PAN_Snap"))) });
			$method_fileGetImageEx_44 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetImageEx", new Class[] { Long.TYPE, Integer.TYPE });
			$method_fileGetLayersState_45 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetLayersState", new Class[] { Long.TYPE });
			$method_fileGetLinkHits_46 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetLinkHits", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_CtlRange != null ? class$com$melsanor$core$PAN_CtlRange : (class$com$melsanor$core$PAN_CtlRange = loadClass("com.melsanor.core.PAN_CtlRange"))) });
			$method_fileGetLinks_47 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetLinks", new Class[] { Long.TYPE });
			// BandListData[] is loaded through the array descriptor.
			$method_fileGetMetafileBandListData_48 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetMetafileBandListData", new Class[] { Long.TYPE, (class$com$melsanor$core$BandListData != null ? class$com$melsanor$core$BandListData : (class$com$melsanor$core$BandListData = loadClass("[Lcom.melsanor.core.BandListData;"))) });
			$method_fileGetMinAcuteAngle_49 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetMinAcuteAngle", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))) });
			// Vec2DMinimumDistance is loaded as a scalar class, unlike the header arrays of the 3D
			// distance lookup.
			$method_fileGetMinimumDistance_50 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetMinimumDistance", new Class[] { Long.TYPE, (class$com$melsanor$core$Vec2DMinimumDistance != null ? class$com$melsanor$core$Vec2DMinimumDistance : (class$com$melsanor$core$Vec2DMinimumDistance = loadClass("com.melsanor.core.Vec2DMinimumDistance"))) });
			$method_fileGetPage_51 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetPage", new Class[] { Long.TYPE });
			// Two String parameters after the control id.
			$method_fileGetPageForEntity_52 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetPageForEntity", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))) });
			$method_fileGetRasterData_53 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetRasterData", new Class[] { Long.TYPE, (class$com$melsanor$core$RasterData != null ? class$com$melsanor$core$RasterData : (class$com$melsanor$core$RasterData = loadClass("com.melsanor.core.RasterData"))) });
			$method_fileGetResourceInfoState_54 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetResourceInfoState", new Class[] { Long.TYPE });
			// PrintInfo is loaded as a scalar class.
			$method_fileGetSpreadSheetDimensions_55 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetSpreadSheetDimensions", new Class[] { Long.TYPE, (class$com$melsanor$core$PrintInfo != null ? class$com$melsanor$core$PrintInfo : (class$com$melsanor$core$PrintInfo = loadClass("com.melsanor.core.PrintInfo"))) });
			$method_fileGetStrings_56 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetStrings", new Class[] { Long.TYPE });
			$method_fileGetView_57 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetView", new Class[] { Long.TYPE });
			$method_fileGetViewportsState_58 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetViewportsState", new Class[] { Long.TYPE });
			$method_fileGetViewsNames_59 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetViewsNames", new Class[] { Long.TYPE });
			$method_fileGetXRefsState_60 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileGetXRefsState", new Class[] { Long.TYPE });
			// Same five-parameter shape as the fileCompare3DModel lookup, with PAN_CtlImportFile
			// in the second position.
			$method_fileImport3DModel_61 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileImport3DModel", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_CtlImportFile != null ? class$com$melsanor$core$PAN_CtlImportFile : (class$com$melsanor$core$PAN_CtlImportFile = loadClass("com.melsanor.core.PAN_CtlImportFile"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// Two Boolean.TYPE entries, then the listener.
			$method_fileInfoEx_62 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileInfoEx", new Class[] { Long.TYPE, Boolean.TYPE, Boolean.TYPE, (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			$method_fileIsMetafileAllowed_63 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileIsMetafileAllowed", new Class[] { Long.TYPE });
			$method_fileIsPasswordProtected_64 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileIsPasswordProtected", new Class[] { Long.TYPE });
			$method_fileIsPrintingUsesDIB_65 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileIsPrintingUsesDIB", new Class[] { Long.TYPE });
			// Eight parameter types. The char[] and Map fields used here were already filled, or
			// Map is filled now on its first use.
			$method_fileOpen_66 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileOpen", new Class[] { Long.TYPE, (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), Integer.TYPE, (class$char$array != null ? class$char$array : (class$char$array = loadClass("[C"))), (class$java$util$Map != null ? class$java$util$Map : (class$java$util$Map = loadClass("java.util.Map"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// SymbolLibraryRequest is loaded as a scalar class.
			$method_fileProcessSymbolLibrary_67 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileProcessSymbolLibrary", new Class[] { Long.TYPE, (class$com$melsanor$core$SymbolLibraryRequest != null ? class$com$melsanor$core$SymbolLibraryRequest : (class$com$melsanor$core$SymbolLibraryRequest = loadClass("com.melsanor.core.SymbolLibraryRequest"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))), (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			$method_fileReleaseCachedData_68 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileReleaseCachedData", new Class[] { Long.TYPE, Integer.TYPE });
			// Reads the same PAN_CtlShowEntity[] field as the fileAddEntityHighlight lookup.
			$method_fileRemoveEntityHighlight_69 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileRemoveEntityHighlight", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_CtlShowEntity != null ? class$com$melsanor$core$PAN_CtlShowEntity : (class$com$melsanor$core$PAN_CtlShowEntity = loadClass("[Lcom.melsanor.core.PAN_CtlShowEntity;"))) });
			// RenderOptions is scalar. int[] and String come from the cache.
			$method_fileRender_70 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileRender", new Class[] { Long.TYPE, (class$com$melsanor$core$RenderOptions != null ? class$com$melsanor$core$RenderOptions : (class$com$melsanor$core$RenderOptions = loadClass("com.melsanor.core.RenderOptions"))), (class$int$array != null ? class$int$array : (class$int$array = loadClass("[I"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))) });
			$method_fileRestore3DState_71 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileRestore3DState", new Class[] { Long.TYPE, (class$int$array != null ? class$int$array : (class$int$array = loadClass("[I"))) });
			$method_fileSearch_72 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSearch", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_CtlSearchInfo != null ? class$com$melsanor$core$PAN_CtlSearchInfo : (class$com$melsanor$core$PAN_CtlSearchInfo = loadClass("com.melsanor.core.PAN_CtlSearchInfo"))) });
			// Reuses the TreeModifier class cached by the fileGet3DCollisions lookup.
			$method_fileSet3DState_73 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSet3DState", new Class[] { Long.TYPE, (class$com$melsanor$core$TreeModifier != null ? class$com$melsanor$core$TreeModifier : (class$com$melsanor$core$TreeModifier = loadClass("com.melsanor.core.TreeModifier"))) });
			// java.awt.Font is loaded here, the only lookup that needs it.
			$method_fileSetBaseFont_74 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetBaseFont", new Class[] { Long.TYPE, (class$java$awt$Font != null ? class$java$awt$Font : (class$java$awt$Font = loadClass("java.awt.Font"))) });
			// An int and the cached listener class.
			$method_fileSetBlock_75 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetBlock", new Class[] { Long.TYPE, Integer.TYPE, (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// String[] comes from its own array field. The Hashtable field is loaded with
			// "[Ljava.util.Hashtable;", so it holds Hashtable[].
			$method_fileSetEntityAttributes_76 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetEntityAttributes", new Class[] { Long.TYPE, (class$java$lang$String$array != null ? class$java$lang$String$array : (class$java$lang$String$array = loadClass("[Ljava.lang.String;"))), (class$java$util$Hashtable != null ? class$java$util$Hashtable : (class$java$util$Hashtable = loadClass("[Ljava.util.Hashtable;"))) });
			$method_fileSetFlip_77 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetFlip", new Class[] { Long.TYPE, Integer.TYPE });
			// Vec2DShowEntity[] is loaded through the array descriptor.
			$method_fileSetHighlight_78 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetHighlight", new Class[] { Long.TYPE, (class$com$melsanor$core$Vec2DShowEntity != null ? class$com$melsanor$core$Vec2DShowEntity : (class$com$melsanor$core$Vec2DShowEntity = loadClass("[Lcom.melsanor.core.Vec2DShowEntity;"))) });
			// Integer.TYPE comes before Long.TYPE. Reversing them would select no method, and
			// getMethod would fail.
			$method_fileSetImageEx_79 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetImageEx", new Class[] { Long.TYPE, Integer.TYPE, Long.TYPE });
			// PAN_LAYER[] is loaded through the array descriptor.
			$method_fileSetLayersState_80 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetLayersState", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_LAYER != null ? class$com$melsanor$core$PAN_LAYER : (class$com$melsanor$core$PAN_LAYER = loadClass("[Lcom.melsanor.core.PAN_LAYER;"))) });
			// An int page number and a boolean flag.
			$method_fileSetPage_81 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetPage", new Class[] { Long.TYPE, Integer.TYPE, Boolean.TYPE });
			$method_fileSetResourceResolvingEnabled_82 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetResourceResolvingEnabled", new Class[] { Long.TYPE, Boolean.TYPE });
			$method_fileSetRotate_83 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetRotate", new Class[] { Long.TYPE, Integer.TYPE });
			$method_fileSetTileMode_84 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetTileMode", new Class[] { Long.TYPE, Integer.TYPE });
			// PAN_VIEW is loaded as a scalar class here, even though other methods return
			// PAN_VIEW[].
			$method_fileSetView_85 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetView", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_VIEW != null ? class$com$melsanor$core$PAN_VIEW : (class$com$melsanor$core$PAN_VIEW = loadClass("com.melsanor.core.PAN_VIEW"))), Integer.TYPE, (class$com$melsanor$core$TaskProgressListener != null ? class$com$melsanor$core$TaskProgressListener : (class$com$melsanor$core$TaskProgressListener = loadClass("com.melsanor.core.TaskProgressListener"))) });
			// PAN_VIEWPORT[] is loaded through the array descriptor.
			$method_fileSetViewportsState_86 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetViewportsState", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_VIEWPORT != null ? class$com$melsanor$core$PAN_VIEWPORT : (class$com$melsanor$core$PAN_VIEWPORT = loadClass("[Lcom.melsanor.core.PAN_VIEWPORT;"))) });
			// PAN_XREF[] is loaded through the array descriptor.
			$method_fileSetXRefsState_87 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSetXRefsState", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_XREF != null ? class$com$melsanor$core$PAN_XREF : (class$com$melsanor$core$PAN_XREF = loadClass("[Lcom.melsanor.core.PAN_XREF;"))) });
			// An int flag, then the Vue3DShowEntity[] array type.
			$method_fileShow3DEntity_88 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileShow3DEntity", new Class[] { Long.TYPE, Integer.TYPE, (class$com$melsanor$core$Vue3DShowEntity != null ? class$com$melsanor$core$Vue3DShowEntity : (class$com$melsanor$core$Vue3DShowEntity = loadClass("[Lcom.melsanor.core.Vue3DShowEntity;"))) });
			// PAN_CtlReleaseData is loaded as a scalar class.
			$method_fileSimplifyModel_89 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("fileSimplifyModel", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_CtlReleaseData != null ? class$com$melsanor$core$PAN_CtlReleaseData : (class$com$melsanor$core$PAN_CtlReleaseData = loadClass("com.melsanor.core.PAN_CtlReleaseData"))) });
			// No control id. Tagger is the only parameter.
			$method_getDiagnosticsReport_90 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("getDiagnosticsReport", new Class[] { (class$com$melsanor$jvueserver$util$Tagger != null ? class$com$melsanor$jvueserver$util$Tagger : (class$com$melsanor$jvueserver$util$Tagger = loadClass("com.melsanor.jvueserver.util.Tagger"))) });
			// An empty Class array selects the no-argument overload.
			$method_getDocServerStats_91 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("getDocServerStats", new Class[0]);
			$method_getHostName_92 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("getHostName", new Class[0]);
			// A long id and Object. The Object field was filled by the fileGetGlobalAttributeInfo
			// lookup.
			$method_getPartialResults_93 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("getPartialResults", new Class[] { Long.TYPE, (class$java$lang$Object != null ? class$java$lang$Object : (class$java$lang$Object = loadClass("java.lang.Object"))) });
			$method_getProcessID_94 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("getProcessID", new Class[0]);
			$method_isResourceResolvingEnabled_95 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("isResourceResolvingEnabled", new Class[] { Long.TYPE });
			$method_shutDown_96 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("shutDown", new Class[0]);
			// WIN_INIENTRY[] is loaded through the array descriptor.
			$method_updateProfile_97 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("updateProfile", new Class[] { Long.TYPE, (class$com$melsanor$core$WIN_INIENTRY != null ? class$com$melsanor$core$WIN_INIENTRY : (class$com$melsanor$core$WIN_INIENTRY = loadClass("[Lcom.melsanor.core.WIN_INIENTRY;"))) });
			// The last lookup. PAN_RESOURCEINFO[] is the same array type that
			// fileGetResourceInfoState returns.
			$method_updateResolvedResources_98 = (class$com$melsanor$jvueserver$docserver$JVcetControl != null ? class$com$melsanor$jvueserver$docserver$JVcetControl : (class$com$melsanor$jvueserver$docserver$JVcetControl = loadClass("com.melsanor.jvueserver.docserver.JVcetControl"))).getMethod("updateResolvedResources", new Class[] { Long.TYPE, (class$com$melsanor$core$PAN_RESOURCEINFO != null ? class$com$melsanor$core$PAN_RESOURCEINFO : (class$com$melsanor$core$PAN_RESOURCEINFO = loadClass("[Lcom.melsanor.core.PAN_RESOURCEINFO;"))), (class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String"))) });
		} catch (NoSuchMethodException cnfe) {
			// Rethrown as an Error because a static initializer cannot throw checked exceptions.
			// The class then fails to initialize, and later uses see NoClassDefFoundError.
			throw new NoSuchMethodError("stub class initialization failed");
		}
	}
	
	/**
	 * The RemoteRef is supplied by the RMI runtime when the stub is created or deserialized. Every
	 * call goes through it as the protected field ref.
	 */
	public JVcetControlImpl_Stub(RemoteRef ref) {
		// The stub keeps no per-instance state besides this reference, so every instance shares
		// the static Method handles resolved above.
		super(ref);
	}
	
	/**
	 * Sends only the task id. The call returns once the server has handled the request.
	 */
	@Override
	public void cancelCurrentTask(long taskId) throws VueRemoteException, RemoteException {
		try {
			// The long is the method hash that identifies this method to the server. It has to
			// match the hash the server side computes for the same signature, or the call is
			// rejected. The primitive id is boxed because invoke only takes Objects.
			ref.invoke(this, $method_cancelCurrentTask_0, new Object[] { new Long(taskId) }, -4018212134767005034L);
		} catch (RuntimeException runtimeException) {
			// Unchecked exceptions are caught first so that they reach the caller unchanged
			// instead of being wrapped by the last branch. In methods that convert a reply, this
			// includes ClassCastException and NullPointerException.
			throw runtimeException;
		} catch (RemoteException remoteException) {
			// Transport and marshalling failures arrive as RemoteException subclasses and are
			// rethrown with their original type.
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			// A VueRemoteException raised by the server implementation is rethrown by invoke and
			// passes through here, keeping its declared type.
			throw vueRemoteException;
		} catch (Exception exception) {
			// RemoteRef.invoke is declared to throw Exception. Any other checked exception would
			// be undeclared for this method, so it is wrapped. Errors are not caught by any branch
			// and propagate directly.
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Resolves a class by its binary name or array descriptor, for example "[I" for int[].
	 */
	static Class loadClass(String className) {
		try {
			// Class.forName with one argument uses the stub's own class loader and initializes the
			// class it loads, so the static initializers of parameter types run while this stub
			// initializes.
			return Class.forName(className);
		} catch (ClassNotFoundException classnotfoundexception) {
			// Turned into an Error so it can escape the static initializer. The message of the
			// ClassNotFoundException is kept, but not its stack trace.
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
	
	/**
	 * Sends the id of an existing control and returns the long from the server. For example,
	 * cloneControl(7) sends {Long 7}, and a reply of Long 12 is returned as 12. A reply of any
	 * other type fails the cast with ClassCastException, which leaves through the RuntimeException
	 * branch.
	 */
	@Override
	public long cloneControl(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_cloneControl_1, new Object[] { new Long(ctrlId) }, -7177172346659378596L);
			// The reply must be a Long. A null reply throws NullPointerException here, and that
			// passes through the RuntimeException branch.
			return ((Long) o).longValue();
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Sends four values and returns the server's byte[] reply. A null reply is returned as null,
	 * because casting null never fails. The markup array is serialized into the request, so
	 * changes the server makes to its copy never reach the caller's array.
	 */
	@Override
	public byte[] convertMarkup(long ctrlId, String outputFile, byte[] markup, MarkupConvertOptions options) throws VueRemoteException, RemoteException {
		try {
			// outputFile, markup and options are sent as they are. A null reference is transmitted
			// as null.
			Object o = ref.invoke(this, $method_convertMarkup_2, new Object[] { new Long(ctrlId), outputFile, markup, options }, -914903978453019975L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The whole input array is serialized into the request, and the converted bytes come back as a
	 * new array. A null reply is returned as null, and a reply that is not a byte[] fails the
	 * cast.
	 */
	@Override
	public byte[] convertToWMF(byte[] data) throws VueRemoteException, RemoteException {
		try {
			// Takes no control id, so the call does not refer to any control.
			Object o = ref.invoke(this, $method_convertToWMF_3, new Object[] { data }, 2279469892356995459L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * None of the four arguments is boxed, because all are references. The reply must be a Long,
	 * and its unboxed value is returned. The order docId, fileName, file, profile must match the
	 * four Class entries of the createControl lookup.
	 */
	@Override
	public long createControl(DocID docId, String fileName, String file, UserProfile profile) throws VueRemoteException, RemoteException {
		try {
			// Both String arguments are sent in declaration order. Swapping fileName and file
			// would still compile but change what the server receives.
			Object o = ref.invoke(this, $method_createControl_4, new Object[] { docId, fileName, file, profile }, 3566733469151732669L);
			return ((Long) o).longValue();
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * destroyControl(3) transmits {Long 3}. A normal return only means invoke completed without
	 * throwing. What the server does with the id cannot be seen here.
	 */
	@Override
	public void destroyControl(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			// A void method. The reply is discarded and only exceptions matter.
			ref.invoke(this, $method_destroyControl_5, new Object[] { new Long(ctrlId) }, -7140243709808014459L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The string is sent unchanged, and null is allowed as far as this stub is concerned. No local
	 * list of controls is updated, because the stub keeps none.
	 */
	@Override
	public void destroyControls(String id) throws VueRemoteException, RemoteException {
		try {
			// Takes a String id rather than a control id, so it addresses controls by whatever
			// grouping that string names on the server.
			ref.invoke(this, $method_destroyControls_6, new Object[] { id }, -8556278544232321786L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * For example, enableExcessScroll(4, false) sends {Long 4, Boolean.FALSE}. The Boolean must
	 * stay in second position to match the Boolean.TYPE entry of this method's lookup.
	 */
	@Override
	public void enableExcessScroll(long ctrlId, boolean enable) throws VueRemoteException, RemoteException {
		try {
			// The boolean is boxed to the shared Boolean constants instead of allocating a new
			// wrapper.
			ref.invoke(this, $method_enableExcessScroll_7, new Object[] { new Long(ctrlId), enable ? Boolean.TRUE : Boolean.FALSE }, 5547248751615101009L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The reply is returned as Object without a cast, so this method cannot throw
	 * ClassCastException for any reply. Callers decide what type to expect. For example,
	 * execLengthyTask(1, 2, 3) sends {Long 1, Long 2, Long 3}.
	 */
	@Override
	public Object execLengthyTask(long ctrlId, long taskId, long task) throws VueRemoteException, RemoteException {
		try {
			// All three longs are boxed in parameter order: ctrlId, taskId, task.
			Object o = ref.invoke(this, $method_execLengthyTask_8, new Object[] { new Long(ctrlId), new Long(taskId), new Long(task) }, 971836120616612669L);
			return o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Nothing is returned. The entity array shares its cached Class field with
	 * fileRemoveEntityHighlight, so both interface methods must keep the same array parameter
	 * type.
	 */
	@Override
	public void fileAddEntityHighlight(long ctrlId, PAN_CtlShowEntity[] entities) throws VueRemoteException, RemoteException {
		try {
			// The array is sent as one serialized object. A null array is sent as null.
			ref.invoke(this, $method_fileAddEntityHighlight_9, new Object[] { new Long(ctrlId), entities }, -2381607037653822385L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Only the control id is sent. Unlike the add and remove highlight calls, no PAN_CtlShowEntity
	 * array goes with it.
	 */
	@Override
	public void fileClearEntityHighlight(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileClearEntityHighlight_10, new Object[] { new Long(ctrlId) }, 3213761624422586158L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Returns the PAN_CtlCompareFile sent back by the server. compareData is serialized, so the
	 * returned object is a separate instance even if the server returns what it received. Anything
	 * the server sets is only in the return value.
	 */
	@Override
	public PAN_CtlCompareFile fileCompare3DModel(long ctrlId, PAN_CtlCompareFile compareData, String oldFileName, String newFileName, TaskProgressListener progressListener) throws VueRemoteException, RemoteException {
		try {
			// The listener travels as an ordinary argument. How progress reaches the caller
			// depends on whether TaskProgressListener is itself remote.
			Object o = ref.invoke(this, $method_fileCompare3DModel_11,
							new Object[] { new Long(ctrlId), compareData, oldFileName, newFileName, progressListener }, 2718442773003598688L);
			return (PAN_CtlCompareFile) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The String reply is returned without conversion. For example, pages {1, 3} produces the
	 * argument array {Long ctrlId, options, int[]{1,3}, outDir, listener}, five elements in lookup
	 * order.
	 */
	@Override
	public String fileConvert(long ctrlId, ConvertOptions2D options, int[] pages, String outDir, TaskProgressListener progressListener) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileConvert_12, new Object[] { new Long(ctrlId), options, pages, outDir, progressListener }, 5050124223974920479L);
			return (String) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Same pattern as fileConvert, but with ConvertOptions3D and no page array: four arguments and
	 * a String reply. The argument order must follow the fileConvert3D lookup in the static
	 * initializer.
	 */
	@Override
	public String fileConvert3D(long ctrlId, ConvertOptions3D options, String outputFile, TaskProgressListener progressListener) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileConvert3D_13, new Object[] { new Long(ctrlId), options, outputFile, progressListener }, 7945211644064768612L);
			return (String) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The reply is unboxed from Boolean, so Boolean.TRUE yields true. Because the result is
	 * primitive, a reply of another type fails the cast.
	 */
	@Override
	public boolean fileCreateMetafile(long ctrlId, String fileName) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileCreateMetafile_14, new Object[] { new Long(ctrlId), fileName }, -3611347367661024030L);
			return ((Boolean) o).booleanValue();
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * fileEnableModes(2, 8, true) sends {Long 2, Integer 8, Boolean.TRUE}. The stub does not
	 * interpret modes, so zero, negative or combined values are sent unchanged.
	 */
	@Override
	public void fileEnableModes(long ctrlId, int modes, boolean enable) throws VueRemoteException, RemoteException {
		try {
			// modes is boxed to Integer, and enable to a shared Boolean constant.
			ref.invoke(this, $method_fileEnableModes_15, new Object[] { new Long(ctrlId), new Integer(modes), enable ? Boolean.TRUE : Boolean.FALSE }, 4554671470978518468L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * For example, option 5 and flag 0 arrive as Integer 5 and Integer 0. No range check is made
	 * on either value here.
	 */
	@Override
	public void fileEnableOptions(long ctrlId, int option, int flag) throws VueRemoteException, RemoteException {
		try {
			// option and flag are both ints. Their order is fixed by the signature.
			ref.invoke(this, $method_fileEnableOptions_16, new Object[] { new Long(ctrlId), new Integer(option), new Integer(flag) }, 5199103313202464914L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Sends an int operation code as Integer and returns nothing. The stub keeps no compare state,
	 * so nothing here ties this call to an earlier fileCompare3DModel, and any required order
	 * between the two is left to the server.
	 */
	@Override
	public void fileEndCompare(long ctrlId, int operation) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileEndCompare_17, new Object[] { new Long(ctrlId), new Integer(operation) }, -2074361714477042698L);
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The String[] reply reaches the caller unchanged, whether it is null, empty or full. master
	 * travels as the second argument.
	 */
	@Override
	public String[] fileExtractTo(long ctrlId, String master) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileExtractTo_18, new Object[] { new Long(ctrlId), master }, 8587033013843228323L);
			return (String[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Sends an AttributeData and returns the one in the server's reply. The argument is
	 * serialized, so the caller's object is never updated in place, and results are only in the
	 * return value.
	 */
	@Override
	public AttributeData fileGet3DAttributeData(long ctrlId, AttributeData data) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGet3DAttributeData_19, new Object[] { new Long(ctrlId), data }, 8268940350817250459L);
			return (AttributeData) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Nine arguments, the most of any method here, with a TaskResults reply. entityHeader and
	 * excludeHeader have the same type, so swapping them still compiles and still matches the
	 * lookup. Only their position in the array tells the server which is which.
	 */
	@Override
	public TaskResults fileGet3DCollisions(long ctrlId, int operation, PAN_CtlEntityHeader[] entityHeader, PAN_CtlEntityHeader[] excludeHeader, double minDistance, boolean ignoreOverlaps, boolean onlyVisible, TreeModifier treeModifier, TaskProgressListener progressListener)
					throws VueRemoteException, RemoteException {
		try {
			// minDistance is boxed to Double, and the two booleans to shared constants. The nine
			// elements must match the nine Class entries in the static initializer.
			Object o = ref.invoke(this, $method_fileGet3DCollisions_20, new Object[] { new Long(ctrlId), new Integer(operation), entityHeader, excludeHeader, new Double(minDistance), ignoreOverlaps ? Boolean.TRUE : Boolean.FALSE, onlyVisible ? Boolean.TRUE : Boolean.FALSE, treeModifier, progressListener },
							-4650990315289941042L);
			return (TaskResults) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Only the control id is sent. The PAN_Configuration reply is cast and returned, null
	 * included.
	 */
	@Override
	public PAN_Configuration fileGet3DConfiguration(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGet3DConfiguration_21, new Object[] { new Long(ctrlId) }, -3049294137226972807L);
			return (PAN_Configuration) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The int[] of entities is sent whole and the answer comes back as raw bytes, which the stub
	 * does not parse. An empty array is sent as an empty array, not as null.
	 */
	@Override
	public byte[] fileGet3DEntityAttributes(long ctrlId, int[] entities) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGet3DEntityAttributes_22, new Object[] { new Long(ctrlId), entities }, 933652235217212067L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * For example, control 1 with fromIndex 0 and toIndex 99 sends {Long 1, Integer 0, Integer
	 * 99}. Nothing here checks that fromIndex does not exceed toIndex.
	 */
	@Override
	public byte[] fileGet3DEntityDefinitions(long ctrlId, int fromIndex, int toIndex) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGet3DEntityDefinitions_23, new Object[] { new Long(ctrlId), new Integer(fromIndex), new Integer(toIndex) }, 4067779626384953037L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Takes the same first four arguments as fileGet3DCollisions but has no listener, and returns
	 * a PAN_CtlMinimumDistance instead of TaskResults.
	 */
	@Override
	public PAN_CtlMinimumDistance fileGet3DMinimumDistance(long ctrlId, int operation, PAN_CtlEntityHeader[] entityHeader, PAN_CtlEntityHeader[] excludeHeader) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGet3DMinimumDistance_24, new Object[] { new Long(ctrlId), new Integer(operation), entityHeader, excludeHeader }, 4336372592373651817L);
			return (PAN_CtlMinimumDistance) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Seven arguments, and the requests array has a Class field used by no other method. For
	 * example, filterType 0, forPicking true, hiddenPresent false, acisMode 1 and transformType 2
	 * give {Long ctrlId, Integer 0, requests, TRUE, FALSE, Byte 1, Long 2}.
	 */
	@Override
	public ModelDataResponse fileGet3DModelData(long ctrlId, int filterType, ModelDataRequest[] requests, boolean forPicking, boolean hiddenPresent, byte acisMode, long transformType) throws VueRemoteException, RemoteException {
		try {
			// acisMode is boxed to Byte and transformType to Long. The primitive types must agree
			// with Byte.TYPE and Long.TYPE in the lookup.
			Object o = ref.invoke(this, $method_fileGet3DModelData_25,
							new Object[] { new Long(ctrlId), new Integer(filterType), requests, forPicking ? Boolean.TRUE : Boolean.FALSE, hiddenPresent ? Boolean.TRUE : Boolean.FALSE, new Byte(acisMode), new Long(transformType) }, 161592913328949241L);
			return (ModelDataResponse) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The reply is cast to double[]. Its length is not checked here.
	 */
	@Override
	public double[] fileGet3DModelViewTransform(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGet3DModelViewTransform_26, new Object[] { new Long(ctrlId) }, 4290080537211889338L);
			return (double[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * renderingMode and transformType are both boxed to Integer. fileGet3DModelData has a long
	 * transformType, so the two methods box to different wrappers.
	 */
	@Override
	public byte[] fileGet3DTreeStream(long ctrlId, int renderingMode, int transformType) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGet3DTreeStream_27, new Object[] { new Long(ctrlId), new Integer(renderingMode), new Integer(transformType) }, 5954926985574831389L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Returns the int from the server's reply, so Integer 0 becomes 0. A reply of any other
	 * wrapper type fails the cast instead of being converted.
	 */
	@Override
	public int fileGetBlock(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetBlock_28, new Object[] { new Long(ctrlId) }, 665715872622288227L);
			// Unboxed from Integer. A null reply raises NullPointerException.
			return ((Integer) o).intValue();
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The cast to PAN_BLOCK[] checks the array's runtime type. An Object[] reply would fail even
	 * if every element were a PAN_BLOCK.
	 */
	@Override
	public PAN_BLOCK[] fileGetBlocksNames(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetBlocksNames_29, new Object[] { new Long(ctrlId) }, 2785991732375232098L);
			return (PAN_BLOCK[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * attrNames goes out as one String[], and includeFiles as a shared Boolean constant, with the
	 * listener last. For example, attrNames {"A","B"} with includeFiles true gives {Long ctrlId,
	 * String[2], Boolean.TRUE, listener}.
	 */
	@Override
	public Object[] fileGetBom(long ctrlId, String[] attrNames, boolean includeFiles, TaskProgressListener progressListener) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetBom_30, new Object[] { new Long(ctrlId), attrNames, includeFiles ? Boolean.TRUE : Boolean.FALSE, progressListener }, -672644222523219737L);
			// Cast to Object[]. The element types are not checked here.
			return (Object[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Handles the reply like fileGetBom, with an Object[] cast that does not check elements, but
	 * sends no attribute names.
	 */
	@Override
	public Object[] fileGetBomAttributes(long ctrlId, boolean includeFiles, TaskProgressListener progressListener) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetBomAttributes_31, new Object[] { new Long(ctrlId), includeFiles ? Boolean.TRUE : Boolean.FALSE, progressListener }, -2643612489841060008L);
			return (Object[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The PAN_BOOKMARK[] reply is returned as is. An empty reply array stays empty and is not
	 * turned into null.
	 */
	@Override
	public PAN_BOOKMARK[] fileGetBookmarks(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetBookmarks_32, new Object[] { new Long(ctrlId) }, 2297348257629034477L);
			return (PAN_BOOKMARK[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Returns the PAN_Format[] reply unchanged. The stub caches nothing, so every call is a new
	 * round trip to the server.
	 */
	@Override
	public PAN_Format[] fileGetConvertFormats(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetConvertFormats_33, new Object[] { new Long(ctrlId) }, 1654860924555749836L);
			return (PAN_Format[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Sends an array of violations and returns the server's array. After serialization they are
	 * distinct objects, and this code does not require their lengths to match.
	 */
	@Override
	public DRCViolation[] fileGetDRCViolationDetails(long ctrlId, DRCViolation[] violations) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetDRCViolationDetails_34, new Object[] { new Long(ctrlId), violations }, -55040394348617854L);
			return (DRCViolation[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Three arguments with the listener last, and a TaskResults reply, like fileGet3DCollisions.
	 */
	@Override
	public TaskResults fileGetDesignRuleViolations(long ctrlId, DRCRequest drcReq, TaskProgressListener progressListener) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetDesignRuleViolations_35, new Object[] { new Long(ctrlId), drcReq, progressListener }, 1699573575507935685L);
			return (TaskResults) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * xrefPath is sent as a char[] rather than a String, and its characters are serialized
	 * unchanged. The reply is raw bytes, cast to byte[].
	 */
	@Override
	public byte[] fileGetDrawingInfo(long ctrlId, String outputFile, String entityId, char[] xrefPath, PAN_CtlRange ctlRange) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetDrawingInfo_36, new Object[] { new Long(ctrlId), outputFile, entityId, xrefPath, ctlRange }, -657119283066235061L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Unlike fileGet3DEntityDefinitions, no index range is sent. The control id is the only
	 * argument, and the whole reply is one byte[].
	 */
	@Override
	public byte[] fileGetEntityDefinitions(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetEntityDefinitions_37, new Object[] { new Long(ctrlId) }, -1606639002896222831L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Array in, array out, both EntityListData[]. The lookup reads the array-typed field named
	 * after EntityListData.
	 */
	@Override
	public EntityListData[] fileGetEntityLists(long ctrlId, EntityListData[] entityListDatas) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetEntityLists_38, new Object[] { new Long(ctrlId), entityListDatas }, 3136891051263340266L);
			return (EntityListData[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * For example, entityId "X" with startIndex 2 and endIndex 5 sends {Long ctrlId, "X", Integer
	 * 2, Integer 5}. Both indices have the same type, so only the signature fixes their order.
	 */
	@Override
	public byte[] fileGetExtentsForEntityRange(long ctrlId, String entityId, int startIndex, int endIndex) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetExtentsForEntityRange_39, new Object[] { new Long(ctrlId), entityId, new Integer(startIndex), new Integer(endIndex) }, -7798047770340546530L);
			return (byte[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * fontIds goes out as an int[] and the reply is cast to ServerFontMetrics[]. No one-to-one
	 * pairing of ids with metrics is checked here.
	 */
	@Override
	public ServerFontMetrics[] fileGetFontMetrics(long ctrlId, int[] fontIds) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetFontMetrics_40, new Object[] { new Long(ctrlId), fontIds }, 8701487902299011167L);
			return (ServerFontMetrics[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The reply is cast to int[]. A null reply comes back as null.
	 */
	@Override
	public int[] fileGetFormatClassesAccessed(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetFormatClassesAccessed_41, new Object[] { new Long(ctrlId) }, 1174633177738695582L);
			return (int[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * attrData is typed Object, so any value compiles. A value that cannot be serialized fails
	 * inside invoke while marshalling and is reported as a RemoteException subclass.
	 */
	@Override
	public Object fileGetGlobalAttributeInfo(long ctrlId, String attrName, Object attrData) throws VueRemoteException, RemoteException {
		try {
			// Returned unchanged. The concrete type depends on the server.
			Object o = ref.invoke(this, $method_fileGetGlobalAttributeInfo_42, new Object[] { new Long(ctrlId), attrName, attrData }, -7535667880027427321L);
			return o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The PAN_Snap is sent as a copy and is not updated in place. The hit information comes only
	 * through the returned Pan2DHitInfo.
	 */
	@Override
	public Pan2DHitInfo fileGetHits(long ctrlId, PAN_Snap snap) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetHits_43, new Object[] { new Long(ctrlId), snap }, -5332630772833785761L);
			return (Pan2DHitInfo) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The index is sent as Integer and the reply is unboxed from Long, so Long 42 yields 42.
	 */
	@Override
	public long fileGetImageEx(long ctrlId, int localParamIndex) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetImageEx_44, new Object[] { new Long(ctrlId), new Integer(localParamIndex) }, -6351747233617337672L);
			return ((Long) o).longValue();
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Returns PAN_LAYER[]. fileSetLayersState takes the same array type, so a caller can send back
	 * an edited copy of this reply.
	 */
	@Override
	public PAN_LAYER[] fileGetLayersState(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetLayersState_45, new Object[] { new Long(ctrlId) }, 2711811705550014948L);
			return (PAN_LAYER[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * PAN_CtlRange is sent as an object and the reply is an int[]. The PAN_CtlRange Class field is
	 * shared with the fileGetDrawingInfo lookup.
	 */
	@Override
	public int[] fileGetLinkHits(long ctrlId, PAN_CtlRange ctlRange) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetLinkHits_46, new Object[] { new Long(ctrlId), ctlRange }, -5982172544376964833L);
			return (int[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * Only the control id is sent, and the PAN_LINK[] reply is cast and returned.
	 */
	@Override
	public PAN_LINK[] fileGetLinks(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetLinks_47, new Object[] { new Long(ctrlId) }, 1429506454736489806L);
			return (PAN_LINK[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * BandListData[] goes in and comes out. The cast checks only the array's runtime type.
	 */
	@Override
	public BandListData[] fileGetMetafileBandListData(long ctrlId, BandListData[] bandListDatas) throws VueRemoteException, RemoteException {
		try {
			Object o = ref.invoke(this, $method_fileGetMetafileBandListData_48, new Object[] { new Long(ctrlId), bandListDatas }, -2979586605150809739L);
			return (BandListData[]) o;
		} catch (RuntimeException runtimeException) {
			throw runtimeException;
		} catch (RemoteException remoteException) {
			throw remoteException;
		} catch (VueRemoteException vueRemoteException) {
			throw vueRemoteException;
		} catch (Exception exception) {
			throw new UnexpectedException("undeclared checked exception", exception);
		}
	}
	
	/**
	 * The string argument is sent as given, null included. The reply must be a Double, so Double
	 * 30.0 yields 30.0.
	 */
	@Override
	public double fileGetMinAcuteAngle(long ctrlId, String reservedEpoch) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetMinAcuteAngle_49, new Object[] { new Long(ctrlId), reservedEpoch }, -7559274755089336288L);
			// Unboxed from Double. A null reply throws NullPointerException.
			return ((Double) obj).doubleValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Sends a Vec2DMinimumDistance and returns one of the same type. Its signature differs from
	 * fileGet3DMinimumDistance, which takes an operation code and two header arrays.
	 */
	@Override
	public Vec2DMinimumDistance fileGetMinimumDistance(long ctrlId, Vec2DMinimumDistance vec2DMinimumDistance) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetMinimumDistance_50, new Object[] { new Long(ctrlId), vec2DMinimumDistance }, 5187834324742162795L);
			return (Vec2DMinimumDistance) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The int reply is unboxed from Integer, so Integer 1 yields 1.
	 */
	@Override
	public int fileGetPage(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetPage_51, new Object[] { new Long(ctrlId) }, 2591224434321451603L);
			return ((Integer) obj).intValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Two Strings go out and an int comes back. oldId and newId share a type, so only their
	 * position distinguishes them.
	 */
	@Override
	public int fileGetPageForEntity(long ctrlId, String oldId, String newId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetPageForEntity_52, new Object[] { new Long(ctrlId), oldId, newId }, -9175664547750958012L);
			return ((Integer) obj).intValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * RasterData goes in and comes out. Arguments are copied, so the server's result is visible
	 * only through the returned object.
	 */
	@Override
	public RasterData fileGetRasterData(long ctrlId, RasterData rasterData) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetRasterData_53, new Object[] { new Long(ctrlId), rasterData }, -4544032039028963243L);
			return (RasterData) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Returns PAN_RESOURCEINFO[], the same array type that updateResolvedResources sends back to
	 * the server.
	 */
	@Override
	public PAN_RESOURCEINFO[] fileGetResourceInfoState(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetResourceInfoState_54, new Object[] { new Long(ctrlId) }, 8218423658702169817L);
			return (PAN_RESOURCEINFO[]) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * PrintInfo is sent as an object. The rows of the reply may differ in length, because a Java
	 * two-dimensional array is an array of separate int arrays.
	 */
	@Override
	public int[][] fileGetSpreadSheetDimensions(long ctrlId, PrintInfo printInfo) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetSpreadSheetDimensions_55, new Object[] { new Long(ctrlId), printInfo }, 3449206411077184994L);
			// Cast to a two-dimensional int array. Only the outer type is checked by the cast.
			return (int[][]) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The String[] reply is cast and returned. Null and empty replies pass through unchanged.
	 */
	@Override
	public String[] fileGetStrings(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetStrings_56, new Object[] { new Long(ctrlId) }, -595092072899130286L);
			return (String[]) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Returns a single PAN_VIEW. fileSetView accepts this same type as its second argument.
	 */
	@Override
	public PAN_VIEW fileGetView(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetView_57, new Object[] { new Long(ctrlId) }, 3318446307576975273L);
			return (PAN_VIEW) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Returns PAN_VIEWPORT[], the same array type that fileSetViewportsState accepts.
	 */
	@Override
	public PAN_VIEWPORT[] fileGetViewportsState(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetViewportsState_58, new Object[] { new Long(ctrlId) }, 4280461004154107513L);
			return (PAN_VIEWPORT[]) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Returns PAN_VIEW[] objects as they come, without turning them into Strings.
	 */
	@Override
	public PAN_VIEW[] fileGetViewsNames(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetViewsNames_59, new Object[] { new Long(ctrlId) }, 2416752049884914479L);
			return (PAN_VIEW[]) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Returns PAN_XREF[], the same array type that fileSetXRefsState takes.
	 */
	@Override
	public PAN_XREF[] fileGetXRefsState(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileGetXRefsState_60, new Object[] { new Long(ctrlId) }, -6508897365835853383L);
			return (PAN_XREF[]) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Same five-argument pattern as fileCompare3DModel: control id, data object, two paths and
	 * listener. The returned PAN_CtlImportFile is a new instance built from the reply.
	 */
	@Override
	public PAN_CtlImportFile fileImport3DModel(long ctrlId, PAN_CtlImportFile importData, String filePath1, String filePath2, TaskProgressListener listener) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileImport3DModel_61, new Object[] { new Long(ctrlId), importData, filePath1, filePath2, listener }, -8118967726746896491L);
			return (PAN_CtlImportFile) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * For example, scanEntity true and init false send {Long ctrlId, Boolean.TRUE, Boolean.FALSE,
	 * listener}. The two booleans share a type, so only their position tells them apart.
	 */
	@Override
	public PAN_CtlFileInfo fileInfoEx(long ctrlId, boolean scanEntity, boolean init, TaskProgressListener listener) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileInfoEx_62, new Object[] { new Long(ctrlId), scanEntity ? Boolean.TRUE : Boolean.FALSE, init ? Boolean.TRUE : Boolean.FALSE, listener }, 3751101624089539358L);
			return (PAN_CtlFileInfo) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The Boolean reply is unboxed, so Boolean.FALSE yields false. A null or non-Boolean reply
	 * fails before any value is returned.
	 */
	@Override
	public boolean fileIsMetafileAllowed(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileIsMetafileAllowed_63, new Object[] { new Long(ctrlId) }, -246028016760899402L);
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Only the control id goes out, and the answer is unboxed from the Boolean reply.
	 */
	@Override
	public boolean fileIsPasswordProtected(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileIsPasswordProtected_64, new Object[] { new Long(ctrlId) }, 1138667061530222122L);
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Another Boolean query on a control id. Conversion works as in the other boolean methods, and
	 * ClassCastException leaves through the RuntimeException branch.
	 */
	@Override
	public boolean fileIsPrintingUsesDIB(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileIsPrintingUsesDIB_65, new Object[] { new Long(ctrlId) }, 4456445145820985766L);
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Eight arguments in this order: control id, two Strings, an Integer, a char[], a raw Map, a
	 * String and the listener. The Map and all its keys and values must be serializable, or invoke
	 * fails while marshalling. The reply is cast to String.
	 */
	@Override
	public String fileOpen(long ctrlId, String fileName, String fileId, int localParam, char[] chars, Map attrData, String filePath, TaskProgressListener listener) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileOpen_66,
							new Object[] { new Long(ctrlId), fileName, fileId, new Integer(localParam), chars, attrData, filePath, listener }, -3188856889333465249L);
			return (String) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Four arguments. The Boolean reply is returned as a primitive, so Boolean.TRUE yields true.
	 */
	@Override
	public boolean fileProcessSymbolLibrary(long ctrlId, SymbolLibraryRequest symbolLib, String outputPath, TaskProgressListener listener) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileProcessSymbolLibrary_67, new Object[] { new Long(ctrlId), symbolLib, outputPath, listener }, 3924767229758800783L);
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Nothing is returned. The int is sent as Integer without any range check.
	 */
	@Override
	public void fileReleaseCachedData(long ctrlId, int optimizationParam) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileReleaseCachedData_68, new Object[] { new Long(ctrlId), new Integer(optimizationParam) }, -9085162285091205351L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Takes the same array type as fileAddEntityHighlight and reads the same cached Class field in
	 * its lookup.
	 */
	@Override
	public void fileRemoveEntityHighlight(long ctrlId, PAN_CtlShowEntity[] showEntities) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileRemoveEntityHighlight_69, new Object[] { new Long(ctrlId), showEntities }, -9155934828014780865L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * pages may be null or empty and is sent as it is. The four arguments must follow the order of
	 * the fileRender lookup.
	 */
	@Override
	public Object fileRender(long ctrlId, RenderOptions renderOptions, int[] pages, String outputFile) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileRender_70, new Object[] { new Long(ctrlId), renderOptions, pages, outputFile }, -8949270213612415994L);
			// Returned as Object. The concrete type depends on the render options sent.
			return obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The int[] state is sent whole, and nothing is returned.
	 */
	@Override
	public void fileRestore3DState(long ctrlId, int[] curState) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileRestore3DState_71, new Object[] { new Long(ctrlId), curState }, -7367109752980369709L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The search info goes in and comes out. The returned instance is a deserialized copy,
	 * distinct from the argument.
	 */
	@Override
	public PAN_CtlSearchInfo fileSearch(long ctrlId, PAN_CtlSearchInfo searchInfo) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileSearch_72, new Object[] { new Long(ctrlId), searchInfo }, -7664668028302263381L);
			return (PAN_CtlSearchInfo) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The TreeModifier is sent by value. Its Class field is shared with the fileGet3DCollisions
	 * lookup.
	 */
	@Override
	public void fileSet3DState(long ctrlId, TreeModifier treeModifier) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSet3DState_73, new Object[] { new Long(ctrlId), treeModifier }, -6161217633028606102L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * java.awt.Font implements Serializable, so the font travels by value inside the request.
	 */
	@Override
	public void fileSetBaseFont(long ctrlId, Font newFont) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetBaseFont_74, new Object[] { new Long(ctrlId), newFont }, 1594895120386275092L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * An Integer and the listener follow the control id, and nothing is returned.
	 */
	@Override
	public void fileSetBlock(long ctrlId, int curMaterial, TaskProgressListener listener) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetBlock_75, new Object[] { new Long(ctrlId), new Integer(curMaterial), listener }, -8000565766265254778L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Each raw Hashtable in the array is serialized along with its contents, so every key and
	 * value inside must be serializable.
	 */
	@Override
	public void fileSetEntityAttributes(long ctrlId, String[] entCodes, Hashtable[] attrDataValues) throws VueRemoteException, RemoteException {
		try {
			// entCodes and attrDataValues are sent as two independent arrays. Nothing here checks
			// that their lengths match.
			ref.invoke(this, $method_fileSetEntityAttributes_76, new Object[] { new Long(ctrlId), entCodes, attrDataValues }, 8239292120070011938L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The direction is sent as Integer and is not checked locally.
	 */
	@Override
	public void fileSetFlip(long ctrlId, int flipDirection) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetFlip_77, new Object[] { new Long(ctrlId), new Integer(flipDirection) }, -2833836992277857670L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Although it sets a highlight, this call returns the server's byte[] reply rather than
	 * nothing.
	 */
	@Override
	public byte[] fileSetHighlight(long ctrlId, Vec2DShowEntity[] vec2DShowEntities) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_fileSetHighlight_78, new Object[] { new Long(ctrlId), vec2DShowEntities }, 502316176460040428L);
			return (byte[]) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * For example, index 2 and handle 99 send {Long ctrlId, Integer 2, Long 99}. The Integer must
	 * come before the Long, as in the lookup.
	 */
	@Override
	public void fileSetImageEx(long ctrlId, int localParamIndex, long remoteImageHandle) throws VueRemoteException, RemoteException {
		try {
			// remoteImageHandle is boxed to Long alongside the int index.
			ref.invoke(this, $method_fileSetImageEx_79, new Object[] { new Long(ctrlId), new Integer(localParamIndex), new Long(remoteImageHandle) }, 5563724501400341994L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Sends the PAN_LAYER[] as a copy, and nothing is returned.
	 */
	@Override
	public void fileSetLayersState(long ctrlId, PAN_LAYER[] newState) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetLayersState_80, new Object[] { new Long(ctrlId), newState }, 6976644242909477139L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * For example, page 3 with flag true sends {Long ctrlId, Integer 3, Boolean.TRUE}.
	 */
	@Override
	public void fileSetPage(long ctrlId, int newPageId, boolean flag) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetPage_81, new Object[] { new Long(ctrlId), new Integer(newPageId), flag ? Boolean.TRUE : Boolean.FALSE }, -6790124470812315607L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The flag is boxed to a shared Boolean constant. isResourceResolvingEnabled reads the same
	 * setting back by name.
	 */
	@Override
	public void fileSetResourceResolvingEnabled(long ctrlId, boolean resovlingEnabled) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetResourceResolvingEnabled_82, new Object[] { new Long(ctrlId), resovlingEnabled ? Boolean.TRUE : Boolean.FALSE }, 307292945712098753L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The rotation value goes out as Integer without any range check here.
	 */
	@Override
	public void fileSetRotate(long ctrlId, int newRotate) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetRotate_83, new Object[] { new Long(ctrlId), new Integer(newRotate) }, -1938791142355161502L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The mode goes out as Integer and nothing is returned.
	 */
	@Override
	public void fileSetTileMode(long ctrlId, int newMode) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetTileMode_84, new Object[] { new Long(ctrlId), new Integer(newMode) }, -6033930483451159301L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Four arguments: control id, a PAN_VIEW, an Integer and the listener. The PAN_VIEW is sent by
	 * value.
	 */
	@Override
	public void fileSetView(long ctrlId, PAN_VIEW view, int newModelSpaceBlock, TaskProgressListener listener) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetView_85, new Object[] { new Long(ctrlId), view, new Integer(newModelSpaceBlock), listener }, 1364213755456235761L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The PAN_VIEWPORT[] array is serialized whole. Nothing is returned.
	 */
	@Override
	public void fileSetViewportsState(long ctrlId, PAN_VIEWPORT[] viewPorts) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetViewportsState_86, new Object[] { new Long(ctrlId), viewPorts }, -8609872069718483830L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Sends the PAN_XREF[] array, and the call returns nothing.
	 */
	@Override
	public void fileSetXRefsState(long ctrlId, PAN_XREF[] xRefs) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSetXRefsState_87, new Object[] { new Long(ctrlId), xRefs }, 5943073529053484525L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * An Integer flag precedes the Vue3DShowEntity[] array, in the order of the lookup.
	 */
	@Override
	public void fileShow3DEntity(long ctrlId, int entityTypeFlag, Vue3DShowEntity[] vue3DShowEntities) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileShow3DEntity_88, new Object[] { new Long(ctrlId), new Integer(entityTypeFlag), vue3DShowEntities }, 153237928706039192L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The PAN_CtlReleaseData is sent by value, and nothing is returned.
	 */
	@Override
	public void fileSimplifyModel(long ctrlId, PAN_CtlReleaseData refreshOptions) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_fileSimplifyModel_89, new Object[] { new Long(ctrlId), refreshOptions }, -8483837856672619955L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * No control id. tagger is the only argument, and the reply is cast to StringBuffer.
	 */
	@Override
	public StringBuffer getDiagnosticsReport(Tagger tagger) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_getDiagnosticsReport_90, new Object[] { tagger }, -3081219613206308132L);
			return (StringBuffer) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The reply is cast to DocServerStats, a type from this package.
	 */
	@Override
	public DocServerStats getDocServerStats() throws VueRemoteException, RemoteException {
		try {
			// Passing null as the argument array is how invoke is called for methods with no
			// parameters.
			Object obj = ref.invoke(this, $method_getDocServerStats_91, null, 7062812793358715060L);
			return (DocServerStats) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Takes no arguments, and the String reply is returned as is.
	 */
	@Override
	public String getHostName() throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_getHostName_92, null, -8858142821358724604L);
			return (String) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The long id is boxed to Long and results is sent as an Object. The reply is cast to
	 * TaskResults.
	 */
	@Override
	public TaskResults getPartialResults(long partialResId, Object results) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_getPartialResults_93, new Object[] { new Long(partialResId), results }, -661816126477558193L);
			return (TaskResults) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Takes no arguments. The reply is cast to String, not to a number.
	 */
	@Override
	public String getProcessID() throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_getProcessID_94, null, -3331137500423575503L);
			return (String) obj;
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Sends the control id and unboxes the Boolean reply. It is the read counterpart, by name, of
	 * fileSetResourceResolvingEnabled.
	 */
	@Override
	public boolean isResourceResolvingEnabled(long ctrlId) throws VueRemoteException, RemoteException {
		try {
			Object obj = ref.invoke(this, $method_isResourceResolvingEnabled_95, new Object[] { new Long(ctrlId) }, 4598084233979019762L);
			return ((Boolean) obj).booleanValue();
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * Declares only RemoteException, so there is no VueRemoteException branch here. Any checked
	 * exception other than RemoteException ends up in the UnexpectedException wrapper.
	 */
	@Override
	public void shutDown() throws RemoteException {
		try {
			// Calls with no arguments. Once the server stops, later calls through this stub fail
			// with RemoteException.
			ref.invoke(this, $method_shutDown_96, null, 8641904352811051448L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (Exception e) {
			// With no VueRemoteException branch above, this wrapper catches every checked
			// exception other than RemoteException.
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The WIN_INIENTRY[] is sent whole, and nothing is returned.
	 */
	@Override
	public void updateProfile(long ctrlId, WIN_INIENTRY[] entries) throws VueRemoteException, RemoteException {
		try {
			ref.invoke(this, $method_updateProfile_97, new Object[] { new Long(ctrlId), entries }, -178609906880210347L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
	
	/**
	 * The last method. Sends the PAN_RESOURCEINFO[] array type that fileGetResourceInfoState
	 * returns.
	 */
	@Override
	public void updateResolvedResources(long ctrlId, PAN_RESOURCEINFO[] resourceInfos, String settingsPath) throws VueRemoteException, RemoteException {
		try {
			// resourceInfos and settingsPath are sent together in one call.
			ref.invoke(this, $method_updateResolvedResources_98, new Object[] { new Long(ctrlId), resourceInfos, settingsPath }, 606512475270941950L);
		} catch (RuntimeException rte) {
			throw rte;
		} catch (RemoteException re) {
			throw re;
		} catch (VueRemoteException ve) {
			throw ve;
		} catch (Exception e) {
			throw new UnexpectedException("undeclared checked exception", e);
		}
	}
}
