package dorvabex.game.ui;

/**
 * Handler callbacks for a panel; showTab takes a tab index.
 */
public interface PanelControl {
    
    public void show();
    public void showTab(int tab);
    public void hide();
    public void refresh();
    public void close();
    
}
