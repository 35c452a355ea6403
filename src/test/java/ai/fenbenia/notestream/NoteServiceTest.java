/*
 * Exercises NoteService under Robolectric with a scripted microphone and a captured Downloads
 * stream. feedMic grants the mic, joins PCM clips with the service's own private concat and serves
 * them to ShadowAudioRecord followed by endless zeros, while the session file's bytes land in a
 * ByteArrayOutputStream. The service's threads update NoteBus, so tests poll its counters with
 * waitFor instead of idling a looper. Private handle and digest, and the keptTexts and keptTimes
 * lists, are reached by reflection to test filtering and the digest on their own.
 */
package ai.fenbenia.notestream;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class NoteServiceTest {

    /** Real recorded speech from Debian's pocketsphinx-testdata. */
    private static final String SPEECH = "/usr/share/pocketsphinx/test/data/";
    /**
     * pcm skips the first 44 bytes of this file before reading samples; the raw clip is read from
     * byte 0.
     */
    private static final String LIBRIVOX = "librivox/sense_and_sensibility_01_austen_64kb-0880.wav";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * NoteBus is static and shared by every test in the JVM, so the counters restart at zero for
     * the waitFor conditions.
     */
    @Before public void idle() {
        NoteBus.running = false; NoteBus.status = "idle";
        NoteBus.heard = NoteBus.kept = NoteBus.dropped = 0;
    }

    private static ServiceController<NoteService> start() {
        // Delivers the ACTION_START intent with flags 0 and start id 1, as startService would.
        return Robolectric.buildService(NoteService.class, new Intent(NoteService.ACTION_START)).create().startCommand(0, 1);
    }

    /**
     * No grant here: the test expects the service to report the refusal and stop itself without
     * ever posting a foreground notification.
     */
    @Test public void startWithoutMicGrantReportsDeniedAndStops() {
        ServiceController<NoteService> service = start();
        assertEquals("mic denied", NoteBus.status);
        assertEquals("mic permission not granted", NoteBus.lastError);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());   // Android 14+ throws on a mic start
    }

    /** Grants the mic and feeds it these parts, then silence; returns where the session file is written. */
    private ByteArrayOutputStream[] feedMic(short[]... parts) throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        // concat is private and static, so it is invoked with a null receiver.
        Method concat = NoteService.class.getDeclaredMethod("concat", ArrayList.class);
        concat.setAccessible(true);
        short[] mic = (short[]) concat.invoke(null, new ArrayList<>(Arrays.asList(parts)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at = 0;
            @Override public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                // Each read fills all n samples and returns n, so the mic never signals an end;
                // once the clips run out it delivers silence.
                for (int i = 0; i < n; i++) buf[off + i] = at < mic.length ? mic[at++] : 0;
                return n;
            }
        });
        // The one-element array lets the lambda swap in a fresh stream each time the resolver
        // opens the item, and tests read session[0] for the latest.
        ByteArrayOutputStream[] session = { new ByteArrayOutputStream() };
        // Writes to the Downloads item with id 1 are captured here.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), () -> session[0] = new ByteArrayOutputStream());
        return session;
    }

    @Test public void listensTranscribesFiltersAndJournals() throws Exception {
        // second is 16000 zero samples, used as a silence gap between clips.
        short[] second = new short[16000], go = pcm("goforward.raw", 0);
        // Three utterances: the phrase, the same phrase again, then the long clip, giving heard 3,
        // kept 2, dropped 1.
        ByteArrayOutputStream[] session = feedMic(second, go, second, go, second, pcm(LIBRIVOX, 44));
        ServiceController<NoteService> service = start();
        // Transcription runs on the service's threads, so the test waits until every heard
        // utterance is kept or dropped.
        waitFor(() -> NoteBus.kept + NoteBus.dropped == 3);
        assertTrue(new File(app.getFilesDir(), "ggml-base.en-q5_1.bin").isFile());
        assertEquals(3, NoteBus.heard);
        assertEquals(2, NoteBus.kept);
        assertEquals(1, NoteBus.dropped);   // the repeat of "go forward ten meters"
        String last = NoteBus.lastText;
        assertTrue(last, last.startsWith("he was") && last.endsWith("young man"));   // "he was not an ill disposed young man"

        // Journal writes can lag the NoteBus update, so the file is awaited separately.
        waitFor(() -> session[0].toString().contains(last));
        String file = session[0].toString();
        assertTrue(file, file.startsWith("note-stream session\nstarted "));
        // (?s) lets .* span lines; each kept note is a "[HH:MM:SS] text" line plus a blank line,
        // in order, with the long clip's text ending the file at this point.
        assertTrue(file, file.matches("(?s).*\\n\\[\\d\\d:\\d\\d:\\d\\d\\] go forward ten meters\\n\\n\\[\\d\\d:\\d\\d:\\d\\d\\] " + last + "\\n\\n"));

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("2 kept this session", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the notification's content intent must open MainActivity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Destroying the service is expected to append a digest listing both kept notes.
        service.destroy();
        waitFor(() -> session[0].toString().contains("DIGEST — 2 notes\n\n• go forward ten meters\n• " + last + "\n"));
    }

    /**
     * Stops as soon as the second utterance is heard, possibly before it is transcribed, yet
     * expects both notes in the digest and status back at idle.
     */
    @Test public void stopWhileTranscribingStillJournalsQueuedSpeech() throws Exception {
        short[] second = new short[16000];
        ByteArrayOutputStream[] session = feedMic(second, pcm("goforward.raw", 0), second, pcm(LIBRIVOX, 44));
        ServiceController<NoteService> service = start();
        waitFor(() -> NoteBus.heard == 2);
        service.destroy();
        waitFor(() -> session[0].toString().matches("(?s).*DIGEST — 2 notes\n\n• go forward ten meters\n• he was.*young man\n\n"));
        assertEquals("idle", NoteBus.status);
    }

    /**
     * Five inputs: the first is kept with its asides removed, the next three are dropped for the
     * reasons noted, and the last is kept with a capitalized title cut to its first seven words.
     */
    @Test public void filterStripsAsidesAndDropsShortFillerAndRepeats() throws Exception {
        NoteService service = Robolectric.buildService(NoteService.class).create().get();
        Method handle = NoteService.class.getDeclaredMethod("handle", String.class);
        handle.setAccessible(true);
        for (String heard : new String[] {
                "[music] go forward (laughs) ten meters now",
                "go forward now",                          // under four words
                "um, uh okay yeah (coughs) well",          // all filler
                "Go forward ten meters!",                  // Jaccard 4/5 with the last kept note
                "one two three four five six seven eight" })
            handle.invoke(service, heard);
        assertEquals(2, NoteBus.kept);
        assertEquals(3, NoteBus.dropped);
        assertEquals("One two three four five six seven", NoteBus.lastTitle);

        // Asides before the words are removed as well; lastText keeps only the spoken words,
        // singly spaced.
        handle.invoke(service, "[music] (laughs) go forward ten meters now");
        assertEquals("go forward ten meters now", NoteBus.lastText);
    }

    @Test @SuppressWarnings("unchecked")
    public void digestKeepsSixBestSentencesInSpokenOrder() throws Exception {
        NoteService service = Robolectric.buildService(NoteService.class).create().get();
        // Eight sentences in all; the six sharing "Budget meeting" are expected over the two
        // unrelated ones, printed in the order spoken.
        for (String note : new String[] { "Budget meeting alpha. Purple elephants dance.", "Budget meeting bravo!",
                "Budget meeting charlie? Quiet green river.", "Budget meeting delta.",
                "Budget meeting echo. Budget meeting foxtrot." }) {
            ((List<String>) field(service, "keptTexts")).add(note);
            ((List<Long>) field(service, "keptTimes")).add(0L);
        }
        Method digest = NoteService.class.getDeclaredMethod("digest");
        digest.setAccessible(true);
        assertEquals("• Budget meeting alpha.\n• Budget meeting bravo!\n• Budget meeting charlie?\n"
            + "• Budget meeting delta.\n• Budget meeting echo.\n• Budget meeting foxtrot.\n", digest.invoke(service));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Reads the bytes after the header as little-endian 16-bit samples; an odd trailing byte is
     * dropped by the integer division.
     */
    private static short[] pcm(String file, int header) throws Exception {
        byte[] b = Files.readAllBytes(Paths.get(SPEECH + file));
        short[] s = new short[(b.length - header) / 2];
        ByteBuffer.wrap(b, header, b.length - header).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 60 s; a timeout reports NoteBus status and lastError.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(50))
            assertTrue("timed out: " + NoteBus.status + " " + NoteBus.lastError, System.currentTimeMillis() < end);
    }
}
