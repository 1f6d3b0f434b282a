/*
 * Stand-in for the native library libnative-lib (MainActivity.gauthdata), which on a real kiosk
 * returns the app's hidden auth data. It holds no value of its own: it returns the setting
 * PELVIRIO_GAUTHDATA (an environment variable, "x_y" as MainActivityLaunch splits it), or "" if unset.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_pelvirio_pelvirio_1client_MainActivity_gauthdata(JNIEnv *env, jobject self) {
    const char *v = getenv("PELVIRIO_GAUTHDATA");
    return (*env)->NewStringUTF(env, v ? v : "");
}
