/*
 * Mutable play counters; reset makes bestTime Long.MAX_VALUE so any real time is smaller.
 */
package app.ui;

final class PlayState {
    boolean active;
    long bestTime;
    int moves;
    int lastIndex;
    boolean finished;

    void reset() {
        lastIndex = -1;
        moves = 0;
        bestTime = Long.MAX_VALUE;
        active = false;
        finished = false;
    }
}
