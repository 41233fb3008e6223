/*
 * Drives login and the first game connection end to end on the headless backend. A Peer thread
 * bound to a loopback address plays the login server: it reads length-prefixed frames, records
 * each opcode and answers by opcode, using send with the u16, i32 and str encoders. Game servers
 * are plain ServerSockets or TestPeers. LocalIn, installed in startGame and removed in stopGame,
 * sends local files to a temp folder, so downloaded packs land there and later logins in the same
 * run find them. Tests that go through screens set the host system property to LOGIN_HOST and
 * clear it in finally.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static app.ui.GameStartTest.field;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Logging in and the first view, driven through LoginClient and GameClient against small peers on loopback addresses. */
public class LoginFlowTest {

    /**
     * Shared by all tests; the temp folder is not emptied between them, so packs downloaded by one
     * test stay cached for the next.
     */
    static HeadlessApplication app;
    static Files realFiles;
    static File local;

    @BeforeClass
    public static void startGame() throws Exception {
        app = GameStartTest.start(new GameApp());
        local = java.nio.file.Files.createTempDirectory("local").toFile();
        // The real Files object is kept before replacing Gdx.files, so stopGame can put it back.
        realFiles = Gdx.files;
        Gdx.files = new LocalIn(realFiles, local);
    }

    @AfterClass
    public static void stopGame() throws Exception {
        Gdx.files = realFiles;
        GameStartTest.stop(app);
    }

    /**
     * Its length, 9, is both the size the peer lists and the content of the one file it sends.
     */
    static final byte[] PACK_FILE = "pack nine".getBytes(StandardCharsets.UTF_8);

    /** The login port is fixed (9090): the peers listen on a loopback address of their own. */
    static final String LOGIN_HOST = "127.0.0.90";

    /** A login peer: records the client's opcodes and answers 19 (or refuses it), 12, 13, 17 and 16 from what it receives. */
    static final class Peer implements AutoCloseable {
        final ServerSocket server;
        final List<Integer> opcodes = new ArrayList<>();
        final String refusal;
        /**
         * Overwritten by tests with their game server's port; it is what the 100 answer names.
         */
        int gamePort = 9191;
        /** The graphics pack listed (pack 4 goes in the folder its 40 names), and the dictionary's version (0: none listed). */
        int pack = 9, dictVersion;

        Peer(String refusal) throws IOException {
            this(refusal, 0);
        }

        /**
         * Port 0 takes any free port; 9090 is used where the client's fixed login port must be
         * hit. The daemon thread keeps a pending accept from holding the JVM open.
         */
        Peer(String refusal, int port) throws IOException {
            this.refusal = refusal;
            server = new ServerSocket(port, 5, InetAddress.getByName(LOGIN_HOST));
            Thread t = new Thread(this::serve, "login-peer");
            t.setDaemon(true);
            t.start();
        }

        /**
         * Only one connection is accepted; the loop ends when a read fails, for example at end of
         * stream once the client disconnects.
         */
        void serve() {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    // The length is a little-endian u16 that counts the opcode byte and the body,
                    // so bytes 01 00 03 form a one-byte frame with opcode 3.
                    int n = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] body = new byte[n];
                    in.readFully(body);
                    int op = body[0] & 0xFF;
                    // Locked because the test thread reads the list through opcodes() while this
                    // thread appends to it.
                    synchronized (opcodes) { opcodes.add(op); }
                    // A refusal answers 19 with 11, the value 3 and the text. Otherwise the 50
                    // answer lists the pack number, version 7 and size 9, plus a dictionary entry
                    // only when dictVersion is nonzero.
                    if (op == 19 && refusal != null) send(out, 11, u16(3), str(refusal));
                    else if (op == 19) send(out, 50, new byte[]{1, (byte) pack}, u16(7), i32(PACK_FILE.length), new byte[]{0},
                            dictVersion == 0 ? new byte[]{0} : new byte[]{1, (byte) dictVersion, 0, (byte) PACK_FILE.length, 0, 0, 0, 40}, new byte[]{0, 0, 0});
                    if (op == 12 || op == 13) {
                        // For 12 the pack byte the client asked for is echoed with version 7; for
                        // 13 the byte 3 and dictVersion are sent. Both are followed by one file
                        // (41), its content (42) and the end (43).
                        send(out, 40, new byte[]{op == 12 ? body[1] : 3}, u16(op == 12 ? 7 : dictVersion), i32(PACK_FILE.length), new byte[]{0}, str("files"));
                        send(out, 41, str("a.txt"));
                        send(out, 42, u16(PACK_FILE.length), PACK_FILE);
                        send(out, 43);
                    }
                    // 17 is answered with news id 5 and its text, which Events turns into "news 5
                    // News of the day".
                    if (op == 17) send(out, 20, u16(5), str("News of the day"), str(""));
                    // a server with one world, 1: a request for world 0 (none chosen yet) gets it too
                    if (op == 16) send(out, 100, new byte[]{0}, u16(1), str("127.0.0.1"), u16(gamePort));
                }
            } catch (IOException ignored) {
                // the client closed the connection
            }
        }

        List<Integer> opcodes() {
            // A copy taken under the lock, so callers can compare it while serve keeps appending.
            synchronized (opcodes) { return new ArrayList<>(opcodes); }
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket ends a pending accept with an IOException; a connection
            // already accepted stays open until the client closes it.
            server.close();
        }
    }

    /**
     * The frame body is the opcode followed by the parts, prefixed by its u16 size: send(out, 43)
     * writes 01 00 2B.
     */
    static void send(OutputStream out, int op, byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(op);
        for (byte[] p : parts) b.write(p);
        out.write(u16(b.size()));
        out.write(b.toByteArray());
        out.flush();
    }

    /**
     * Low byte first; values above 65535 keep only their low 16 bits.
     */
    static byte[] u16(int v) { return new byte[]{(byte) v, (byte) (v >> 8)}; }

    static byte[] i32(int v) { return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)}; }

    /**
     * A one-byte length, then UTF-8 bytes: "a.txt" becomes 05 then five bytes. Lengths above 255
     * wrap.
     */
    static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        byte[] r = new byte[b.length + 1];
        r[0] = (byte) b.length;
        System.arraycopy(b, 0, r, 1, b.length);
        return r;
    }

    /** Records what LoginClient reports to the login screen. */
    static final class Events implements SceneCallback {
        /**
         * Only errors and news are queued; progress and text reports are dropped.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        public void onProgress(float value) { }
        public void onError(int id, String text) { events.add("error " + id + " " + text); }
        public void onText(String text) { }
        public void onNews(int id, String text) { events.add("news " + id + " " + text); }

        String next() throws InterruptedException {
            // Waits up to 20 seconds and returns "nothing", so a missing event shows up as a
            // readable mismatch in assertEquals.
            String e = events.poll(20, TimeUnit.SECONDS);
            return e == null ? "nothing" : e;
        }
    }

    /** Logs in as the password screen does: connect, 3 and 19; returns the client. */
    static LoginClient logIn(Settings settings, Peer peer, Events events) throws IOException {
        LoginClient client = new LoginClient(settings, null);
        client.setStatusListener(events);
        client.connect(LOGIN_HOST, peer.server.getLocalPort(), 5000);
        client.sendLogin(settings.getProtocolVersion(), settings.getLanguage(), settings.getClientName(), settings.getDebugFlag());
        client.confirmGameConnection(settings.getTileSize(), 1);
        return client;
    }

    /** A saved character's password (empty stays), the login, the missing pack, the news and its OK, the game server. */
    @Test
    public void savedCharacterLogsInDownloadsTheMissingPackReachesTheGameServerAndTheNextLoginUsesTheCache() throws Exception {
        GameApp game = (GameApp) app.getApplicationListener();
        // The property points the screens' login at LOGIN_HOST, where the peer listens on the
        // fixed port 9090.
        System.setProperty("dorvabex.host", LOGIN_HOST);
        try (Peer peer = new Peer(null, 9090); ServerSocket gameServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            peer.gamePort = gameServer.getLocalPort();
            // A 20-second timeout makes accept fail instead of hanging if the client never reaches
            // the game server.
            gameServer.setSoTimeout(20000);
            // Wired as MainMenu wires the shared clients, but made now: LoginClient takes its pack folder when made.
            LoginClient client = new LoginClient(game.settings, game);
            GameClient session = new GameClient(game.settings, game, client);
            client.setGameClient(session);
            GameStartTest.onGdx(() -> {
                // The saved character has an empty password, so the first submit leaves the form
                // in place, as assertSame checks; the second, with "secret1", logs in.
                game.settings.addCharacter(new CharacterEntry("1.6", "Keeper", "", 1, 3, "", "1", "0", "never"));
                PasswordScreen form = new PasswordScreen(game, "Keeper", 1, session, client);
                game.setScreen(form);
                form.submitPassword();
                assertSame(form, game.getScreen());
                form.passwordField.setText("secret1");
                form.submitPassword();
                return null;
            });
            LoginScreen login = (LoginScreen) game.getScreen();
            // Polls until the login screen's detailLabel, read through the field helper, shows the
            // news text.
            GameStartTest.await(() -> "News of the day".equals(((Label) field(login, "detailLabel")).getText().toString()));
            // Confirming the news is what sends 16 and leads the client on to the game server
            // named in the 100 answer.
            GameStartTest.onGdx(() -> { login.confirm(); return null; });
            try (Socket s = gameServer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The frame length is read and ignored; only the opcode that follows, 3, is
                // checked.
                in.readUnsignedShort();
                assertEquals(3, in.readUnsignedByte());
            }
            // 12 appears because pack 9 was not yet on disk; 16 follows the confirm.
            assertEquals(Arrays.asList(3, 19, 12, 18, 17, 16), peer.opcodes());
        } finally {
            System.clearProperty("dorvabex.host");
        }
        // The download leaves the file under pack9, a .complete marker beside it, and no pack9.tmp
        // folder.
        File pack = new File(local, "DORVABEX/pack9");
        assertArrayEquals(PACK_FILE, java.nio.file.Files.readAllBytes(new File(pack, "a.txt").toPath()));
        assertTrue(new File(pack, ".complete").exists());
        assertFalse(new File(local, "DORVABEX/pack9.tmp").exists());

        // A second start finds pack 9 on disk at the listed version and size and asks for nothing.
        Events events = new Events();
        try (Peer peer = new Peer(null)) {
            LoginClient client = logIn(new Settings(), peer, events);
            assertEquals("news 5 News of the day", events.next());
            client.disconnect();
            // This run has no 12 because pack 9 is cached, and no 16 because the news is never
            // confirmed.
            assertEquals(Arrays.asList(3, 19, 18, 17), peer.opcodes());
        }
    }

    /** Pack 4 (in the folder its 40 names) is used from the cache once whole; a new dictionary version of the same size is fetched. */
    @Test
    public void aWholePack4IsUsedFromTheCacheAndANewDictionaryVersionIsFetched() throws Exception {
        // Run one fetches pack 4 (12) and the dictionary (13), run two takes both from the cache,
        // and run three fetches only the dictionary because its version changed from 1 to 2.
        List<List<Integer>> expected = List.of(List.of(3, 19, 12, 13, 18, 17), List.of(3, 19, 18, 17), List.of(3, 19, 13, 18, 17));
        for (int i = 0; i < 3; i++) {
            Events events = new Events();
            try (Peer peer = new Peer(null)) {
                peer.pack = 4;
                // Runs 0 and 1 list dictionary version 1, run 2 lists version 2 at the same size.
                peer.dictVersion = i < 2 ? 1 : 2;
                LoginClient client = logIn(new Settings(), peer, events);
                assertEquals("news 5 News of the day", events.next());
                client.disconnect();
                assertEquals(expected.get(i), peer.opcodes());
            }
        }
    }

    /** The form's checks, the saved entry, the login to the fixed port 9090, a refusal shown until Cancel. */
    @Test
    public void addedCharacterIsSavedAndLogsInAndARefusalShowsUntilCancel() throws Exception {
        GameApp game = (GameApp) app.getApplicationListener();
        System.setProperty("dorvabex.host", LOGIN_HOST);
        try (Peer peer = new Peer("Closed for the night", 9090)) {
            GameStartTest.onGdx(() -> {
                CreateCharacterScreen form = new CreateCharacterScreen(game, game.getContext().getGameClient(), game.getContext().getLoginClient());
                game.setScreen(form);
                // The name "al" is rejected and the form stays; "walker" is accepted and saved as
                // "Walker".
                form.nameField.setText("al");
                form.passwordField.setText("secret1");
                form.submit();
                assertSame(form, game.getScreen());
                form.nameField.setText("walker");
                form.submit();
                return null;
            });
            assertTrue(SettingsTest.savedXml().contains("name=\"Walker\""));
            LoginScreen login = (LoginScreen) game.getScreen();
            // Polls until the refusal text from the 11 answer appears in messageLabel.
            GameStartTest.await(() -> "Closed for the night".equals(((Label) field(login, "messageLabel")).getText().toString()));
            assertEquals(3, (int) peer.opcodes().get(0));
            // Cancel is fired as a ChangeEvent, as a button press would be, and leads back to
            // MainMenu.
            GameStartTest.onGdx(() -> ((Actor) field(login, "cancelButton")).fire(new ChangeListener.ChangeEvent()));
            GameStartTest.await(() -> game.getScreen() instanceof MainMenu);
        } finally {
            System.clearProperty("dorvabex.host");
        }
    }

    static String string(java.nio.ByteBuffer b) {
        // The length byte is masked, so 200 reads as 200 rather than as a negative size.
        byte[] t = new byte[b.get() & 0xFF];
        b.get(t);
        return new String(t, StandardCharsets.UTF_8);
    }

    /** The server's 209 turns on one stream each way, keyed from the handshake (208); the 210 ack is the first frame it hides. */
    @Test
    public void after209TheGameTrafficRunsThroughItsOwnStreamEachWay() throws Exception {
        Settings settings = new Settings();
        try (TestPeer peer = new TestPeer()) {
            GameClient client = new GameClient(settings, (GameApp) app.getApplicationListener(), null);
            client.connect("127.0.0.1", peer.port());
            // The 208 handshake holds the opcode and then four strings: ts, salt, one skipped, and
            // did.
            java.nio.ByteBuffer hs = java.nio.ByteBuffer.wrap(peer.next(208, 10));
            hs.get();
            String ts = string(hs), salt = string(hs);
            string(hs);
            String did = string(hs);
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The key is the SHA-256 of a fixed prefix, the number 36, did, ts and salt joined by
            // '|'. Each direction's nonce is the first 12 bytes of the SHA-256 of "c2s|" or "s2c|"
            // and the salt.
            byte[] key = sha.digest(("TRAFFIC_KEY_PLACEHOLDER|36|" + did + "|" + ts + "|" + salt).getBytes(StandardCharsets.UTF_8));
            ChaChaCipher fromClient = new ChaChaCipher(key, Arrays.copyOf(sha.digest(("c2s|" + salt).getBytes(StandardCharsets.UTF_8)), 12));
            ChaChaCipher toClient = new ChaChaCipher(key, Arrays.copyOf(sha.digest(("s2c|" + salt).getBytes(StandardCharsets.UTF_8)), 12));
            // The client's 13 still arrives in the clear, before the peer sends 209.
            assertNotNull(peer.next(13, 10));

            peer.send(209);
            // The 210 ack is the first frame sent under the stream, so decrypting it from the
            // stream's start must give exactly 210.
            byte[] ack = peer.frames.poll(10, TimeUnit.SECONDS);
            fromClient.xorStream(ack, 0, ack.length);
            assertArrayEquals(new byte[]{(byte) 210}, ack);
            // A position (105) goes in hidden; the client's confirmation (31) comes back on the running stream.
            byte[] position = {105, 5, 4, 7, 4, 7};
            toClient.xorStream(position, 0, position.length);
            peer.frame(position);
            byte[] confirm = peer.frames.poll(10, TimeUnit.SECONDS);
            // fromClient goes on from where the ack left off, so the client's frames must be
            // decrypted in the order they were sent.
            fromClient.xorStream(confirm, 0, confirm.length);
            assertArrayEquals(new byte[]{31}, confirm);
            assertEquals(0x405, settings.getZoneX());
            client.close();
        }
    }

    /** A vocation picked and OK on VocationScreen, the form, a taken name, a proposal picked on NameProposalScreen, a request that fails. */
    @Test
    public void newCharacterPicksAVocationAndTakesAProposalForATakenName() throws Exception {
        GameApp gameApp = (GameApp) app.getApplicationListener();
        Settings settings = gameApp.getSettings();
        System.setProperty("dorvabex.host", LOGIN_HOST);
        try (Peer peer = new Peer(null, 9090); TestPeer gameServer = new TestPeer()) {
            peer.gamePort = gameServer.port();
            LoginClient client = new LoginClient(settings, null);
            GameClient game = new GameClient(settings, gameApp, client);
            client.setGameClient(game);
            GameStartTest.onGdx(() -> {
                VocationScreen vocations = new VocationScreen(gameApp, game, client);
                gameApp.setScreen(vocations);
                // The fourth vocation button, then OK found by its listener class; this leaves
                // class 2 and gender 2 in the settings.
                vocations.vocationButtons.get(3).fire(new ChangeListener.ChangeEvent());
                return GameStartTest.withListener(vocations.getStage().getRoot(), OkListener.class).fire(new ChangeListener.ChangeEvent());
            });
            // The server named its world (100): the first press of the form goes to it.
            GameStartTest.await(() -> gameApp.getScreen() instanceof NewGameScreen && settings.getGamePort() == peer.gamePort);
            assertEquals(2, settings.getClassId());
            assertEquals(2, settings.getGender());
            NewGameScreen form = (NewGameScreen) gameApp.getScreen();
            GameStartTest.onGdx(() -> {
                form.nameInput.setText("newbie");
                form.passwordInput.setText("secret1");
                form.passwordConfirmInput.setText("secret1");
                // Submitting reaches the game server with a 3 frame after only 3 and 16 on the
                // login peer; the world from the 100 answer (1) and the capitalised name are
                // stored.
                form.submitAccount();
                return null;
            });
            assertNotNull(gameServer.next(3, 10));
            assertEquals(Arrays.asList(3, 16), peer.opcodes());
            assertEquals(1, settings.getWorldNr());
            assertEquals("Newbie", settings.getName());

            // The name is taken: the server's 12 proposes others, and picking one fills the form.
            gameServer.send(new TestPeer.Packet(12).u8(2).str("Newby").str("Newbo"));
            GameStartTest.await(() -> gameApp.getScreen() instanceof NameProposalScreen);
            GameStartTest.onGdx(() -> GameStartTest.withListener(((NameProposalScreen) gameApp.getScreen()).getStage().getRoot(),
                    LandscapeProposalListener.class).fire(new ChangeListener.ChangeEvent()));
            GameStartTest.await(() -> gameApp.getScreen() == form);
            assertEquals("Newby", form.nameInput.getText());
            // With the login client disconnected and world 2 chosen, submitting shows the
            // connection-failed popup on the form.
            client.disconnect();

            // A request for another world that can't go out says so on the form.
            settings.setWorldNr(2);
            GameStartTest.onGdx(() -> { form.submitAccount(); return null; });
            GameStartTest.await(() -> {
                List<String> words = new ArrayList<>();
                if (PopupMessage.currentPopup != null) GameStartTest.texts(PopupMessage.currentPopup, words);
                return String.join("", words).equals(Assets.translate(settings.getLanguage(), "id_connection_to_login_server_failed"));
            });
            // The settings belong to the shared app, so the world number is put back to 1.
            settings.setWorldNr(1);
        } finally {
            System.clearProperty("dorvabex.host");
        }
    }

    /** Local files go to a temp folder, so the test's DORVABEX stays out of the working folder. */
    static final class LocalIn implements Files {
        final Files files;
        final File root;

        LocalIn(Files files, File root) { this.files = files; this.root = root; }

        /**
         * Only Local handles are redirected; every other file type goes to the real Files.
         */
        public FileHandle getFileHandle(String path, FileType type) {
            return type == FileType.Local ? local(path) : files.getFileHandle(path, type);
        }
        public FileHandle classpath(String path) { return files.classpath(path); }
        public FileHandle internal(String path) { return files.internal(path); }
        public FileHandle external(String path) { return files.external(path); }
        public FileHandle absolute(String path) { return files.absolute(path); }
        /**
         * Local paths become absolute paths under the temp root.
         */
        public FileHandle local(String path) { return files.absolute(new File(root, path).getPath()); }
        public String getExternalStoragePath() { return files.getExternalStoragePath(); }
        public boolean isExternalStorageAvailable() { return files.isExternalStorageAvailable(); }
        /**
         * Ends with a slash, as callers that join names onto it expect.
         */
        public String getLocalStoragePath() { return root.getPath() + "/"; }
        public boolean isLocalStorageAvailable() { return true; }
    }
}
