package app.ui;

public final class LogBridge {
    private static volatile LogSink sink;

    public static void setSink(LogSink sink) {
        LogBridge.sink = sink;
    }

    public static boolean logSafely(String message, String message2) {
        LogSink sink2 = sink;
        if (sink2 == null) {
            return false;
        }
        try {
            sink2.write(message, message2);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }
}
