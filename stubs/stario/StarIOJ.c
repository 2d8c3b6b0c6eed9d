/*
 * Stand-in for the JNI library StarIOJ: StarIOPort's native methods, each calling the stand-in
 * port library libStarIOPort.so.
 */
#include <jni.h>
#include <stdlib.h>

#include "StarIOPort.h"

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeOpenPort(
    JNIEnv *env, jclass cls, jstring portName, jstring portSettings)
{
    const char *name = (*env)->GetStringUTFChars(env, portName, NULL);
    const char *settings = (*env)->GetStringUTFChars(env, portSettings, NULL);
    int         port = starOpenPort(name, settings);
    (*env)->ReleaseStringUTFChars(env, portName, name);
    (*env)->ReleaseStringUTFChars(env, portSettings, settings);
    return port > 0 ? port : 0;
}

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeClosePort(
    JNIEnv *env, jclass cls, jint port)
{
    return starClosePort(port);
}

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeReadPort(
    JNIEnv *env, jclass cls, jint port, jbyteArray data, jint capacity)
{
    unsigned char *buffer = malloc(capacity > 0 ? capacity : 1);
    int            count = starReadPort(port, buffer, capacity);
    if (count > 0)
        (*env)->SetByteArrayRegion(env, data, 0, count, (jbyte *)buffer);
    free(buffer);
    return count;
}

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeWritePort(
    JNIEnv *env, jclass cls, jint port, jbyteArray data, jint size)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int    count = starWritePort(port, (unsigned char *)bytes, size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return count;
}

/* Sets StarPrinterStatus.offline when the status call succeeded; returns its result. */
static jint setStatus(JNIEnv *env, jobject status, int result, const int *offline)
{
    if (result >= 0)
    {
        jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, status), "offline", "Z");
        (*env)->SetBooleanField(env, status, field, *offline ? JNI_TRUE : JNI_FALSE);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeGetParsedStatus(
    JNIEnv *env, jclass cls, jint port, jobject status)
{
    int offline = 0;
    return setStatus(env, status, starGetParsedStatus(port, &offline), &offline);
}

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeBeginCheckedBlock(
    JNIEnv *env, jclass cls, jint port, jobject status)
{
    int offline = 0;
    return setStatus(env, status, starBeginCheckedBlock(port, &offline), &offline);
}

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeEndCheckedBlock(
    JNIEnv *env, jclass cls, jint port, jobject status)
{
    int offline = 0;
    return setStatus(env, status, starEndCheckedBlock(port, &offline), &offline);
}

JNIEXPORT jint JNICALL Java_com_starmicronics_stario_StarIOPort_nativeResetDevice(
    JNIEnv *env, jclass cls, jint port)
{
    return starResetDevice(port);
}
