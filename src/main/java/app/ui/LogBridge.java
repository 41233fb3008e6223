/*
 * Forwards log lines to one replaceable LogSink held in a volatile field, reports whether the
 * write happened, and never lets a sink failure escape.
 */
package app.ui;

public final class LogBridge {
    private static volatile LogSink sink;

    public static void setSink(LogSink sink) {
        LogBridge.sink = sink;
    }

    public static boolean logSafely(String channel, String text) {
        // Read once, so the null check and the call use the same sink even if setSink runs at the
        // same time.
        LogSink current = sink;
        if (current == null) {
            return false;
        }
        try {
            current.write(channel, text);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }
}
