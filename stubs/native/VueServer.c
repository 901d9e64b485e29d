/*
 * Stand-in for the native rendering engine (libVueServer), which can't be had here.
 *
 * This library exports every native method of
 * com.melsanor.jvueserver.docserver.VcetControlBridge and com.melsanor.jvueserver.CJNILicenseManager
 * under its JNI name and hands each call to the static Java method of the same name and JNI
 * signature in com.melsanor.stub.engine.VueServerEngine, which does the work. Arguments are passed
 * on unchanged (the receiver of an instance native is not passed); the result comes back as is,
 * and a Java exception thrown there stays pending, so the Java caller receives it. A native that
 * the engine class does not declare answers the engine's "not supported" error through
 * VueServerEngine.notSupported.
 *
 * Build: see build.sh beside this file.
 */
#include <jni.h>
#include <string.h>

#define ENGINE_CLASS "com/melsanor/stub/engine/VueServerEngine"

/* Global reference to the engine class, set once when the library is loaded. */
static jclass engine;

JNIEXPORT jint JNICALL
JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	jclass cls;

	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	/* Resolved through the class loader of the class that loads this library. */
	cls = (*env)->FindClass(env, ENGINE_CLASS);
	if (cls == NULL)
		return JNI_ERR;
	engine = (jclass) (*env)->NewGlobalRef(env, cls);
	(*env)->DeleteLocalRef(env, cls);
	return engine == NULL ? JNI_ERR : JNI_VERSION_1_6;
}

/*
 * Calls the engine's static method name with JNI signature sig and the arguments args (NULL when
 * there are none). When the engine has no such method, calls notSupported(name) instead, which
 * throws. The returned value is meaningless while an exception is pending.
 */
static jvalue
forward(JNIEnv *env, const char *name, const char *sig, const jvalue *args)
{
	jvalue r = { .j = 0 };
	jmethodID m = (*env)->GetStaticMethodID(env, engine, name, sig);

	if (m == NULL) {
		jstring s;

		(*env)->ExceptionClear(env);
		m = (*env)->GetStaticMethodID(env, engine, "notSupported", "(Ljava/lang/String;)V");
		if (m != NULL && (s = (*env)->NewStringUTF(env, name)) != NULL)
			(*env)->CallStaticVoidMethod(env, engine, m, s);
		return r;
	}
	switch (strchr(sig, ')')[1]) {
	case 'V':
		(*env)->CallStaticVoidMethodA(env, engine, m, args);
		break;
	case 'Z':
		r.z = (*env)->CallStaticBooleanMethodA(env, engine, m, args);
		break;
	case 'I':
		r.i = (*env)->CallStaticIntMethodA(env, engine, m, args);
		break;
	case 'J':
		r.j = (*env)->CallStaticLongMethodA(env, engine, m, args);
		break;
	case 'D':
		r.d = (*env)->CallStaticDoubleMethodA(env, engine, m, args);
		break;
	default:
		r.l = (*env)->CallStaticObjectMethodA(env, engine, m, args);
		break;
	}
	return r;
}

/* com.melsanor.jvueserver.CJNILicenseManager */

JNIEXPORT jstring JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getBuildInfo(JNIEnv *env, jclass cls)
{
	return (jstring) forward(env, "NATIVE_getBuildInfo", "()Ljava/lang/String;", NULL).l;
}

JNIEXPORT jstring JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getJVueVersion(JNIEnv *env, jclass cls)
{
	return (jstring) forward(env, "NATIVE_getJVueVersion", "()Ljava/lang/String;", NULL).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getDllFileVersionInfo(JNIEnv *env, jclass cls, jstring a0)
{
	jvalue a[] = { { .l = a0 } };
	return (jobjectArray) forward(env, "NATIVE_getDllFileVersionInfo", "(Ljava/lang/String;)[Ljava/lang/String;", a).l;
}

JNIEXPORT jstring JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getBaseDir(JNIEnv *env, jclass cls)
{
	return (jstring) forward(env, "NATIVE_getBaseDir", "()Ljava/lang/String;", NULL).l;
}

JNIEXPORT jint JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getNumProcessors(JNIEnv *env, jclass cls)
{
	return forward(env, "NATIVE_getNumProcessors", "()I", NULL).i;
}

JNIEXPORT jlong JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getSystemTotalMemory(JNIEnv *env, jclass cls)
{
	return forward(env, "NATIVE_getSystemTotalMemory", "()J", NULL).j;
}

JNIEXPORT jlong JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getProcessMaxMemSize(JNIEnv *env, jclass cls)
{
	return forward(env, "NATIVE_getProcessMaxMemSize", "()J", NULL).j;
}

JNIEXPORT jstring JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getLicense(JNIEnv *env, jclass cls)
{
	return (jstring) forward(env, "NATIVE_getLicense", "()Ljava/lang/String;", NULL).l;
}

JNIEXPORT jboolean JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1dateTimeRolledBack(JNIEnv *env, jclass cls)
{
	return forward(env, "NATIVE_dateTimeRolledBack", "()Z", NULL).z;
}

JNIEXPORT jbooleanArray JNICALL
Java_com_melsanor_jvueserver_CJNILicenseManager_NATIVE_1getProductFeatures(JNIEnv *env, jclass cls)
{
	return (jbooleanArray) forward(env, "NATIVE_getProductFeatures", "()[Z", NULL).l;
}

/* com.melsanor.jvueserver.docserver.VcetControlBridge */

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_initializeLibrary(JNIEnv *env, jclass cls, jstring a0)
{
	jvalue a[] = { { .l = a0 } };
	forward(env, "initializeLibrary", "(Ljava/lang/String;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_runVcetThread(JNIEnv *env, jobject self)
{
	forward(env, "runVcetThread", "()V", NULL);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_destroyVcetControl(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	forward(env, "destroyVcetControl", "(J)V", a);
}

JNIEXPORT jlong JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_createVcetControl(JNIEnv *env, jobject self, jstring a0)
{
	jvalue a[] = { { .l = a0 } };
	return forward(env, "createVcetControl", "(Ljava/lang/String;)J", a).j;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_updateProfile(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "updateProfile", "(J[Lcom/melsanor/core/WIN_INIENTRY;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_updateResolvedResources(JNIEnv *env, jobject self, jlong a0, jobjectArray a1, jstring a2)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 } };
	forward(env, "updateResolvedResources", "(J[Lcom/melsanor/core/PAN_RESOURCEINFO;Ljava/lang/String;)V", a);
}

JNIEXPORT jstring JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileOpen(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jint a3, jcharArray a4, jobject a5, jstring a6, jobject a7)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .i = a3 }, { .l = a4 }, { .l = a5 }, { .l = a6 }, { .l = a7 } };
	return (jstring) forward(env, "fileOpen", "(JLjava/lang/String;Ljava/lang/String;I[CLjava/util/Map;Ljava/lang/String;Lcom/melsanor/core/TaskProgressListener;)Ljava/lang/String;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileCancelCurrentTask(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	forward(env, "fileCancelCurrentTask", "(J)V", a);
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetPartialResults(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobject) forward(env, "fileGetPartialResults", "(JLjava/lang/Object;)Lcom/melsanor/core/TaskResults;", a).l;
}

JNIEXPORT jboolean JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileIsMetafileAllowed(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return forward(env, "fileIsMetafileAllowed", "(J)Z", a).z;
}

JNIEXPORT jboolean JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileCreateMetafile(JNIEnv *env, jobject self, jlong a0, jstring a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return forward(env, "fileCreateMetafile", "(JLjava/lang/String;)Z", a).z;
}

JNIEXPORT jlong JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_cloneVcetControl(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return forward(env, "cloneVcetControl", "(J)J", a).j;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileRender(JNIEnv *env, jobject self, jlong a0, jobject a1, jintArray a2, jstring a3)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 } };
	return (jobject) forward(env, "fileRender", "(JLcom/melsanor/core/RenderOptions;[ILjava/lang/String;)Ljava/lang/Object;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_enableExcessScroll(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
	jvalue a[] = { { .j = a0 }, { .z = a1 } };
	forward(env, "enableExcessScroll", "(JZ)V", a);
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetGlobalAttributeInfo(JNIEnv *env, jobject self, jlong a0, jstring a1, jobject a2)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 } };
	return (jobject) forward(env, "fileGetGlobalAttributeInfo", "(JLjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileInfoEx(JNIEnv *env, jobject self, jlong a0, jboolean a1, jboolean a2, jobject a3)
{
	jvalue a[] = { { .j = a0 }, { .z = a1 }, { .z = a2 }, { .l = a3 } };
	return (jobject) forward(env, "fileInfoEx", "(JZZLcom/melsanor/core/TaskProgressListener;)Lcom/melsanor/core/PAN_CtlFileInfo;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetPage(JNIEnv *env, jobject self, jlong a0, jint a1, jboolean a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .z = a2 } };
	forward(env, "fileSetPage", "(JIZ)V", a);
}

JNIEXPORT jint JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetPage(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return forward(env, "fileGetPage", "(J)I", a).i;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetResourceInfoState(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetResourceInfoState", "(J)[Lcom/melsanor/core/PAN_RESOURCEINFO;", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetBookmarks(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetBookmarks", "(J)[Lcom/melsanor/core/PAN_BOOKMARK;", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetLinks(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetLinks", "(J)[Lcom/melsanor/core/PAN_LINK;", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetSpreadSheetDimensions(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobjectArray) forward(env, "fileGetSpreadSheetDimensions", "(JLcom/melsanor/core/PrintInfo;)[[I", a).l;
}

JNIEXPORT jint JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetBlock(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return forward(env, "fileGetBlock", "(J)I", a).i;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetBlocksNames(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetBlocksNames", "(J)[Lcom/melsanor/core/PAN_BLOCK;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetBlock(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .l = a2 } };
	forward(env, "fileSetBlock", "(JILcom/melsanor/core/TaskProgressListener;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileAddEntityHighlight(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileAddEntityHighlight", "(J[Lcom/melsanor/core/PAN_CtlShowEntity;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileRemoveEntityHighlight(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileRemoveEntityHighlight", "(J[Lcom/melsanor/core/PAN_CtlShowEntity;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileClearEntityHighlight(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	forward(env, "fileClearEntityHighlight", "(J)V", a);
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetViewsNames(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetViewsNames", "(J)[Lcom/melsanor/core/PAN_VIEW;", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetView(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobject) forward(env, "fileGetView", "(J)Lcom/melsanor/core/PAN_VIEW;", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetViewportsState(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetViewportsState", "(J)[Lcom/melsanor/core/PAN_VIEWPORT;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetViewportsState(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileSetViewportsState", "(J[Lcom/melsanor/core/PAN_VIEWPORT;)V", a);
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetLayersState(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetLayersState", "(J)[Lcom/melsanor/core/PAN_LAYER;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetLayersState(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileSetLayersState", "(J[Lcom/melsanor/core/PAN_LAYER;)V", a);
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetXRefsState(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetXRefsState", "(J)[Lcom/melsanor/core/PAN_XREF;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetXRefsState(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileSetXRefsState", "(J[Lcom/melsanor/core/PAN_XREF;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetView(JNIEnv *env, jobject self, jlong a0, jobject a1, jint a2, jobject a3)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .i = a2 }, { .l = a3 } };
	forward(env, "fileSetView", "(JLcom/melsanor/core/PAN_VIEW;ILcom/melsanor/core/TaskProgressListener;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetRotate(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 } };
	forward(env, "fileSetRotate", "(JI)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetFlip(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 } };
	forward(env, "fileSetFlip", "(JI)V", a);
}

JNIEXPORT jlong JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetImageEx(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 } };
	return forward(env, "fileGetImageEx", "(JI)J", a).j;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetImageEx(JNIEnv *env, jobject self, jlong a0, jint a1, jlong a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .j = a2 } };
	forward(env, "fileSetImageEx", "(JIJ)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetTileMode(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 } };
	forward(env, "fileSetTileMode", "(JI)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetBaseFont(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileSetBaseFont", "(JLjava/awt/Font;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileEnableModes(JNIEnv *env, jobject self, jlong a0, jint a1, jboolean a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .z = a2 } };
	forward(env, "fileEnableModes", "(JIZ)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileEnableOptions(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .i = a2 } };
	forward(env, "fileEnableOptions", "(JII)V", a);
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSearch(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobject) forward(env, "fileSearch", "(JLcom/melsanor/core/PAN_CtlSearchInfo;)Lcom/melsanor/core/PAN_CtlSearchInfo;", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetStrings(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetStrings", "(J)[Ljava/lang/String;", a).l;
}

JNIEXPORT jintArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetFormatClassesAccessed(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jintArray) forward(env, "fileGetFormatClassesAccessed", "(J)[I", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetDrawingInfo(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2, jcharArray a3, jobject a4)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 }, { .l = a4 } };
	return (jbyteArray) forward(env, "fileGetDrawingInfo", "(JLjava/lang/String;Ljava/lang/String;[CLcom/melsanor/core/PAN_CtlRange;)[B", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetConvertFormats(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobjectArray) forward(env, "fileGetConvertFormats", "(J)[Lcom/melsanor/core/PAN_Format;", a).l;
}

JNIEXPORT jstring JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileConvert(JNIEnv *env, jobject self, jlong a0, jobject a1, jintArray a2, jstring a3, jobject a4)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 }, { .l = a4 } };
	return (jstring) forward(env, "fileConvert", "(JLcom/melsanor/core/ConvertOptions2D;[ILjava/lang/String;Lcom/melsanor/core/TaskProgressListener;)Ljava/lang/String;", a).l;
}

JNIEXPORT jstring JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileConvert3D(JNIEnv *env, jobject self, jlong a0, jobject a1, jstring a2, jobject a3)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 } };
	return (jstring) forward(env, "fileConvert3D", "(JLcom/melsanor/core/ConvertOptions3D;Ljava/lang/String;Lcom/melsanor/core/TaskProgressListener;)Ljava/lang/String;", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_convertToWMF(JNIEnv *env, jobject self, jbyteArray a0)
{
	jvalue a[] = { { .l = a0 } };
	return (jbyteArray) forward(env, "convertToWMF", "([B)[B", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_convertMarkup(JNIEnv *env, jobject self, jlong a0, jstring a1, jbyteArray a2, jobject a3)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 } };
	return (jbyteArray) forward(env, "convertMarkup", "(JLjava/lang/String;[BLcom/melsanor/core/MarkupConvertOptions;)[B", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DEntityDefinitions(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .i = a2 } };
	return (jbyteArray) forward(env, "fileGet3DEntityDefinitions", "(JII)[B", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DTreeStream(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .i = a2 } };
	return (jbyteArray) forward(env, "fileGet3DTreeStream", "(JII)[B", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DModelData(JNIEnv *env, jobject self, jlong a0, jint a1, jobjectArray a2, jboolean a3, jboolean a4, jbyte a5, jlong a6)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .l = a2 }, { .z = a3 }, { .z = a4 }, { .b = a5 }, { .j = a6 } };
	return (jobject) forward(env, "fileGet3DModelData", "(JI[Lcom/melsanor/core/ModelDataRequest;ZZBJ)Lcom/melsanor/core/ModelDataResponse;", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileCompare3DModel(JNIEnv *env, jobject self, jlong a0, jobject a1, jstring a2, jstring a3, jobject a4)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 }, { .l = a4 } };
	return (jobject) forward(env, "fileCompare3DModel", "(JLcom/melsanor/core/PAN_CtlCompareFile;Ljava/lang/String;Ljava/lang/String;Lcom/melsanor/core/TaskProgressListener;)Lcom/melsanor/core/PAN_CtlCompareFile;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileEndCompare(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 } };
	forward(env, "fileEndCompare", "(JI)V", a);
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileImport3DModel(JNIEnv *env, jobject self, jlong a0, jobject a1, jstring a2, jstring a3, jobject a4)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 }, { .l = a4 } };
	return (jobject) forward(env, "fileImport3DModel", "(JLcom/melsanor/core/PAN_CtlImportFile;Ljava/lang/String;Ljava/lang/String;Lcom/melsanor/core/TaskProgressListener;)Lcom/melsanor/core/PAN_CtlImportFile;", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DEntityAttributes(JNIEnv *env, jobject self, jlong a0, jintArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jbyteArray) forward(env, "fileGet3DEntityAttributes", "(J[I)[B", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DAttributeData(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobject) forward(env, "fileGet3DAttributeData", "(JLcom/melsanor/core/AttributeData;)Lcom/melsanor/core/AttributeData;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileShow3DEntity(JNIEnv *env, jobject self, jlong a0, jint a1, jobjectArray a2)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .l = a2 } };
	forward(env, "fileShow3DEntity", "(JI[Lcom/melsanor/core/Vue3DShowEntity;)V", a);
}

JNIEXPORT jdoubleArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DModelViewTransform(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jdoubleArray) forward(env, "fileGet3DModelViewTransform", "(J)[D", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSet3DState(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileSet3DState", "(JLcom/melsanor/core/TreeModifier;)V", a);
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileRestore3DState(JNIEnv *env, jobject self, jlong a0, jintArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileRestore3DState", "(J[I)V", a);
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DMinimumDistance(JNIEnv *env, jobject self, jlong a0, jint a1, jobjectArray a2, jobjectArray a3)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .l = a2 }, { .l = a3 } };
	return (jobject) forward(env, "fileGet3DMinimumDistance", "(JI[Lcom/melsanor/core/PAN_CtlEntityHeader;[Lcom/melsanor/core/PAN_CtlEntityHeader;)Lcom/melsanor/core/PAN_CtlMinimumDistance;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSimplifyModel(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	forward(env, "fileSimplifyModel", "(JLcom/melsanor/core/PAN_CtlReleaseData;)V", a);
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DCollisions(JNIEnv *env, jobject self, jlong a0, jint a1, jobjectArray a2, jobjectArray a3, jdouble a4, jboolean a5, jboolean a6, jobject a7, jobject a8)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 }, { .l = a2 }, { .l = a3 }, { .d = a4 }, { .z = a5 }, { .z = a6 }, { .l = a7 }, { .l = a8 } };
	return (jobject) forward(env, "fileGet3DCollisions", "(JI[Lcom/melsanor/core/PAN_CtlEntityHeader;[Lcom/melsanor/core/PAN_CtlEntityHeader;DZZLcom/melsanor/core/TreeModifier;Lcom/melsanor/core/TaskProgressListener;)Lcom/melsanor/core/TaskResults;", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetEntityDefinitions(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jbyteArray) forward(env, "fileGetEntityDefinitions", "(J)[B", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetExtentsForEntityRange(JNIEnv *env, jobject self, jlong a0, jstring a1, jint a2, jint a3)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .i = a2 }, { .i = a3 } };
	return (jbyteArray) forward(env, "fileGetExtentsForEntityRange", "(JLjava/lang/String;II)[B", a).l;
}

JNIEXPORT jdouble JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetMinAcuteAngle(JNIEnv *env, jobject self, jlong a0, jstring a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return forward(env, "fileGetMinAcuteAngle", "(JLjava/lang/String;)D", a).d;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetEntityLists(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobjectArray) forward(env, "fileGetEntityLists", "(J[Lcom/melsanor/core/EntityListData;)[Lcom/melsanor/core/EntityListData;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetEntityAttributes(JNIEnv *env, jobject self, jlong a0, jobjectArray a1, jobjectArray a2)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 } };
	forward(env, "fileSetEntityAttributes", "(J[Ljava/lang/String;[Ljava/util/Hashtable;)V", a);
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileExtractTo(JNIEnv *env, jobject self, jlong a0, jstring a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobjectArray) forward(env, "fileExtractTo", "(JLjava/lang/String;)[Ljava/lang/String;", a).l;
}

JNIEXPORT jbyteArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetHighlight(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jbyteArray) forward(env, "fileSetHighlight", "(J[Lcom/melsanor/core/Vec2DShowEntity;)[B", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetHits(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobject) forward(env, "fileGetHits", "(JLcom/melsanor/core/PAN_Snap;)Lcom/melsanor/core/Pan2DHitInfo;", a).l;
}

JNIEXPORT jintArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetLinkHits(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jintArray) forward(env, "fileGetLinkHits", "(JLcom/melsanor/core/PAN_CtlRange;)[I", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileReleaseCachedData(JNIEnv *env, jobject self, jlong a0, jint a1)
{
	jvalue a[] = { { .j = a0 }, { .i = a1 } };
	forward(env, "fileReleaseCachedData", "(JI)V", a);
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetDRCViolationDetails(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobjectArray) forward(env, "fileGetDRCViolationDetails", "(J[Lcom/melsanor/core/DRCViolation;)[Lcom/melsanor/core/DRCViolation;", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetDesignRuleViolations(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 } };
	return (jobject) forward(env, "fileGetDesignRuleViolations", "(JLcom/melsanor/core/DRCRequest;Lcom/melsanor/core/TaskProgressListener;)Lcom/melsanor/core/TaskResults;", a).l;
}

JNIEXPORT jint JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetPageForEntity(JNIEnv *env, jobject self, jlong a0, jstring a1, jstring a2)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 } };
	return forward(env, "fileGetPageForEntity", "(JLjava/lang/String;Ljava/lang/String;)I", a).i;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetRasterData(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobject) forward(env, "fileGetRasterData", "(JLcom/melsanor/core/RasterData;)Lcom/melsanor/core/RasterData;", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetMetafileBandListData(JNIEnv *env, jobject self, jlong a0, jobjectArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobjectArray) forward(env, "fileGetMetafileBandListData", "(J[Lcom/melsanor/core/BandListData;)[Lcom/melsanor/core/BandListData;", a).l;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetMinimumDistance(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobject) forward(env, "fileGetMinimumDistance", "(JLcom/melsanor/core/Vec2DMinimumDistance;)Lcom/melsanor/core/Vec2DMinimumDistance;", a).l;
}

JNIEXPORT jboolean JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileProcessSymbolLibrary(JNIEnv *env, jobject self, jlong a0, jobject a1, jstring a2, jobject a3)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .l = a2 }, { .l = a3 } };
	return forward(env, "fileProcessSymbolLibrary", "(JLcom/melsanor/core/SymbolLibraryRequest;Ljava/lang/String;Lcom/melsanor/core/TaskProgressListener;)Z", a).z;
}

JNIEXPORT jboolean JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileIsPasswordProtected(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return forward(env, "fileIsPasswordProtected", "(J)Z", a).z;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetBomAttributes(JNIEnv *env, jobject self, jlong a0, jboolean a1, jobject a2)
{
	jvalue a[] = { { .j = a0 }, { .z = a1 }, { .l = a2 } };
	return (jobjectArray) forward(env, "fileGetBomAttributes", "(JZLcom/melsanor/core/TaskProgressListener;)[Ljava/lang/Object;", a).l;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetBom(JNIEnv *env, jobject self, jlong a0, jobjectArray a1, jboolean a2, jobject a3)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 }, { .z = a2 }, { .l = a3 } };
	return (jobjectArray) forward(env, "fileGetBom", "(J[Ljava/lang/String;ZLcom/melsanor/core/TaskProgressListener;)[Ljava/lang/Object;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_invalidatePrivilegeManager(JNIEnv *env, jobject self)
{
	forward(env, "invalidatePrivilegeManager", "()V", NULL);
}

JNIEXPORT jboolean JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileIsPrintingUsesDIB(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return forward(env, "fileIsPrintingUsesDIB", "(J)Z", a).z;
}

JNIEXPORT jobject JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGet3DConfiguration(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return (jobject) forward(env, "fileGet3DConfiguration", "(J)Lcom/melsanor/core/PAN_Configuration;", a).l;
}

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileSetResourceResolvingEnabled(JNIEnv *env, jobject self, jlong a0, jboolean a1)
{
	jvalue a[] = { { .j = a0 }, { .z = a1 } };
	forward(env, "fileSetResourceResolvingEnabled", "(JZ)V", a);
}

JNIEXPORT jboolean JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_isResourceResolvingEnabled(JNIEnv *env, jobject self, jlong a0)
{
	jvalue a[] = { { .j = a0 } };
	return forward(env, "isResourceResolvingEnabled", "(J)Z", a).z;
}

JNIEXPORT jlong JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_getMemoryPrivateBytes(JNIEnv *env, jobject self)
{
	return forward(env, "getMemoryPrivateBytes", "()J", NULL).j;
}

JNIEXPORT jobjectArray JNICALL
Java_com_melsanor_jvueserver_docserver_VcetControlBridge_fileGetFontMetrics(JNIEnv *env, jobject self, jlong a0, jintArray a1)
{
	jvalue a[] = { { .j = a0 }, { .l = a1 } };
	return (jobjectArray) forward(env, "fileGetFontMetrics", "(J[I)[Lcom/melsanor/core/ServerFontMetrics;", a).l;
}
