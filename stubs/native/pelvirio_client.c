/*
 * Stand-in for the native library libpelvirio_client (UdActivity.dataupk), which on a real kiosk
 * unpacks the app's hidden values. It holds no value of its own: it returns the setting
 * PELVIRIO_DATAUPK (an environment variable, "a##b##c" as MainActivityLaunch splits it), or "" if unset.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_pelvirio_pelvirio_1client_UdActivity_dataupk(JNIEnv *env, jobject self, jstring a) {
    const char *v = getenv("PELVIRIO_DATAUPK");
    return (*env)->NewStringUTF(env, v ? v : "");
}
