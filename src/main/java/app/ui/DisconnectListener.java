/*
 * Callback notified when a connection has been lost or closed.
 */
package app.ui;

public interface DisconnectListener
{
    void onDisconnected();
}
