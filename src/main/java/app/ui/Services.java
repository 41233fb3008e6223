package app.ui;

/** Lazy, shared client services. */
public final class Services {
    private final Settings settings;
    private final GameApp game;
    private LoginClient remoteClient;
    private GameClient uploader;

    public Services(Settings settings, GameApp game) {
        this.settings = settings;
        this.game = game;
    }

    public synchronized LoginClient getLoginClient() {
        if (remoteClient == null) {
            remoteClient = new LoginClient(settings, game);
        }
        return remoteClient;
    }

    /**
     * The nested getLoginClient() call re-enters the same monitor, so the uploader always shares
     * the one LoginClient this instance holds.
     */
    public synchronized GameClient getGameClient() {
        if (uploader == null) {
            uploader = new GameClient(settings, game, getLoginClient());
        }
        return uploader;
    }
}
