/*
 * Destination for log text by channel, installed through LogBridge.setSink.
 */
package app.ui;

public interface LogSink {
    void write(String channel, String text);
}
