/* Stand-in for the native engine: it prints each call it receives, with its values, on stderr. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_io_motive_beacons_BeaconManagerWrapper_updateBeacons(
        JNIEnv *env, jobject self, jstring beaconInfo) {
    const char *json = (*env)->GetStringUTFChars(env, beaconInfo, NULL);
    fprintf(stderr, "engine: updateBeacons %s\n", json);
    (*env)->ReleaseStringUTFChars(env, beaconInfo, json);
}

JNIEXPORT void JNICALL Java_io_motive_core_LocationManagerWrapper_instantiateAssetManager(
        JNIEnv *env, jobject self, jobject assetManager) {
    jclass cls = (*env)->GetObjectClass(env, assetManager);
    jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
    jstring name = (*env)->CallObjectMethod(env, assetManager, toString);
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    fprintf(stderr, "engine: instantiateAssetManager %s\n", text);
    (*env)->ReleaseStringUTFChars(env, name, text);
}

JNIEXPORT void JNICALL Java_io_motive_core_LocationManagerWrapper_updateLocation(
        JNIEnv *env, jobject self, jdouble latitude, jdouble longitude, jdouble altitude,
        jdouble accuracy, jdouble course, jlong time) {
    fprintf(stderr, "engine: updateLocation %f %f %f %f %f %lld\n",
            latitude, longitude, altitude, accuracy, course, (long long) time);
}
