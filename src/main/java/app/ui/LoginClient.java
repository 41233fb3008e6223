package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * Login server client: login handshake, asset pack downloads and the hand-off
 * to the game server.
 *
 * asset packs are cached across sessions under DORVABEX/pack<id>/ and only
 * (re)downloaded when missing, incomplete, or when their recorded version
 * differs from the server's listing.
 */
public class LoginClient {

    private Socket socket;
    private DataOutputStream output;
    private DataInputStream input;
    private Thread responseThread;
    private final Settings config;

    private GameClient gameClient;
    private SceneCallback statusListener;

    private boolean readyToEnter = false;

    // pending asset packs to download in this connection.
    private final Deque<PackTask> pendingPacks;

    private FileOutputStream packStream;

    // progress tracking
    private int taskCount = 0;
    private int taskDone = 0;
    private long totalBytes = 0;
    private long completedBytes = 0;
    private long packBytesReceived = 0;

    // pack currently being downloaded
    private int currentPackId = -1;
    private int currentPackVersion = -1;
    private long currentPackSize = 0;

    private final File baseDir;
    private final File packsFile;
    private final Properties packProperties = new Properties();

    // directory the files of the current download are written into
    private File packDir = null;
    // final location of the current pack
    private File targetDir = null;
    // temp directory data is written into before an atomic swap on completion
    private File tempDir = null;

    // set while a clean disconnect tears the socket down so the response thread
    // doesn't treat the resulting IOException as a connection failure.
    private volatile boolean disconnecting = false;

    public LoginClient(Settings config, GameApp app) {
        this.config = config;
        this.pendingPacks = new ArrayDeque<>();

        FileHandle dir = Gdx.files.local("DORVABEX");
        dir.mkdirs();
        this.baseDir = dir.file();

        this.packsFile = new File(baseDir, "packs.properties");

        loadPackProperties();
    }

    // ── packet dispatch ───────────────────────────────────────────────────

    /**
     * Handles one frame from the login server. The reader starts at the 2-byte
     * length prefix, followed by the packet id and its payload.
     */
    protected void handlePacket(int opcode, PacketReader reader) {
        // The reader is positioned on the 2-byte length prefix, so it must be consumed before any
        // field of the payload is read.
        reader.readUnsignedShortValue(); // frame length

        switch (opcode) {

            case 40: { // start of a pack download
                int fileType = reader.readByteValue();
                int packId   = reader.readByteValue();
                int version  = reader.readUnsignedShortValue();
                long size    = reader.readIntValue();
                int diff     = reader.readByteValue();
                String file  = reader.readString();

                currentPackId      = packId;
                currentPackVersion = version;
                currentPackSize    = size;

                // Every pack lives under DORVABEX/pack<id>. Only pack 4 nests one level deeper, in
                // the directory named by the server.
                File packRoot = new File(baseDir, "pack" + packId);
                File target = packRoot;
                if (packId == 4) target = new File(target, file);
                // The server-supplied name must not resolve outside the pack root. Otherwise the
                // whole connection is dropped instead of writing anywhere.
                if (!isWithin(packRoot, target)) { onConnectionFailed(); return; }
                if (!target.exists()) target.mkdirs();
                targetDir = target;

                // write into a temp dir; promote it atomically on completion so a
                // dropped transfer can't corrupt the live pack.
                tempDir = tempFileOf(target);
                deleteRecursively(tempDir);
                tempDir.mkdirs();
                packDir     = tempDir;
                // The per-pack counter restarts here. completedBytes keeps the bytes of packs
                // already verified in this listing.
                packBytesReceived = 0;
                break;
            }
            case 41: { // file begin
                int id  = reader.readByteValue();
                String name = reader.readString();
                // Closes the previous file of this pack before the next one is opened.
                closeStream();
                File file = new File(packDir, name);
                // A name outside the temp dir is skipped and packStream stays null. The first data
                // chunk for it then fails the connection.
                if (packDir == null || !isWithin(packDir, file)) break;
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                try {
                    // Opening with append false truncates a file of the same name.
                    packStream = new FileOutputStream(file, false);
                } catch (FileNotFoundException e) {
                    // On failure packStream stays null, so the next chunk ends the connection.
                    e.printStackTrace();
                }
                break;
            }
            case 42: { // file data chunk
                int id    = reader.readByteValue();
                int count = reader.readUnsignedShortValue();
                byte[] chunk = reader.readRawBytes(count);
                if (packStream == null) { onConnectionFailed(); return; }
                try {
                    packStream.write(chunk);
                    packBytesReceived += count;

                    // Progress spans the whole listing. For example, 300 bytes from finished packs
                    // plus 200 of this one, out of 1000 listed, gives 0.5, shown as 0.2 + 0.8 *
                    // 0.5 = 0.6.
                    long packProgress = completedBytes + packBytesReceived;
                    float ratio;
                    if (totalBytes > 0)
                        ratio = (float) packProgress / (float) totalBytes;
                    else
                        ratio = 1.0f;

                    ratio = 0.2f + 0.8f * ratio;
                    // Received bytes can exceed the listed total, so the ratio is capped at 1.0.
                    if (ratio > 1.0f) ratio = 1.0f;

                    if (statusListener != null) statusListener.onProgress(ratio);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (statusListener != null) statusListener.onError(1, "Error writing dictionary data");
                }
                break;
            }
            case 43: { // task complete — promote the temp dir, mark done
                int taskId = reader.readByteValue();
                closeStream();

                long received = packBytesReceived;
                long expected = currentPackSize;

                long finalSize = -1L;
                File sampleDir = tempDir;

                if (sampleDir != null) finalSize = visibleSize(sampleDir);

                // Both the streamed byte count and the bytes on disk must equal the listed size. A
                // listed size of 0 never verifies.
                boolean streamedSizeOk = (expected > 0) && (received == expected);
                // visibleSize skips dot-files, so only the downloaded content is measured.
                boolean diskSizeOk     = finalSize == expected;
                boolean allOk          = streamedSizeOk && diskSizeOk;

                if (allOk) {
                    // promote the verified download out of the temp dir, replacing
                    // anything already at the target (a stale/partial cached pack).
                    deleteRecursively(targetDir);
                    if (!tempDir.renameTo(targetDir)) {
                        logLine("renameTo failed...");
                    } else {
                        // The marker is written only after the swap succeeds. isPackComplete
                        // requires it, so a failed rename leaves the pack to re-download. It goes
                        // in the pack root, where isPackComplete looks, also for pack 4's subfolder.
                        markComplete(new File(baseDir, "pack" + currentPackId));

                        // record the server-listed version as cached.
                        String key = "pack" + currentPackId;
                        // The version is recorded only for a pack that verified and was promoted.
                        packProperties.setProperty(key, String.valueOf(currentPackVersion));
                        if (currentPackId == 3) packProperties.setProperty("dict" + config.getDictionaryId(), String.valueOf(currentPackVersion));
                        savePackProperties();
                    }
                } else {
                    // A failed pack is discarded. The previous contents of targetDir are left as
                    // they were.
                    deleteRecursively(tempDir);
                }

                // only count the received bytes when the pack verified good, so
                // progress never credits a pack that failed.
                if (allOk) completedBytes += received;
                packBytesReceived = 0;
                // Each completed task triggers the next request, so downloads run strictly one at
                // a time.
                processNextTask();
                break;
            }

            case 100: { // game-server connection details → connect to game server
                int auth      = reader.readByteValue();
                // The extra byte is present only in this configuration, and it must be read to
                // keep the following fields aligned.
                if (config.getProtocolVersion() > 228) reader.readByteValue();
                int port      = reader.readUnsignedShortValue();
                String host   = reader.readString();
                int localPort = reader.readUnsignedShortValue();

                Gdx.app.log("LoginClient", "Game server: host=" + host + " port=" + port + " localPort=" + localPort);

                config.setGameWorld(port);
                config.setGameHost(host);
                config.setGamePort(localPort);

                // Nothing is connected in debug mode or without a game client. The connection uses
                // localPort, not port.
                if (gameClient != null && !config.isCreationMode()) {
                    gameClient.setLoadingListener(statusListener);
                    String gameHost = RegionRouter.resolveHost(config, host);
                    gameClient.connect(gameHost, localPort);
                }
                break;
            }

            // Fields are read only to walk the payload; nothing is kept.
            case 51: { // read and ignored
                int code  = reader.readByteValue();
                int extra = reader.readUnsignedShortValue();
                reader.readIntValue();
                String description = reader.readString();
                break;
            }

            case 20: { // login reply
                int statusByte  = reader.readByteValue();
                int newsId      = reader.readUnsignedShortValue();
                String newsText = reader.readString();
                String ipId     = reader.readString();
                if (statusListener != null) statusListener.onNews(newsId, newsText);
                // Arms enterGame, which does nothing until this reply has arrived.
                readyToEnter = true;
                break;
            }
            case 50: { // pack listing → queue every pack whose (ID, version)
                         // isn't already cached; the rest load straight off disk.
                reader.readByteValue(); // packet id
                int packCount = reader.readByteValue();
                for (int i = 0; i < packCount; i++) {
                    int id     = reader.readByteValue();
                    int ver    = reader.readUnsignedShortValue();
                    int size   = reader.readIntValue();
                    int xorVer = reader.readByteValue();
                    if (!isPackComplete(id, ver, size)) {
                        int tileSize = pad2(config.getTileSize());
                        pendingPacks.add(new PackTask(PackType.GRAPHICS, id, tileSize, xorVer, null, size));
                    }
                }
                int dictCount = reader.readByteValue();
                for (int i = 0; i < dictCount; i++) {
                    int ver  = reader.readUnsignedShortValue();
                    int size = reader.readIntValue();
                    int id   = reader.readByteValue();
                    // only the configured dictionary is fetched
                    if (id == config.getDictionaryId() && !isDictComplete(id, ver, size)) {
                        pendingPacks.add(new PackTask(PackType.DICTIONARY, id, 0, 0, null, size));
                    }
                }
                int strCount = reader.readByteValue();
                for (int i = 0; i < strCount; i++) {
                    int ver  = reader.readUnsignedShortValue();
                    int size = reader.readIntValue();
                    String s = reader.readString();
                }
                int soundCount = reader.readByteValue();
                for (int i = 0; i < soundCount; i++) {
                    int ver       = reader.readUnsignedShortValue();
                    int sizeBytes = reader.readIntValue();
                    String sound = reader.readString();
                    // Every listed sound's version is recorded. Only "ogg" is ever queued, and it
                    // is checked by size against pack5.
                    packProperties.setProperty("sound" + sound, String.valueOf(ver));
                        if ("ogg".equalsIgnoreCase(sound) && !isDirComplete("pack5", sizeBytes)) {
                            pendingPacks.add(new PackTask(PackType.SOUND, 0, 0, 0, sound, sizeBytes));
                        }
                }
                // Map entries are read only to advance past them.
                int mapCount = reader.readByteValue();
                for (int i = 0; i < mapCount; i++) {
                    int ver  = reader.readUnsignedShortValue();
                    int size = reader.readIntValue();
                    int id   = reader.readByteValue();
                    // map packs are never queued for download
                    System.out.println("[MapGuard] skipped map pack " + id + " (v" + ver + ", " + size + "B) \u2014 live-streamed, not downloaded");
                }

                // Persists the versions recorded while parsing, even if nothing is queued.
                savePackProperties();

                // Totals are fixed once per listing. An empty queue goes straight to reload and
                // the MOTD request.
                taskCount = pendingPacks.size();
                taskDone  = 0;
                totalBytes = 0;
                for (PackTask t : pendingPacks) totalBytes += t.size;
                completedBytes = 0;
                packBytesReceived = 0;
                processNextTask();
                break;
            }

            case 11: { // human-readable kick/error message
                reader.readByteValue();
                int status = reader.readUnsignedShortValue();
                String message = reader.readUtf8String();

                String part2 = null;
                // Only status 4 carries the second string. If it can't be read, part2 stays null.
                if (status == 4) {
                    // status 4 carries a second string
                    try {
                        part2 = reader.readString();
                    } catch (Throwable ignored) { }
                }

                if (statusListener != null) {
                    // The connection is closed before the listener is told, and only when a
                    // listener is set. Without one the connection stays open.
                    disconnect();
                    statusListener.onError(status, message);
                }
                if (status == 4) {
                    LogBridge.logSafely(message, part2);
                }
                break;
            }

            default:
                System.out.println("Unknown LOGIN packet ID: 0x" + Integer.toHexString(opcode));
                break;
        }
    }

    // ── public API ────────────────────────────────────────────────────────

    /**
     * Sends the login request (0x03).
     */
    public void sendLogin(int protocolVersion, String language, String channel, int debugFlag) throws IOException {
        if (statusListener != null) {
            statusListener.onProgress(0.1f);
            statusListener.onText(Assets.translate(config.getLanguage(), "id_connect_to_login_server"));
        }
        PacketWriter w = new PacketWriter();
        w.writeByte(3);
        // Field order is fixed: opcode 3, 36, language, debug flag, protocol version, a zero
        // byte, channel, 36, timestamp, nonce, HMAC, client id.
        w.writeByte(36);
        w.writeUtf8(language);
        w.writeByte(debugFlag);
        w.writeShort(protocolVersion);
        w.writeByte(0);
        // the client's running platform (android / ios / desktop) is appended to
        // the channel, unless the channel already carries one or the platform
        // can't be read.
        try {
            com.badlogic.gdx.Application.ApplicationType appType = Gdx.app.getType();
            String plat = (appType == com.badlogic.gdx.Application.ApplicationType.Android) ? "android"
                    : (appType == com.badlogic.gdx.Application.ApplicationType.iOS) ? "ios"
                    : (appType == com.badlogic.gdx.Application.ApplicationType.Desktop) ? "desktop" : "unknown";
            // A null channel, or one already containing '/', is sent unchanged. "store" becomes
            // "store/android" on Android. If the platform can't be read, the channel is left as it
            // is.
            if (channel != null && !channel.contains("/")) channel = channel + "/" + plat;
        } catch (Throwable ignored) {}
        w.writeUtf8(channel);        // channel/build string
        w.writeShort(36);
        long unixTime = System.currentTimeMillis();
        // The nonce is the millisecond time in hex, then '-', then a random int in hex.
        String tokenNonce = Long.toHexString(unixTime) + "-" + Integer.toHexString(new java.util.Random().nextInt());
        String clientId = null;
        try { clientId = config.getClientId(); } catch (Throwable ignored) {}
        w.writeUtf8(String.valueOf(unixTime));
        w.writeUtf8(tokenNonce);
        // The timestamp, nonce and client id sent alongside are the same inputs the MAC is
        // computed over.
        w.writeUtf8(computeHmac(unixTime, tokenNonce, clientId));
        // A null client id is sent as "", matching how computeHmac treats it.
        w.writeUtf8(clientId == null ? "" : clientId);
        sendFrame(w.toByteArray());
    }

    private static final String HMAC_SECRET =
            "HMAC_SECRET_PLACEHOLDER";

    static String computeHmac(long ts, String nonce, String clientId) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(HMAC_SECRET.getBytes("UTF-8"), "HmacSHA256"));
            // Timestamp 1000, nonce "a-b" and a null client id give "1000|a-b||36".
            String data = ts + "|" + nonce + "|" + (clientId == null ? "" : clientId) + "|36";
            byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(raw.length * 2);
            // Lowercase hex, two characters per byte, so a SHA-256 MAC becomes 64 characters.
            for (byte b : raw) sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                                  .append(Character.forDigit(b & 0xF, 16));
            return sb.toString();
        } catch (Throwable t) {
            // Any failure yields "". The login request is still sent with an empty MAC.
            return "";
        }
    }

    /**
     * enter the game world — send 0x10 (game connection request).
     */
    public void enterGame() {
        // One-shot: the flag is cleared before sending, so repeat calls do nothing until the next
        // login reply.
        if (!readyToEnter) return;
        readyToEnter = false;
        try {
            requestGameConnect(config.getWorldNr());
        } catch (IOException e) {
            onConnectionFailed();
        }
    }

    /** Send map asset request (0x0B). */
    private void sendMapRequest(int mapId) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(11).writeByte(mapId);
        sendFrame(w.toByteArray());
    }

    public void setStatusListener(SceneCallback listener) {
        this.statusListener = listener;
    }

    public void setGameClient(GameClient gameClient) {
        this.gameClient = gameClient;
    }

    // ── network plumbing ──────────────────────────────────────────────────

    /** Connect to the login server and start the receive thread. */
    public void connect(String host, int port, int timeoutMs) throws IOException {
        // Drop any prior session's transport (thread, socket, streams, partial
        // pack downloads) before opening a fresh one.
        reset();
        String routedHost = RegionRouter.resolveHost(config, host);
        // Cleared only after reset(), so the new response thread reports real failures.
        disconnecting = false;
        if (config.isProxyEnabled()) {
            socket = PinnedSockets.connect(routedHost, config.getLoginProxyPort(), timeoutMs);
        } else {
            socket = new Socket();
            socket.connect(new InetSocketAddress(routedHost, port), timeoutMs);
        }
        // Frames are small request/reply packets, so Nagle delay is turned off. Failure to set it
        // is not fatal.
        try { socket.setTcpNoDelay(true); } catch (Exception ignored) { }
        output = new DataOutputStream(socket.getOutputStream());
        input  = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 5000));
        startResponseThread();
    }

    /**
     * Closes the login connection entirely — the response thread, transport, and
     * any in-flight download.
     */
    public void disconnect() {
        // Set before the socket is closed, so the blocked reader's IOException is not treated as a
        // failure.
        disconnecting = true;
        closeStream();
        deleteRecursively(tempDir);
        if (responseThread != null) {
            responseThread.interrupt();
            responseThread = null;
        }
        closeQuietly(output);  output  = null;
        closeQuietly(input);   input   = null;
        closeQuietly(socket);  socket  = null;
        // Clearing the queue stops any further pack requests from this connection.
        pendingPacks.clear();
        readyToEnter = false;
    }

    /**
     * full teardown before a new connection: stops the response thread, closes
     * the transport and the in-flight download, and clears the download state.
     * asset packs are NOT wiped.
     */
    private void reset() {
        Thread thread = responseThread;
        if (thread != null) {
            thread.interrupt();
            try {
                // The wait is bounded to 500 ms, so a reader that doesn't stop can't stall the
                // reconnect.
                responseThread.join(500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            responseThread = null;
        }
        closeQuietly(output);  output  = null;
        closeQuietly(input);   input   = null;
        closeQuietly(socket);  socket  = null;
        closeStream();
        // The temp dir is deleted before its reference is dropped below. Otherwise a half-written
        // download would stay on disk.
        deleteRecursively(tempDir);
        pendingPacks.clear();
        readyToEnter = false;
        taskCount = 0;
        taskDone = 0;
        totalBytes = 0;
        completedBytes = 0;
        packBytesReceived = 0;
        currentPackId = -1;
        currentPackVersion = -1;
        currentPackSize = 0;
        packDir = null;
        targetDir = null;
        tempDir = null;
    }

    /** Sends the game connection request (0x10). */
    public void requestGameConnect(int serverSlot) throws IOException {
        if (statusListener != null) {
            statusListener.onProgress(0.7f);
            statusListener.onText(Assets.translate(config.getLanguage(), "id_connect_to_game_server"));
        }
        PacketWriter w = new PacketWriter();
        w.writeByte(16).writeShort(serverSlot);
        sendFrame(w.toByteArray());
    }

    /** Sends packet 0x11 once the message of the day has arrived. */
    public void requestMotd(int value) throws IOException {
        if (statusListener != null) {
            statusListener.onProgress(0.5f);
            statusListener.onText(Assets.translate(config.getLanguage(), "id_motd_received"));
        }
        PacketWriter w = new PacketWriter();
        w.writeByte(17).writeShort(value);
        sendFrame(w.toByteArray());
    }

    /** Sends packet 0x13 once the game server connection is established. */
    public void confirmGameConnection(int tileSize, int flag) throws IOException {
        if (statusListener != null) {
            statusListener.onProgress(0.2f);
            statusListener.onText(Assets.translate(config.getLanguage(), "id_connection_to_game_server_established"));
        }
        int wire = pad2(tileSize);
        PacketWriter w = new PacketWriter();
        w.writeByte(19).writeByte(wire).writeByte(flag);
        sendFrame(w.toByteArray());
    }


    // ── internal helpers ──────────────────────────────────────────────────

    /**
     * called whenever the connection to the server fails. Closes the stream,
     * cleans up the partial download, interrupts the receive thread, resets
     * state, and reports the failure to the status listener.
     */
    public void onConnectionFailed() {
        // Tears down the same state as disconnect(), but leaves disconnecting unset and reports
        // error code 1 to the listener.
        closeStream();
        deleteRecursively(tempDir);
        if (responseThread != null) {
            responseThread.interrupt();
            responseThread = null;
        }
        closeQuietly(output);
        output = null;
        closeQuietly(input);
        input = null;
        closeQuietly(socket);
        socket = null;
        pendingPacks.clear();
        readyToEnter = false;
        if (statusListener != null) statusListener.onError(1, Assets.translate(config.getLanguage(), "id_connection_to_login_server_failed"));
    }

    /** Start dedicated login-response receive thread. */
    private void startResponseThread() {
        final DataInputStream in = this.input;
        responseThread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // read 2-byte length prefix (little-endian)
                    int lo = in.readUnsignedByte();
                    int hi = in.readUnsignedByte();
                    int fullLen = (hi << 8) | lo;
                    // the declared length counts the packet ID byte, so the
                    // body after it is one byte shorter.
                    int packetId = in.readUnsignedByte();
                    int bodyLen = fullLen - 1;
                    byte[] body = new byte[bodyLen];
                    in.readFully(body);

                    // reassemble full frame for the reader: [len lo][len hi][opcode][body]
                    byte[] fullFrame = new byte[2 + 1 + bodyLen];
                    fullFrame[0] = (byte) lo;
                    fullFrame[1] = (byte) hi;
                    fullFrame[2] = (byte) packetId;
                    System.arraycopy(body, 0, fullFrame, 3, bodyLen);

                    logPacket("S->C", fullFrame);

                    PacketReader reader = new PacketReader(fullFrame, 0);
                    handlePacket(packetId, reader);
                }
            } catch (IOException e) {
                // a clean disconnect closes the socket while this thread is
                // blocked reading — that's expected teardown, not a connection
                // failure, so don't trigger the fail/retry path.
                if (Thread.currentThread() == responseThread && !disconnecting) onConnectionFailed();
            }
        }, "LoginClient-Response");
        // Daemon, so a blocked read never keeps the process alive.
        responseThread.setDaemon(true);
        responseThread.start();
    }

    private void processNextTask() {
        // Empty queue: every kind is reloaded, then the id and MOTD requests follow.
        if (pendingPacks.isEmpty()) {
            ResourceKind[] finished = {ResourceKind.GRAPHICS, ResourceKind.DICTIONARY, ResourceKind.SOUND, ResourceKind.MAP};
            // reload on the GL thread, but only drop the loaded assets if a pack
            // was downloaded in this session.
            boolean changed = taskDone > 0;   // a pack actually downloaded/updated
            // Asset reloads run on the libGDX application thread, not on the socket thread.
            Gdx.app.postRunnable(() -> {
                if (changed) Assets.clearLoaded(finished);
                Assets.reload(finished, this.config);
            });
            try {
                sendIdRequest(config.getWorldNr());
                requestMotd(config.getWorldNr());
            } catch (IOException e) {
                onConnectionFailed();
            }
            return;
        }

        // Incremented before polling, so the first download shows as "1 of N".
        taskDone++;
        String progress = String.format(
            Assets.translate(config.getLanguage(), "id_downloading_game_data_counter_d_of_maxcounter_d"),
            taskDone, taskCount);
        if (statusListener != null) statusListener.onText(progress);

        PackTask task = pendingPacks.poll();
        try {
            switch (task.type) {
                case GRAPHICS:
                    sendPackRequest(task.packId, task.tileSize, 1);
                    break;
                case DICTIONARY:
                    sendDictionaryRequest(config.getDictionaryId());
                    break;
                case SOUND:
                    sendSoundRequest("ogg");
                    break;
                case MAP:
                    sendMapRequest(task.packId);
                    break;
            }
        } catch (IOException e) {
            onConnectionFailed();
        }
    }

    private void sendPackRequest(int id, int tileSize, int flag) throws IOException {
        int wire = pad2(tileSize);
        PacketWriter w = new PacketWriter();
        w.writeByte(12).writeByte(id).writeByte(wire).writeByte(flag);
        sendFrame(w.toByteArray());
    }

    private void sendIdRequest(int offsetX) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(18).writeByte(offsetX);
        sendFrame(w.toByteArray());
    }

    private void sendDictionaryRequest(int dictionaryId) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(13).writeByte(dictionaryId);
        sendFrame(w.toByteArray());
    }

    private void sendSoundRequest(String name) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(20).writeUtf8(name);
        sendFrame(w.toByteArray());
    }

    /** Prefixes the payload with its 2-byte length and writes it to the socket. */
    private void sendFrame(byte[] data) throws IOException {
        String dir = "C->S";

        PacketWriter w = new PacketWriter();
        // The prefix counts the opcode plus payload, matching the receive side, where fullLen
        // includes the packet id.
        w.writeShort(data.length);
        w.writeBytes(data);
        byte[] frame = w.toByteArray();

        logPacket(dir, frame);

        // Throwing here routes callers into onConnectionFailed. Read once: a refusal answered on
        // the response thread may disconnect (output = null) between the write and the flush.
        DataOutputStream out = output;
        if (out == null) throw new IOException("not connected");
        out.write(frame);
        out.flush();
    }

    /** Values are sent unchanged. */
    private int pad2(int value) {
        return value;
    }

    private void closeStream() {
        if (packStream == null) return;
        // Close errors are ignored. The field is always cleared, so the next file starts from a
        // null stream.
        try { packStream.flush(); packStream.close(); } catch (IOException ignored) {}
        packStream = null;
    }

    private void loadPackProperties() {
        if (!baseDir.exists()) baseDir.mkdirs();
        if (packsFile.exists()) {
            try (FileInputStream in = new FileInputStream(packsFile)) {
                // A failed load leaves missing or partial entries. Affected packs then fail their
                // checks and re-download.
                packProperties.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void savePackProperties() {
        // Rewrites the whole file from the in-memory properties.
        try (FileOutputStream out = new FileOutputStream(packsFile)) {
            packProperties.store(out, "Packs DORVABEX");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** dev diagnostics: no-op */
    private void logPacket(String dir, byte[] frame) {
    }

    /** dev diagnostics: no-op */
    private void logLine(String msg) {
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c != null) try { CloseHelper.close(c); } catch (Exception ignored) { }
    }

    // ── pack cache management ──────────────────────────────────────────────

    /** completion marker written into a promoted pack dir (see markComplete). */
    private static final String COMPLETE_MARKER = ".complete";

    /**
     * a graphic/object pack is reusable from disk only when the download finished
     * (marker), its on-disk size matches the listing exactly, AND its version is
     * recorded. anything less is re-downloaded.
     */
    private boolean isPackComplete(int id, int version, long listedSize) {
        File dir = new File(baseDir, "pack" + id);
        if (!dir.exists() || !dir.isDirectory()) return false;
        // the commit marker — only written by markComplete() after renameTo
        // swapped the temp dir in. a pack that lacks it was never fully
        // committed and must re-download.
        if (!completeMarker(dir).exists()) return false;
        // The marker is an empty file, so counting it here still matches the size verified by
        // visibleSize at commit.
        if (totalSize(dir) != listedSize) return false;   // count ALL files (dot-files too)
        String key = "pack" + id;
        if (!packProperties.containsKey(key)) return false;   // no recorded version → re-fetch
        // A stored value that isn't an integer throws NumberFormatException.
        return Integer.parseInt(packProperties.getProperty(key)) == version;
    }

    /** completion-only check for non-versioned assets (sound dir). */
    private boolean isDirComplete(String name, long listedSize) {
        File dir = new File(baseDir, name);
        // Only the size is checked here, with no marker or version.
        return dir.exists() && dir.isDirectory() && totalSize(dir) == listedSize;
    }

    /** dictionary in pack3, keyed by (id, version). */
    private boolean isDictComplete(int id, int version, long listedSize) {
        // Dictionaries share the single pack3 directory. Its total size is compared against the
        // listed size of the dictionary.
        File dir = new File(baseDir, "pack3");
        if (!dir.exists() || !dir.isDirectory()) return false;
        if (totalSize(dir) != listedSize) return false;   // count all (dot-files too)
        String key = "dict" + id;
        if (!packProperties.containsKey(key)) return false;
        return Integer.parseInt(packProperties.getProperty(key)) == version;
    }

    private long totalSize(File dir) {
        File[] files = dir.listFiles();
        long size = 0;
        // An unreadable directory counts as 0 bytes. Subdirectories are summed recursively.
        if (files != null) for (File f : files) size += f.isFile() ? f.length() : totalSize(f);
        return size;
    }

    /** sibling temp dir a pack is downloaded into before an atomic swap. */
    private File tempFileOf(File targetDir) {
        // DORVABEX/pack2 becomes DORVABEX/pack2.tmp. It sits in the same parent, so promotion is a
        // rename within one directory.
        return new File(targetDir.getAbsolutePath() + ".tmp");
    }

    private File completeMarker(File dir) { return new File(dir, COMPLETE_MARKER); }

    /** true when {@code f} resolves to {@code base} itself or a path beneath it. */
    private static boolean isWithin(File base, File f) {
        try {
            String b = base.getCanonicalPath();
            String p = f.getCanonicalPath();
            // Canonical paths resolve ".." and links. The separator is added so that pack1 doesn't
            // match pack10.
            return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void markComplete(File dir) {
        // If creating the marker fails, the pack re-downloads next session.
        try { completeMarker(dir).createNewFile(); } catch (IOException ignored) { }
    }

    /** sum of sizes of files not starting with "." (ignores completion markers). */
    private long visibleSize(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return 0;
        long size = 0;
        for (File f : files) {
            if (f.isDirectory()) size += visibleSize(f);
            else if (!f.getName().startsWith(".")) size += f.length();
        }
        return size;
    }

    private void deleteRecursively(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        // Children go first, because File.delete fails on a non-empty directory. A null or missing
        // dir is a no-op.
        if (files != null) for (File f : files) {
            if (f.isDirectory()) deleteRecursively(f);
            f.delete();
        }
        dir.delete();
    }

}
