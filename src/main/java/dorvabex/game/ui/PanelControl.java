package dorvabex.game.ui;

/**
 * Handler callbacks of BrewDialog's buttons; shelfItemClicked takes the item's index in the shelf
 * arrays.
 */
public interface PanelControl {
    
    public void brewClicked();
    public void shelfItemClicked(int index);
    public void backClicked();
    public void shelfClosed();
    public void favouriteClicked();
    
}
