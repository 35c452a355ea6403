/*
 * Drives MainActivity under Robolectric by writing the static NoteBus fields the screen reads,
 * building the activity, recording the text of its six views and tapping the first one. Each test
 * then checks which service intent the tap produced: start when the mic is granted, a permission
 * request when it isn't, and stop while NoteBus says the service runs. One test also advances the
 * main looper to see the periodic refresh pick up a later status change.
 */
package ai.fenbenia.notestream;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    /**
     * NoteBus is static and outlives each test, so running and status are reset here; the counts
     * and last texts are not, and only the test that sets them reads them.
     */
    @Before public void idle() { NoteBus.running = false; NoteBus.status = "idle"; }

    /** Opens the screen and taps its control; returns everything the screen shows. */
    private String openAndTap() {
        // setup() runs create, start and resume, so onResume's refresh has already filled every
        // view when shown() reads them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The text is captured before the tap, so callers see the state the screen opened with.
        String shown = shown();
        // Child 0 of the column is the toggle; Button is a TextView, so the cast in shownView
        // holds for it too.
        shownView(0).performClick();
        return shown;
    }

    private TextView shownView(int i) {
        // The content frame holds one child, the vertical column built in onCreate.
        ViewGroup root = activity.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(i);
    }

    private String shown() {
        StringBuilder b = new StringBuilder();
        // Six children: the button, then status, counts, title, text and error, each followed by a
        // newline so tests can match a view's text plus its line end.
        for (int i = 0; i < 6; i++) b.append(shownView(i).getText()).append('\n');
        return b.toString();
    }

    @Test public void grantedControlStartsServiceAndScreenFollowsNoteBus() {
        // With the grant, onToggle goes straight to startListening, which starts the service in
        // the foreground.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        NoteBus.heard = 3; NoteBus.kept = 2; NoteBus.dropped = 1;
        NoteBus.lastTitle = "Go forward ten meters"; NoteBus.lastText = "go forward ten meters"; NoteBus.lastError = "mic init failed";
        String shown = openAndTap();
        for (String s : new String[] { "start listening", "idle", "heard 3 · kept 2 · dropped 1",
                "Go forward ten meters", "go forward ten meters", "mic init failed" })
            assertTrue(shown, shown.contains(s + "\n"));

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(NoteService.ACTION_START, started.getAction());
        assertEquals(NoteService.class.getName(), started.getComponent().getClassName());

        NoteBus.status = "hearing you…";
        // Advancing 500 ms matches REFRESH_MS, so the refresh posted by onResume runs again and
        // copies the new status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown().contains("hearing you…\n"));
    }

    @Test public void withoutGrantAsksForMicAndStartsNothing() {
        openAndTap();
        // The request is made but no result is delivered in this test, so startListening never
        // runs.
        assertArrayEquals(new String[] { RECORD_AUDIO }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test public void whileRunningControlStopsService() {
        // Set before opening, so the button reads "stop listening" and the tap sends ACTION_STOP
        // without any permission check.
        NoteBus.running = true;
        assertTrue(openAndTap().startsWith("stop listening\n"));
        assertEquals(NoteService.ACTION_STOP, shadowOf(activity).getNextStartedService().getAction());
    }
}
