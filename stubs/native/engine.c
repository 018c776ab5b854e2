/*
 * Stand-in for the game's native engine (libmain.so): a plain stand-in, not an engine.
 * It implements every native method the Java side declares. Each one logs what it
 * received through android.util.Log under the tag "engine", so a run or a test can see
 * what the engine was given. Only nativeConvert does real work: it turns the w x h ARGB
 * crop into the 16 x 11 club mark.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG "engine"
#define MARK_W 16
#define MARK_H 11
#define MARK_N (MARK_W * MARK_H)

/* Logs msg (modified UTF-8) with Log.i(TAG, msg); a failure to log is cleared, never thrown. */
static void engine_log(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, log);
        return;
    }
    jstring tag = (*env)->NewStringUTF(env, TAG);
    jstring text = tag != NULL ? (*env)->NewStringUTF(env, msg) : NULL;
    if (tag != NULL && text != NULL)
        (*env)->CallStaticIntMethod(env, log, info, tag, text);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    if (text != NULL)
        (*env)->DeleteLocalRef(env, text);
    if (tag != NULL)
        (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* ----- com.dorvania.client.GameActivity ----- */

JNIEXPORT void JNICALL
Java_com_dorvania_client_GameActivity_nativeKeyboardTop(JNIEnv *env, jclass cls, jfloat top)
{
    char msg[64];
    snprintf(msg, sizeof msg, "nativeKeyboardTop %g", (double) top);
    engine_log(env, msg);
}

JNIEXPORT void JNICALL
Java_com_dorvania_client_GameActivity_nativeRanSurface(JNIEnv *env, jclass cls, jint visible)
{
    char msg[64];
    snprintf(msg, sizeof msg, "nativeRanSurface %d", (int) visible);
    engine_log(env, msg);
}

JNIEXPORT void JNICALL
Java_com_dorvania_client_GameActivity_nativeChatAction(JNIEnv *env, jclass cls, jint action)
{
    char msg[64];
    snprintf(msg, sizeof msg, "nativeChatAction %d", (int) action);
    engine_log(env, msg);
}

/* ----- com.dorvania.client.RanBilling ----- */

JNIEXPORT void JNICALL
Java_com_dorvania_client_RanBilling_nativeSetEpoints(JNIEnv *env, jclass cls, jint balance)
{
    char msg[64];
    snprintf(msg, sizeof msg, "nativeSetEpoints %d", (int) balance);
    engine_log(env, msg);
}

/* ----- com.dorvania.client.RanClubMark ----- */

/*
 * Each of the 16 x 11 cells covers source columns x*w/16 .. (x+1)*w/16 and rows
 * y*h/11 .. (y+1)*h/11 (at least one pixel); its mark pixel is opaque with the
 * per-channel average of those pixels.
 */
JNIEXPORT jboolean JNICALL
Java_com_dorvania_client_RanClubMark_nativeConvert(JNIEnv *env, jclass cls, jintArray argb,
                                                   jint w, jint h, jintArray out176)
{
    char msg[64];
    snprintf(msg, sizeof msg, "nativeConvert %dx%d", (int) w, (int) h);
    engine_log(env, msg);

    if (argb == NULL || out176 == NULL || w <= 0 || h <= 0)
        return JNI_FALSE;
    if ((long long) (*env)->GetArrayLength(env, argb) < (long long) w * h
            || (*env)->GetArrayLength(env, out176) < MARK_N)
        return JNI_FALSE;

    jint *src = (*env)->GetIntArrayElements(env, argb, NULL);
    if (src == NULL)
        return JNI_FALSE;
    jint mark[MARK_N];
    for (int y = 0; y < MARK_H; y++) {
        int y0 = (int) ((long long) y * h / MARK_H);
        int y1 = (int) ((long long) (y + 1) * h / MARK_H);
        if (y1 <= y0)
            y1 = y0 + 1;
        for (int x = 0; x < MARK_W; x++) {
            int x0 = (int) ((long long) x * w / MARK_W);
            int x1 = (int) ((long long) (x + 1) * w / MARK_W);
            if (x1 <= x0)
                x1 = x0 + 1;
            unsigned long long r = 0, g = 0, b = 0, n = 0;
            for (int sy = y0; sy < y1; sy++) {
                const jint *row = src + (long long) sy * w;
                for (int sx = x0; sx < x1; sx++) {
                    unsigned int p = (unsigned int) row[sx];
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
            }
            mark[y * MARK_W + x] = (jint) (0xFF000000u
                    | (unsigned int) (r / n) << 16
                    | (unsigned int) (g / n) << 8
                    | (unsigned int) (b / n));
        }
    }
    (*env)->ReleaseIntArrayElements(env, argb, src, JNI_ABORT);
    (*env)->SetIntArrayRegion(env, out176, 0, MARK_N, mark);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

/* Logs "nativeSubmit N px" and then each of the N mark pixels in hex. */
JNIEXPORT void JNICALL
Java_com_dorvania_client_RanClubMark_nativeSubmit(JNIEnv *env, jclass cls, jintArray argb176)
{
    if (argb176 == NULL) {
        engine_log(env, "nativeSubmit null");
        return;
    }
    jsize len = (*env)->GetArrayLength(env, argb176);
    jint *px = (*env)->GetIntArrayElements(env, argb176, NULL);
    char *msg = px != NULL ? malloc(32 + 9 * (size_t) len) : NULL;
    if (msg != NULL) {
        int at = sprintf(msg, "nativeSubmit %d px", (int) len);
        for (jsize i = 0; i < len; i++)
            at += sprintf(msg + at, " %08x", (unsigned int) px[i]);
        engine_log(env, msg);
        free(msg);
    }
    if (px != NULL)
        (*env)->ReleaseIntArrayElements(env, argb176, px, JNI_ABORT);
}

/* ----- org.libsdl.app.DummyEdit ----- */

JNIEXPORT void JNICALL
Java_org_libsdl_app_DummyEdit_nativeKey(JNIEnv *env, jclass cls, jint action, jint keyCode)
{
    char msg[64];
    snprintf(msg, sizeof msg, "nativeKey %d %d", (int) action, (int) keyCode);
    engine_log(env, msg);
}

/* ----- org.libsdl.app.SDLActivity ----- */

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLActivity_nativeLowMemory(JNIEnv *env, jclass cls)
{
    engine_log(env, "nativeLowMemory");
}

/* ----- org.libsdl.app.SDLInputConnection ----- */

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLInputConnection_nativeSetComposingText(JNIEnv *env, jclass cls,
                                                              jstring text, jint newCursorPosition)
{
    if (text == NULL) {
        char msg[64];
        snprintf(msg, sizeof msg, "nativeSetComposingText null %d", (int) newCursorPosition);
        engine_log(env, msg);
        return;
    }
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    if (utf == NULL)
        return;
    size_t size = strlen(utf) + 64;
    char *msg = malloc(size);
    if (msg != NULL) {
        snprintf(msg, size, "nativeSetComposingText \"%s\" %d", utf, (int) newCursorPosition);
        engine_log(env, msg);
        free(msg);
    }
    (*env)->ReleaseStringUTFChars(env, text, utf);
}

JNIEXPORT void JNICALL
Java_org_libsdl_app_SDLInputConnection_nativeGenerateScancodeForUnichar(JNIEnv *env, jclass cls, jchar c)
{
    char msg[64];
    snprintf(msg, sizeof msg, "nativeGenerateScancodeForUnichar U+%04X", (unsigned int) c);
    engine_log(env, msg);
}
