package app.download;

/**
 * A task's status as stored and as Dart receives it. FAILED, CANCELED and PAUSED lie above COMPLETE.
 */
public class TaskStatus {

    public static final int UNDEFINED = 0;
    public static final int ENQUEUED = 1;
    public static final int RUNNING = 2;
    public static final int COMPLETE = 3;
    public static final int FAILED = 4;
    public static final int CANCELED = 5;
    public static final int PAUSED = 6;
}
