package ai.fenbenia.notestream;

/** Static status that NoteService's threads write and MainActivity reads. */
public final class NoteBus {
    public static volatile boolean running = false;
    public static volatile String status = "idle", lastError = "", lastTitle = "", lastText = "";
    /**
     * Volatile lets the UI thread's next poll see each write without a lock.
     */
    public static volatile int heard, kept, dropped;

    private NoteBus() {}
}
