package dorvabex.game.ui;

/**
 * Enum für Chat-Kanal-Typen
 */
public enum ChatChannel {
    /**
     * Only PRIVATE opens the chat input when selected; the other channels close it.
     */
    LOCAL, 
    PRIVATE, 
    GUILD, 
    GLOBAL
}
