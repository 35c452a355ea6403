package ai.fenbenia.notestream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thin Java facade over the native whisper library. One long-lived model context.
 *
 * The model is shipped as an Android asset and copied once into app-private
 * storage on first use. Nothing is downloaded.
 */
public final class Whisper {

    private static final String TAG = "note-stream";
    private static final String MODEL_ASSET = "ggml-base.en-q5_1.bin";

    static { System.loadLibrary("notestream"); }

    /**
     * 0 means no native context exists.
     */
    private static long ctx = 0;                      // native whisper_context*
    private static volatile boolean ready = false;
    private static volatile boolean failed = false;
    private static volatile String  error = "";
    private static int threads = 4;

    private Whisper() {}

    public static boolean isReady()  { return ready; }
    public static boolean isFailed() { return failed; }
    public static String  modelError() { return error; }
    public static int threadCount()   { return threads; }

    /** Load the model off the main thread. Safe to call repeatedly. */
    public static synchronized void ensureLoaded(Context app) {
        // A failure sticks for the process: later calls never retry the load.
        if (ready || failed) return;
        try {
            // Half the cores, clamped to 2..4.
            threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
            File dir = app.getFilesDir();
            File model = new File(dir, MODEL_ASSET);
            long asset = assetSize(app, MODEL_ASSET);
            // Recopies when missing or when the size differs from the asset. If the asset length
            // is unknown (-1), an existing file is kept whatever its size.
            if (!model.exists() || (asset > 0 && model.length() != asset)) {
                if (model.exists()) model.delete();
                copyAsset(app, MODEL_ASSET, model);
            }
            long h = nativeInit(model.getAbsolutePath());
            if (h == 0) { failed = true; error = "model failed to load"; return; }
            ctx = h; ready = true;
            Log.i(TAG, "whisper ready: threads=" + threads
                    + " bytes=" + model.length());
        } catch (Throwable t) {
            failed = true; error = "model load failed: " + t.getMessage();
            Log.e(TAG, "whisper load failed", t);
        }
    }

    /** Feed 16 kHz mono PCM16, get the trimmed text back ("" if not ready or under 0.1 s). */
    public static String transcribe(short[] pcm16) {
        // 1600 samples is 0.1 s at 16 kHz.
        if (!ready || ctx == 0 || pcm16 == null || pcm16.length < 1600) return "";
        // whisper wants float -1..1
        float[] f = new float[pcm16.length];
        // Dividing by 32768 maps -32768..32767 to -1.0..~0.99997.
        for (int i = 0; i < pcm16.length; i++) f[i] = pcm16[i] / 32768.0f;
        try {
            String r = nativeTranscribe(ctx, f, threads);
            return r == null ? "" : r.trim();
        } catch (Throwable t) {
            Log.e(TAG, "transcribe failed", t);
            return "";
        }
    }

    private static long assetSize(Context c, String name) {
        try {
            AssetFileDescriptor fd = c.getAssets().openFd(name);
            long l = fd.getLength(); fd.close(); return l;
        } catch (Exception e) { return -1; }   // compressed assets have no length
    }

    private static void copyAsset(Context c, String asset, File out) throws Exception {
        InputStream in = c.getAssets().open(asset);
        // Writing to .tmp and renaming means a partial copy never sits under the model name.
        File tmp = new File(out.getAbsolutePath() + ".tmp");
        OutputStream os = new FileOutputStream(tmp);
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) os.write(b, 0, n);
        os.flush(); os.close(); in.close();
        if (out.exists()) out.delete();
        if (!tmp.renameTo(out)) throw new Exception("could not move model into place");
    }

    private static native long nativeInit(String modelPath);
    private static native String nativeTranscribe(long c, float[] pcm, int threads);
    private static native void nativeFree(long c);
}
