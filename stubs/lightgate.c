/*
 * Stand-in for the native library "lightgate", the app's native side, which is not here.
 * It exports the three functions MainActivity declares external and records each call as one
 * line ("picked KIND PATH", "back", "life 0|1") on stderr and, when the environment variable
 * LIGHTGATE_LOG names a file, appended to that file. Not stdout: surefire talks over it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void record(const char *line) {
    fprintf(stderr, "lightgate: %s\n", line);
    const char *name = getenv("LIGHTGATE_LOG");
    FILE *f = name ? fopen(name, "a") : NULL;
    if (f) { fprintf(f, "%s\n", line); fclose(f); }
}

JNIEXPORT void JNICALL Java_com_quatato_lightgate_MainActivity_nativePicked(
        JNIEnv *env, jobject self, jstring kind, jstring path) {
    const char *k = (*env)->GetStringUTFChars(env, kind, NULL);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char line[8192];
    snprintf(line, sizeof line, "picked %s %s", k, p);
    record(line);
    (*env)->ReleaseStringUTFChars(env, kind, k);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_quatato_lightgate_MainActivity_nativeBack(JNIEnv *env, jobject self) {
    record("back");
}

JNIEXPORT void JNICALL Java_com_quatato_lightgate_MainActivity_nativeLife(
        JNIEnv *env, jobject self, jboolean foreground) {
    record(foreground ? "life 1" : "life 0");
}
