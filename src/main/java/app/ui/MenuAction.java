/*
 * Pairs a label, which can be changed later, with a fixed Runnable; the getters return both as
 * held.
 */
package app.ui;

public class MenuAction {
    public final Runnable action;
    public String label;

    public MenuAction(String label, Runnable action) {
        this.label = label;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public Runnable getAction() {
        return action;
    }
}
