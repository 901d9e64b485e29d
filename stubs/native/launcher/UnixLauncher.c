/*
 * Stand-in for the native Unix launcher of the rendering engine (libUnixLauncher), which can't be
 * had here.
 *
 * com.melsanor.jvueserver.util.UnixPreloader starts Xvfb and prepares a WINE folder, then loads
 * this library and calls its one native, init(int display, String winePath), which hands both to
 * the engine of this process: the engine finds them in the process environment, DISPLAY set to
 * ":<display>" and WINEPREFIX to the WINE folder.
 *
 * Build: see build.sh beside this file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT void JNICALL
Java_com_melsanor_jvueserver_util_UnixPreloader_init(JNIEnv *env, jobject self, jint display, jstring winePath)
{
	char name[16];
	const char *path;

	snprintf(name, sizeof name, ":%d", (int) display);
	setenv("DISPLAY", name, 1);
	if (winePath == NULL)
		return;
	path = (*env)->GetStringUTFChars(env, winePath, NULL);
	if (path == NULL)
		return;
	setenv("WINEPREFIX", path, 1);
	(*env)->ReleaseStringUTFChars(env, winePath, path);
}
