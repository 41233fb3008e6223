/*
 * Runs the client side of a game-server connection: it opens a TCP socket, logs in, and then reads
 * and sends length-prefixed frames for the rest of the session. A reader thread splits the stream
 * into frames. It starts decryption when the server sends opcode 209. dispatchPacket decodes the
 * opcodes in each frame and forwards the values to the listener interfaces or to the current
 * screen; UI work goes through Gdx.app.postRunnable onto the render thread. The reader thread
 * keeps shared state: the tile map, the menu being assembled, the dialog selection, chunk buffers,
 * and the wait, dead and awaitingUpdate flags. Every outgoing packet goes through the synchronized
 * sendFrame. The usual order is connect, sendLogin, handshake, character create or login, server
 * 209, then packet 13, which enters the game.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dorvabex.game.menu.ButtonIcon;
import dorvabex.game.menu.DialogBuilder;
import dorvabex.game.menu.DialogModel;
import dorvabex.game.menu.GameMenuOverlay;
import dorvabex.game.ui.GameHud;

import app.ui.util.ValueConsumer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The constructor and connect publish the live client in the static instance field; close and
 * disconnect clear it only while it still points at this object.
 */
public class GameClient {
    /**
     * Shared settings object that holds the current zone position, the view size and the
     * wide-format switch; the reader thread both reads and updates the zone.
     */
    private final Settings config;
    private final GameApp game;
    private LoginClient loginClient;
    private SlotUpdateListener itemListener;

    private Socket socket;
    private Socket spareSocket;
    /**
     * input and output are only aliases of rawInput and rawOutput, set together in connect;
     * sendFrame writes through output, while the reader thread reads rawInput directly.
     */
    private DataInputStream input;
    private DataOutputStream output;
    /**
     * Traffic cipher state. It is null from connect until sendHandshake creates it. It is volatile
     * because the connection thread creates it while the reader thread reads it for every frame.
     */
    private volatile TrafficSession crypt;

    private DataInputStream rawInput;
    private DataOutputStream rawOutput;

    private PackListener mapListener;
    GameListener gameListener;
    private SceneCallback loadingListener;
    private UiListener uiListener;
    private DisconnectListener disconnectListener;
    /**
     * Re-entry guard for close. The reader thread also checks it so that an intentional shutdown
     * neither prints the socket exception nor calls close a second time.
     */
    private volatile boolean closing = false;
    /**
     * System.nanoTime of the last position packet 105; the packet 176 handler compares it with its
     * own request time to spot a confirmation that arrived after a move.
     */
    private volatile long lastMoveTime = 0;
    /**
     * Set by sendReady and markRefreshPending, and cleared by the next packet 176 handled on the
     * render thread, which then confirms the position unconditionally.
     */
    private volatile boolean awaitingUpdate = false;
    /**
     * waiting and waitStartNanos are set when the server sends error message 11. A disconnect
     * within the next two seconds then does not call the disconnect listener.
     */
    private volatile long waitStartNanos = -1;
    private volatile boolean waiting = false;
    /**
     * True after a menu titled "Death" arrives, and reset only by connect; it switches menus to
     * full scale and makes closing a menu send footer choice 1.
     */
    private volatile boolean dead = false;
    /**
     * Round trip in milliseconds from the last sendStep to the first step packet 101 to 104 after
     * it; actionStartMillis is 0 while no step is pending.
     */
    private int latency = 0;
    private long actionStartMillis = 0;

    private Thread readerThread;
    /**
     * Adaptive symbol table. Each lookup swaps the found entry with the one before it, so every
     * decode must consume symbols in exact stream order or later tiles will decode to the wrong
     * ids.
     */
    private ShortTable dictionary;
    /**
     * Known tile stacks keyed by absolute cell position. Packet 100 replaces all of them, packets
     * 101 to 104 shift one edge, and close empties the map.
     */
    private final Map<CellPosition, TileSlots> tiles = new HashMap<>();
    private static volatile GameClient instance;
    /**
     * Last NPC word selection. Packet 174 replaces it, packet 172 reuses it and swaps only its
     * selected list, and closeDialog clears it on the render thread.
     */
    private WordSelection pendingDialog = null;
    /**
     * The NPC dialog popup currently on screen; only code posted to the render thread reads or
     * writes it.
     */
    private DialogPopup activeDialog = null;

    /**
     * Returns true when any option has a level in the digit range and is enabled; a null menu or
     * option list gives false.
     */
    private static boolean hasAnsweredChoice(ServerMenu menu) {
        if (menu == null || menu.options == null) return false;

        for (Slot opt : menu.options) {
            if (opt.level != 45
                    && isDigitOpcode(opt.level)
                    && opt.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * With supportedResponse set, any enabled digit-level option counts as the answer. Otherwise
     * an enabled digit-level option must carry responseKey as its index. For example, options
     * {index 7, level 0x31, enabled} with key 7 give true, and key 8 gives false.
     */
    private static boolean hasAnsweredOption(ServerMenu menu, int responseKey, boolean supportedResponse) {
        if (menu == null || menu.options == null) return false;

        if (supportedResponse) {
            return hasAnsweredChoice(menu);
        }

        for (Slot opt : menu.options) {
            if (opt.level != 45
                    && isDigitOpcode(opt.level)
                    && opt.enabled
                    && opt.index == responseKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when at least one digit-level option is disabled; showMenu then removes the
     * click callback from every event row.
     */
    private static boolean hasNonAnsweredOption(ServerMenu menu) {
        if (menu == null || menu.options == null) return false;

        for (Slot opt : menu.options) {
            if (opt.level != 45 && isDigitOpcode(opt.level) && !opt.enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null after close or disconnect has cleared the field, so callers must check for
     * null.
     */
    public static GameClient getInstance() {
        return instance;
    }

    public GameClient(Settings config, GameApp game, LoginClient loginClient) {
        // Publishing before the fields are assigned means another thread could see an instance
        // whose config is still null.
        instance = this;
        this.config = config;
        this.game = game;
        this.loginClient = loginClient;
    }

    /**
     * Reads frames until the stream ends. Each frame is a two-byte length, with the low byte
     * first, followed by that many payload bytes. The frame is then handed to handleFrame on this
     * same thread.
     */
    private void startReaderThread() {
        readerThread = new Thread(() -> {
            try {
                while (true) {
                    int lo;
                    try {
                        // Only an end of stream or a socket error on the first length byte ends
                        // the loop quietly. The same failure later in a frame reaches the outer
                        // IOException handler.
                        lo = rawInput.readUnsignedByte();
                    } catch (EOFException | SocketException e) {
                        break;
                    }
                    int hi = rawInput.readUnsignedByte();
                    // The low byte comes first on the wire. For example, lo 0x05 and hi 0x01 give
                    // 0x0105, a payload of 261 bytes; the largest frame is 65535 bytes.
                    int len = (hi << 8) | lo;
                    // Both bytes are unsigned, so len is never negative; a zero-length frame
                    // carries no opcode and is skipped.
                    if (len <= 0) continue;

                    byte[] payload = new byte[len];
                    rawInput.readFully(payload);

                    // crypt is read once into a local so the whole frame sees one session even if
                    // connect replaces the field meanwhile.
                    TrafficSession traffic = crypt;
                    if (traffic != null && !traffic.isRxEnabled()) {
                        // 209 starts encryption: enable sending, acknowledge with 210, then enable receiving
                        if (len >= 1 && (payload[0] & 0xFF) == 209) {
                            // Sending is switched on before the 210 acknowledgement is built, so
                            // sendFrame already passes that acknowledgement through the cipher.
                            traffic.enableTx();
                            try {
                                PacketWriter ack = new PacketWriter();
                                ack.writeByte(210);
                                sendFrame(ack.toByteArray());
                            } catch (IOException ignored) {}
                            // Receiving is switched on only after the acknowledgement is sent, so
                            // the next incoming frame is the first one that onReceive decodes.
                            traffic.enableRx();
                            // The 209 frame itself is consumed here and never reaches
                            // dispatchPacket or the logger.
                            continue;
                        }
                    } else if (traffic != null) {
                        // Runs on the payload before it is copied into frameCopy, so the
                        // dispatcher sees the bytes as onReceive leaves them.
                        traffic.onReceive(payload, 0, len);
                    }

                    // The two length bytes are put back in front because dispatchPacket skips a
                    // leading short and handleFrame reports the first opcode at index 2.
                    byte[] frameCopy = new byte[len + 2];
                    frameCopy[0] = (byte) lo;
                    frameCopy[1] = (byte) hi;
                    System.arraycopy(payload, 0, frameCopy, 2, len);
                    logPacket("S->C", frameCopy);
                    handleFrame(frameCopy);
                }
            } catch (IOException e) {
                // During an intentional close the exception is expected, so it is not printed and
                // close is not called again from here.
                if (!closing) e.printStackTrace();
            } finally {
                if (!closing) {
                    close();
                }
            }
        }, "GameResponseListener");
        // As a daemon, the reader thread does not keep the JVM alive after the application exits.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * A RuntimeException while decoding drops the rest of this frame only. The length prefix
     * already fixed where the next frame starts, so later frames stay aligned.
     */
    private void handleFrame(byte[] frameCopy) {
        try {
            this.dispatchPacket(frameCopy);
        } catch (RuntimeException e) {
            int len = frameCopy.length;
            // Index 2 is the first opcode after the rebuilt length bytes; -1 would mean a frame
            // with no payload at all.
            int firstOp = (len > 2) ? (frameCopy[2] & 0xFF) : -1;
            StringBuilder head = new StringBuilder();
            // At most the first 32 bytes, including the length prefix, are written as
            // space-separated hex pairs.
            for (int i = 0; i < Math.min(len, 32); i++) {
                head.append(String.format("%02X ", frameCopy[i] & 0xFF));
            }
            String summary = "len=" + len + " firstOpcode=" + firstOp
                    + " cause=" + e + " head=[" + head.toString().trim() + "]";
            Gdx.app.error("PKTDESYNC", "Dropped a malformed frame: " + summary, e);

            try {
                File dir = new File("crashes");
                if (!dir.exists()) dir.mkdirs();
                try (PrintWriter w =
                             new PrintWriter(new FileWriter(new File(dir, "desync.log"), true))) {
                    w.println(new Date() + "  " + summary);
                    File capSpec = new File(dir, "desync-frame.hex");
                    // The full hex dump is written only while the dump file does not exist, so
                    // only the first malformed frame is kept until that file is removed.
                    if (!capSpec.exists()) {
                        try (PrintWriter hexDump = new PrintWriter(capSpec)) {
                            for (int i = 0; i < frameCopy.length; i++) {
                                hexDump.print(String.format("%02X", frameCopy[i] & 0xFF));
                                // (i & 31) == 31 holds for i = 31, 63, 95 and so on, which gives
                                // 32 bytes per line.
                                if ((i & 31) == 31) hexDump.println();
                                else hexDump.print(' ');
                            }
                        }
                    }
                    for (StackTraceElement ste : e.getStackTrace()) {
                        w.println("    at " + ste);
                        // The trace stops after the first frame whose class name contains
                        // GameClient, which keeps library frames and the reader-thread frames
                        // below it out of the log.
                        if (ste.getClassName().contains("GameClient")) break;
                    }
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A frame can hold several packets back to back. Each case must read exactly its packet's
     * fields, or the next opcode is taken from the wrong byte. An unknown opcode falls to default
     * and reads nothing, so the bytes after it are treated as further opcodes.
     */
    private void dispatchPacket(byte[] frameCopy) {
        PacketReader reader = new PacketReader(frameCopy, 0);
        // Skips the two length bytes that the reader thread put back in front of the payload.
        reader.readShort();
        while (reader.remaining() > 0) {
            reader.beginPacket();
            int opcode = reader.readByte() & 0xFF;
            switch (opcode) {
                case 1: {
                    // The value is stored in config before the UI listener sees it, so anything
                    // that reads config from the listener gets the new timeout.
                    int timeoutSeconds = reader.readShort();
                    config.setConnectTimeout(timeoutSeconds);
                    if (uiListener != null) {
                        uiListener.onConnectTimeout(timeoutSeconds);
                    }
                    break;
                }
                case 11: {
                    reader.readShort();
                    final String message = reader.readString();
                    // Recording the error time makes close skip the disconnect listener if the
                    // server drops the connection within two seconds of this message.
                    markWaiting();
                    Gdx.app.postRunnable(() -> {
                        Screen screen = game.getScreen();
                        // A screen that exposes a stage gets a popup, and the loading listener is
                        // not told; only without such a screen does the loading listener receive
                        // error code 1.
                        if (screen instanceof StageProvider) {
                            Stage stage = ((StageProvider) screen).getStage();
                            PopupMessage.showPopup(stage, message);
                            return;
                        }
                        SceneCallback listener = loadingListener;
                        if (listener != null) {
                            listener.onError(1, message);
                        }
                    });
                    break;
                }
                case 12: {
                    int nameCount = reader.readByte() & 0xFF;
                    // An empty list in creation mode goes straight to the character screen and
                    // stores no proposed names.
                    if (nameCount == 0 && config.isCreationMode()) {
                        Gdx.app.postRunnable(this::showCharacterScreen);
                        break;
                    }
                    final List<String> proposals = new ArrayList<>(nameCount);
                    for (int i = 0; i < nameCount; i++) {
                        String name = reader.readString();
                        proposals.add(name);
                    }
                    // The proposed names are stored through setBlockedRegions even when the
                    // current screen is not a NewGameScreen and nothing is shown.
                    config.setBlockedRegions(proposals);
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        // The proposal screen needs the NewGameScreen it replaces, so the names
                        // are shown only while that screen is current.
                        if (screen instanceof NewGameScreen) {
                            this.game.setScreen(new NameProposalScreen(this.game, (NewGameScreen) screen, proposals));
                        }
                    });
                    break;
                }
                case 13: {
                    try {
                        // The leading symbol run is decoded the same way as a tile stack, up to a
                        // zero token, so the dictionary order advances exactly as the server
                        // expects.
                        ShortTable dict = getDictionary();
                        short[] tree = dict.getValues();
                        BitReader bits = new BitReader(reader);
                        List<Integer> tokens = new ArrayList<>();
                        while (true) {
                            int prefixIndex = decodeSymbol(bits, tree);
                            short token = dict.getOffset(prefixIndex);
                            dict.swapWithPrevious(prefixIndex);
                            if (token == 0x00) {
                                break;
                            }
                            tokens.add((int) token);
                        }
                        bits.resetBits();
                        // The sprite count and the ids after it are byte-level fields, read once
                        // the bit reader has been reset after the symbol run.
                        int spriteCount = reader.readByte() & 0xFF;
                        List<Integer> spriteIds = new ArrayList<>();
                        for (int i = 0; i < spriteCount; i++) {
                            int spriteId = reader.readShort() & 0xFFFF;
                            spriteIds.add(spriteId);
                        }
                        int segCount = reader.readByte() & 0xFF;
                        List<SpriteSheetData> segments = new ArrayList<>();
                        for (int i = 0; i < segCount; i++) {
                            // Each segment carries an id byte and a flags short; the five
                            // three-byte slot arrays are created empty and are not filled from the
                            // packet.
                            int spriteId = reader.readByte();
                            int flags = reader.readShort();
                            byte[] slots1 = new byte[3];
                            byte[] slots2 = new byte[3];
                            byte[] slots3 = new byte[3];
                            byte[] slots4 = new byte[3];
                            byte[] slots5 = new byte[3];
                            int clientType = 0;
                            int color = 0;
                            int width = 0;
                            int height = 0;
                            // For flags that isSupportedCode rejects, four shorts and five packed
                            // ints follow, and all of them must be consumed to keep the reader
                            // aligned.
                            if (!UiHelper.isSupportedCode(flags)) {
                                clientType = reader.readShort();
                                color = reader.readShort();
                                width = reader.readShort();
                                height = reader.readShort();
                                reader.readPackedInt();
                                reader.readPackedInt();
                                reader.readPackedInt();
                                reader.readPackedInt();
                                reader.readPackedInt();
                            }
                            segments.add(new SpriteSheetData(spriteId, flags, clientType, color, width, height, slots1, slots2, slots3, slots4, slots5));
                        }
                        // The packet may end with one optional byte; it is read only when bytes
                        // remain in the frame.
                        if (reader.remaining() > 0) {
                            reader.readByte();
                        }
                        // Reached only when the whole packet decoded without an exception; it
                        // switches to the game screen and sends packet 14.
                        enterGame();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 20: {
                    try {
                        // Each keep-alive from the server is answered at once with packet 30 from
                        // the reader thread.
                        sendKeepAliveReply();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 26: {
                    int flagsValue = reader.readInt();
                    // The whole 32-bit status mask is logged in hex before it is forwarded.
                    Gdx.app.log("WIDESTATUS", "mask=0x" + Integer.toHexString(flagsValue));
                    if (uiListener != null) {
                        uiListener.onStatusIcons(flagsValue);
                    }
                    break;
                }
                case 27: {
                    int count = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onCount(count);
                    }
                    break;
                }
                case 28: {
                    int left = reader.readInt();
                    int right = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onKeyPair(left, right);
                    }
                    break;
                }
                case 29: {
                    int first = reader.readInt();
                    int second = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onCountPair(first, second);
                    }
                    break;
                }
                case 30: {
                    // Any non-zero byte means locked.
                    boolean locked = reader.readByte() != 0;
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).setMoveLocked(locked);
                        }
                    });
                    break;
                }
                case 31: {
                    int smogDensity = reader.readByte();
                    int smogStyle = reader.readByte();
                    // The smog values are printed to standard output and then applied to the game
                    // screen on the render thread.
                    System.out.println("[SMOGDBG] smog density=" + smogDensity + " style=" + smogStyle);
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).setTheme(smogDensity, smogStyle);
                        }
                    });
                    break;
                }
                case 32: {
                    int weather = reader.readByte();
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).setWeather(weather);
                        }
                    });
                    break;
                }
                case 33: {
                    int index = reader.readByte();
                    int option = reader.readByte();
                    if (uiListener != null) {
                        uiListener.onLevelPair(index, option);
                    }
                    break;
                }
                case 34: {
                    int recencyHint = reader.readByte();
                    int eventMask = reader.readInt();
                    if (gameListener != null) {
                        gameListener.onStat(recencyHint, eventMask);
                    }
                    break;
                }
                case 40: {
                    // Packet 40 is only skipped. After two shorts and a byte, run bytes follow
                    // until they cover at least 1024 cells.
                    reader.readShort();
                    reader.readShort();
                    reader.readByte();
                    int cellsSkipped = 0;
                    while (cellsSkipped < 1024) {
                        int bv = reader.readByte();
                        int low = bv >> 4;
                        // Each run byte covers one cell plus its value shifted right by four; for
                        // example, 0x30 covers 1 + 3 = 4 cells.
                        cellsSkipped += 1 + low;
                    }
                    break;
                }
                case 41: {
                    reader.readShort();
                    reader.readShort();
                    reader.readByte();
                    break;
                }
                case 51: {
                    reader.readShort();
                    reader.readByte();
                    break;
                }
                case 52: {
                    int repeatValue = reader.readInt();
                    reader.readByte();
                    if (uiListener != null) {
                        uiListener.onRepeat(repeatValue);
                    }
                    break;
                }
                case 60: {
                    reader.readString();
                    reader.readString();
                    reader.readString();
                    break;
                }
                case 65: {
                    reader.readString();
                    break;
                }
                case 66: {
                    reader.readString();
                    reader.readString();
                    reader.readByte();
                    break;
                }
                case 67:
                case 68: {
                    reader.readOptionalString();
                    // The first optional string is read and dropped; only the second one is
                    // treated as a link.
                    String url = reader.readOptionalString();
                    if (url != null) {
                        // A null result from normalizeUrl counts as rejected: the link is logged
                        // and not opened.
                        final String safeUrl = UiHelper.normalizeUrl(url);
                        if (safeUrl != null) {
                            Gdx.app.postRunnable(() -> {
                                try {
                                    // Opening the link runs on the render thread, and any failure
                                    // there is logged instead of reaching the reader thread.
                                    Gdx.net.openURI(safeUrl);
                                } catch (Throwable t) {
                                    Gdx.app.error("ServerClient", "Failed to open URL: " + safeUrl, t);
                                }
                            });
                            break;
                        }
                        Gdx.app.error("ServerClient", "Invalid/blocked URL from server: " + url);
                        break;
                    }
                    break;
                }
                case 69: {
                    boolean flag = reader.readByte() != 0;
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).setBloodMoon(flag);
                        }
                        // The event stream plays even when no game screen is current.
                        AudioManager.playEventStream(flag ? "bloodmoon_start" : "bloodmoon_end");
                    });
                    break;
                }
                case 70: {
                    // Starts a new menu, which packets 71 to 74 fill in; any half-built earlier
                    // menu is discarded.
                    pendingMenu = new ServerMenu();
                    int menuId = reader.readShort() & 0xFFFF;
                    pendingMenu.menuId = menuId;
                    // The second short and the first string of the header are read and dropped.
                    reader.readShort();
                    reader.readString();
                    pendingMenu.title = reader.readString();
                    // The byte after the title is read and dropped.
                    reader.readByte();
                    // A menu titled "Death" marks the player dead until the next connect. This
                    // changes the menu scale and makes the menu answer itself when shown.
                    if ("Death".equals(pendingMenu.title)) dead = true;
                    // Any open depot panel is hidden as soon as a new menu begins, before the menu
                    // is shown.
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            GameScreen gameScreen = (GameScreen) screen;
                            GameHud hud = gameScreen.getHud();
                            if (hud != null && hud.isDepotVisible()) {
                                hud.hideDepot();
                            }
                        }
                    });
                    break;
                }
                case 71: {
                    // The quest fields are read before the null check, so the reader stays aligned
                    // even when no menu is pending.
                    String questTitle = reader.readString();
                    int questFlag = reader.readByte() & 0xFF;
                    if (pendingMenu == null) break;
                    TextCount questEntry = new TextCount();
                    questEntry.text = questTitle;
                    // Only a flag of exactly 0x01 gives count 1; any other value, 0x02 included,
                    // gives 0.
                    questEntry.count = (questFlag == 0x01) ? 1 : 0;
                    pendingMenu.quests.add(questEntry);
                    break;
                }
                case 72: {
                    // All header fields are consumed before the null check, for the same alignment
                    // reason as in packet 71.
                    String headerName = reader.readString();
                    reader.readString();
                    int maxLength = reader.readShort();
                    int inputMode = reader.readByte();
                    if (pendingMenu == null) break;
                    MenuInput header = new MenuInput();
                    header.name = headerName;
                    header.maxLength = maxLength;
                    header.inputMode = inputMode;
                    // Width and initial text are always 0 and "" for headers from this packet;
                    // showMenu sends width + 1 with text input.
                    header.width = 0;
                    header.initialText = "";
                    pendingMenu.header = header;
                    break;
                }
                case 73: {
                    String author = reader.readString();
                    String description = reader.readString();
                    String notes = reader.readString();
                    String summary = reader.readString();
                    // The four texts are stored only on a pending menu, but the tag rows below are
                    // still fully parsed so the stream stays aligned.
                    if (pendingMenu != null) {
                        pendingMenu.author = author;
                        pendingMenu.description = description;
                        pendingMenu.notes = notes;
                        pendingMenu.summary = summary;
                    }
                    reader.readShort();
                    reader.readByte();
                    // The number of rows is read as an unsigned short, so the count can be
                    // anything from 0 to 65535.
                    int tagCount = reader.readShort() & 0xFFFF;
                    for (int i = 0; i < tagCount; i++) {
                        int tagId = reader.readInt();
                        int level = reader.readByte() & 0xFF;
                        Integer iconId = null;
                        Integer iconType = null;
                        ButtonIcon entity = null;
                        switch (level) {
                            case 1:
                            case 2:
                            case 4:
                            case 5: {
                                int value = reader.readShort() & 0xFFFF;
                                // For levels 1, 2, 4 and 5, a zero value leaves both icon type
                                // and icon id null, so the row is not interactive.
                                if (value > 0) {
                                    iconId = value;
                                    iconType = level;
                                }
                                break;
                            }
                            case 3: {
                                int decorFlags = reader.readByte();
                                int type = decorFlags & 0xFF;
                                int slot = reader.readShort() & 0xFFFF;
                                // Bit 0 of the flags selects a full appearance, which becomes the
                                // entity. Without it, a non-zero slot becomes icon type 3 with the
                                // slot as the icon id.
                                if ((decorFlags & 1) != 0) {
                                    int baseId = reader.readShort() & 0xFFFF;
                                    int clientType = reader.readShort() & 0xFFFF;
                                    int color = reader.readShort() & 0xFFFF;
                                    int width = reader.readShort() & 0xFFFF;
                                    int skinOrd = reader.readPackedInt();
                                    int catOrd = reader.readPackedInt();
                                    int intOrd = reader.readPackedInt();
                                    int effOrd = reader.readPackedInt();
                                    int extOrd = reader.readPackedInt();
                                    entity = new ButtonIcon(type, slot, clientType, baseId, color, width,
                                            skinOrd, catOrd, intOrd, effOrd, extOrd);
                                } else if (slot > 0) {
                                    iconType = 3;
                                    iconId = slot;
                                }
                                break;
                            }
                            // Levels 6 to 8 keep their icon id even when it is 0; showMenu still
                            // shows an icon-type-6 row with a zero icon id.
                            case 6: {
                                iconId = reader.readShort() & 0xFFFF;
                                iconType = 6;
                                break;
                            }
                            case 7: {
                                iconId = reader.readShort() & 0xFFFF;
                                iconType = 7;
                                break;
                            }
                            case 8: {
                                iconId = reader.readShort() & 0xFFFF;
                                iconType = 8;
                                break;
                            }
                            // Unknown levels still carry one short. A non-zero value is treated as
                            // a level-4 icon id.
                            default: {
                                int value = reader.readShort() & 0xFFFF;
                                if (value > 0) {
                                    iconType = 4;
                                    iconId = value;
                                }
                                break;
                            }
                        }
                        // Every level ends with three strings and a shield byte, whatever icon
                        // data came before them.
                        final String kind = reader.readString();
                        final String text = reader.readString();
                        final String target = reader.readString();
                        int shield = reader.readByte() & 0xFF;
                        MenuRow event = new MenuRow();
                        event.id = tagId;
                        event.kind = kind;
                        event.text = text;
                        event.target = target;
                        // normalizeAlignment keeps 1 and 2 and turns every other shield value into
                        // 0.
                        event.type = normalizeAlignment(shield);
                        event.iconType = iconType;
                        event.iconId = iconId;
                        event.entity = entity;
                        // Without a pending menu the row is built and then dropped.
                        if (pendingMenu != null) pendingMenu.events.add(event);
                    }
                    break;
                }
                case 74: {
                    int optionCount = reader.readShort() & 0xFFFF;
                    for (int i = 0; i < optionCount; i++) {
                        int id = reader.readInt();
                        String optText = reader.readString();
                        int level = reader.readByte() & 0xFF;
                        // An option counts as enabled only when its state byte is exactly 0x08.
                        boolean enabled = (reader.readByte() & 0xFF) == 0x08;
                        // Level 45 is not an option row: the low byte of its id becomes the menu
                        // rank, which showMenu sends when the menu is closed.
                        if (level == 45) {
                            if (pendingMenu != null) pendingMenu.rank = id & 0xFF;
                        } else if (isDigitOpcode(level) && pendingMenu != null) {
                            Slot option = new Slot();
                            option.index = id;
                            option.name = optText;
                            option.enabled = enabled;
                            option.level = level;
                            pendingMenu.options.add(option);
                        }
                    }
                    // Packet 74 completes the menu, so the menu is shown and the pending slot is
                    // cleared; a later 71 to 73 without a new 70 is ignored.
                    if (pendingMenu != null) {
                        showMenu(pendingMenu);
                        pendingMenu = null;
                    }
                    break;
                }
                case 75:
                case 76: {
                    // The single byte is read and dropped; packets 75 and 76 are handled the same
                    // way.
                    reader.readByte();
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            GameScreen gameScreen = (GameScreen) screen;
                            // When the player's tile is occupied, the client asks for a refresh
                            // with a ready packet. Otherwise it closes the menu overlay, depot and
                            // dialogs and unlocks the HUD.
                            if (gameScreen.isTileOccupied()) {
                                try {
                                    markRefreshPending();
                                    sendReady();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                GameMenuOverlay.closeImmediately();
                                {
                                    GameHud hud = gameScreen.getHud();
                                    if (hud != null && hud.isDepotVisible()) {
                                        hud.hideDepot();
                                    }
                                }
                                gameScreen.closeDialog();
                                gameScreen.getHud().setLocked(false);
                                closeDialog();
                            }
                        }
                    });
                    break;
                }
                case 100: {
                    try {
                        ShortTable dictionary = getDictionary();
                        // Reloading before a full map restarts the adaptive symbol order, so the
                        // full view decodes from the same table state the server starts from.
                        dictionary.reload();
                        BitReader bits = new BitReader(reader);
                        short[] tree = getDictionary().getValues();
                        // The view is centred on the zone. For example, a 15 by 11 view at zone
                        // (100, 200) starts at (93, 195) and covers x 93 to 107 and y 195 to 205.
                        int startX = config.getZoneX() - halfViewWidth();
                        int startY = config.getZoneY() - halfViewHeight();
                        int z = config.getZoneZ();
                        // Clearing first drops cells from the old position and from other floors,
                        // so the map holds exactly this view.
                        tiles.clear();
                        for (int y = 0; y < config.getViewY(); y++) {
                            for (int x = 0; x < config.getViewX(); x++) {
                                // Tiles are decoded row by row, left to right; this must match the
                                // server's order, because each symbol shifts the dictionary.
                                TileSlots posSlots = decodeTile(bits, tree, x, y);
                                CellPosition pos = new CellPosition(startX + x, startY + y, z);
                                tiles.put(pos, posSlots);
                                if (posSlots.getAllTileIds().size() > 1) {
                                    System.out.println("[MULTI] " + (startX + x) + "," + (startY + y) + " = " + posSlots.getAllTileIds());
                                }
                            }
                        }
                        bits.resetBits();
                        if (gameListener != null) {
                            // The listener gets a copy, so later edge updates on the reader thread
                            // do not change a map it is still using.
                            gameListener.onTilesLoaded(new HashMap<>(tiles));
                        }
                    } catch (Exception e) {
                    }
                    // The debug position overlay runs only in creation mode with a tile cache
                    // loaded and only when the game listener is the game screen itself.
                    if (config.isCreationMode() && Assets.tileCacheRef != null && gameListener instanceof GameScreen) {
                        ((GameScreen) gameListener).showDebugPosition(config.getZoneX(), config.getZoneY(), config.getZoneZ());
                    }
                    break;
                }
                case 101: {
                    // Any step packet ends the latency measurement started by sendStep.
                    updateLatency();
                    // The zone moves one cell north before the new row is decoded, so
                    // handleMapPacket computes its base from the new position; for example, zone y
                    // 200 becomes 199, and the new top row lands at 194 with a view height of 11.
                    config.setZone(config.getZoneX(), config.getZoneY() - 1, config.getZoneZ());
                    handleMapPacket(reader, 101);
                    break;
                }
                case 102: {
                    updateLatency();
                    // Moving east: zone x grows by one before the new rightmost column is decoded.
                    config.setZone(config.getZoneX() + 1, config.getZoneY(), config.getZoneZ());
                    handleMapPacket(reader, 102);
                    break;
                }
                case 103: {
                    updateLatency();
                    // Moving south: zone y grows by one before the new bottom row is decoded.
                    config.setZone(config.getZoneX(), config.getZoneY() + 1, config.getZoneZ());
                    handleMapPacket(reader, 103);
                    break;
                }
                case 104: {
                    updateLatency();
                    // Moving west: zone x shrinks by one before the new leftmost column is
                    // decoded.
                    config.setZone(config.getZoneX() - 1, config.getZoneY(), config.getZoneZ());
                    handleMapPacket(reader, 104);
                    break;
                }
                case 105: {
                    int newX = reader.readShort();
                    int newY = reader.readShort();
                    int newZ = reader.readByte();
                    // onPlayerPosition receives true when the new position differs from the stored
                    // zone, and false when it is unchanged.
                    boolean moved = !(newX == config.getZoneX() && newY == config.getZoneY() && newZ == config.getZoneZ());
                    config.setZone(newX, newY, newZ);
                    if (gameListener != null) {
                        // The listener call is posted to the render thread; the comparison above
                        // was made before config was updated.
                        Gdx.app.postRunnable(() -> gameListener.onPlayerPosition(moved));
                    }
                    try {
                        // Each position update is acknowledged at once with packet 31.
                        sendPositionAck();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A pending packet 176 whose request time is earlier than this counts as
                    // stale.
                    lastMoveTime = System.nanoTime();
                    break;
                }
                case 110: {
                    // The tile index is read in a form that depends on the view width and the
                    // wide-format switch; cellAt turns such an index into a position.
                    int cellIdx = reader.readTileIndex(config.getViewX(), config.wideFormat);
                    int amount = reader.readShort() & 0xFFFF;
                    int colorCode = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onDamage(cellIdx, amount, colorCode);
                    }
                    break;
                }
                case 111: {
                    int cellIdx = reader.readTileIndex(config.getViewX(), config.wideFormat);
                    if (gameListener != null) {
                        gameListener.onDeath(cellIdx);
                    }
                    break;
                }
                case 112: {
                    reader.readShort();
                    break;
                }
                case 115: {
                    int tileOffset = reader.readTileIndex(config.getViewX(), config.wideFormat);
                    // The index counts row by row across the view and becomes an absolute cell
                    // through the current zone; see cellAt.
                    CellPosition target = cellAt(tileOffset);
                    try {
                        BitReader bits = new BitReader(reader);
                        short[] tree = getDictionary().getValues();
                        // A single tile stack follows the index; column and row 0 are only
                        // placeholders for the TileSlots.
                        TileSlots slots = decodeTile(bits, tree, 0, 0);
                        bits.resetBits();
                        if (slots != null) {
                            List<Integer> allTiles = slots.getAllTileIds();
                            int[] arr = new int[allTiles.size()];
                            for (int i = 0; i < allTiles.size(); i++) {
                                // Ids are masked to 16 bits, so a negative short from the
                                // dictionary becomes its unsigned value.
                                arr[i] = allTiles.get(i) & 0xFFFF;
                            }
                            // Only a game listener that is itself a GameScreen receives tile item
                            // lists; any other listener type gets nothing.
                            if (gameListener instanceof GameScreen) {
                                ((GameScreen) gameListener).onTileItems(
                                        target.getX(), target.getY(), target.getZ(), arr
                                );
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 116: {
                    int rawX = reader.readShort();
                    // Unlike packet 115, this packet carries absolute x and y, and the floor comes
                    // from the current zone.
                    int rawY = reader.readShort();
                    try {
                        BitReader bits = new BitReader(reader);
                        short[] tree = getDictionary().getValues();
                        TileSlots slots = decodeTile(bits, tree, 0, 0);
                        bits.resetBits();
                        if (slots != null) {
                            List<Integer> allTiles = slots.getAllTileIds();
                            int[] arr = new int[allTiles.size()];
                            for (int i = 0; i < allTiles.size(); i++) {
                                arr[i] = allTiles.get(i) & 0xFFFF;
                            }
                            if (gameListener instanceof GameScreen) {
                                ((GameScreen) gameListener).onTileItems(
                                        rawX, rawY, config.getZoneZ(), arr
                                );
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case 117: {
                    int minX = reader.readByte();
                    int minY = reader.readByte();
                    int maxX = reader.readByte();
                    int maxY = reader.readByte();
                    if (uiListener != null) {
                        uiListener.onBounds(minX, minY, maxX, maxY);
                    }
                    break;
                }
                case 118: {
                    int selectRecent = reader.readByte();
                    int selectQueue = reader.readByte();
                    int selectFlags = reader.readByte();
                    if (uiListener != null) {
                        uiListener.onSelect(selectRecent, selectQueue, selectFlags);
                    }
                    break;
                }
                case 119: {
                    int flag1 = reader.readByte();
                    int flag2 = reader.readByte();
                    if (uiListener != null) {
                        uiListener.onNumberPair(flag1, flag2);
                    }
                    break;
                }
                case 120: {
                    int unitId = reader.readByte();
                    int aura = reader.readByte();
                    int unitKind = reader.readShort() & 0xFFFF;
                    int overlaySet = 0, baseSet = 0, pMain = 0, pSub = 0;
                    int colorPrimary = 0, colorDefault = 0, colorTertiary = 0, colorQuaternary = 0, layer1 = 0;
                    if (!UiHelper.isSupportedCode(unitKind)) {
                        overlaySet = reader.readShort();
                        baseSet = reader.readShort();
                        pMain = reader.readShort();
                        pSub = reader.readShort();
                        colorPrimary = reader.readPackedInt();
                        colorDefault = reader.readPackedInt();
                        colorTertiary = reader.readPackedInt();
                        colorQuaternary = reader.readPackedInt();
                        layer1 = reader.readPackedInt();
                    }
                    if (gameListener != null) {
                        // overlaySet comes on the wire before baseSet, and colorPrimary before
                        // colorDefault; the listener takes them the other way round.
                        gameListener.onUnitAppearance(
                                unitId, aura, unitKind,
                                baseSet, overlaySet, pMain, pSub,
                                colorDefault, colorPrimary, colorTertiary, colorQuaternary, layer1
                        );
                    }
                    break;
                }
                case 121:
                case 122:
                case 123:
                case 124: {
                    int unitId = reader.readByte();
                    if (gameListener != null) {
                        // Opcodes 121 to 124 map to directions 0 to 3 (N, E, S, W).
                        gameListener.onUnitStep(unitId, opcode - 121);
                    }
                    break;
                }
                case 125: {
                    int slotId = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onHotbarChanged(slotId);
                    }
                    break;
                }
                case 126: {
                    int modePrimary = reader.readByte();
                    int modeSecondary = reader.readByte();
                    if (uiListener != null) {
                        uiListener.onModePair(modePrimary, modeSecondary);
                    }
                    break;
                }
                case 127: {
                    int ownerId = reader.readByte();
                    int cellIdx = reader.readTileIndex(config.getViewX(), config.wideFormat);
                    int restCode = reader.readByte();
                    String name = reader.readString();
                    int kind = reader.readByte();
                    int layer = reader.readByte();
                    int unitKind = reader.readShort();
                    int overlaySet = 0, baseSet = 0, pMain = 0, pSub = 0;
                    int colorPrimary = 0, colorDefault = 0, colorTertiary = 0, colorQuaternary = 0, layer1 = 0;
                    // This packet tests isCreatureLook, not isSupportedCode, to decide whether the
                    // appearance block is present.
                    if (!UiHelper.isCreatureLook(unitKind)) {
                        overlaySet = reader.readShort();
                        baseSet = reader.readShort();
                        pMain = reader.readShort();
                        pSub = reader.readShort();
                        colorPrimary = reader.readPackedInt();
                        colorDefault = reader.readPackedInt();
                        colorTertiary = reader.readPackedInt();
                        colorQuaternary = reader.readPackedInt();
                        layer1 = reader.readPackedInt();
                    }
                    // The count is read as a signed short.
                    int count = reader.readShort();
                    int spriteCode = 0;
                    // The extra byte is on the wire only for the client name compared here; any
                    // other name leaves it at 0.
                    if (config.getClientName().equalsIgnoreCase("dorvabex_client")) spriteCode = reader.readByte();
                    if (gameListener != null) {
                        // overlaySet comes on the wire before baseSet, and colorPrimary before
                        // colorDefault; the listener takes them the other way round.
                        gameListener.onCreatureSpawn(ownerId, cellIdx, restCode, name, kind,
                                unitKind, layer, baseSet, overlaySet, pMain, pSub,
                                colorDefault, colorPrimary, colorTertiary, colorQuaternary, layer1,
                                count, spriteCode);
                    }
                    break;
                }
                case 128: {
                    int unitId = reader.readByte();
                    int cellIdx = reader.readTileIndex(config.getViewX(), config.wideFormat);
                    int direction = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onUnitPlaced(unitId, cellIdx, (byte) direction);
                    }
                    break;
                }
                case 129: {
                    int unitId = reader.readByte();
                    int direction = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onUnitTurn(unitId, direction);
                    }
                    break;
                }
                case 130: {
                    int cellIdx = reader.readTileIndex(config.getViewX(), config.wideFormat);
                    int value = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onTileChange(cellIdx, value);
                    }
                    break;
                }
                case 131: {
                    int cellIdx = reader.readTileIndex(config.getViewX(), config.wideFormat);
                    int colorCode = reader.readByte();
                    String text = reader.readString();
                    if (gameListener != null) {
                        gameListener.onChatLine(cellIdx, colorCode, text);
                    }
                    break;
                }
                case 132: {
                    int unitId = reader.readByte();
                    int percent = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onUnitHealth(unitId, percent);
                    }
                    break;
                }
                case 133: {
                    int unitId = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onUnitRemoved(unitId);
                    }
                    break;
                }
                case 134: {
                    int unitId = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onEffectRemove(unitId);
                    }
                    break;
                }
                case 140: {
                    // Exactly 16 unsigned chunk shorts, followed by 16 flag bytes; close later
                    // sends all zeros in the same shape.
                    int[] chunks = new int[16];
                    for (int i = 0; i < 16; i++) {
                        chunks[i] = reader.readShort() & 0xFFFF;
                    }
                    int[] flags = new int[16];
                    for (int i = 0; i < 16; i++) {
                        flags[i] = reader.readByte();
                    }
                    if (mapListener != null) {
                        mapListener.onOffsets(chunks, flags);
                    }
                    break;
                }
                case 141: {
                    int b2 = reader.readByte();
                    int u0 = reader.readShort();
                    int mapId = reader.readByte();
                    if (mapListener != null) {
                        mapListener.onSize(b2, u0, mapId);
                    }
                    break;
                }
                case 142: {
                    int pack = reader.readByte();
                    if (mapListener != null) {
                        mapListener.onPack(pack);
                    }
                    break;
                }
                case 143: {
                    int keyFlag = reader.readByte();
                    int keyValue = reader.readInt();
                    int critValue = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onTriple(keyFlag, keyValue, critValue);
                    }
                    break;
                }
                case 150: {
                    int hp = reader.readShort();
                    int maxHp = reader.readShort();
                    int mp = reader.readShort();
                    int maxMp = reader.readShort();
                    int level;
                    long experience, nextLevelExperience;
                    // Wide format uses 8-byte experience values and a 2-byte level. The narrow
                    // form reads 4-byte experience values widened to unsigned longs and a 1-byte
                    // level.
                    if (this.config.wideFormat) {
                        experience = reader.readLong();
                        nextLevelExperience = reader.readLong();
                        level = reader.readShort() & 0xFFFF;
                    } else {
                        experience = reader.readInt() & 0xFFFFFFFFL;
                        nextLevelExperience = reader.readInt() & 0xFFFFFFFFL;
                        level = reader.readByte() & 0xFF;
                    }
                    // This value and the two shorts after it are read the same way in both
                    // formats.
                    long consumed = reader.readInt() & 0xFFFFFFFFL;
                    int maxSize = reader.readShort() & 0xFFFF;
                    int maxHistory = reader.readShort() & 0xFFFF;
                    if (uiListener != null) {
                        uiListener.onPlayerStatus(hp, maxHp, mp, maxMp, level, experience, nextLevelExperience, consumed, maxSize, maxHistory);
                    }
                    break;
                }
                case 151: {
                    int iHit = reader.readShort();
                    if (uiListener != null) {
                        uiListener.onHit(iHit);
                    }
                    break;
                }
                case 152: {
                    int iAck = reader.readShort();
                    if (uiListener != null) {
                        uiListener.onIndex(iAck);
                    }
                    break;
                }
                case 153: {
                    long gold, silver;
                    // Money uses 8-byte values in wide format and 4-byte values otherwise.
                    if (this.config.wideFormat) {
                        gold = reader.readLong();
                        silver = reader.readLong();
                    } else {
                        gold = reader.readInt();
                        silver = reader.readInt();
                    }
                    if (uiListener != null) {
                        uiListener.onMoney(gold, silver);
                    }
                    break;
                }
                case 154: {
                    int level;
                    // Wide format sends the level as a short, the narrow form as a byte.
                    if (this.config.wideFormat) {
                        level = reader.readShort();
                    } else {
                        level = reader.readByte();
                    }
                    if (uiListener != null) {
                        uiListener.onLevel(level);
                    }
                    break;
                }
                case 155: {
                    int tick = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onTick(tick);
                    }
                    break;
                }
                case 156: {
                    int iKey = reader.readShort();
                    if (uiListener != null) {
                        uiListener.onKey(iKey);
                    }
                    break;
                }
                case 157: {
                    int iNum = reader.readShort();
                    if (uiListener != null) {
                        uiListener.onNumber(iNum);
                    }
                    break;
                }
                case 159: {
                    int queueValue = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onQueue(queueValue);
                    }
                    break;
                }
                case 160: {
                    int backId = reader.readByte();
                    int bodyId = reader.readShort() & 0xFFFF;
                    int secondLayerId = 0;
                    int thirdLayerId = 0;
                    int firstLayerId = 0;
                    int fallbackId = 0;
                    int colorOne = 0, colorTwo = 0, colorThree = 0, colorFour = 0, colorFive = 0;
                    if (!UiHelper.isSupportedCode(bodyId)) {
                        secondLayerId = reader.readShort();
                        thirdLayerId = reader.readShort();
                        firstLayerId = reader.readShort();
                        fallbackId = reader.readShort();
                        colorOne = reader.readPackedInt();
                        colorTwo = reader.readPackedInt();
                        colorThree = reader.readPackedInt();
                        colorFour = reader.readPackedInt();
                        colorFive = reader.readPackedInt();
                    }
                    if (gameListener != null) {
                        // thirdLayerId is passed before secondLayerId, and colorTwo before
                        // colorOne, the reverse of their read order.
                        gameListener.onPlayerAppearance(backId, bodyId,
                                thirdLayerId, secondLayerId,
                                firstLayerId, fallbackId,
                                colorTwo, colorOne, colorThree, colorFour, colorFive);
                    }
                    break;
                }
                case 161: {
                    int slot = reader.readByte();
                    int item;
                    // A second byte of 0x03 selects a layout with a flags byte, two more bytes and
                    // 23 extra bytes when flag bit 0 is set. This layout has no item id, which
                    // stays 0.
                    if ((byte) reader.readByte() == 0x03) {
                        int flags = reader.readByte();
                        reader.readByte();
                        reader.readByte();
                        if ((flags & 0x01) != 0) for (int i = 0; i < 23; i++) reader.readByte();
                        item = 0;
                    } else {
                        item = reader.readShort() & 0xFFFF;
                    }
                    // Tone and extra follow either layout, so the layout branch above must consume
                    // exactly its own bytes.
                    int tone = reader.readByte();
                    int extra = reader.readShort();
                    if (itemListener != null) {
                        itemListener.onSlotItem(slot, item, tone, extra);
                    }
                    break;
                }
                case 162: {
                    int slot = reader.readByte();
                    int mode = reader.readByte();
                    int seconds = reader.readShort();
                    if (itemListener != null) {
                        itemListener.onSlotCooldown(slot, mode, seconds);
                    }
                    break;
                }
                case 169: {
                    String sender = reader.readString();
                    String text = reader.readString();
                    if (uiListener != null) {
                        uiListener.onPrivateMessage(sender, text);
                    }
                    break;
                }
                case 170: {
                    int channel = reader.readByte();
                    String text = reader.readString();
                    if (gameListener != null) {
                        gameListener.onChannelMessage(channel, text);
                    }
                    break;
                }
                case 171: {
                    String sender = reader.readString();
                    String text = reader.readString();
                    if (uiListener != null) {
                        uiListener.onGuildMessage(sender, text);
                    }
                    break;
                }
                case 172: {
                    int choiceCount = reader.readByte();
                    // The choices are read as strings; an empty list still reopens the dialog.
                    List<String> choices = new ArrayList<>(choiceCount);
                    for (int i = 0; i < choiceCount; i++) {
                        String choice = reader.readString();
                        choices.add(choice);
                    }
                    // When no 174 selection exists yet, a selection with an empty title and no
                    // items is created.
                    if (pendingDialog == null) {
                        pendingDialog = new WordSelection();
                        pendingDialog.title = "";
                    }
                    // Only the selected list is replaced; the title and items from the last packet
                    // 174 stay.
                    pendingDialog.selected.clear();
                    pendingDialog.selected.addAll(choices);
                    showDialog(pendingDialog);
                    break;
                }
                case 173: {
                    closeDialog();
                    break;
                }
                case 174: {
                    String title = reader.readString();
                    int length = reader.readByte();
                    // A fresh selection replaces the pending one; its selected list stays empty
                    // until a packet 172 arrives.
                    WordSelection selection = new WordSelection();
                    selection.title = title;
                    for (int i = 0; i < length; i++) {
                        selection.items.add(reader.readString());
                    }
                    pendingDialog = selection;
                    showDialog(selection);
                    break;
                }
                case 176: {
                    // The request time is taken on the reader thread, before any later position
                    // packet, so the render thread can tell whether the player moved in between.
                    final long reqStart = System.nanoTime();
                    final CellPosition expected = new CellPosition(config.getZoneX(), config.getZoneY(), config.getZoneZ());
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            GameScreen gameScreen = (GameScreen) screen;
                            boolean stale = this.lastMoveTime > reqStart;
                            // A pending ready request takes precedence and always confirms. It is
                            // consumed here, so only the first 176 after sendReady gets this path.
                            if (this.awaitingUpdate) {
                                this.awaitingUpdate = false;
                                gameScreen.confirmPosition(expected);
                            } else if (!stale && gameScreen.canConfirm(expected)) {
                                gameScreen.confirmPosition(expected);
                            } else {
                                // An unconfirmed or stale position closes the game screen's dialog
                                // and stops any shop interaction and path.
                                gameScreen.closeDialog();
                                gameScreen.stopShopAndPath();
                            }
                        }
                    });
                    // The NPC dialog is closed whatever the current screen is.
                    closeDialog();
                    break;
                }
                case 177: {
                    String profession = reader.readString();
                    int axisLevel = reader.readByte();
                    reader.readByte();
                    int resourceValue = reader.readByte();
                    int groupCount = reader.readByte();
                    // Group ids and values are parallel arrays of length groupCount: all the ids
                    // come first, then all the values.
                    int[] groupIds = new int[groupCount];
                    for (int i = 0; i < groupCount; i++) {
                        groupIds[i] = reader.readShort() & 0xFFFF;
                    }
                    int[] groupValues = new int[groupCount];
                    for (int i = 0; i < groupCount; i++) {
                        groupValues[i] = reader.readByte();
                    }
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).getHud().showDepot(profession, axisLevel, resourceValue, groupCount, groupIds, groupValues);
                        }
                    });
                    break;
                }
                case 178: {
                    int slot = reader.readByte();
                    int item = reader.readShort();
                    int tone = reader.readByte();
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).getHud().setSlotItem(slot, item, tone);
                        }
                    });
                    break;
                }
                case 179: {
                    int slot = reader.readByte();
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            ((GameScreen) screen).getHud().setSlotItem(slot, 0, 0);
                        }
                    });
                    break;
                }
                case 180: {
                    String msg = reader.readString();
                    this.showUrlDialog(msg);
                    break;
                }
                case 181: {
                    String msg = reader.readString();
                    this.showTextDialog(msg);
                    break;
                }
                case 182: {
                    int mode = reader.readByte();
                    int itemId = -1;
                    // Same optional layout as packet 161, but here the first byte is the selector.
                    // An item id of -1 tells the toast no item was sent.
                    if (mode == 0x03) {
                        int flags = reader.readByte();
                        reader.readByte();
                        reader.readByte();
                        if ((flags & 0x01) != 0) for (int i = 0; i < 23; i++) reader.readByte();
                    } else {
                        itemId = reader.readShort() & 0xFFFF;
                    }
                    String header = reader.readString();
                    String details = reader.readString();
                    String footer = reader.readString();
                    // Same toast as packet 201 but through showToastSilent, which calls
                    // ToastPopup.show without its last boolean argument.
                    this.showToastSilent(itemId, mode, header, details, footer);
                    break;
                }
                case 184: {
                    String shopTitle = reader.readString();
                    int subOutfit = reader.readByte();
                    int lookType = reader.readShort();
                    int hair = reader.readShort();
                    int skin = reader.readShort();
                    int body = reader.readShort();
                    int misc = reader.readShort();
                    int hairColor = reader.readPackedInt(), skinColor = reader.readPackedInt(), bodyColor1 = reader.readPackedInt(),
                            bodyColor2 = reader.readPackedInt(), miscColor = reader.readPackedInt();
                    List<int[]> outfitParts = new ArrayList<>(4);
                    // Four outfit lists follow. Each holds n entries of a short, a byte and a
                    // short, stored flat, so n = 2 gives an array of length 6.
                    for (int i = 0; i < 4; i++) {
                        int n = reader.readByte();
                        int[] data = new int[n * 3];
                        for (int j = 0; j < n; j++) {
                            data[j * 3] = reader.readShort();
                            data[j * 3 + 1] = reader.readByte();
                            data[j * 3 + 2] = reader.readShort();
                        }
                        outfitParts.add(data);
                    }
                    List<int[]> colorParts = new ArrayList<>(5);
                    // Five color lists follow. Each holds n entries of a short and an int, stored
                    // as pairs.
                    for (int i = 0; i < 5; i++) {
                        int n = reader.readByte();
                        int[] data = new int[n * 2];
                        for (int j = 0; j < n; j++) {
                            data[j * 2] = reader.readShort();
                            data[j * 2 + 1] = reader.readInt();
                        }
                        colorParts.add(data);
                    }
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (screen instanceof GameScreen) {
                            GameScreen gameScreen = (GameScreen) screen;
                            // The shop receives this client so its choices can be sent back, for
                            // example through sendSetOutfit.
                            OutfitShop shop = OutfitShop.open(gameScreen.getStage(), this.config,
                                    shopTitle, subOutfit, lookType, hair, skin, body, misc,
                                    hairColor, skinColor, bodyColor1, bodyColor2, miscColor,
                                    outfitParts, colorParts, this);
                            gameScreen.setOutfitShop(shop);
                        }
                    });
                    break;
                }
                case 186: {
                    reader.readString();
                    break;
                }
                case 188: {
                    reader.readByte();
                    break;
                }
                case 190: {
                    int ex = reader.readShort();
                    int ey = reader.readShort();
                    int ez = reader.readByte();
                    String bodyText = reader.readString();
                    Gdx.app.postRunnable(() -> {
                        Screen screen = this.game.getScreen();
                        if (!(screen instanceof GameScreen)) {
                            return;
                        }
                        GameScreen gameScreen = (GameScreen) screen;
                        // An all-zero position clears the marker instead of placing chat text
                        // there.
                        if (ex == 0 && ey == 0 && ez == 0) {
                            gameScreen.clearMarker();
                        } else {
                            gameScreen.setNpcChatText(new CellPosition(ex, ey, ez), bodyText);
                            gameScreen.updateMarkerPath();
                        }
                    });
                    break;
                }
                case 191: {
                    reader.readByte();
                    break;
                }
                case 192: {
                    int soundId = reader.readByte();
                    Gdx.app.postRunnable(() -> AudioManager.playSound(soundId));
                    break;
                }
                case 193: {
                    int musicId = reader.readByte();
                    Gdx.app.postRunnable(() -> AudioManager.playMusic(musicId));
                    break;
                }
                case 194: {
                    String action = reader.readString();
                    if (mapListener != null) {
                        mapListener.onName(action);
                    }
                    break;
                }
                case 195: {
                    reader.readString();
                    break;
                }
                case 196: {
                    int unitId = reader.readByte();
                    int attackType = reader.readByte();
                    if (gameListener != null) {
                        gameListener.onUnitAttack(unitId, attackType);
                    }
                    break;
                }
                case 197: {
                    int tick = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onTick(tick);
                    }
                    break;
                }
                case 198: {
                    int tick = reader.readInt();
                    if (uiListener != null) {
                        uiListener.onSecondaryTick(tick);
                    }
                    break;
                }
                case 199: {
                    boolean bloodMoon = reader.readByte() != 0;
                    // Plays a start or end stream depending on whether the byte is non-zero.
                    Gdx.app.postRunnable(() -> AudioManager.playEventStream(bloodMoon ? "shortchange_start" : "shortchange_end"));
                    break;
                }
                case 200: {
                    int unitId = reader.readByte();
                    int level = reader.readShort() & 0xFFFF;
                    if (gameListener != null) {
                        gameListener.onUnitLevel(unitId, level);
                    }
                    break;
                }
                case 201: {
                    int mode = reader.readByte();
                    int itemId = -1;
                    if (mode == 0x03) {
                        int flags = reader.readByte();
                        reader.readByte();
                        reader.readByte();
                        if ((flags & 0x01) != 0) for (int i = 0; i < 23; i++) reader.readByte();
                    } else {
                        itemId = reader.readShort() & 0xFFFF;
                    }
                    String header = reader.readString();
                    String details = reader.readString();
                    String footer = reader.readString();
                    // Uses showToast, which passes true to ToastPopup.show, unlike packet 182.
                    this.showToast(itemId, mode, header, details, footer);
                    break;
                }
                case 202: {
                    final int mode = reader.readByte();
                    final String npcName = reader.readString();
                    // Mode 0 carries a list of candidates for the trade setup; any other mode
                    // carries one item offer with a list of entries.
                    if (mode == 0) {
                        final int count = reader.readByte();
                        final int[] ids = new int[count];
                        final String[] names = new String[count];
                        final boolean[] vips = new boolean[count];
                        final int[] turfs = new int[count];
                        final boolean[] friends = new boolean[count];
                        for (int i = 0; i < count; i++) {
                            ids[i] = reader.readShort() & 0xFFFF;
                            names[i] = reader.readString();
                            vips[i] = reader.readByte() != 0;
                            turfs[i] = reader.readByte();
                            friends[i] = reader.readByte() != 0;
                        }
                        Gdx.app.postRunnable(() -> {
                            Screen screen = this.game.getScreen();
                            if (screen instanceof GameScreen) {
                                ((GameScreen) screen).getHud().showTradeSetup(npcName, ids, names, vips, turfs, friends);
                            }
                        });
                    } else {
                        final int itemId = reader.readShort() & 0xFFFF;
                        final String itemName = reader.readString();
                        final boolean itemFlag = reader.readByte() != 0;
                        // On the wire the text comes before the list flag.
                        final String text = reader.readString();
                        final boolean listFlag = reader.readByte() != 0;
                        final int count = reader.readByte();
                        final int[] itemIds = new int[count];
                        final String[] itemNames = new String[count];
                        final int[] firstValues = new int[count];
                        final int[] secondValues = new int[count];
                        for (int i = 0; i < count; i++) {
                            itemIds[i] = reader.readShort() & 0xFFFF;
                            itemNames[i] = reader.readString();
                            firstValues[i] = reader.readShort() & 0xFFFF;
                            secondValues[i] = reader.readShort() & 0xFFFF;
                        }
                        Gdx.app.postRunnable(() -> {
                            Screen screen = this.game.getScreen();
                            if (screen instanceof GameScreen) {
                                ((GameScreen) screen).getHud().showTradeOffer(npcName, itemId,
                                        itemName, itemFlag, text,
                                        itemIds, itemNames, firstValues, secondValues, listFlag);
                            }
                        });
                    }
                    break;
                }
                case 203: {
                    int page = reader.readShort() & 0xFFFF;
                    int totalPages = reader.readShort() & 0xFFFF;
                    int segmentLength = reader.readShort() & 0xFFFF;
                    byte[] segment = new byte[segmentLength];
                    for (int i = 0; i < segmentLength; i++) {
                        segment[i] = (byte) (reader.readByte() & 0xFF);
                    }
                    // Pages are collected by storeChunk, which decodes the map once all pages of
                    // the current total have arrived.
                    storeChunk(page, totalPages, segment);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the render thread. The first selection creates the popup, and later selections
     * update it and bring it to the front. All three callbacks send NPC choices or tidy up the
     * dialog state.
     */
    private void showDialog(WordSelection selection) {
        Gdx.app.postRunnable(() -> {
            Screen screen = game.getScreen();
            if (!(screen instanceof GameScreen)) {
                return;
            }

            GameScreen gs = (GameScreen) screen;
            Stage stage = gs.getStage();

            // Closing the popup counts as choice 0, the same value the farewell entry sends.
            Runnable onClose = () -> {
                try {
                    sendNpcChoice(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                closeDialog();
            };

            ValueConsumer<Integer> onChoice = (Integer idx) -> {
                String message;
                // Index 0 is the farewell entry; index k from 1 up maps to selected[k - 1], so
                // with selected ["Yes", "No"], index 2 echoes "No".
                if (idx == 0) {
                    message = Assets.translate(config.getLanguage(), "id_npc_farewell");
                } else if (idx - 1 >= 0 && idx - 1 < selection.selected.size()) {
                    message = selection.selected.get(idx - 1);
                } else {
                    message = "";
                }

                // The chosen text is echoed to the UI listener only when it is not empty; an
                // out-of-range index sends its choice without any echo.
                if (uiListener != null && message != null && !message.isEmpty()) {
                    uiListener.onText(message);
                }

                try {
                    sendNpcChoice(idx);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only the farewell choice closes the dialog; other choices leave it open for the
                // server's next selection.
                if (idx == 0) {
                    closeDialog();
                }
            };

            // The exit handler posts a second runnable, so activeDialog is cleared after the
            // popup's own callback has returned.
            Runnable onNpcExit = () -> Gdx.app.postRunnable(() -> {
                activeDialog = null;
                Screen inner = game.getScreen();
                if (inner instanceof GameScreen) {
                    ((GameScreen) inner).endNpcChat();
                }
            });

            if (activeDialog == null) {
                activeDialog = DialogPopup.create(stage, config,
                        selection.title, selection.items, selection.selected, onClose, onChoice, onNpcExit);
                // The game screen's NPC chat window is closed only when the popup is first
                // created, not on updates.
                gs.closeNpcChatWindow();
            } else {
                activeDialog.update(selection.title, selection.items, selection.selected);
                activeDialog.bringToFront();
            }
        });
    }

    /**
     * Menu being assembled from packets 70 to 74; only the reader thread touches it.
     */
    private ServerMenu pendingMenu = null;

    /**
     * The id sets and flags are computed on the reader thread, and the overlay is built and shown
     * on the render thread. Each row, option, header and footer callback sends one menu packet
     * back with this menu's id.
     */
    private void showMenu(ServerMenu menu) {
        if (menu == null) return;

        HashSet<Integer> eventIds = new HashSet<>();
        for (MenuRow ev : menu.events) eventIds.add(ev.id);

        HashSet<Integer> optionIds = new HashSet<>();
        for (Slot s : menu.options) {
            if (s.enabled) optionIds.add(s.index);
        }

        // otherexist is true when every event id has an enabled option; for example, events {1, 2}
        // with enabled {1} give false, so notready is true and options are shared.
        boolean otherexist = !optionIds.isEmpty() && optionIds.containsAll(eventIds);
        boolean notready = !optionIds.isEmpty() && !otherexist;
        boolean action = hasNonAnsweredOption(menu);

        Gdx.app.postRunnable(() -> {
            Screen s = game.getScreen();
            if (!(s instanceof GameScreen)) return;

            // Specific menu ids choose stacking, text wrapping and the column count (6, 4 or 1 for
            // 4160, 4161 and 4162, otherwise 3). The dead flag picks full scale instead of 0.55.
            DialogBuilder b = GameMenuOverlay.create(config)
                    .setTitle(menu.title != null ? menu.title : "Menu")
                    .setStacked(menu.menuId == 1109 || menu.menuId == 4106 || menu.menuId == 4160 || menu.menuId == 4161 || menu.menuId == 4162)
                    .setWrapText(menu.menuId == 1201)
                    .setColumns(menu.menuId == 4160 ? 6 : menu.menuId == 4161 ? 4 : menu.menuId == 4162 ? 1 : 3)
                    .setSharedOptions(notready)
                    .setScale(dead ? 1.0f : 0.55f)
                    .setOnCloseButton(() -> {
                        // A dead player's menu answers with footer choice 1 when closed and sends
                        // nothing else.
                        if (dead) {
                            sendMenuFooterChoice(menu.menuId, 1);
                            return;
                        }
                        Screen cur = game.getScreen();
                        boolean occupied = cur instanceof GameScreen && ((GameScreen) cur).isTileOccupied();
                        try {
                            // Closing the menu sends the menu id with zeros, then a ready packet
                            // when the player's tile is occupied.
                            sendMenuClosed(menu.menuId, 0, 0);
                            if (occupied) {
                                sendReady();
                            }
                        } catch (IOException e) {
                            Gdx.app.error("Menu", "Close/leave failed", e);
                        }
                    });
            // A header from packet 72 adds a text input, and its callback sends the typed text
            // with packet 72.
            if (menu.header != null) {
                MenuInput h = menu.header;

                // An input mode of 12 marks a password field, whose text is passed through
                // xorWithKey before sending; 9 marks a multiline field.
                boolean password = h.inputMode == 12;
                boolean multiline = h.inputMode == 9;

                b.setButton(
                        h.name != null ? h.name : "",
                        h.width,
                        Math.max(0, h.maxLength),
                        password,
                        multiline,
                        h.initialText != null ? h.initialText : "",
                        () -> {
                            String text = "";
                            try {
                                // If reading the overlay's input text throws, an empty string is
                                // sent instead.
                                text = GameMenuOverlay.getInputText();
                            } catch (Throwable ignored) {
                            }
                            if (password) text = UiHelper.xorWithKey(text);

                            // The header width is always 0 from packet 72, so the text goes out
                            // with qtid 1.
                            sendMenuTextInput(menu.menuId, h.width + 1, text);
                        }
                );
            }
            if (menu.author != null || menu.description != null || menu.notes != null) {
                b.setTexts(
                        menu.author != null ? menu.author : "",
                        menu.description != null ? menu.description : "",
                        menu.notes != null ? menu.notes : ""
                );
            }
            if (menu.summary != null && !menu.summary.isEmpty()) {
                b.setSubtitle(menu.summary);
            }
            if (menu.tags != null) {
                for (TagEntry d : menu.tags) {
                    b.addDetail(d.key != null ? d.key : "", d.value);
                }
            }
            for (TextCount q : menu.quests) {
                b.addTag(q.text != null ? q.text : "", q.count);
            }
            // A rank from a level-45 option makes closing the menu send that rank as the footer
            // choice.
            if (menu.rank != null) {
                final int rankValue = menu.rank & 0xFF;

                b.setOnClose(() ->
                        sendMenuFooterChoice(menu.menuId, rankValue)
                );
            }
            for (MenuRow event : menu.events) {
                boolean hasButton = false;
                if (event.entity != null) {
                    boolean supported = UiHelper.isSupportedCode(event.entity.lookType);
                    // The entity becomes a button only when its look type is not a supported code
                    // and at least one of its four outfit parts is non-zero.
                    boolean hasFallback = (event.entity.hair | event.entity.skin | event.entity.body | event.entity.misc) != 0;
                    hasButton = !supported && hasFallback;
                }
                // A text row needs both icon type and icon id, and a positive icon id unless the
                // icon type is 6.
                boolean hasTextRow = event.iconType != null && event.iconId != null
                        && (event.iconId > 0 || event.iconType == 6);
                boolean interactive = hasButton || hasTextRow;
                // Button rows may be answered by any enabled digit option; text and label rows
                // need an enabled option whose index equals their own id.
                boolean answered = hasAnsweredOption(menu, event.id, hasButton);

                // The row gets no click action when any option is disabled, when the row is
                // answered, or when it is neither button nor text row. Otherwise a click sends
                // option 0, which goes out as 1, with the row id as the answer.
                Runnable footer = action || answered || !interactive ? null : () ->
                        sendMenuOptionChoice(menu.menuId, 0, event.id);
                if (hasButton) {
                    b.addButtonItem(
                            event.id,
                            event.type,
                            event.kind != null ? event.kind : "",
                            event.text,
                            event.target,
                            event.entity,
                            footer
                    );
                } else if (hasTextRow) {
                    // Menu 4160 uses static text items; every other menu uses normal text items
                    // with the same arguments.
                    if (menu.menuId == 4160) {
                        b.addStaticTextItem(
                                event.id,
                                event.type,
                                event.kind != null ? event.kind : "",
                                event.text,
                                event.target,
                                event.iconType,
                                event.iconId,
                                footer
                        );
                    } else {
                        b.addTextItem(
                                event.id,
                                event.type,
                                event.kind != null ? event.kind : "",
                                event.text,
                                event.target,
                                event.iconType,
                                event.iconId,
                                footer
                        );
                    }
                } else {
                    b.addLabelItem(
                            event.id,
                            event.type,
                            event.kind != null ? event.kind : "",
                            event.text,
                            event.target,
                            footer
                    );
                }
            }
            // Only digit-level options become rows; any other level is skipped here.
            for (Slot option : menu.options) {
                final boolean dynamic = option.level != 45 && isDigitOpcode(option.level);
                if (!dynamic) {
                    continue;
                }
                // A disabled option becomes a clickable row that sends its index's low byte as the
                // footer choice.
                if (!option.enabled) {
                    b.addRow(option.index, option.name != null ? option.name : "",
                            () -> {
                                int optvalue = option.index & 0xFF;
                                sendMenuFooterChoice(menu.menuId, optvalue);
                            });
                } else {
                    b.addStaticRow(option.index, option.name != null ? option.name : "",
                            () -> {
                                int checkedId = -1;
                                try {
                                    checkedId = GameMenuOverlay.getSelectedIndex();
                                } catch (Throwable ignored) {
                                }

                                // An enabled option sends nothing until something in the overlay
                                // is selected; a negative or failed lookup counts as no selection.
                                if (checkedId < 0) return;
                                int optvalue = option.index & 0xFF;
                                sendMenuOptionChoice(menu.menuId, optvalue, checkedId);
                            });
                }
            }

            // Any NPC dialog and outfit shop are closed before the menu overlay takes the stage;
            // its reset frees the shop's preview textures.
            closeDialog();
            ((GameScreen) s).closeOutfitShop();
            // The model is built only after the dialog and shop are closed, then shown on the game
            // screen's stage.
            DialogModel model = b.build();
            GameMenuOverlay.show(((GameScreen) s).getStage(), model);
        });
    }

    /**
     * halfViewWidth and extraWidth split the view around the zone cell. Width 15 gives 7 and 7,
     * while width 14 gives 7 and 6, so minX to maxX always spans viewX cells.
     */
    private int halfViewWidth() {
        return config.getViewX() / 2;
    }

    private int halfViewHeight() {
        return config.getViewY() / 2;
    }

    private int extraWidth() {
        return config.getViewX() - 1 - halfViewWidth();
    }

    private int extraHeight() {
        return config.getViewY() - 1 - halfViewHeight();
    }

    /**
     * With a 15 by 11 view at zone (100, 200), index 32 gives column 2 and row 2, which is cell
     * (95, 197) on the zone's floor.
     */
    CellPosition cellAt(int idx) {
        int w = config.getViewX();
        int col = idx % w;
        int row = idx / w;
        int baseX = config.getZoneX() - halfViewWidth();
        int baseY = config.getZoneY() - halfViewHeight();
        return new CellPosition(baseX + col, baseY + row, config.getZoneZ());
    }

    /**
     * Reads symbols until a zero id and collects the ids in order. It uses the dictionary field
     * directly, so a caller must call getDictionary first to fill it.
     */
    private TileSlots decodeTile(BitReader bits, short[] tree, int col, int row) throws Exception {
        TileSlots tile = new TileSlots(col, row, 0);
        while (true) {
            int tokenIndex = decodeSymbol(bits, tree);
            // The swap right after each lookup is what keeps this decoder in step with the
            // server's adaptive order.
            short tileId = dictionary.getOffset(tokenIndex);
            dictionary.swapWithPrevious(tokenIndex);
            if (tileId == 0x00) return tile;
            tile.addTileId((int) tileId);
        }
    }

    // Walks the code tree: negative entries point to the next node pair, a non-negative entry is the symbol
    private int decodeSymbol(BitReader bits, short[] tree) throws Exception {
        int node = 0;
        while (true) {
            int bit = bits.readBit();
            // Running out of bits mid-symbol throws, and the map handlers catch and print it.
            if (bit == -1) throw new Exception("Unexpected end of bit stream");
            // Node 0 reads tree[0 + bit]. A negative node -n leads to tree[2n + bit]; for example,
            // -3 with bit 1 reads tree[7]. The first non-negative entry is returned as the
            // dictionary index.
            node = tree[(-node << 1) + bit];
            if (node >= 0) return node;
        }
    }

    /**
     * Decodes the one strip of tiles that came into view after a step, stores it, drops the strip
     * that left the view on the opposite side, and reports only the new tiles.
     */
    private void handleMapPacket(PacketReader reader, int direction) {
        try {
            BitReader mapBits = new BitReader(reader);
            short[] tree = getDictionary().getValues();
            int startCol, startRow, colCount, rowCount;
            // In view coordinates, 101 is the top row, 102 the rightmost column, 103 the bottom
            // row and 104 the leftmost column.
            switch (direction) {
                case 101:
                    startCol = 0;
                    startRow = 0;
                    colCount = config.getViewX();
                    rowCount = 1;
                    break;
                case 102:
                    startCol = config.getViewX() - 1;
                    startRow = 0;
                    colCount = 1;
                    rowCount = config.getViewY();
                    break;
                case 103:
                    startCol = 0;
                    startRow = config.getViewY() - 1;
                    colCount = config.getViewX();
                    rowCount = 1;
                    break;
                case 104:
                    startCol = 0;
                    startRow = 0;
                    colCount = 1;
                    rowCount = config.getViewY();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown direction: " + direction);
            }
            // The base uses the zone that the step handler has already moved, so the new strip
            // lands at its absolute position.
            int baseX = config.getZoneX() - halfViewWidth();
            int baseY = config.getZoneY() - halfViewHeight();
            int z = config.getZoneZ();
            Map<CellPosition, TileSlots> changed = new HashMap<>();
            TileSlots tempSlots;
            for (int y = 0; y < rowCount; y++) {
                for (int x = 0; x < colCount; x++) {
                    int localX = startCol + x;
                    int localY = startRow + y;
                    tempSlots = decodeTile(mapBits, tree, localX, localY);
                    CellPosition absPos = new CellPosition(baseX + localX, baseY + localY, z);
                    tiles.put(absPos, tempSlots);
                    changed.put(absPos, tempSlots);
                }
            }
            mapBits.resetBits();
            int minX = config.getZoneX() - halfViewWidth();
            int maxX = config.getZoneX() + extraWidth();
            int minY = config.getZoneY() - halfViewHeight();
            int maxY = config.getZoneY() + extraHeight();
            int x, y;
            // The strip just outside the new view on the far side is removed. For example, after
            // 101 the old bottom row at maxY + 1 goes.
            switch (direction) {
                case 101:
                    y = maxY + 1;
                    for (x = minX; x <= maxX; x++)
                        tiles.remove(new CellPosition(x, y, z));
                    break;
                case 102:
                    x = minX - 1;
                    for (y = minY; y <= maxY; y++)
                        tiles.remove(new CellPosition(x, y, z));
                    break;
                case 103:
                    y = minY - 1;
                    for (x = minX; x <= maxX; x++)
                        tiles.remove(new CellPosition(x, y, z));
                    break;
                case 104:
                    x = maxX + 1;
                    for (y = minY; y <= maxY; y++)
                        tiles.remove(new CellPosition(x, y, z));
                    break;
            }
            // If tiles from other floors or positions build up past twice the view area,
            // everything outside the current view or on another floor is pruned.
            if (tiles.size() > config.getViewX() * config.getViewY() * 2) {
                CollectionUtil.removeIf(tiles.keySet(), pos ->
                        pos.getZ() != z
                                || pos.getX() < minX
                                || pos.getX() > maxX
                                || pos.getY() < minY
                                || pos.getY() > maxY);
            }
            // The listener gets only this step's strip, not the whole map as packet 100 sends it.
            if (gameListener != null && !changed.isEmpty()) {
                gameListener.onTilesLoaded(changed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects pages of a paged map payload. Pages outside 0 to totalChunks - 1 are ignored, and a
     * repeated page replaces its data without counting twice.
     */
    private void storeChunk(int page, int totalChunks, byte[] data) {
        if (totalChunks <= 0 || page < 0 || page >= totalChunks) return;

        try {
            // A different total starts a fresh collection and drops any pages collected so far.
            if (chunkBuffers == null || chunkCount != totalChunks) {
                chunkBuffers = new byte[totalChunks][];
                chunkCount = totalChunks;
                chunksReceived = 0;
            }

            if (chunkBuffers[page] == null) {
                chunksReceived++;
            }
            chunkBuffers[page] = data;

            // With 3 pages arriving as 0, 2, 1, the third arrival completes the set, and the data
            // is joined in page order, not arrival order.
            if (chunksReceived == totalChunks) {
                int totalLen = 0;
                for (byte[] buf : chunkBuffers) {
                    if (buf == null) return;
                    totalLen += buf.length;
                }

                byte[] reassembled = new byte[totalLen];
                int offset = 0;
                for (byte[] buf : chunkBuffers) {
                    System.arraycopy(buf, 0, reassembled, offset, buf.length);
                    offset += buf.length;
                }
                // State is reset before decoding, so the next paged payload starts clean even if
                // MapDecoder throws.
                chunkBuffers = null;
                chunkCount = 0;
                chunksReceived = 0;

                Map<CellPosition, Integer> decoded = MapDecoder.decode(reassembled);

                if (decoded != null && !decoded.isEmpty()) {
                    // The decoded map is handed to the render thread only when it has entries.
                    Gdx.app.postRunnable(new MapCallbackTask(this, decoded));
                }
            }

        } catch (Throwable ex) {
            // Any failure drops all pages collected so far.
            chunkBuffers = null;
            chunkCount = 0;
            chunksReceived = 0;
        }
    }

    private byte[][] chunkBuffers = null;
    private int chunkCount = 0;
    private int chunksReceived = 0;

    /**
     * Measures from the last sendStep to the first step packet after it. It stays unchanged when
     * no signal is pending.
     */
    private void updateLatency() {
        if (actionStartMillis > 0) {
            long now = System.currentTimeMillis();
            // For example, a sendStep at 1000 ms and a step packet at 1085 ms give 85. Zeroing the
            // start stops later step packets from overwriting it.
            latency = (int) (now - actionStartMillis);
            actionStartMillis = 0;
        }
    }

    private int normalizeAlignment(int type) {
        switch (type) {
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * 0x30 to 0x39 are the ASCII codes of '0' to '9'.
     */
    private static boolean isDigitOpcode(int opcode) {
        return opcode >= 0x30 && opcode <= 0x39;
    }

    private void markWaiting() {
        waiting = true;
        waitStartNanos = System.nanoTime();
    }

    /**
     * Counts as recent only within two seconds of the last server error message, and only while
     * the waiting flag is still set.
     */
    private boolean isWaitingRecent() {
        if (!waiting) return false;
        long now = System.nanoTime();
        long std = 2_000_000_000L;
        return (now - waitStartNanos) >= 0 && (now - waitStartNanos) <= std;
    }

    private void clearWaiting() {
        waiting = false;
        waitStartNanos = -1;
    }

    /**
     * Tears down any earlier socket, then connects, logs in and sends the character packet on a
     * new thread, so the caller returns at once.
     */
    public void connect(String host, int port) {
        dead = false;
        clearWaiting();
        config.setLayoutLocked(false);
        // closing is raised while the old socket closes, so the old reader thread neither prints
        // its exception nor calls close on this client's new state.
        closing = true;
        try {
            if (socket != null && !socket.isClosed()) socket.close();
        } catch (Exception ignored) {}
        if (readerThread != null && readerThread != Thread.currentThread()) {
            // Waits up to 500 ms for the old reader thread to finish, unless connect is called
            // from that thread itself.
            try { readerThread.join(500); } catch (InterruptedException ignored) {}
        }
        readerThread = null;
        closing = false;
        // The old session's cipher is dropped, so this connection starts in plaintext until its
        // own handshake.
        crypt = null;
        instance = this;
        // Both connection paths use a 5000 ms connect timeout; the proxy path uses the configured
        // proxy port instead of the given port.
        Thread t = new Thread(() -> {
            try {
                if (config.isProxyEnabled()) {
                    socket = PinnedSockets.connect(host, config.getGameProxyPort(), 5000);
                } else {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(host, port), 5000);
                }
                try { socket.setTcpNoDelay(true); } catch (Exception ignored) {}
                rawOutput = new DataOutputStream(socket.getOutputStream());
                rawInput = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 4096));
                output = rawOutput;
                input = rawInput;
                // The reader thread starts before any packet is sent, so the server's early
                // replies, 209 included, are already handled.
                startReaderThread();
                sendLogin();
                // Creation mode sends packet 12 and others packet 13. Both first send the
                // handshake that creates the traffic session.
                if (config.isCreationMode()) {
                    sendCharacterCreate();
                } else {
                    sendCharacterLogin();
                }
            } catch (IOException e) {
                // Without a loading listener the failure is only logged, and nothing on screen
                // reports it.
                if (loadingListener != null) {
                    loadingListener.onError(1,
                            Assets.translate(config.getLanguage(), "id_connection_to_game_server_lost"));
                } else {
                    Gdx.app.error("GameClient", "connect failed with no loading listener", e);
                }
            }
        }, "GameConnectionThread");
        t.start();
    }

    public void setGameListener(GameListener listener) {
        this.gameListener = listener;
    }

    public void setUiListener(UiListener listener) {
        this.uiListener = listener;
    }

    public void setItemListener(SlotUpdateListener listener) {
        this.itemListener = listener;
    }

    public void setMapListener(PackListener listener) {
        this.mapListener = listener;
    }

    public void setDisconnectListener(DisconnectListener listener) {
        this.disconnectListener = listener;
    }

    public void setLoadingListener(SceneCallback l) {
        this.loadingListener = l;
    }

    /**
     * Synchronized because the render thread, the connection thread and the reader thread
     * (keep-alive replies, the 210 acknowledgement) all send. It keeps frames from interleaving
     * and keeps the cipher in send order.
     */
    private synchronized void sendFrame(byte[] payload) throws IOException {
        TrafficSession f = crypt;
        // Only the payload goes through the cipher; the length prefix added below is written as
        // is.
        if (f != null && f.isTxEnabled()) {
            f.onSend(payload, 0, payload.length);
        }
        PacketWriter pw = new PacketWriter(payload.length + 8);
        pw.writeShort(payload.length);
        pw.writeBytes(payload);
        byte[] framed = pw.toByteArray();
        logPacket("C->S", framed);

        DataOutputStream out = output;
        // Sending before connect has set output, or after close, fails with an IOException.
        if (out == null) throw new IOException("not connected");
        out.write(framed);
        out.flush();
    }

    private void logPacket(String dir, byte[] frame) {
    }

    public void sendLogin() throws IOException {
        // The view is laid out from the current canvas and then locked, so the view size sent
        // below stays the one used for later tile decoding.
        int canvasW = Gdx.graphics.getWidth(), canvasH = Gdx.graphics.getHeight();
        if (canvasW > 0 && canvasH > 0) {
            config.setLayoutLocked(false);
            config.layoutView(canvasW, canvasH, 3);
        }
        config.setLayoutLocked(true);
        PacketWriter writer = new PacketWriter();
        writer.writeByte(3);
        writer.writeByte(36);
        writer.writeString(config.getLanguage());
        writer.writeByte(config.getDebugFlag());
        writer.writeShort(config.getProtocolVersion());
        // Byte 5 is sent only in creation mode with a tile cache loaded; otherwise 0.
        if (config.isCreationMode() && Assets.tileCacheRef != null)
            writer.writeByte(5);
        else writer.writeByte(0);
        writer.writeString(config.getClientName() + "/" + platformName());
        writer.writeShort(12);
        // These view dimensions fix how many tiles a full map packet 100 carries.
        writer.writeByte(config.getViewX());
        writer.writeByte(config.getViewY());
        writer.writeByte(0);
        writer.writeShort(36);
        sendFrame(writer.toByteArray());
    }

    public void sendNpcChoice(int choice) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(154);
        writer.writeByte(choice);
        sendFrame(writer.toByteArray());
    }

    public void sendQuery(int a0) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(131);
        writer.writeByte(a0);
        sendFrame(writer.toByteArray());
    }

    public void sendSelect(int unitId) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(110);
        writer.writeByte(unitId);
        sendFrame(writer.toByteArray());
    }

    public void sendUseItem(int slot) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(111);
        writer.writeByte(slot);
        sendFrame(writer.toByteArray());
    }

    public void sendMenuClosed(int menuId, int c2, int c3) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(73);
        writer.writeShort(menuId);
        writer.writeShort(c2);
        writer.writeByte(c3);
        sendFrame(writer.toByteArray());
    }

    public void sendSetOutfit(int hairId, int skinId, int bodyId, int miscId, int hairColorId, int skinColorId,
                              int bodyColor1Id, int bodyColor2Id, int miscColorId) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(170);
        writer.writeShort(hairId);
        writer.writeShort(skinId);
        writer.writeShort(bodyId);
        writer.writeShort(miscId);
        writer.writeShort(hairColorId);
        writer.writeShort(skinColorId);
        writer.writeShort(bodyColor1Id);
        writer.writeShort(bodyColor2Id);
        writer.writeShort(miscColorId);
        sendFrame(writer.toByteArray());
    }

    /**
     * Blank or null text sends nothing and throws nothing. The buffer allows three bytes per
     * character plus 64.
     */
    public void sendText(String text) throws IOException {
        if (text == null || text.trim().isEmpty())
            return;
        PacketWriter writer = new PacketWriter(text.length() * 3 + 64);
        writer.writeByte(206);
        writer.writeShort(36);
        writer.writeString(text);
        sendFrame(writer.toByteArray());
    }

    public void sendCommand(String message) throws IOException {
        // Commands go out exactly as chat packet 150.
        sendChat(message);
    }

    public void sendPreviewItem(int slot) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(169);
        writer.writeByte(slot);
        sendFrame(writer.toByteArray());
    }

    public void sendChannelChat(String target, String text) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(151);
        writer.writeString(target);
        writer.writeString(text);
        sendFrame(writer.toByteArray());
    }

    public void sendChat(String text) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(150);
        writer.writeString(text);
        sendFrame(writer.toByteArray());
    }

    /**
     * Sends the handshake first, then packet 12; the client id, name and password come from
     * the config.
     */
    public void sendCharacterCreate() throws IOException {
        sendHandshake();
        PacketWriter pw = new PacketWriter();
        pw.writeByte(12);
        pw.writeString(config.getClientId());
        pw.writeInt(0);
        pw.writeInt(0);
        pw.writeString(config.getName());
        pw.writeString(config.getPassword());
        pw.writeByte(config.getClassId());
        pw.writeByte(config.getGender());
        sendFrame(pw.toByteArray());
    }

    public void sendCharacterLogin() throws IOException {
        // The handshake goes first, so the cipher session exists before the login packet; after
        // the password come a font-size byte and a fixed sequence of byte and short values ending
        // in byte 40.
        sendHandshake();
        PacketWriter pw = new PacketWriter();
        pw.writeByte(13);
        pw.writeString(config.getClientId());
        pw.writeInt(0);
        pw.writeInt(0);
        pw.writeString(config.getName());
        pw.writeString(config.getPassword());
        pw.writeByte(config.getMinFontSize());
        pw.writeByte(2);
        pw.writeShort(62);
        pw.writeByte(10);
        pw.writeShort(45);
        pw.writeByte(11);
        pw.writeShort(57);
        pw.writeByte(20);
        pw.writeShort(61);
        pw.writeByte(21);
        pw.writeShort(63);
        pw.writeByte(22);
        pw.writeShort(70);
        pw.writeByte(23);
        pw.writeShort(67);
        pw.writeByte(24);
        pw.writeShort(60);
        pw.writeByte(25);
        pw.writeShort(67);
        pw.writeByte(26);
        pw.writeShort(66);
        pw.writeByte(27);
        pw.writeShort(46);
        pw.writeByte(30);
        pw.writeShort(45);
        pw.writeByte(33);
        pw.writeShort(24);
        pw.writeByte(3);
        pw.writeShort(73);
        pw.writeByte(40);
        sendFrame(pw.toByteArray());
    }

    /**
     * Plays sound 3 and sends packet 70 with the menu id and option. IO failures are logged here,
     * so UI callbacks need no exception handling.
     */
    public void sendMenuFooterChoice(int menuId, int option) {
        try {
            AudioManager.playSound(3);
            PacketWriter writer = new PacketWriter();
            writer.writeByte(70);
            writer.writeShort(menuId);
            writer.writeShort(0);
            writer.writeByte(0);
            writer.writeByte(option);
            writer.writeShort(0);
            writer.writeByte(0);
            sendFrame(writer.toByteArray());
        } catch (IOException e) {
            Gdx.app.error("MenuSend", "sendMenuFooterChoice failed", e);
        }
    }

    /**
     * Option 0 is sent as 1, and any other option as its low byte. For example, an event-row click
     * sends option 1 with the event id as the int answer.
     */
    public void sendMenuOptionChoice(int menuId, int option, int answer) {
        try {
            AudioManager.playSound(3);
            PacketWriter writer = new PacketWriter();
            writer.writeByte(71);
            writer.writeShort(menuId);
            writer.writeShort(0);
            writer.writeByte(0);
            writer.writeByte((option == 0) ? 1 : (option & 0xFF));
            writer.writeShort(0);
            writer.writeByte(0);
            writer.writeInt(answer);
            sendFrame(writer.toByteArray());
        } catch (IOException e) {
            Gdx.app.error("MenuSend", "sendMenuOptionChoice failed", e);
        }
    }

    /**
     * Same layout as the other menu packets, with qtid in the option position and the text, or an
     * empty string for null, at the end.
     */
    public void sendMenuTextInput(int menuId, int qtid, String answer) {
        try {
            AudioManager.playSound(3);
            PacketWriter writer = new PacketWriter();
            writer.writeByte(72);
            writer.writeShort(menuId);
            writer.writeShort(0);
            writer.writeByte(0);
            writer.writeByte(qtid);
            writer.writeShort(0);
            writer.writeByte(0);
            writer.writeString(answer != null ? answer : "");
            sendFrame(writer.toByteArray());
        } catch (IOException e) {
            Gdx.app.error("MenuSend", "sendMenuTextInput failed", e);
        }
    }

    public void sendMenuFlags(int menuId, int optflag) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(171);
        // Both values are cut to their low byte; a menu id above 255 loses its high bits.
        writer.writeByte(menuId & 0xFF);
        writer.writeByte(optflag & 0xFF);
        sendFrame(writer.toByteArray());
    }

    /**
     * The direction byte is the whole packet. The send time starts the latency measurement that
     * the next step packet ends.
     */
    public void sendStep(byte direction) throws IOException {
        actionStartMillis = System.currentTimeMillis();
        PacketWriter writer = new PacketWriter();
        writer.writeByte(direction);
        sendFrame(writer.toByteArray());
    }

    public void sendLook(int col, int row) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(130);
        // Column and row are written through writeByteValues.
        writer.writeByteValues(new int[]{col, row});
        sendFrame(writer.toByteArray());
    }

    public void sendLoot(int col, int row) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(160);
        writer.writeByteValues(new int[]{col, row});
        sendFrame(writer.toByteArray());
    }

    public void sendTakeDepotItem(int depotSlot, int slot) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(164);
        writer.writeByte(depotSlot);
        writer.writeByte(slot);
        sendFrame(writer.toByteArray());
    }

    public void sendStoreDepotItem(int slot, int depotSlot) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(165);
        writer.writeByte(slot);
        writer.writeByte(depotSlot);
        sendFrame(writer.toByteArray());
    }

    public void sendDepotPage(int page) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(120);
        writer.writeByte(page);
        sendFrame(writer.toByteArray());
    }

    public void sendDropItem(int slot) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(140);
        writer.writeByte(slot);
        sendFrame(writer.toByteArray());
    }

    public void sendTakeItem(int slot) throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(152);
        writer.writeByte(slot);
        sendFrame(writer.toByteArray());
    }

    public void sendSave() throws IOException {
        // Music and effects stop before packet 20 is sent.
        AudioManager.stopMusic();
        AudioManager.stopEffects();
        PacketWriter writer = new PacketWriter();
        writer.writeByte(20);
        sendFrame(writer.toByteArray());
    }

    public void sendKeepAliveReply() throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(30);
        sendFrame(writer.toByteArray());
    }

    public void sendPositionAck() throws IOException {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(31);
        sendFrame(writer.toByteArray());
    }

    /**
     * Only raises the awaitingUpdate flag without sending anything; sendReady does the same and
     * also sends packet 161.
     */
    @Deprecated
    public void markRefreshPending() {
        awaitingUpdate = true;
    }

    /**
     * The flag is set before the packet goes out, so a quick packet 176 reply already sees it.
     */
    public void sendReady() throws IOException {
        awaitingUpdate = true;
        PacketWriter writer = new PacketWriter();
        writer.writeByte(161);
        sendFrame(writer.toByteArray());
    }

    /**
     * Shuts the socket down in both directions and closes every stream, then resets the map,
     * listeners, dictionary and popups. It can run on the reader thread, from its finally block,
     * as well as on other threads.
     */
    public void close() {
        if (closing) return;
        closing = true;
        if (instance == this) {
            instance = null;
        }
        try {
            if (socket != null && !socket.isClosed()) socket.shutdownInput();
        } catch (Exception ignored) {}
        try {
            if (socket != null && !socket.isClosed()) socket.shutdownOutput();
        } catch (Exception ignored) {}
        try { if (output != null) output.close(); } catch (Exception ignored) {}
        try { if (input != null) input.close(); } catch (Exception ignored) {}
        try { if (spareSocket != null) spareSocket.close(); } catch (Exception ignored) {}
        try { if (rawOutput != null) rawOutput.close(); } catch (Exception ignored) {}
        try { if (rawInput != null) rawInput.close(); } catch (Exception ignored) {}
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        // Waits up to 200 ms for the reader thread, unless close is running on it.
        if (readerThread != null && readerThread != Thread.currentThread()) {
            try { readerThread.join(200); } catch (InterruptedException ignored) {}
        }
        AudioManager.stopMusic();
        tiles.clear();
        // An empty tile map and all-zero offsets tell the listeners to clear what they show.
        if (gameListener != null) {
            gameListener.onTilesLoaded(new HashMap<>());
        }
        if (mapListener != null) {
            mapListener.onOffsets(new int[16], new int[16]);
        }
        // The dictionary is reloaded before the reference is dropped, so its next user starts from
        // the initial order.
        try { dictionary.reload(); } catch (Throwable t) {}
        dictionary = null;
        // A drop right after a server error message is not reported as a disconnect.
        boolean wasWaiting = isWaitingRecent();
        if (disconnectListener != null && !wasWaiting) {
            disconnectListener.onDisconnected();
        }
        if (PopupMessage.currentPopup != null) {
            PopupMessage.currentPopup.remove();
            PopupMessage.currentPopup = null;
        }
        if (UpperPopupMessage.currentPopup != null) {
            UpperPopupMessage.currentPopup.remove();
            UpperPopupMessage.currentPopup = null;
        }
        readerThread = null;
        output = null;
        input = null;
        spareSocket = null;
        rawOutput = null;
        rawInput = null;
        socket = null;
        dictionary = null;
        config.setLayoutLocked(false);
        // Clearing the flag lets the next connect and its reader thread use close() again.
        closing = false;
        closeDialog();
        clearWaiting();
    }

    /**
     * Runs on the render thread. It dismisses the popup if one exists, otherwise it ends the game
     * screen's NPC chat. pendingDialog is cleared either way.
     */
    public void closeDialog() {
        Gdx.app.postRunnable(() -> {
            if (activeDialog != null) {
                activeDialog.dismiss();
                activeDialog = null;
                pendingDialog = null;
            } else {
                Screen screen = game.getScreen();
                if (screen instanceof GameScreen) {
                    ((GameScreen) screen).endNpcChat();
                }
                pendingDialog = null;
            }
        });
    }

    public void showTextDialog(String message) {
        Gdx.app.postRunnable(() -> {
            Screen s = game.getScreen();
            if (s instanceof GameScreen) {
                PopupMessage.showPopup(((GameScreen) s).getStage(),
                        message);
            }
        });
    }

    public void showUrlDialog(String url) {
        Gdx.app.postRunnable(() -> {
            Screen s = game.getScreen();
            if (s instanceof GameScreen) {
                UpperPopupMessage.showMessage(((GameScreen) s).getStage(),
                        url);
            }
        });
    }

    public void showToast(int itemId, int mode, String header, String details, String footer) {
        Gdx.app.postRunnable(() -> {
            Screen s = game.getScreen();
            if (s instanceof GameScreen) {
                ToastPopup.show(((GameScreen) s).getStage(),
                        itemId,
                        mode,
                        header,
                        details,
                        footer,
                        this.config, true);
            }
        });
    }

    public void showToastSilent(int itemId, int mode, String header, String details, String footer) {
        Gdx.app.postRunnable(() -> {
            Screen s = game.getScreen();
            if (s instanceof GameScreen) {
                ToastPopup.show(((GameScreen) s).getStage(),
                        itemId,
                        mode,
                        header,
                        details,
                        footer,
                        this.config);
            }
        });
    }

    /**
     * Must run on the render thread, since it replaces the screen; packet 12 posts it there. It
     * leaves creation mode, logs in through the login client, and saves a local entry for the new
     * character.
     */
    public void showCharacterScreen() {
        LoginScreen loginScreen = new LoginScreen(this.game, this.loginClient, this.config.getName(), this.config.getWorldNr());
        this.game.setCurrentScreen(loginScreen);
        this.loginClient.setStatusListener(loginScreen);
        this.game.setScreen(loginScreen);
        try {
            this.config.setCreationMode(false);
            this.loginClient.sendLogin(this.config.getProtocolVersion(), this.config.getLanguage(), this.config.getClientName(), this.config.getDebugFlag());
            this.loginClient.confirmGameConnection(this.config.getTileSize(), 1);
            String characterName = UiHelper.capitalize(this.config.getName());

            String classType = "none";
            // Class id 1 is stored as warrior and 2 as wizard; any other id is stored as none, and
            // gender 1 and 2 are handled the same way.
            if (this.config.getClassId() == 1) {
                classType = "warrior";
            } else if (this.config.getClassId() == 2) classType = "wizard";

            String genderType = "none";
            if (this.config.getGender() == 1) {
                genderType = "male";
            } else if (this.config.getGender() == 2) {
                genderType = "female";
            }
            CharacterEntry entry = new CharacterEntry(
                    "102", characterName, "", this.config.getWorldNr(), 1, "0", classType, genderType, "never"
            );
            game.settings.addCharacter(entry);
            ConfigManager.save(game.settings);
        } catch (IOException ex) {
            // Any IOException from the login or from saving is reported to the login client as a
            // failed connection.
            this.loginClient.onConnectionFailed();
        }
    }

    public boolean isDead() {
        return dead;
    }

    private static String platformName() {
        switch (Gdx.app.getType()) {
            case Android: return "android";
            case iOS:     return "ios";
            case Desktop: return "desktop";
            case WebGL:   return "web";
            default:      return "unknown";
        }
    }

    private void sendHandshake() throws IOException {
        long ts = System.currentTimeMillis();
        // The salt joins the hex timestamp and a hex random int with a dash; the same timestamp
        // and salt feed both the HMAC and the session below.
        String salt = Long.toHexString(ts) + "-" + Integer.toHexString(new SecureRandom().nextInt());
        String clientId = null;
        // If reading the client id throws, the HMAC receives null and an empty id is sent.
        try { clientId = config.getClientId(); } catch (Throwable ignored) {}

        PacketWriter hs = new PacketWriter();
        hs.writeByte(208);
        hs.writeString(String.valueOf(ts));
        hs.writeString(salt);
        hs.writeString(LoginClient.computeHmac(ts, salt, clientId));
        hs.writeString(clientId == null ? "" : clientId);
        hs.writeString(String.valueOf(36));
        // The handshake frame is sent before the new session is created, so it goes out under the
        // state left by connect, where crypt is null.
        sendFrame(hs.toByteArray());

        // The new session starts with sending and receiving off; server packet 209 switches them
        // on in the reader thread.
        crypt = TrafficSession.create("TRAFFIC_KEY_PLACEHOLDER",
                36, clientId, ts, salt);
    }

    public int getLatency() {
        return latency;
    }

    /**
     * Reports full progress to the loading listener, then on the render thread builds the game
     * screen, sends packet 14 and runs the entry hooks.
     */
    private void enterGame() {
        SceneCallback listener = loadingListener;
        if (listener != null) {
            listener.onProgress(1f);
            loadingListener.onText(Assets.translate(config.getLanguage(), "id_connection_to_game_server_preloading"));
        }
        Gdx.app.postRunnable(() -> {
            try {
                // A failure to build the game screen is printed and rethrown, so packet 14 is not
                // sent and the hooks do not run.
                game.setScreen(new GameScreen(game, this, config));
            } catch (Throwable ge) {
                System.out.println("[ENTERGAME] GameScreen construction FAILED: " + ge);
                ge.printStackTrace();
                System.out.flush();
                throw ge;
            }
            try {
                PacketWriter eg = new PacketWriter();
                eg.writeByte(14);
                sendFrame(eg.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
            GameEntryHooks.onGameEntered(this);
        });
    }

    /**
     * Takes the shared dictionary from Assets on first use. It throws IllegalStateException when
     * none is loaded, and the map handlers catch that.
     */
    private ShortTable getDictionary() {
        if (dictionary == null) {
            if (Assets.dictionaryRef != null)
                dictionary = Assets.dictionaryRef;
        }
        if (dictionary == null)
            throw new IllegalStateException("Dictionary not loaded but received map packet from server.");
        return dictionary;
    }

    /**
     * Sends the text and packet 20 on a best-effort basis, then closes the socket. The reader
     * thread then ends and runs close. Returns false only when sending the text threw; blank text
     * counts as sent.
     */
    public boolean disconnect(String text) {
        boolean textSent = true;
        try { sendText(text); } catch (Throwable t) { textSent = false; }
        try {
            PacketWriter w = new PacketWriter();
            w.writeByte(20);
            sendFrame(w.toByteArray());
        } catch (Throwable t) {}
        try {
            if (output != null) output.flush();
        } catch (Throwable t) {}
        try {
            if (socket != null) socket.close();
        } catch (Throwable t) {}
        if (instance == this) instance = null;
        return textSent;
    }
}
