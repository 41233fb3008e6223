package app.ui;

/** Lazy, shared client services. */
public final class Services {
    private final Settings settings;
    private final GameApp game;
    private LoginClient loginClient;
    private GameClient gameClient;

    public Services(Settings settings, GameApp game) {
        this.settings = settings;
        this.game = game;
    }

    public synchronized LoginClient getLoginClient() {
        if (loginClient == null) {
            loginClient = new LoginClient(settings, game);
        }
        return loginClient;
    }

    /**
     * The nested getLoginClient() call re-enters the same monitor, so the GameClient always shares
     * the one LoginClient this instance holds.
     */
    public synchronized GameClient getGameClient() {
        if (gameClient == null) {
            gameClient = new GameClient(settings, game, getLoginClient());
        }
        return gameClient;
    }
}
