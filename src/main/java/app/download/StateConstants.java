package app.download;

/**
 * These are not final, so they cannot be used as switch case labels.
 */
public class StateConstants {

    public static int STATE_NONE = 0;
    public static int STATE_FIRST = 1;
    public static int STATE_SECOND = 2;
}
