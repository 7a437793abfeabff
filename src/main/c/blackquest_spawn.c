/*
 * Spawn's natives: start a tool with its output in a log file, wait for it with its resource
 * usage, and kill it.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/wait.h>
#include <unistd.h>

/* Forks and execs argv with stdout and stderr written to the file log; the pid, or 0 or less. */
JNIEXPORT jint JNICALL Java_com_lannono_blackquest_ondevice_Spawn_start(
        JNIEnv *env, jclass cls, jobjectArray argv, jstring log) {
    jsize count = (*env)->GetArrayLength(env, argv);
    if (count == 0) return -1;
    /* Everything the child needs is copied before the fork: it may only exec or exit. */
    char **args = calloc(count + 1, sizeof(char *));
    if (!args) return -1;
    for (jsize i = 0; i < count; i++) {
        jstring arg = (*env)->GetObjectArrayElement(env, argv, i);
        const char *text = (*env)->GetStringUTFChars(env, arg, NULL);
        args[i] = text ? strdup(text) : NULL;
        if (text) (*env)->ReleaseStringUTFChars(env, arg, text);
        (*env)->DeleteLocalRef(env, arg);
    }
    const char *path = (*env)->GetStringUTFChars(env, log, NULL);
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644);
    (*env)->ReleaseStringUTFChars(env, log, path);
    pid_t pid = fd < 0 ? -1 : fork();
    if (pid == 0) {
        dup2(fd, 1);
        dup2(fd, 2);
        execv(args[0], args);
        _exit(127);
    }
    if (fd >= 0) close(fd);
    for (jsize i = 0; i < count; i++) free(args[i]);
    free(args);
    return pid;
}

/* Waits for pid: {exit code or 128 plus the signal, peak RSS in kB, user ms, system ms}. */
JNIEXPORT jlongArray JNICALL Java_com_lannono_blackquest_ondevice_Spawn_await(
        JNIEnv *env, jclass cls, jint pid) {
    int status = 0;
    struct rusage usage = {0};
    pid_t done;
    do done = wait4(pid, &status, 0, &usage); while (done < 0 && errno == EINTR);
    jlong info[4] = {-1, 0, 0, 0};
    if (done == pid) {
        info[0] = WIFEXITED(status) ? WEXITSTATUS(status)
                : WIFSIGNALED(status) ? 128 + WTERMSIG(status) : -1;
        info[1] = usage.ru_maxrss;
        info[2] = usage.ru_utime.tv_sec * 1000L + usage.ru_utime.tv_usec / 1000;
        info[3] = usage.ru_stime.tv_sec * 1000L + usage.ru_stime.tv_usec / 1000;
    }
    jlongArray out = (*env)->NewLongArray(env, 4);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, 4, info);
    return out;
}

JNIEXPORT void JNICALL Java_com_lannono_blackquest_ondevice_Spawn_kill(
        JNIEnv *env, jclass cls, jint pid) {
    kill(pid, SIGKILL);
}
