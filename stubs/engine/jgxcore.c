/*
 * Stand-in for the game engine (C++, not part of this repo), built into libjgxcore.so. It
 * implements every native method of the project and records each call as one text line (method
 * name and arguments, byte arrays by their length) through EngineLog in stubs/java.
 * nativeCopyBuffer fills its buffer with a plain tone and is counted, not recorded. It calls
 * nothing back and prints nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define FN(cls, name) JNICALL Java_com_zennobex_android_jgxcore_##cls##_##name

static void call(JNIEnv *env, const char *method, const char *sig, jstring line)
{
	jclass cls = (*env)->FindClass(env, "com/zennobex/android/jgxcore/EngineLog");
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, method, sig), line);
}

static void record(JNIEnv *env, const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof(line), fmt, ap);
	va_end(ap);
	call(env, "record", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, line));
}

/* Copies a Java string for a record line; "null" stands for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, int size)
{
	if (s == NULL)
		return "null";
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return buf;
}

/* A byte array is recorded by its length, or -1 for null. */
static int len(JNIEnv *env, jbyteArray a)
{
	return a == NULL ? -1 : (*env)->GetArrayLength(env, a);
}

void FN(JNIApp, nativeInit)(JNIEnv *env, jobject o, jint w, jint h, jint orientation) { record(env, "nativeInit %d %d %d", w, h, orientation); }
void FN(JNIApp, nativeFree)(JNIEnv *env, jobject o) { record(env, "nativeFree"); }
void FN(JNIApp, nativeUpdate)(JNIEnv *env, jobject o) { record(env, "nativeUpdate"); }
void FN(JNIApp, nativeDraw)(JNIEnv *env, jobject o) { record(env, "nativeDraw"); }
void FN(JNIApp, nativeKeyEvent)(JNIEnv *env, jobject o, jint what, jint code) { record(env, "nativeKeyEvent %d %d", what, code); }
void FN(JNIApp, nativePenEvent)(JNIEnv *env, jobject o, jint hand, jint cmd, jint x, jint y, jint what)
{
	record(env, "nativePenEvent %d %d %d %d %d", hand, cmd, x, y, what);
}
void FN(JNIApp, nativeAccEvent)(JNIEnv *env, jobject o, jdouble x, jdouble y, jdouble z) { record(env, "nativeAccEvent %.2f %.2f %.2f", x, y, z); }
void FN(JNIApp, nativeAddProperty)(JNIEnv *env, jobject o, jstring key, jstring value)
{
	char k[256], v[700];
	record(env, "nativeAddProperty %s %s", str(env, key, k, sizeof(k)), str(env, value, v, sizeof(v)));
}
void FN(JNIApp, nativeOnMoviePlayDone)(JNIEnv *env, jobject o) { record(env, "nativeOnMoviePlayDone"); }
void FN(JNIApp, nativeOnMovieTouched)(JNIEnv *env, jobject o) { record(env, "nativeOnMovieTouched"); }
void FN(JNIApp, nativeOnLineInput)(JNIEnv *env, jobject o, jint code, jstring text)
{
	char t[900];
	record(env, "nativeOnLineInput %d %s", code, str(env, text, t, sizeof(t)));
}
void FN(JNIApp, nativeOnFileOpened)(JNIEnv *env, jobject o, jstring path, jint size)
{
	char p[900];
	record(env, "nativeOnFileOpened %s %d", str(env, path, p, sizeof(p)), size);
}
void FN(JNIApp, nativeOnPause)(JNIEnv *env, jobject o) { record(env, "nativeOnPause"); }
void FN(JNIApp, nativeOnResume)(JNIEnv *env, jobject o) { record(env, "nativeOnResume"); }
void FN(JNIHttpHub, nativeOnHttpResponse)(JNIEnv *env, jobject o, jint cobj, jint status, jbyteArray body)
{
	record(env, "nativeOnHttpResponse %d %d %d", cobj, status, len(env, body));
}
void FN(JNIFileLoader, nativeOnFileLoaded)(JNIEnv *env, jobject o, jint cobj, jbyteArray data)
{
	record(env, "nativeOnFileLoaded %d %d", cobj, len(env, data));
}

/* A square wave of 16-bit samples, the same on every call. */
void FN(JNIAudio, nativeCopyBuffer)(JNIEnv *env, jobject o, jbyteArray buf)
{
	jsize n = (*env)->GetArrayLength(env, buf);
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	for (jsize i = 0; i + 1 < n; i += 2) {
		jshort s = ((i / 2) / 20) % 2 ? 8000 : -8000;
		b[i] = s & 0xff;
		b[i + 1] = (s >> 8) & 0xff;
	}
	(*env)->ReleaseByteArrayElements(env, buf, b, 0);
	call(env, "countBuffer", "()V", NULL);
}
