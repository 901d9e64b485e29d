/*
 * Stand-in for the native host program that embeds the viewer through
 * com.bc.amviewxbeans.JVueWrapper, which can't be had here.
 *
 * The host's JNI library exports the two natives of com.bc.amviewxbeans.VueFileListenerImpl:
 * NotifyOwner(long owner, VueEvent event), by which the viewer hands each event to its owner, and
 * DebugMsg(String message), by which it logs. This stand-in writes one line per call:
 *
 *     NotifyOwner<TAB>owner<TAB>type<TAB>event<TAB>parameter   (parameter.toString(), or null)
 *     DebugMsg<TAB>message
 *
 * Line breaks inside a text become spaces. The lines are appended to the file named by the system
 * property "vuehost.events", else by the environment variable VUEHOST_EVENTS, else written to
 * standard error.
 *
 * Build: see build.sh beside this file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define EVENT_CLASS "com/melsanor/vuebean/event/VueEvent"

/* Returns the value of System.getProperty(name) as a new C string, or NULL. */
static char *
system_property(JNIEnv *env, const char *name)
{
	char *result = NULL;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
		(*env)->NewStringUTF(env, name));
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		result = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	return result;
}

/* Opens the output for one line; close it with close_output. */
static FILE *
open_output(JNIEnv *env)
{
	FILE *out = NULL;
	char *path = system_property(env, "vuehost.events");
	const char *name = (path != NULL) ? path : getenv("VUEHOST_EVENTS");
	if (name != NULL)
		out = fopen(name, "a");
	free(path);
	return (out != NULL) ? out : stderr;
}

static void
close_output(FILE *out)
{
	if (out == stderr)
		fflush(out);
	else
		fclose(out);
}

/* Writes the text of a Java string on one line; NULL is written as "null". */
static void
write_string(JNIEnv *env, FILE *out, jstring text)
{
	const char *chars;
	const char *c;

	if (text == NULL) {
		fputs("null", out);
		return;
	}
	chars = (*env)->GetStringUTFChars(env, text, NULL);
	for (c = chars; *c != '\0'; c++)
		fputc((*c == '\n' || *c == '\r') ? ' ' : *c, out);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL
Java_com_bc_amviewxbeans_VueFileListenerImpl_NotifyOwner(JNIEnv *env, jobject listener,
	jlong owner, jobject event)
{
	jclass cls = (*env)->FindClass(env, EVENT_CLASS);
	jint type = (*env)->CallIntMethod(env, event,
		(*env)->GetMethodID(env, cls, "getType", "()I"));
	jint id = (*env)->CallIntMethod(env, event,
		(*env)->GetMethodID(env, cls, "getEvent", "()I"));
	jobject param = (*env)->CallObjectMethod(env, event,
		(*env)->GetMethodID(env, cls, "getParameter", "()Ljava/lang/Object;"));
	jstring text = NULL;
	FILE *out;

	if (param != NULL) {
		jclass object = (*env)->FindClass(env, "java/lang/Object");
		text = (jstring) (*env)->CallObjectMethod(env, param,
			(*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
	}
	out = open_output(env);
	fprintf(out, "NotifyOwner\t%lld\t%d\t%d\t", (long long) owner, (int) type, (int) id);
	write_string(env, out, text);
	fputc('\n', out);
	close_output(out);
}

JNIEXPORT void JNICALL
Java_com_bc_amviewxbeans_VueFileListenerImpl_DebugMsg(JNIEnv *env, jobject listener,
	jstring message)
{
	FILE *out = open_output(env);
	fputs("DebugMsg\t", out);
	write_string(env, out, message);
	fputc('\n', out);
	close_output(out);
}
