package app.ui;

import app.ui.util.ValueConsumer;

/** Item de menu com estado liga/desliga. `listener` recebe o novo estado. */
public class ToggleItem extends MenuAction {
    private boolean toggled;
    private final ValueConsumer<Boolean> listener;

    public ToggleItem(String label, boolean initial, ValueConsumer<Boolean> listener) {
        // onClick não usado — toggle() altera o estado diretamente e notifica o listener
        super(label, () -> {});
        this.toggled = initial;
        this.listener = listener;
    }

    public boolean isToggled() { return toggled; }

    public void toggle() {
        // The state flips before notifying, so the listener gets the new value. A null listener
        // makes toggle throw after the flip.
        toggled = !toggled;
        listener.accept(toggled);
    }
}
