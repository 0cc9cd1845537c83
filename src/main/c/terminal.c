/* The native side of JNI.java: a shell in a pseudo-terminal. */
#include <jni.h>
#include <pty.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define JNI_FN(name) Java_com_splashtop_streamer_platform_terminal_JNI_##name

static char **to_strings(JNIEnv *env, jobjectArray array, const char *first) {
    jsize count = array ? (*env)->GetArrayLength(env, array) : 0;
    int offset = first ? 1 : 0;
    char **result = calloc(count + offset + 1, sizeof(char *));
    if (first)
        result[0] = strdup(first);
    for (jsize i = 0; i < count; i++) {
        jstring item = (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, item, NULL);
        result[i + offset] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, item, chars);
        (*env)->DeleteLocalRef(env, item);
    }
    return result;
}

static void free_strings(char **strings) {
    for (char **s = strings; *s; s++)
        free(*s);
    free(strings);
}

JNIEXPORT jint JNICALL JNI_FN(createSubprocess)(JNIEnv *env, jclass clazz, jstring shellPath, jstring cwd,
        jobjectArray args, jobjectArray envp, jintArray pidOut, jint rows, jint columns) {
    const char *shell = (*env)->GetStringUTFChars(env, shellPath, NULL);
    const char *dir = (*env)->GetStringUTFChars(env, cwd, NULL);
    char **argv = to_strings(env, args, shell);
    char **envv = to_strings(env, envp, NULL);
    struct winsize size = {.ws_row = rows, .ws_col = columns};
    int master;
    pid_t pid = forkpty(&master, NULL, NULL, &size);
    if (pid == 0) {
        if (chdir(dir) == 0)
            execve(argv[0], argv, envv);
        _exit(127);
    }
    free_strings(argv);
    free_strings(envv);
    (*env)->ReleaseStringUTFChars(env, shellPath, shell);
    (*env)->ReleaseStringUTFChars(env, cwd, dir);
    if (pid < 0)
        return -1;
    jint out = pid;
    (*env)->SetIntArrayRegion(env, pidOut, 0, 1, &out);
    return master;
}

JNIEXPORT jint JNICALL JNI_FN(waitFor)(JNIEnv *env, jclass clazz, jint pid) {
    int status;
    if (waitpid(pid, &status, 0) < 0)
        return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -WTERMSIG(status);
}

JNIEXPORT void JNICALL JNI_FN(close)(JNIEnv *env, jclass clazz, jint fd) {
    close(fd);
}
