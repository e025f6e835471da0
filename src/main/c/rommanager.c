/*
 * Native side of com.solravia.ROMManager: the server calls of the launch and the catalog, and the ad
 * points. The server's base URL is a setting, the Java system property "rommanager.baseUrl", read on
 * each call (default http://localhost:8080/). Paths below it: "setup.json" for the setup and
 * "roms?page=N" for a page of the catalog.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define BASE_PROPERTY "rommanager.baseUrl"
#define DEFAULT_BASE "http://localhost:8080/"

/* Prints and clears a pending Java exception; returns 1 when there was one. */
static int clear_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* base URL (ending in '/') + path, as a new Java string; NULL with an exception pending on failure. */
static jstring server_url(JNIEnv *env, const char *path)
{
    const char *base = DEFAULT_BASE;
    const char *value = NULL;
    jstring jvalue = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
                                                    "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = get ? (*env)->NewStringUTF(env, BASE_PROPERTY) : NULL;
    if (key)
        jvalue = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key);
    /* an unreadable setting falls back to the default */
    clear_exception(env);
    if (jvalue)
        value = (*env)->GetStringUTFChars(env, jvalue, NULL);
    if (value && value[0])
        base = value;

    size_t len = strlen(base);
    int slash = len > 0 && base[len - 1] == '/';
    char *url = malloc(len + 1 + strlen(path) + 1);
    jstring result = NULL;
    if (url) {
        strcpy(url, base);
        if (!slash)
            strcat(url, "/");
        strcat(url, path);
        result = (*env)->NewStringUTF(env, url);
        free(url);
    }
    if (value)
        (*env)->ReleaseStringUTFChars(env, jvalue, value);
    if (!result && !(*env)->ExceptionCheck(env)) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom)
            (*env)->ThrowNew(env, oom, "rommanager: no memory for the server URL");
    }
    return result;
}

/*
 * Calls a static Java method of the app: signature "()V" when arg is NULL, else "(...)V" with that one
 * argument. An exception it throws stays pending, so the Java caller sees it.
 */
static void call_static(JNIEnv *env, const char *cls_name, const char *name, const char *sig, jobject arg)
{
    jclass cls = (*env)->FindClass(env, cls_name);
    if (!cls)
        return;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (!method)
        return;
    if (arg)
        (*env)->CallStaticVoidMethod(env, cls, method, arg);
    else
        (*env)->CallStaticVoidMethod(env, cls, method);
}

static int static_flag(JNIEnv *env, const char *cls_name, const char *name)
{
    jclass cls = (*env)->FindClass(env, cls_name);
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, name, "()Z") : NULL;
    jboolean flag = method ? (*env)->CallStaticBooleanMethod(env, cls, method) : JNI_FALSE;
    return !clear_exception(env) && flag;
}

/*
 * An ad point: when the setup enables ads and an interstitial is ready, shows it over the activity;
 * otherwise nothing. A failure here is printed and never reaches the caller.
 */
static void ad_point(JNIEnv *env, jobject activity)
{
    if (!activity)
        return;
    if (!static_flag(env, "com/solravia/ROMManager", "isAdsEnabled"))
        return;
    if (!static_flag(env, "com/zalratix/advanced/App", "isInterstitialReady"))
        return;
    call_static(env, "com/heyzap/sdk/ads/InterstitialAd", "display", "(Landroid/app/Activity;)V", activity);
    clear_exception(env);
}

JNIEXPORT jstring JNICALL Java_com_solravia_ROMManager_init(JNIEnv *env, jclass cls)
{
    (void) cls;
    jstring setup = server_url(env, "setup.json");
    if (!setup) {
        clear_exception(env);
        return (*env)->NewStringUTF(env, "rommanager: no server setting");
    }
    const char *url = (*env)->GetStringUTFChars(env, setup, NULL);
    const char *prefix = "rommanager ready, setup at ";
    char *status = url ? malloc(strlen(prefix) + strlen(url) + 1) : NULL;
    jstring result = NULL;
    if (status) {
        strcpy(status, prefix);
        strcat(status, url);
        result = (*env)->NewStringUTF(env, status);
        free(status);
    }
    if (url)
        (*env)->ReleaseStringUTFChars(env, setup, url);
    return result ? result : (*env)->NewStringUTF(env, "rommanager ready");
}

JNIEXPORT void JNICALL Java_com_solravia_ROMManager_LoadSetup(JNIEnv *env, jclass cls)
{
    (void) cls;
    jstring url = server_url(env, "setup.json");
    if (url)
        call_static(env, "com/zalratix/advanced/SplashActivity", "doSetup", "(Ljava/lang/String;)V", url);
}

JNIEXPORT void JNICALL Java_com_solravia_ROMManager_LoadJSON(JNIEnv *env, jclass cls, jstring page)
{
    (void) cls;
    const char *number = page ? (*env)->GetStringUTFChars(env, page, NULL) : NULL;
    const char *prefix = "roms?page=";
    const char *value = number && number[0] ? number : "1";
    char *path = malloc(strlen(prefix) + strlen(value) + 1);
    jstring url = NULL;
    if (path) {
        strcpy(path, prefix);
        strcat(path, value);
        url = server_url(env, path);
        free(path);
    }
    if (number)
        (*env)->ReleaseStringUTFChars(env, page, number);
    if (url)
        call_static(env, "com/zalratix/advanced/NewArcadeFragment", "gojob", "(Ljava/lang/String;)V", url);
}

JNIEXPORT void JNICALL Java_com_solravia_ROMManager_downloadROM(JNIEnv *env, jclass cls, jobject activity)
{
    (void) cls;
    (void) activity;
    call_static(env, "com/zalratix/advanced/NewArcadeFragment", "startBinder", "()V", NULL);
}

JNIEXPORT void JNICALL Java_com_solravia_ROMManager_playGame(JNIEnv *env, jclass cls, jobject activity)
{
    (void) cls;
    (void) activity;
    call_static(env, "com/zalratix/advanced/NewArcadeFragment", "openActivity", "()V", NULL);
}

/* The ad points. LoadJSONROM has no activity to show an ad over, so it never shows one. */
JNIEXPORT void JNICALL Java_com_solravia_ROMManager_LoadJSONROM(JNIEnv *env, jclass cls)
{
    (void) cls;
    ad_point(env, NULL);
}

#define AD_POINT(name) \
    JNIEXPORT void JNICALL Java_com_solravia_ROMManager_##name(JNIEnv *env, jclass cls, jobject activity) \
    { \
        (void) cls; \
        ad_point(env, activity); \
    }

AD_POINT(register)
AD_POINT(start)
AD_POINT(exit)
AD_POINT(searchROM)
AD_POINT(addCheat)
AD_POINT(downloadInROM)
AD_POINT(playInGame)
