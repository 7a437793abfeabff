/*
 * Stand-in for the game library (libmain.so) that a build links: the launcher's four natives,
 * printing what they receive, to stdout or to the file that BLACKQUEST_GAME_LOG names.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *format, ...) {
    const char *path = getenv("BLACKQUEST_GAME_LOG");
    FILE *out = path ? fopen(path, "a") : stdout;
    if (!out) return;
    va_list args;
    va_start(args, format);
    vfprintf(out, format, args);
    va_end(args);
    fputc('\n', out);
    if (out == stdout) fflush(out); else fclose(out);
}

JNIEXPORT void JNICALL Java_com_lannono_blackquest_BlackActivity_nativeLooseKey(
        JNIEnv *env, jclass cls, jint keyCode, jboolean isDown) {
    say("game: key %d %s", keyCode, isDown ? "down" : "up");
}

JNIEXPORT void JNICALL Java_com_lannono_blackquest_BlackActivity_nativeLooseAxes(
        JNIEnv *env, jclass cls, jfloat leftX, jfloat leftY, jfloat rightX, jfloat rightY,
        jfloat leftTrigger, jfloat rightTrigger, jfloat dpadX, jfloat dpadY) {
    say("game: axes left %.2f %.2f right %.2f %.2f triggers %.2f %.2f dpad %.2f %.2f",
        leftX, leftY, rightX, rightY, leftTrigger, rightTrigger, dpadX, dpadY);
}

JNIEXPORT void JNICALL Java_com_lannono_blackquest_BlackActivity_nativeLooseRelease(
        JNIEnv *env, jclass cls) {
    say("game: release");
}

JNIEXPORT void JNICALL Java_com_lannono_blackquest_BlackActivity_nativeUpdateNotice(
        JNIEnv *env, jclass cls, jstring notice) {
    const char *text = (*env)->GetStringUTFChars(env, notice, NULL);
    say("game: notice %s", text);
    (*env)->ReleaseStringUTFChars(env, notice, text);
}
