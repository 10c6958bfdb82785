/*
 * Integer priority levels for download tasks.
 */
package app.download;

public class TaskPriority {

    public static int NONE = 0;
    /**
     * AutoDownloadHandler.handle gives this to the next waiting task.
     */
    public static int FIRST = 1;
    public static int SECOND = 2;
}
