package util;

import android.util.Log;

/**
 * Debug log of the app, tagged with the class of the object that logs (or "phoenix2").
 */
public class Logger {

    private static String tag(Object source) {
        // The tag is the fully qualified class name, package included.
        return source == null ? "phoenix2" : source.getClass().getName();
    }

    public static void log(Object source, String msg) {
        Log.d(tag(source), msg);
    }

    public static void error(Object source, String msg) {
        Log.e(tag(source), msg);
    }

}
