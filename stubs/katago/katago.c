/*
 * Stand-in for the KataGo engine's native library libkatago, which is not on this machine: the
 * two JNI functions of com.dorletec.gojuge.KataGoWrapper. init() is true only when both files
 * open; analyze() runs no engine and answers from the query it is given: its id, the number of
 * moves in it and the player to move next.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int can_open(JNIEnv *env, jstring path) {
    if (path == NULL) return 0;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) return 0;
    fclose(file);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_dorletec_gojuge_KataGoWrapper_init(
        JNIEnv *env, jobject self, jstring model_path, jstring config_path) {
    return can_open(env, model_path) && can_open(env, config_path) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_dorletec_gojuge_KataGoWrapper_analyze(
        JNIEnv *env, jobject self, jstring query) {
    const char *text = (*env)->GetStringUTFChars(env, query, NULL);
    char id[128] = "";
    const char *key = strstr(text, "\"id\"");
    if (key != NULL && (key = strchr(key + 4, '"')) != NULL) {
        size_t n = strcspn(key + 1, "\"");
        if (n >= sizeof id) n = sizeof id - 1;
        memcpy(id, key + 1, n);
        id[n] = '\0';
    }
    int moves = 0;
    const char *list = strstr(text, "\"moves\"");
    if (list != NULL && (list = strchr(list, '[')) != NULL) {
        int depth = 0;
        for (const char *p = list; *p != '\0'; p++) {
            if (*p == '[' && ++depth == 2) moves++;
            if (*p == ']' && --depth == 0) break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, query, text);
    char answer[256];
    snprintf(answer, sizeof answer,
             "{\"id\":\"%s\",\"turnNumber\":%d,\"rootInfo\":{\"currentPlayer\":\"%s\"},\"moveInfos\":[]}",
             id, moves, moves % 2 == 0 ? "B" : "W");
    return (*env)->NewStringUTF(env, answer);
}
