/*
 * Runs a foreground microphone service that splits live 16 kHz audio into utterances by signal
 * energy, transcribes each one through the Whisper facade, filters the text and rewrites a
 * per-session text file under Downloads. A start command checks the record permission, posts the
 * foreground notification, resets the NoteBus counters and opens a new session; then a loader
 * thread loads the model before the capture and worker threads start. The capture thread puts each
 * finished utterance into a bounded queue as one flat sample array, and the worker takes it,
 * transcribes it and hands the text to handle. handle drops short, filler-only or repeated text
 * and stores the rest in two parallel lists. Each kept note rewrites the whole file, and after the
 * service stops the file is rewritten once more with a digest of top-scoring sentences appended.
 */
package ai.fenbenia.notestream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Foreground service that listens on the mic, cuts the audio into utterances by
 * energy, transcribes them on-device with Whisper, filters the text and appends
 * the kept notes to a session file in Downloads.
 *
 * The capture thread only copies frames and queues finished utterances; the
 * worker thread does the transcription, so capture never waits on the model.
 */
public class NoteService extends Service {

    /**
     * Intent action that starts listening; a null intent from a sticky restart is handled the same
     * way.
     */
    public static final String ACTION_START = "ai.fenbenia.notestream.START";
    /**
     * Intent action that stops the service through stopSelf, which leads to onDestroy.
     */
    public static final String ACTION_STOP  = "ai.fenbenia.notestream.STOP";
    /**
     * CHAN serves as the channel id, the channel name, the notification title and the log tag.
     */
    private static final String CHAN = "note-stream", TAG = CHAN;
    private static final String FOLDER = "note-stream";
    /**
     * Every startForeground call reuses this id, so later calls replace the notification text
     * instead of adding a second notification.
     */
    private static final int NOTIF_ID = 42;

    // 20 ms frames at 16 kHz mono.
    private static final int RATE = 16000;
    /**
     * 16000 samples per second times 0.02 s gives 320 samples per frame.
     */
    private static final int FRAME = 320;          // 20 ms in samples
    private static final int MIN_FRAMES         = 20;   // 400 ms - drop coughs/taps
    /**
     * Each utterance closes once it reaches 750 frames, so one queued array holds at most 750 ×
     * 320 = 240,000 samples.
     */
    private static final int MAX_FRAMES         = 750;  // 15 s cap per utterance

    /**
     * Read by the loader, capture and worker threads and cleared in onDestroy, so it is volatile
     * to make the stop visible across threads.
     */
    private volatile boolean running = false;
    private AudioRecord recorder;
    private Thread capture, worker;
    /**
     * Holds up to 8 pending utterances; it is created in startCaptureAndWorker and stays null
     * until the model has loaded.
     */
    private BlockingQueue<short[]> queue;
    /**
     * Normalized text of the last kept note, used by the repeat check; it is empty until a note is
     * kept.
     */
    private String lastKeptNorm = "";

    /**
     * keptTexts and keptTimes are parallel lists with one entry per kept note at the same index,
     * and the file body is rebuilt from them on every write.
     */
    private final List<String> keptTexts = new ArrayList<>();
    private final List<Long>   keptTimes = new ArrayList<>();
    /**
     * sessionUri stays null until the first kept note creates the MediaStore row.
     */
    private String sessionName;  private Uri sessionUri;  private long sessionStart;

    /**
     * Words are compared here after lowercasing and stripping every character except a–z and the
     * apostrophe; the digest also skips these words when counting.
     */
    private static final Set<String> FILLER = new HashSet<>(Arrays.asList(
        "um","uh","erm","hmm","hm","mm","mmm","ah","eh","oh","o",
        "ok","okay","yeah","yep","yup","hey","hi","hello",
        "so","like","well","right","bye","mmhm","uhhuh","huh"));

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * The channel must exist before startForeground posts a notification on it.
     */
    @Override public void onCreate() { super.onCreate(); makeChannel(); }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        String action = i == null ? null : i.getAction();
        // A stop request returns without touching the loop; the remaining cleanup happens in
        // onDestroy.
        if (ACTION_STOP.equals(action)) { stopSelf(); return START_NOT_STICKY; }
        // A microphone-type foreground start throws without the grant; startLoop reports it.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) startForegroundCompat("starting");
        // The running guard keeps a repeated start command from launching a second loader, capture
        // or worker thread.
        if (!running) startLoop();
        return START_STICKY;
    }

    /**
     * Validates the permission, resets shared status and the session, then defers the model load
     * and the audio start to a background thread.
     */
    private void startLoop() {
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            NoteBus.lastError = "mic permission not granted";
            NoteBus.status = "mic denied";
            // stopSelf ends the service through onDestroy, and the error text stays in NoteBus for
            // other code to show.
            stopSelf(); return;
        }
        running = true;
        NoteBus.running = true;
        NoteBus.lastError = "";
        NoteBus.status = "loading speech model…";
        NoteBus.heard = NoteBus.kept = NoteBus.dropped = 0;
        // The session name is taken here, so the file is named after the start time even though it
        // is created only on the first kept note.
        beginSession();

        // Native model load is blocking; do it off the caller thread so ANR cannot fire.
        Thread loadThread = new Thread(() -> {
            Whisper.ensureLoaded(getApplicationContext());
            if (Whisper.isFailed()) {
                NoteBus.lastError = Whisper.modelError();
                NoteBus.status = "model failed";
                stopSelf();
                return;
            }
            // If the service stopped while the model was loading, the mic is never opened.
            if (!running) return;
            startCaptureAndWorker();
        }, "ns-load");
        loadThread.setDaemon(true);
        loadThread.start();
    }

    private void startCaptureAndWorker() {
        int minBuf = AudioRecord.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 16000 bytes of 16-bit mono audio is 8000 samples, which is 0.5 s of buffering at
        // minimum.
        int bufSize = Math.max(minBuf, 16000);
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
        } catch (Exception e) {
            NoteBus.lastError = "mic failed: " + e.getMessage();
            NoteBus.status = "mic failed";
            stopSelf(); return;
        }
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            NoteBus.lastError = "mic init failed";
            NoteBus.status = "mic init failed";
            stopSelf(); return;
        }
        // The queue must exist before either thread starts, because capture offers to it and the
        // worker takes from it.
        queue = new ArrayBlockingQueue<>(8);
        worker = new Thread(this::workerLoop, "ns-whisper"); worker.setDaemon(true); worker.start();
        capture = new Thread(this::captureLoop, "ns-capture"); capture.setDaemon(true); capture.start();
        NoteBus.status = "listening (words stay on the phone)";
    }

    /**
     * Energy-gated utterance grabber. We keep a ring of the last PRE_ROLL frames of
     * "not-yet-speech" audio so the first phoneme is never lost, then accumulate
     * frames while energy is high and close the utterance once we see HANGOVER
     * consecutive quiet frames. This is the classic VAD loop stripped to its bones.
     */
    private static final int PRE_ROLL  = 12;   // frames of pre-roll ring
    private static final int HANGOVER  = 25;   // ~500 ms of silence ends an utterance
    private static final int TRIGGER   = 3;    // ~60 ms of energy starts one (needs onset)

    /**
     * Reads 20 ms frames and runs a two-state machine on their RMS: while idle it tracks the noise
     * floor and waits for onset, and while in speech it collects frames until enough silence or
     * the length cap closes the utterance.
     */
    private void captureLoop() {
        short[] buf = new short[FRAME];
        // pre-roll ring
        ArrayDeque<short[]> pre = new ArrayDeque<>();
        double noiseFloor = 0; boolean haveFloor = false;
        int onsets = 0, inSpeech = 0, quiet = 0;
        ArrayList<short[]> utter = new ArrayList<>();
        try { recorder.startRecording(); } catch (Exception e) {
            NoteBus.lastError = "cannot start mic: " + e.getMessage();
            NoteBus.status = "mic start failed";
            stopSelf(); return; }

        while (running) {
            int n = recorder.read(buf, 0, FRAME);
            if (n <= 0) continue;
            double rms = rms(buf, n);
            // The first frame seeds the floor, so audio that is already loud at start raises the
            // threshold until the idle average brings it down.
            if (!haveFloor) { noiseFloor = rms; haveFloor = true; }
            // threshold: user mic sits well above ambient room hum
            double thresh = Math.max(noiseFloor * 3.5, 300);

            if (inSpeech == 0) {
                // idle: keep a learned noise floor and watch for onset
                noiseFloor = noiseFloor * 0.97 + rms * 0.03;
                if (rms > thresh) {
                    // Onsets count consecutive loud frames, because any quiet frame resets the
                    // count to zero in the else branch.
                    onsets++;
                    pre.addLast(Arrays.copyOf(buf, n));
                    if (pre.size() > PRE_ROLL) pre.removeFirst();
                    if (onsets >= TRIGGER) {
                        // The utterance starts with the pre-roll ring, which holds the 3 onset
                        // frames plus up to 9 earlier frames, so the start of a word is kept.
                        utter.clear(); utter.addAll(pre); pre.clear();
                        NoteBus.status = "hearing you…";
                        inSpeech = 1; quiet = 0; onsets = 0;
                    }
                } else {
                    pre.addLast(Arrays.copyOf(buf, n));
                    if (pre.size() > PRE_ROLL) pre.removeFirst();
                    onsets = 0;
                }
            } else {
                utter.add(Arrays.copyOf(buf, n));
                // The noise floor is frozen during speech, so this threshold stays fixed; quiet
                // counts consecutive quiet frames, and one loud frame sets it back to zero.
                if (rms < thresh) quiet++; else quiet = 0;
                if (quiet >= HANGOVER || utter.size() >= MAX_FRAMES) {
                    // close the utterance
                    ArrayList<short[]> u = new ArrayList<>(utter);
                    utter.clear(); inSpeech = 0; quiet = 0; onsets = 0;
                    if (u.size() >= MIN_FRAMES) {
                        short[] flat = concat(u);
                        // hand to the worker without ever blocking the audio thread
                        if (!queue.offer(flat)) { NoteBus.status = "busy, dropped one"; }
                        // heard counts every utterance passed to offer, including any that were
                        // discarded because the queue was full.
                        NoteBus.heard++;
                    }
                    NoteBus.status = "listening (words stay on the phone)";
                }
            }
        }
        // The recorder is stopped and released here when the loop exits; onDestroy also stops it
        // and swallows any exception.
        try { if (recorder != null) { recorder.stop(); recorder.release(); } } catch (Exception ignore) {}
        recorder = null;
    }

    /**
     * Squares are summed as doubles, because a full-scale sample squared is about 1.07e9 and a
     * frame sum would overflow int; the max(1, n) guards against dividing by zero.
     */
    private static double rms(short[] b, int n) {
        double s = 0; for (int i = 0; i < n; i++) { s += (double)b[i] * b[i]; }
        return Math.sqrt(s / Math.max(1, n));
    }
    private static short[] concat(ArrayList<short[]> parts) {
        int total = 0; for (short[] p : parts) total += p.length;
        short[] all = new short[total]; int at = 0;
        for (short[] p : parts) { System.arraycopy(p, 0, all, at, p.length); at += p.length; }
        return all;
    }

    private void workerLoop() {
        // After a stop the worker keeps taking until the queue is empty, so utterances already
        // queued are still transcribed and saved.
        while (running || (queue != null && !queue.isEmpty())) {
            // An interrupt from onDestroy just sends control back to the loop condition, which
            // ends the loop once running is false and the queue is empty.
            short[] flat; try { flat = queue.take(); } catch (InterruptedException e) { continue; }
            // Skips the empty wake-up array that onDestroy offers.
            if (flat == null || flat.length == 0) continue;
            try {
                if (running) NoteBus.status = "writing it down…";
                // transcribe returns "" when the model is not ready or the audio is under 1600
                // samples, and handle then drops that as too short.
                String text = Whisper.transcribe(flat);
                handle(text);
            } catch (Throwable e) {
                NoteBus.lastError = "transcribe failed: " + e.getMessage();
                Log.e(TAG, "transcribe", e);
            }
            if (running) NoteBus.status = "listening (words stay on the phone)";
        }
    }

    // --- Text from whisper -> clean -> filter -> journal ---

    private void handle(String raw) {
        // An empty string is not caught here; it splits to one word and is dropped as too short.
        if (raw == null) { drop("empty"); return; }
        // Removes spans in square brackets or parentheses; for example, "note this (laughs) down"
        // becomes "note this down" after the whitespace pass below.
        String s = raw.replaceAll("\\[[^\\]]*\\]", " ").replaceAll("\\([^)]*\\)", " ");
        s = s.replaceAll("\\s+", " ").trim();

        String[] words = s.split(" ");
        // Fewer than four words are dropped, so "buy more milk" is not kept.
        if (words.length < 4) { drop("too short"); return; }
        boolean allFiller = true;
        for (String w : words) {
            // Words that contain no letters strip to empty and are skipped, so "um, uh 42 okay"
            // counts as all filler.
            String l = w.toLowerCase(Locale.US).replaceAll("[^a-z']", "");
            if (!l.isEmpty() && !FILLER.contains(l)) { allFiller = false; break; }
        }
        if (allFiller) { drop("just filler"); return; }

        String normed = s.toLowerCase(Locale.US)
            .replaceAll("[^a-z0-9 ]", "").replaceAll("\\s+", " ").trim();
        // Text is compared only against the last kept note; for example, "buy milk and eggs"
        // against "buy milk and bread" gives 3/5 = 0.6 and is kept.
        if (!lastKeptNorm.isEmpty() && jaccard(normed, lastKeptNorm) >= 0.8) {
            drop("repeat"); return;
        }
        // Updated only for kept notes, so dropped text never becomes the reference for the next
        // repeat check.
        lastKeptNorm = normed;

        String title = titleFor(s);
        // The timestamp is the moment transcription finished, not the moment the audio was
        // captured.
        keptTexts.add(s); keptTimes.add(System.currentTimeMillis());
        NoteBus.kept++;
        NoteBus.lastTitle = title; NoteBus.lastText = s; NoteBus.lastError = "";
        keepCountInNotif();
        // The write runs on its own thread, and appendSession is synchronized, so overlapping
        // saves run one after another.
        new Thread(() -> Log.i(TAG, "kept -> " + appendSession()), "ns-save").start();
    }

    private void drop(String reason) { NoteBus.dropped++; Log.i(TAG, "dropped (" + reason + ")"); }

    /**
     * Computes the Jaccard ratio as distinct shared words divided by distinct words in either
     * text.
     */
    private static double jaccard(String a, String b) {
        Set<String> A = new HashSet<>(Arrays.asList(a.split(" ")));
        Set<String> B = new HashSet<>(Arrays.asList(b.split(" ")));
        if (A.isEmpty() || B.isEmpty()) return 0;
        Set<String> I = new HashSet<>(A); I.retainAll(B);
        Set<String> U = new HashSet<>(A); U.addAll(B);
        return (double)I.size() / U.size();
    }

    /**
     * Takes the first seven words, capitalizes the first character and cuts the result at 64
     * characters followed by an ellipsis.
     */
    private static String titleFor(String s) {
        String[] w = s.split(" ");
        int n = Math.min(7, w.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) { if (i > 0) sb.append(' '); sb.append(w[i]); }
        String t = sb.toString();
        if (t.length() > 0) t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
        return t.length() > 64 ? t.substring(0, 64) + "…" : t;
    }

    // --- Journal (MediaStore) ---

    private void beginSession() {
        // Uses local time to the second, so two sessions started in the same second would get the
        // same display name.
        sessionName = "session-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt";
        sessionUri = null; sessionStart = System.currentTimeMillis();
        keptTexts.clear(); keptTimes.clear();
    }

    /**
     * Creates the Downloads row lazily, so a session with no kept notes leaves no file; after a
     * failed insert sessionUri stays null, and the next kept note tries again.
     */
    private synchronized String appendSession() {
        if (sessionUri == null) {
            try {
                ContentValues v = new ContentValues();
                v.put(MediaStore.MediaColumns.DISPLAY_NAME, sessionName);
                v.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
                sessionUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            } catch (Exception e) { return "(insert failed: " + e.getMessage() + ")"; }
            if (sessionUri == null) return "(insert failed)";
        }
        return writeSession(!running);   // once stopped, notes drained from the queue keep the digest
    }

    private synchronized String writeSession(boolean includeDigest) {
        if (sessionUri == null) return "(no session)";
        try {
            // Mode "w" truncates the file, so each call replaces the whole body and the file
            // always matches the two lists.
            OutputStream out = getContentResolver().openOutputStream(sessionUri, "w");
            if (out == null) return "(open failed)";
            out.write(buildBody(includeDigest).getBytes("UTF-8"));
            out.flush(); out.close();
            // Returns a display path for the log on success, or a failure message in parentheses.
            return "Downloads/" + FOLDER + "/" + sessionName;
        } catch (Exception e) { return "(save failed: " + e.getMessage() + ")"; }
    }

    /**
     * Builds a header, then one blank-line-separated entry per note stamped HH:mm:ss, plus the
     * digest when it is requested and not empty.
     */
    private String buildBody(boolean includeDigest) {
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder b = new StringBuilder();
        b.append("note-stream session\n");
        b.append("started ").append(full.format(new Date(sessionStart))).append("\n");
        b.append("words: whisper, on this device. nothing left the phone.\n");
        b.append("------------------------------------------------------------\n\n");
        for (int i = 0; i < keptTexts.size(); i++) {
            b.append('[').append(hms.format(new Date(keptTimes.get(i)))).append("] ")
             .append(keptTexts.get(i)).append("\n\n");
        }
        if (includeDigest) {
            String d = digest();
            if (!d.isEmpty()) {
                b.append("------------------------------------------------------------\n");
                b.append("DIGEST — ").append(keptTexts.size()).append(" notes\n\n");
                b.append(d).append("\n");
            }
        }
        return b.toString();
    }

    /**
     * These function words, together with the FILLER words, are left out of the digest word
     * counts.
     */
    private static final Set<String> STOP = new HashSet<>(Arrays.asList(
        ("a an the and or but if then than that this these those of to in on at by for with from as is are was were be been being")
            .split(" ")));
    static { STOP.addAll(Arrays.asList("i you he she it we they me him her us them my your his its our their".split(" "))); STOP.addAll(Arrays.asList("do does did so not no yes just really very can could would should will going get got go went".split(" "))); }

    /**
     * Splits every note into sentences, counts content words longer than two characters over the
     * whole session, and scores each sentence by the summed counts of its distinct words divided
     * by the square root of its word count. It then keeps the top six in spoken order; for
     * example, a four-word sentence with words counted 3 and 2 scores 5 / 2 = 2.5.
     */
    private String digest() {
        if (keptTexts.isEmpty()) return "";
        Map<String,Integer> freq = new HashMap<>();
        List<Sent> sents = new ArrayList<>();
        for (int i = 0; i < keptTexts.size(); i++) {
            // The lookbehind splits after ., ! or ? followed by whitespace and keeps the
            // punctuation with its sentence.
            String[] parts = keptTexts.get(i).split("(?<=[.!?])\\s+");
            for (String s : parts) {
                s = s.trim(); if (s.isEmpty()) continue;
                sents.add(new Sent(s, sents.size(), keptTimes.get(i)));
                for (String w : s.toLowerCase(Locale.US).replaceAll("[^a-z0-9 ]"," ").split("\\s+")) {
                    if (w.length() > 2 && !STOP.contains(w) && !FILLER.contains(w)) {
                        Integer c = freq.get(w); freq.put(w, c == null ? 1 : c + 1);
                    }
                }
            }
        }
        if (sents.isEmpty()) return "";
        for (Sent s : sents) {
            Set<String> seen = new HashSet<>(); int sc = 0;
            for (String w : s.text.toLowerCase(Locale.US).replaceAll("[^a-z0-9 ]"," ").split("\\s+")) {
                Integer c = freq.get(w);
                // Each distinct word adds its count once per sentence, and words with no frequency
                // entry add nothing.
                if (c != null && seen.add(w)) sc += c;
            }
            s.score = sc / Math.sqrt(Math.max(1, s.text.split(" ").length));
        }
        List<Sent> top = new ArrayList<>(sents);
        // List.sort is stable, so sentences with equal scores keep their spoken order.
        top.sort((a,b) -> Double.compare(b.score, a.score));
        int k = Math.min(6, top.size()); List<Sent> chosen = new ArrayList<>(top.subList(0, k));
        // Sorting the chosen sentences back by idx makes the digest read in the order the
        // sentences were spoken.
        chosen.sort((a,b) -> Integer.compare(a.idx, b.idx));
        StringBuilder b = new StringBuilder();
        for (Sent s : chosen) { b.append("• ").append(s.text).append('\n'); }
        return b.toString();
    }

    /**
     * idx is the sentence position across all notes of the session, and score is filled in by
     * digest.
     */
    private static final class Sent { final String text; final int idx; final long time; double score;
        Sent(String text, int idx, long time) { this.text=text; this.idx=idx; this.time=time; } }

    // --- Notification ---

    private void makeChannel() {
        NotificationManager m = getSystemService(NotificationManager.class);
        // Low importance keeps the ongoing notification silent.
        NotificationChannel c = new NotificationChannel(CHAN, CHAN, NotificationManager.IMPORTANCE_LOW);
        c.setDescription("Shows when the mic is listening.");
        m.createNotificationChannel(c);
    }
    private void keepCountInNotif() {
        // Calls startForeground again with the same id to update the count, and ignores any
        // exception so a failed update cannot break note handling.
        try { startForegroundCompat(NoteBus.kept + " kept this session"); } catch (Exception ignore) {}
    }
    private void startForegroundCompat(String text) {
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CHAN)
            .setContentTitle(CHAN).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true).setContentIntent(pi);
        Notification n = b.build();
        // From Android 11 (API 30) the microphone service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        else startForeground(NOTIF_ID, n);
    }

    @Override public void onDestroy() {
        // Clearing running stops the capture loop and lets the worker finish draining the queue.
        running = false;
        NoteBus.running = false;
        if (queue != null) queue.offer(new short[0]);   // unblock worker.take()
        // Interrupts wake both threads if they are blocked, for example the worker in take.
        if (capture != null) capture.interrupt();
        if (worker != null) worker.interrupt();
        try { if (recorder != null) { recorder.stop(); recorder.release(); } } catch (Exception ignore) {}
        recorder = null;
        // The final write with the digest runs off the main thread; notes the worker saves after
        // this point also get the digest, because appendSession passes !running.
        if (!keptTexts.isEmpty()) {
            new Thread(() -> Log.i(TAG, "session closed -> " + writeSession(true)), "ns-close").start();
        }
        NoteBus.status = "idle";
        super.onDestroy();
    }
}
