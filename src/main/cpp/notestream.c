/* JNI glue for ai.fenbenia.notestream.Whisper over whisper.cpp's C API (whisper.h). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "whisper.h"

JNIEXPORT jlong JNICALL
Java_ai_fenbenia_notestream_Whisper_nativeInit(JNIEnv *env, jclass cls, jstring modelPath) {
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    struct whisper_context *ctx = whisper_init_from_file_with_params(path, whisper_context_default_params());
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    return (jlong) (intptr_t) ctx;   /* 0 when the model did not load */
}

JNIEXPORT jstring JNICALL
Java_ai_fenbenia_notestream_Whisper_nativeTranscribe(JNIEnv *env, jclass cls, jlong c, jfloatArray pcm, jint threads) {
    struct whisper_context *ctx = (struct whisper_context *) (intptr_t) c;
    struct whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    params.n_threads = threads;
    params.language = "en";
    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *samples = (*env)->GetFloatArrayElements(env, pcm, NULL);
    int rc = whisper_full(ctx, params, samples, n);
    (*env)->ReleaseFloatArrayElements(env, pcm, samples, JNI_ABORT);
    if (rc != 0) return NULL;

    int segments = whisper_full_n_segments(ctx);
    size_t len = 0;
    for (int i = 0; i < segments; i++) len += strlen(whisper_full_get_segment_text(ctx, i));
    char *text = calloc(len + 1, 1);
    for (int i = 0; i < segments; i++) strcat(text, whisper_full_get_segment_text(ctx, i));
    jstring out = (*env)->NewStringUTF(env, text);
    free(text);
    return out;
}

JNIEXPORT void JNICALL
Java_ai_fenbenia_notestream_Whisper_nativeFree(JNIEnv *env, jclass cls, jlong c) {
    whisper_free((struct whisper_context *) (intptr_t) c);
}
