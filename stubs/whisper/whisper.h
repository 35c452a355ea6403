/* Stand-in for whisper.cpp's whisper.h, which no registry serves: only what
 * src/main/cpp/notestream.c calls. whisper.c beside it hands on to pocketsphinx. */
#ifndef WHISPER_H
#define WHISPER_H

#include <stdbool.h>

struct whisper_context;
struct whisper_context_params { bool use_gpu; };
enum whisper_sampling_strategy { WHISPER_SAMPLING_GREEDY };
struct whisper_full_params {
    enum whisper_sampling_strategy strategy;
    int n_threads;
    const char *language;
};

struct whisper_context_params whisper_context_default_params(void);
struct whisper_context *whisper_init_from_file_with_params(const char *path_model, struct whisper_context_params params);
struct whisper_full_params whisper_full_default_params(enum whisper_sampling_strategy strategy);
int whisper_full(struct whisper_context *ctx, struct whisper_full_params params, const float *samples, int n_samples);
int whisper_full_n_segments(struct whisper_context *ctx);
const char *whisper_full_get_segment_text(struct whisper_context *ctx, int i_segment);
void whisper_free(struct whisper_context *ctx);

#endif
