package app.ui;

import java.util.Map;

/**
 * On run, passes the map data to the listener. Does nothing if the listener is not a UiListener.
 */
class MapCallbackTask implements Runnable {

    final GameClient owner;
    final Map data;

    MapCallbackTask(GameClient owner, Map data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        if (owner.gameListener instanceof UiListener) {
            ((UiListener) owner.gameListener).onMap(data);
        }
    }
}
