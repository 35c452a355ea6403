/* Stand-in for whisper.cpp, which no registry serves here. It hands the samples,
 * back to 16-bit, to Debian's pocketsphinx with its US English model (one segment,
 * the best hypothesis). The ggml model file is only read for access: init fails,
 * as whisper's does, when it can't be read. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pocketsphinx.h>
#include "whisper.h"

struct whisper_context { ps_decoder_t *ps; char *text; };

struct whisper_context_params whisper_context_default_params(void) {
    struct whisper_context_params p = { false };
    return p;
}

struct whisper_context *whisper_init_from_file_with_params(const char *path_model, struct whisper_context_params params) {
    FILE *model = fopen(path_model, "rb");
    if (!model) return NULL;
    fclose(model);
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE,
        "-hmm", PS_MODELDIR "/en-us/en-us", "-lm", PS_MODELDIR "/en-us/en-us.lm.bin",
        "-dict", PS_MODELDIR "/en-us/cmudict-en-us.dict", "-logfn", "/dev/null", NULL);
    if (!config) return NULL;
    ps_decoder_t *ps = ps_init(config);
    cmd_ln_free_r(config);
    if (!ps) return NULL;
    struct whisper_context *ctx = calloc(1, sizeof *ctx);
    ctx->ps = ps;
    return ctx;
}

struct whisper_full_params whisper_full_default_params(enum whisper_sampling_strategy strategy) {
    struct whisper_full_params p = { strategy, 4, "en" };
    return p;
}

int whisper_full(struct whisper_context *ctx, struct whisper_full_params params, const float *samples, int n_samples) {
    int16 *pcm = malloc(n_samples * sizeof *pcm);
    for (int i = 0; i < n_samples; i++) {
        float v = samples[i] * 32768.0f;
        pcm[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (int16) v;
    }
    int failed = ps_start_utt(ctx->ps) < 0 || ps_process_raw(ctx->ps, pcm, n_samples, FALSE, TRUE) < 0
        || ps_end_utt(ctx->ps) < 0;
    free(pcm);
    free(ctx->text);
    const char *hyp = failed ? NULL : ps_get_hyp(ctx->ps, NULL);
    ctx->text = hyp && *hyp ? strdup(hyp) : NULL;
    return failed ? -1 : 0;
}

int whisper_full_n_segments(struct whisper_context *ctx) { return ctx->text ? 1 : 0; }

const char *whisper_full_get_segment_text(struct whisper_context *ctx, int i_segment) { return ctx->text; }

void whisper_free(struct whisper_context *ctx) {
    if (!ctx) return;
    ps_free(ctx->ps);
    free(ctx->text);
    free(ctx);
}
