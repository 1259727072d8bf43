/* Stand-in for the game's native engine (libzgijni): every native method that the Java layer
 * declares prints its name and arguments on one line and returns its type's zero. When the
 * environment names a file in ZGIJNI_LOG, each line is appended there too, so tests can read it. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void emit(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    vprintf(format, args);
    va_end(args);
    fflush(stdout);
    const char *path = getenv("ZGIJNI_LOG");
    FILE *log = path ? fopen(path, "a") : NULL;
    if (log) {
        va_start(args, format);
        vfprintf(log, format, args);
        va_end(args);
        fclose(log);
    }
}

static void say(JNIEnv *env, const char *name, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    emit("zgijni: %s(%s)\n", name, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
}

static void plain(const char *name)
{
    emit("zgijni: %s()\n", name);
}

static void touch(const char *name, jfloat x, jfloat y, jint id)
{
    emit("zgijni: %s(%.1f, %.1f, %d)\n", name, x, y, id);
}

#define ZGI(name) Java_com_qualetra_zgs_ZGILib_##name

JNIEXPORT void JNICALL ZGI(init)(JNIEnv *env, jclass c, jobject activity, jobject assets, jobjectArray paths)
{
    jsize count = paths ? (*env)->GetArrayLength(env, paths) : 0;
    emit("zgijni: init(%d caskets)\n", count);
    for (jsize i = 0; i < count; i++) {
        jstring path = (jstring) (*env)->GetObjectArrayElement(env, paths, i);
        say(env, "init casket", path);
    }
}

JNIEXPORT void JNICALL ZGI(release)(JNIEnv *env, jclass c) { plain("release"); }
JNIEXPORT void JNICALL ZGI(resize)(JNIEnv *env, jclass c, jint w, jint h)
{
    emit("zgijni: resize(%d, %d)\n", w, h);
}
JNIEXPORT void JNICALL ZGI(update)(JNIEnv *env, jclass c) { }
JNIEXPORT void JNICALL ZGI(surfaceCreated)(JNIEnv *env, jclass c) { plain("surfaceCreated"); }
JNIEXPORT jboolean JNICALL ZGI(onBackPressed)(JNIEnv *env, jclass c) { plain("onBackPressed"); return JNI_FALSE; }
JNIEXPORT void JNICALL ZGI(save)(JNIEnv *env, jclass c) { plain("save"); }
JNIEXPORT void JNICALL ZGI(onResume)(JNIEnv *env, jclass c) { plain("onResume"); }
JNIEXPORT void JNICALL ZGI(onPause)(JNIEnv *env, jclass c) { plain("onPause"); }
JNIEXPORT void JNICALL ZGI(touchBegan)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id) { touch("touchBegan", x, y, id); }
JNIEXPORT void JNICALL ZGI(touchEnded)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id) { touch("touchEnded", x, y, id); }
JNIEXPORT void JNICALL ZGI(touchMoved)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint id) { touch("touchMoved", x, y, id); }
JNIEXPORT void JNICALL ZGI(cancelInput)(JNIEnv *env, jclass c) { plain("cancelInput"); }
JNIEXPORT void JNICALL ZGI(textInput)(JNIEnv *env, jclass c, jstring text) { say(env, "textInput", text); }
JNIEXPORT void JNICALL ZGI(detachedFromWindow)(JNIEnv *env, jclass c) { plain("detachedFromWindow"); }

JNIEXPORT void JNICALL Java_com_fenvolia_fenvolia_JFenvolia_alertResult(JNIEnv *env, jclass c) { plain("alertResult"); }
JNIEXPORT void JNICALL Java_com_fenvolia_fenvolia_JFenvolia_httpProgress(JNIEnv *env, jclass c, jint id, jlong sent, jlong total)
{
    emit("zgijni: httpProgress(%d, %lld, %lld)\n", id, (long long) sent, (long long) total);
}
JNIEXPORT void JNICALL Java_com_fenvolia_fenvolia_JFenvolia_httpResult(JNIEnv *env, jclass c, jint id, jstring error, jbyteArray result, jint code)
{
    const char *chars = error ? (*env)->GetStringUTFChars(env, error, NULL) : NULL;
    emit("zgijni: httpResult(%d, %s, %d bytes, %d)\n", id, chars ? chars : "null",
           result ? (*env)->GetArrayLength(env, result) : -1, code);
    if (chars) (*env)->ReleaseStringUTFChars(env, error, chars);
}

JNIEXPORT void JNICALL Java_com_fenvolia_gpgs_JGPGS_achievementReportResult(JNIEnv *env, jclass c, jstring id, jlong callback, jboolean success)
{
    const char *chars = id ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
    emit("zgijni: achievementReportResult(%s, %lld, %s)\n", chars ? chars : "null", (long long) callback, success ? "true" : "false");
    if (chars) (*env)->ReleaseStringUTFChars(env, id, chars);
}

JNIEXPORT void JNICALL Java_com_fenvolia_ads_JAdsMediator_videoPlacementConfirmed(JNIEnv *env, jclass c, jstring placement) { say(env, "videoPlacementConfirmed", placement); }
JNIEXPORT void JNICALL Java_com_fenvolia_ads_JAdsMediator_resumeSoundAfterAd(JNIEnv *env, jclass c) { plain("resumeSoundAfterAd"); }

static const char *b(jboolean value) { return value ? "true" : "false"; }

JNIEXPORT void JNICALL Java_com_fenvolia_ads_JAdsMediator_garsavanInitCompleted(JNIEnv *env, jclass c,
    jstring result, jstring userId, jboolean garsavanFailed, jboolean garsavanThrew, jboolean usingGarsavan,
    jboolean appLovinThrew, jboolean loadThrew, jboolean showAdsBeforeLaunch, jstring garsavanException,
    jstring appLovinException, jstring loadException, jboolean hasUserConsent, jboolean doNotSell)
{
    say(env, "garsavanInitCompleted result", result);
    say(env, "garsavanInitCompleted userId", userId);
    emit("zgijni: garsavanInitCompleted(garsavanFailed=%s, garsavanThrew=%s, usingGarsavan=%s, appLovinThrew=%s, "
           "loadThrew=%s, shouldShowAdsBeforeLaunch=%s, hasUserConsent=%s, doNotSell=%s)\n",
           b(garsavanFailed), b(garsavanThrew), b(usingGarsavan), b(appLovinThrew), b(loadThrew),
           b(showAdsBeforeLaunch), b(hasUserConsent), b(doNotSell));
    say(env, "garsavanInitCompleted garsavanException", garsavanException);
    say(env, "garsavanInitCompleted appLovinException", appLovinException);
    say(env, "garsavanInitCompleted loadException", loadException);
}

JNIEXPORT void JNICALL Java_com_fenvolia_flaresdk_JFlareSDK_onUserAttributesReady(JNIEnv *env, jclass c, jstring json) { say(env, "onUserAttributesReady", json); }
JNIEXPORT void JNICALL Java_com_fenvolia_notifications_AppboyInAppMessageManagerListener_receiveInAppMessageData(JNIEnv *env, jclass c, jstring data) { say(env, "receiveInAppMessageData", data); }
