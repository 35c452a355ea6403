package ai.fenbenia.notestream;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher screen, and what the notification opens: shows what NoteBus holds,
 * refreshed while on screen, and one control that starts or stops NoteService.
 * R has no layout or view ids, so the views are built here.
 */
public class MainActivity extends Activity {

    /**
     * REFRESH_MS is the poll interval; ASK_MIC ties the permission request to its result callback.
     */
    private static final int REFRESH_MS = 500, ASK_MIC = 1;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status, counts, title, text, error;
    private Button toggle;

    private final Runnable refresh = new Runnable() { @Override public void run() {
        status.setText(NoteBus.status);
        counts.setText("heard " + NoteBus.heard + " · kept " + NoteBus.kept + " · dropped " + NoteBus.dropped);
        title.setText(NoteBus.lastTitle); text.setText(NoteBus.lastText); error.setText(NoteBus.lastError);
        toggle.setText(NoteBus.running ? "stop listening" : "start listening");
        // Reposts itself, so the screen polls NoteBus every 500 ms until onPause removes the
        // pending run.
        ui.postDelayed(this, REFRESH_MS);
    } };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        toggle = new Button(this);
        toggle.setOnClickListener(v -> onToggle());
        col.addView(toggle);
        // The order of addView fixes the child indices the tests read: 0 is the toggle, then
        // status, counts, title, text and error.
        for (TextView t : new TextView[] {
                status = new TextView(this), counts = new TextView(this), title = new TextView(this),
                text = new TextView(this), error = new TextView(this) }) col.addView(t);
        setContentView(col);
    }

    /**
     * Runs at once, so the screen is current before the first delay. Paired with onPause, there is
     * at most one refresh chain.
     */
    @Override protected void onResume() { super.onResume(); refresh.run(); }
    @Override protected void onPause() { ui.removeCallbacks(refresh); super.onPause(); }

    private void onToggle() {
        if (NoteBus.running) {
            // Stopping is sent as a start intent carrying ACTION_STOP, not as stopService.
            startService(new Intent(this, NoteService.class).setAction(NoteService.ACTION_STOP));
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, ASK_MIC);
        } else startListening();
    }

    // Refused or not, NoteService's own check reports the mic's state.
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == ASK_MIC) startListening();
    }

    // Without the mic NoteService can't go foreground, so it is started plainly to report that.
    private void startListening() {
        Intent start = new Intent(this, NoteService.class).setAction(NoteService.ACTION_START);
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startForegroundService(start);
        else startService(start);
    }
}
