/*
 * Stand-in for the app's native library "demo" (libdemo.so), which HomePageActivity loads with
 * System.loadLibrary("demo"). The real library hides a string from readers; this one decodes
 * nothing and gives back an empty string, so the launcher starts. Built by build/prepare.sh.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_beltetix_app_exercise_activity_HomePageActivity_getStrFromJNI(JNIEnv *env, jclass cls,
                                                                       jstring name, jobject context)
{
    (void) cls;
    (void) name;
    (void) context;
    return (*env)->NewStringUTF(env, "");
}
