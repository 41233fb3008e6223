// StandInServer: a plain stand-in for the game's login and game servers, so the client's code can
// run on this machine. It is not the game's server and does not rebuild it: it speaks the wire
// protocol as the client's code reads and writes it (LoginClient, GameClient) and answers from
// what it receives: the packs it finds in stubs/packs, characters created in memory, and a small
// world map it holds. Run from the project root: java stubs/StandInServer.java [host]
// (login on host:9090, game on host:9191; host defaults to 127.0.0.1).

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class StandInServer {

    static final int LOGIN_PORT = 9090, GAME_PORT = 9191;
    /** The same literals the client uses (LoginClient.HMAC_SECRET, GameClient.sendHandshake). */
    static final String HMAC_SECRET = "HMAC_SECRET_PLACEHOLDER";
    static final String TRAFFIC_SECRET = "TRAFFIC_KEY_PLACEHOLDER";
    /** The dictionary id the client asks for (Settings.getDictionaryId()). */
    static final int DICT_ID = 40;

    static String host = "127.0.0.1";
    static Path packsRoot;
    /** packN folders of stubs/packs, by N. */
    static final Map<Integer, Pack> packs = new TreeMap<>();
    static Dictionary dictionary;
    static World world;
    /** Characters in memory, by lower-case name. */
    static final Map<String, Account> characters = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length > 0) host = args[0];
        packsRoot = Paths.get(System.getProperty("standin.packs", "stubs/packs"));
        scanPacks();
        Path dictFile = packsRoot.resolve("pack3").resolve("dictionary0" + DICT_ID + ".cli");
        if (Files.exists(dictFile)) dictionary = new Dictionary(Files.readAllBytes(dictFile));
        else log("no dictionary at " + dictFile + ": map packets can't be coded");
        world = new World(readPackIds());
        Thread wanderer = new Thread(StandInServer::wander, "wander");
        wanderer.setDaemon(true);
        wanderer.start();
        InetAddress bind = InetAddress.getByName(host);
        ServerSocket login = new ServerSocket(LOGIN_PORT, 50, bind);
        ServerSocket game = new ServerSocket(GAME_PORT, 50, bind);
        log("stand-in listening on " + host + ":" + LOGIN_PORT + " (login) and :" + GAME_PORT + " (game)");
        Thread t = new Thread(() -> accept(game, true), "game-accept");
        t.start();
        accept(login, false);
    }

    static void accept(ServerSocket ss, boolean game) {
        while (true) {
            try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                Runnable r = game ? new GameConnection(s) : new LoginConnection(s);
                new Thread(r, (game ? "game-" : "login-") + s.getPort()).start();
            } catch (IOException e) {
                log("accept failed: " + e);
            }
        }
    }

    static void log(String s) {
        System.out.println("[stand-in] " + s);
    }

    // ── wire helpers ──────────────────────────────────────────────────────

    /** Reads one frame: a u16 LE length, then that many bytes. */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int lo = in.readUnsignedByte(), hi = in.readUnsignedByte();
        byte[] b = new byte[lo | (hi << 8)];
        in.readFully(b);
        return b;
    }

    /** Little-endian reader over a received payload. */
    static final class In {
        final ByteBuffer b;

        In(byte[] data) {
            b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        int u8() { return b.get() & 0xFF; }
        int u16() { return b.getShort() & 0xFFFF; }
        int i32() { return b.getInt(); }

        /** u8 length (0xFF: a u16 length follows), then UTF-8 bytes, as the client writes them. */
        String str() {
            int n = u8();
            if (n == 0xFF) n = u16();
            byte[] s = new byte[n];
            b.get(s);
            return new String(s, StandardCharsets.UTF_8);
        }
    }

    /** Little-endian packet builder. */
    static final class Out {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();

        Out(int opcode) { u8(opcode); }
        Out u8(int v) { o.write(v); return this; }
        Out u16(int v) { o.write(v); o.write(v >> 8); return this; }
        Out i32(int v) { u16(v); return u16(v >> 16); }
        /** u24 big-endian (RGB), as PacketReader.readPackedInt reads it. */
        Out u24(int v) { o.write(v >> 16); o.write(v >> 8); return u8(v); }
        Out bytes(byte[] b, int off, int len) { o.write(b, off, len); return this; }

        Out str(String s, Charset cs) {
            byte[] b = s.getBytes(cs);
            if (b.length < 0xFF) u8(b.length);
            else u8(0xFF).u16(b.length);
            return bytes(b, 0, b.length);
        }

        /** Game strings are read as ISO-8859-1. */
        Out str(String s) { return str(s, StandardCharsets.ISO_8859_1); }
        byte[] bytes() { return o.toByteArray(); }
    }

    static void writeFrame(OutputStream out, byte[] payload) throws IOException {
        byte[] f = new byte[payload.length + 2];
        f[0] = (byte) payload.length;
        f[1] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 2, payload.length);
        out.write(f);
        out.flush();
    }

    static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte x : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ── packs ─────────────────────────────────────────────────────────────

    /** One packN folder: its visible files, total size and a version computed from them. */
    static final class Pack {
        final int id;
        final Path dir;
        final List<Path> files = new ArrayList<>();
        long size;
        int version;

        Pack(int id, Path dir) throws IOException {
            this.id = id;
            this.dir = dir;
            try (var walk = Files.walk(dir)) {
                walk.filter(Files::isRegularFile)
                    .filter(p -> !dir.relativize(p).toString().matches("(.*/)?\\..*"))
                    .sorted().forEach(files::add);
            }
            CRC32 crc = new CRC32();
            for (Path p : files) {
                byte[] b = Files.readAllBytes(p);
                size += b.length;
                crc.update(rel(p).getBytes(StandardCharsets.UTF_8));
                crc.update(b);
            }
            version = (int) (crc.getValue() % 65535) + 1;
        }

        String rel(Path p) {
            return dir.relativize(p).toString().replace(File.separatorChar, '/');
        }
    }

    static void scanPacks() throws IOException {
        if (!Files.isDirectory(packsRoot)) {
            log("no pack folder " + packsRoot.toAbsolutePath());
            return;
        }
        try (var list = Files.list(packsRoot)) {
            for (Path d : (Iterable<Path>) list::iterator) {
                String n = d.getFileName().toString();
                if (Files.isDirectory(d) && n.matches("pack\\d+")) {
                    Pack p = new Pack(Integer.parseInt(n.substring(4)), d);
                    packs.put(p.id, p);
                    log("pack" + p.id + ": " + p.files.size() + " files, " + p.size + " bytes, version " + p.version);
                }
            }
        }
    }

    /**
     * The ids the pack XML defines (the loaders' keys, (packid << 8) | si): statics with their
     * blocking/foreground/shadow flags, items, creatures and outfits, in file order.
     */
    static final class PackIds {
        final List<Integer> ground = new ArrayList<>(), walls = new ArrayList<>();
        final List<Integer> items = new ArrayList<>(), creatures = new ArrayList<>(), outfits = new ArrayList<>();
    }

    static PackIds readPackIds() {
        PackIds ids = new PackIds();
        for (Pack p : packs.values()) {
            for (Path f : p.files) {
                if (!f.getParent().equals(p.dir) || !f.getFileName().toString().matches("\\d+\\.xml")) continue;
                try {
                    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement();
                    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (!(n instanceof Element) || !((Element) n).hasAttribute("packid")) continue;
                        Element sec = (Element) n;
                        int packId = Integer.parseInt(sec.getAttribute("packid").trim());
                        for (Node c = sec.getFirstChild(); c != null; c = c.getNextSibling()) {
                            if (!(c instanceof Element) || !((Element) c).getTagName().equals("x")) continue;
                            Element x = (Element) c;
                            int id = (packId << 8) | Integer.parseInt(x.getAttribute("si").trim());
                            switch (sec.getTagName()) {
                                case "statics":
                                    if ("1".equals(x.getAttribute("up"))) ids.walls.add(id);
                                    else if (!"1".equals(x.getAttribute("fo")) && !"1".equals(x.getAttribute("sh"))) ids.ground.add(id);
                                    break;
                                case "items": ids.items.add(id); break;
                                case "creatures": ids.creatures.add(id); break;
                                case "outfits": ids.outfits.add(id); break;
                                default: break;
                            }
                        }
                    }
                } catch (Exception e) {
                    log("can't read " + f + ": " + e);
                }
            }
        }
        log("pack ids: ground " + ids.ground + " walls " + ids.walls + " items " + ids.items
                + " creatures " + ids.creatures + " outfits " + ids.outfits);
        return ids;
    }

    // ── login server ──────────────────────────────────────────────────────

    /** Open login connections by client id: the one a game connection's client logged in through. */
    static final Map<String, LoginConnection> logins = new ConcurrentHashMap<>();

    static final class LoginConnection implements Runnable {
        final Socket s;
        OutputStream out;
        int headerHeight;
        String clientId = "";

        LoginConnection(Socket s) { this.s = s; }

        public void run() {
            try (s) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = s.getOutputStream();
                while (true) {
                    In r = new In(readFrame(in));
                    int op = r.u8();
                    switch (op) {
                        case 3: { // u8 36, str language, u8 footer, u16 header, u8 0, str channel, u16 protocol, str ts, nonce, hmac, clientId
                            r.u8();
                            String language = r.str();
                            r.u8();
                            headerHeight = r.u16();
                            r.u8();
                            String channel = r.str();
                            int protocol = r.u16();
                            String ts = r.str(), nonce = r.str(), mac = r.str(), clientId = r.str();
                            this.clientId = clientId;
                            log("login from " + channel + " (" + language + ", protocol " + protocol + ")");
                            if (!mac.equals(hmac(ts + "|" + nonce + "|" + clientId + "|" + protocol))) {
                                error(1, "The login request's signature does not match.");
                                return;
                            }
                            logins.put(clientId, this);
                            break;
                        }
                        case 19: // u8 tileSize, u8 1: connection confirmed, the listing follows
                            r.u8();
                            r.u8();
                            sendListing();
                            break;
                        case 12: { // u8 packId, u8 tileSize, u8 1
                            Pack p = packs.get(r.u8());
                            if (p == null || p.id == 3 || p.id == 5) { error(2, "No such pack."); return; }
                            sendPack(p, "pack" + p.id);
                            break;
                        }
                        case 13: { // u8 dictionary id
                            int dictId = r.u8();
                            Pack p = packs.get(3);
                            if (dictId != DICT_ID || p == null) { error(2, "No dictionary " + dictId + "."); return; }
                            sendPack(p, "dictionary");
                            break;
                        }
                        case 20: { // str sound format
                            String format = r.str();
                            Pack p = packs.get(5);
                            if (!"ogg".equalsIgnoreCase(format) || p == null) { error(2, "No " + format + " sounds."); return; }
                            sendPack(p, format);
                            break;
                        }
                        case 11: // u8 map id: this server lists no map packs
                            error(2, "No map pack " + r.u8() + ".");
                            return;
                        case 18: // u8 world: nothing to answer
                            r.u8();
                            break;
                        case 17: // u16 world: the news
                            r.u16();
                            sendNews();
                            break;
                        case 16: { // u16 world: where the game server is; world 0 (none chosen yet) gets this server's one world, 1
                            int worldId = r.u16();
                            gameServer(worldId == 0 ? 1 : worldId);
                            break;
                        }
                        default:
                            log("login: unknown packet " + op);
                    }
                }
            } catch (EOFException | SocketException e) {
                // the client closed the connection
            } catch (Exception e) {
                log("login connection failed: " + e);
            } finally {
                logins.remove(clientId, this);
            }
        }

        /** 100: the game server of a world; the client connects to it (also after a respawn). */
        synchronized void gameServer(int worldId) throws IOException {
            Out o = new Out(100);
            if (headerHeight > 228) o.u8(0);
            o.u16(worldId).str(host).u16(GAME_PORT);
            writeFrame(out, o.bytes());
        }

        /** 11: u16 status, str message (UTF-8); the connection is closed after it. */
        void error(int status, String message) throws IOException {
            log("login error " + status + ": " + message);
            writeFrame(out, new Out(11).u16(status).str(message, StandardCharsets.UTF_8).bytes());
        }

        /** 50: graphics packs, the dictionary (pack3), no other strings, sounds (pack5), no maps. */
        void sendListing() throws IOException {
            Out o = new Out(50);
            List<Pack> graphics = new ArrayList<>();
            for (Pack p : packs.values()) if (p.id != 3 && p.id != 5) graphics.add(p);
            o.u8(graphics.size());
            for (Pack p : graphics) o.u8(p.id).u16(p.version).i32((int) p.size).u8(0);
            Pack dict = packs.get(3), sound = packs.get(5);
            o.u8(dict == null ? 0 : 1);
            if (dict != null) o.u16(dict.version).i32((int) dict.size).u8(DICT_ID);
            o.u8(0);
            o.u8(sound == null ? 0 : 1);
            if (sound != null) o.u16(sound.version).i32((int) sound.size).str("ogg");
            o.u8(0);
            writeFrame(out, o.bytes());
        }

        /** 40 pack begin, per file 41 and 42 chunks, 43 pack end. */
        void sendPack(Pack p, String name) throws IOException {
            log("sending pack" + p.id + " (" + p.size + " bytes)");
            writeFrame(out, new Out(40).u8(p.id).u16(p.version).i32((int) p.size).u8(0).str(name).bytes());
            for (Path f : p.files) {
                writeFrame(out, new Out(41).str(p.rel(f)).bytes());
                byte[] b = Files.readAllBytes(f);
                for (int off = 0; off < b.length; off += 32000) {
                    int n = Math.min(32000, b.length - off);
                    writeFrame(out, new Out(42).u16(n).bytes(b, off, n).bytes());
                }
            }
            writeFrame(out, new Out(43).bytes());
        }

        /** 20: u16 news id, str text, str. */
        void sendNews() throws IOException {
            writeFrame(out, new Out(20).u16(3).str("Welcome to the stand-in server. The world here is a small test map.").str("").bytes());
        }
    }

    // ── game crypto and tile coding ───────────────────────────────────────

    /** ChaCha20 keystream: LE key and nonce words, 32-bit block counter from 0, XOR in place. */
    static final class ChaCha20 {
        final int[] s = new int[16], x = new int[16];
        final byte[] ks = new byte[64];
        int pos = 64;

        ChaCha20(byte[] key, byte[] nonce) {
            s[0] = 0x61707865; s[1] = 0x3320646E; s[2] = 0x79622D32; s[3] = 0x6B206574;
            ByteBuffer k = ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 8; i++) s[4 + i] = k.getInt(i * 4);
            ByteBuffer n = ByteBuffer.wrap(nonce).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 3; i++) s[13 + i] = n.getInt(i * 4);
        }

        void qr(int a, int b, int c, int d) {
            x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 16);
            x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 12);
            x[a] += x[b]; x[d] = Integer.rotateLeft(x[d] ^ x[a], 8);
            x[c] += x[d]; x[b] = Integer.rotateLeft(x[b] ^ x[c], 7);
        }

        void block() {
            System.arraycopy(s, 0, x, 0, 16);
            for (int i = 0; i < 10; i++) {
                qr(0, 4, 8, 12); qr(1, 5, 9, 13); qr(2, 6, 10, 14); qr(3, 7, 11, 15);
                qr(0, 5, 10, 15); qr(1, 6, 11, 12); qr(2, 7, 8, 13); qr(3, 4, 9, 14);
            }
            ByteBuffer o = ByteBuffer.wrap(ks).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 16; i++) o.putInt(i * 4, x[i] + s[i]);
            s[12]++;
        }

        void xor(byte[] b, int off, int len) {
            for (int i = off; i < off + len; i++) {
                if (pos == 64) { block(); pos = 0; }
                b[i] ^= ks[pos++];
            }
        }
    }

    /**
     * The dictionary file as ShortTable reads it: u16 LE count N, N × i16 BE symbol → tile id,
     * then (N − 1) LE (i16, i16) tree nodes. The code of each symbol is its path from node 0.
     */
    static final class Dictionary {
        final short[] offsets;
        final int[][] codes;

        Dictionary(byte[] d) {
            ByteBuffer b = ByteBuffer.wrap(d);
            int n = (d[0] & 0xFF) | ((d[1] & 0xFF) << 8);
            offsets = new short[n];
            for (int i = 0; i < n; i++) offsets[i] = b.getShort(2 + 2 * i);
            b.order(ByteOrder.LITTLE_ENDIAN);
            short[] tree = new short[2 * n];
            for (int i = 0; i < 2 * (n - 1); i++) tree[i] = b.getShort(2 + 2 * n + 2 * i);
            codes = new int[n][];
            walk(tree, 0, new int[0]);
        }

        void walk(short[] tree, int node, int[] prefix) {
            if (prefix.length > 64) return;
            for (int bit = 0; bit < 2; bit++) {
                int v = tree[2 * node + bit];
                int[] p = Arrays.copyOf(prefix, prefix.length + 1);
                p[prefix.length] = bit;
                if (v >= 0) { if (v < codes.length && codes[v] == null) codes[v] = p; }
                else walk(tree, -v, p);
            }
        }

        /** True when the tile id has a reachable symbol. */
        boolean has(int tile) {
            for (int i = 0; i < offsets.length; i++) if (offsets[i] == (short) tile && codes[i] != null) return true;
            return false;
        }
    }

    /** LSB-first bit packing with the client's move-to-front table; padded at the packet's end. */
    static final class TileCoder {
        final short[] table;
        int acc, bits;

        TileCoder(short[] table) { this.table = table; }

        /** Writes a cell: its tile ids, then tile 0. */
        void cell(Out o, List<Integer> ids) {
            for (int id : ids) if (id != 0) tile(o, id);
            tile(o, 0);
        }

        void tile(Out o, int id) {
            int i = 0;
            while (i < table.length && (table[i] != (short) id || dictionary.codes[i] == null)) i++;
            if (i == table.length) throw new IllegalStateException("tile " + id + " is not in the dictionary");
            for (int bit : dictionary.codes[i]) {
                acc |= bit << bits;
                if (++bits == 8) { o.u8(acc); acc = 0; bits = 0; }
            }
            if (i > 0) { short t = table[i]; table[i] = table[i - 1]; table[i - 1] = t; }
        }

        void end(Out o) {
            if (bits > 0) o.u8(acc);
            acc = 0;
            bits = 0;
        }
    }

    // ── wandering units ───────────────────────────────────────────────────

    /** Game connections that have entered the world (for wandering units and chat between players). */
    static final Set<GameConnection> online = ConcurrentHashMap.newKeySet();

    static Unit unit(int id) {
        synchronized (world) {
            for (Unit u : world.units) if (u.id == id) return u;
        }
        return null;
    }

    /**
     * Every two seconds each creature (kind 4) may step one cell, onto a free cell no player
     * stands on; each connection that shows it gets the step (121..124), or the spawn or removal
     * when it crosses the view's edge.
     */
    static void wander() {
        Random rnd = new Random();
        while (true) {
            try {
                Thread.sleep(2000);
                for (Unit u : world.units) {
                    if (u.kind != 4 || rnd.nextInt(3) == 0) continue;
                    int dir = rnd.nextInt(4);
                    int x = u.x + (dir == 1 ? 1 : dir == 3 ? -1 : 0), y = u.y + (dir == 0 ? -1 : dir == 2 ? 1 : 0);
                    boolean free = !world.blocked(x, y, World.Z) && !(x == World.TELEPORT_X && y == World.TELEPORT_Y);
                    for (GameConnection c : online) if (c.ch != null && c.ch.x == x && c.ch.y == y) free = false;
                    if (!free) continue;
                    synchronized (world) {
                        u.x = x;
                        u.y = y;
                        u.dir = dir;
                    }
                    for (GameConnection c : online) {
                        if (c.ch == null) continue;
                        if (c.shown.contains(u.id) && c.inView(x, y)) c.send(new Out(121 + dir).u8(u.id));
                        else c.sendUnits();
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log("wander: " + e);
            }
        }
    }

    // ── world ─────────────────────────────────────────────────────────────

    static final class Unit {
        final int id, kind, skin, level;
        final String name;
        final int[] outfit;
        int x, y, dir;
        /** Health in percent, lowered by each select of a creature (kind 4). */
        int hp = 100;

        Unit(int id, String name, int kind, int skin, int[] outfit, int level, int x, int y, int dir) {
            this.id = id; this.name = name; this.kind = kind; this.skin = skin; this.outfit = outfit;
            this.level = level; this.x = x; this.y = y; this.dir = dir;
        }
    }

    /**
     * A small walled map on floor 7: ground with a paved row, a border wall and a few wall pieces,
     * water, rocks and flowers from the pack's other statics, a few items on the ground, an NPC
     * and some creatures. Blocking statics (up="1") and units block a step.
     */
    static final class World {
        static final int X0 = 1000, Y0 = 1000, W = 32, H = 24, Z = 7;
        /** Stepping on the teleport spot (the paved row's west end) moves the player to the north-east. */
        static final int TELEPORT_X = X0 + 2, TELEPORT_Y = Y0 + 12, ARRIVE_X = X0 + 27, ARRIVE_Y = Y0 + 3;
        final int ground;
        final Set<Integer> blocking = new HashSet<>();
        final Map<Long, List<Integer>> statics = new HashMap<>();
        final Map<Long, List<Integer>> items = new HashMap<>();
        final List<Unit> units = new ArrayList<>();
        final List<Integer> outfits;
        final int creature;

        World(PackIds ids) {
            List<Integer> floors = coded(ids.ground, 0x201), walls = coded(ids.walls, 0x203);
            ground = floors.get(0);
            blocking.addAll(walls);
            int wall = walls.get(0);
            for (int x = 0; x < W; x++) { put(X0 + x, Y0, wall); put(X0 + x, Y0 + H - 1, wall); }
            for (int y = 0; y < H; y++) { put(X0, Y0 + y, wall); put(X0 + W - 1, Y0 + y, wall); }
            for (int i = 0; i < 6; i++) { put(X0 + 8 + i, Y0 + 6, wall); put(X0 + 22, Y0 + 14 + i, wall); }
            if (floors.size() > 1) for (int x = 1; x < W - 1; x++) statics.put(key(X0 + x, Y0 + 12), List.of(floors.get(1)));
            if (floors.size() > 2) for (int i = 0; i < 5; i++) put(X0 + 3 + 2 * i, Y0 + 3 + i % 2, floors.get(2));
            if (walls.size() > 1) for (int i = 0; i < 6; i++) put(X0 + 4 + i % 3, Y0 + 17 + i / 3, walls.get(1));
            if (walls.size() > 2) { put(X0 + 26, Y0 + 8, walls.get(2)); put(X0 + 6, Y0 + 9, walls.get(2)); }
            if (walls.size() > 3) { put(X0 + 14, Y0 + 7, walls.get(3)); put(X0 + 23, Y0 + 13, walls.get(3)); }
            List<Integer> itemIds = coded(ids.items, 0x220);
            for (int i = 0; i < 3; i++)
                items.put(key(X0 + 12 + 2 * i, Y0 + 14 - i), List.of(itemIds.get(i % itemIds.size())));
            outfits = ids.outfits;
            List<Integer> mobs = ids.creatures.isEmpty() ? List.of(0x240) : ids.creatures;
            creature = mobs.get(0);
            int[] look = outfits.isEmpty() ? null : new int[]{outfits.get(0), outfits.get(1 % outfits.size()), 0, 0};
            units.add(new Unit(1, "Guide", 3, mobs.get(Math.min(2, mobs.size() - 1)), null, 1, X0 + 18, Y0 + 10, 2));
            units.add(new Unit(2, "Rat", 4, mobs.get(0), null, 2, X0 + 10, Y0 + 16, 1));
            units.add(new Unit(3, "Skeleton", 4, mobs.get(1 % mobs.size()), null, 3, X0 + 25, Y0 + 5, 3));
            units.add(new Unit(4, "Wanderer", 1, look == null ? creature : 0, look, 5, X0 + 14, Y0 + 9, 2));
        }

        /** The ids the dictionary can code, else the fallback. */
        static List<Integer> coded(List<Integer> ids, int fallback) {
            List<Integer> ok = new ArrayList<>();
            for (int id : ids) if (dictionary == null || dictionary.has(id)) ok.add(id);
            if (ok.isEmpty()) ok.add(fallback);
            return ok;
        }

        void put(int x, int y, int id) {
            statics.put(key(x, y), id == ground ? List.of(ground) : List.of(ground, id));
        }

        static long key(int x, int y) { return ((long) x << 32) | (y & 0xFFFFFFFFL); }

        boolean inside(int x, int y, int z) {
            return z == Z && x >= X0 && x < X0 + W && y >= Y0 && y < Y0 + H;
        }

        /** The static tiles of a cell, ground first; nothing outside the map. */
        List<Integer> cell(int x, int y, int z) {
            if (!inside(x, y, z)) return List.of();
            return statics.getOrDefault(key(x, y), List.of(ground));
        }

        synchronized boolean blocked(int x, int y, int z) {
            if (!inside(x, y, z)) return true;
            for (int id : cell(x, y, z)) if (blocking.contains(id)) return true;
            for (Unit u : units) if (u.x == x && u.y == y) return true;
            return false;
        }
    }

    // ── characters ────────────────────────────────────────────────────────

    static final class Account {
        final String name, password;
        final int classId, gender;
        int x = World.X0 + 16, y = World.Y0 + 12, z = World.Z;

        Account(String name, String password, int classId, int gender) {
            this.name = name; this.password = password; this.classId = classId; this.gender = gender;
        }
    }


    /** What a character carries: hotbar slots 1..9, backpack 101..108 and the depot pages. */
    static final class Belongings {
        static final int PAGE = 18, PAGES = 2;
        final int[] hotbar = new int[10], backpack = new int[8];
        final int[] depot = new int[PAGE * PAGES];
        /** Per depot slot: 0 free, 1 locked, 2 market slot. */
        final int[] depotMode = new int[PAGE * PAGES];

        Belongings(List<Integer> items) {
            int n = items.size();
            hotbar[1] = items.get(0);
            hotbar[2] = items.get(1 % n);
            backpack[0] = items.get(2 % n);
            for (int i = 0; i < 4; i++) depot[i] = items.get(i % n);
            depot[PAGE + 1] = items.get(1 % n);
            depotMode[PAGE - 1] = 2;
            depotMode[PAGE - 2] = 1;
            depotMode[PAGE * PAGES - 1] = 1;
        }

        /** The item in hotbar slot 1..9 or backpack slot 101..108; 0 for any other number. */
        int get(int slot) {
            return slot >= 1 && slot <= 9 ? hotbar[slot] : slot >= 101 && slot <= 108 ? backpack[slot - 101] : 0;
        }

        void set(int slot, int item) {
            if (slot >= 1 && slot <= 9) hotbar[slot] = item;
            else if (slot >= 101 && slot <= 108) backpack[slot - 101] = item;
        }
    }

    /** Belongings by lower-case character name; the item ids the pack's items section names. */
    static final Map<String, Belongings> belongings = new ConcurrentHashMap<>();
    static List<Integer> itemIds;

    // ── game server ───────────────────────────────────────────────────────

    static final class GameConnection implements Runnable {
        final Socket s;
        OutputStream out;
        int viewX = 15, viewY = 11;
        boolean luminosityByte;
        ChaCha20 rx, tx, pendingRx, pendingTx;
        short[] table;
        Account ch;
        String clientId = "";
        final Set<Integer> shown = ConcurrentHashMap.newKeySet();
        volatile boolean open = true;

        GameConnection(Socket s) { this.s = s; }

        public void run() {
            try (s) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = s.getOutputStream();
                table = dictionary == null ? null : dictionary.offsets.clone();
                while (true) {
                    byte[] f = readFrame(in);
                    if (f.length == 0) continue;
                    if (rx != null) rx.xor(f, 0, f.length);
                    handle(new In(f));
                }
            } catch (EOFException | SocketException e) {
                // the client closed the connection
            } catch (Exception e) {
                log("game connection failed: " + e);
                e.printStackTrace();
            } finally {
                open = false;
                online.remove(this);
                if (ch != null) log(ch.name + " left");
            }
        }

        /** Sends the packets in one frame, through the server-to-client stream once it is on. */
        synchronized void send(Out... packets) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (Out p : packets) b.writeBytes(p.bytes());
            byte[] payload = b.toByteArray();
            if (tx != null) tx.xor(payload, 0, payload.length);
            writeFrame(out, payload);
        }

        void handle(In r) throws IOException {
            int op = r.u8();
            switch (op) {
                case 3: { // u8 36, str language, u8 footer, u16 header, u8 debug, str name/platform, u16 12, u8 viewX, u8 viewY, u8 0, u16 36
                    r.u8(); r.str(); r.u8(); r.u16(); r.u8();
                    String client = r.str();
                    r.u16();
                    viewX = r.u8();
                    viewY = r.u8();
                    luminosityByte = client.split("/")[0].equalsIgnoreCase("dorvabex_client");
                    log("game login from " + client + ", view " + viewX + "x" + viewY);
                    break;
                }
                case 208: { // str ts, str salt, str hmac, str clientId, str protocol
                    String ts = r.str(), salt = r.str(), mac = r.str(), clientId = r.str(), protocol = r.str();
                    this.clientId = clientId;
                    if (!mac.equals(hmac(ts + "|" + salt + "|" + clientId + "|" + protocol))) {
                        fail("The handshake's signature does not match.");
                        return;
                    }
                    byte[] key = sha256(TRAFFIC_SECRET + "|" + protocol + "|" + clientId + "|" + ts + "|" + salt);
                    pendingRx = new ChaCha20(key, Arrays.copyOf(sha256("c2s|" + salt), 12));
                    pendingTx = new ChaCha20(key, Arrays.copyOf(sha256("s2c|" + salt), 12));
                    break;
                }
                case 12: { // create: str clientId, i32, i32, str name, str password, u8 class, u8 gender
                    r.str(); r.i32(); r.i32();
                    String name = r.str(), password = r.str();
                    int classId = r.u8(), gender = r.u8();
                    startTraffic();
                    Account c = new Account(name, password, classId, gender);
                    if (characters.putIfAbsent(name.toLowerCase(Locale.ROOT), c) == null) {
                        log("created " + name);
                        send(new Out(12).u8(0));
                    } else {
                        List<String> free = proposals(name);
                        Out o = new Out(12).u8(free.size());
                        for (String n : free) o.str(n);
                        send(o);
                    }
                    break;
                }
                case 13: { // log in: str clientId, i32, i32, str name, str password, u8, 14 × (u8, u16), u8 40
                    r.str(); r.i32(); r.i32();
                    String name = r.str(), password = r.str();
                    startTraffic();
                    Account c = characters.get(name.toLowerCase(Locale.ROOT));
                    if (c == null || !c.password.equals(password)) {
                        fail(c == null ? "There is no character of that name." : "The password is wrong.");
                        return;
                    }
                    ch = c;
                    log(c.name + " logs in");
                    // No tokens, sprite ids or segments: only the terminating tile 0.
                    Out o = new Out(13);
                    TileCoder tc = coder();
                    tc.tile(o, 0);
                    tc.end(o);
                    send(o.u8(0).u8(0));
                    break;
                }
                case 14: // entered: position, full view, items, units, own look; then keep-alive
                    enterWorld();
                    sendHud();
                    enteredWorld();
                    Thread k = new Thread(this::keepAlive, "keepalive-" + s.getPort());
                    k.setDaemon(true);
                    k.start();
                    break;
                case 100: case 101: case 102: case 103:
                    step(op - 100);
                    afterStep();
                    break;
                case 160: // loot: the cell as view column and row
                    loot(r.u8(), r.u8());
                    break;
                case 130: // look: the cell as view column and row
                    lookAt(r.u8(), r.u8());
                    break;
                case 110: // select a unit: its id
                    select(r.u8());
                    break;
                case 161: // ready: position confirmed
                    send(new Out(176));
                    break;
                case 150: { // local chat: the player's words over the player's cell
                    String text = r.str();
                    if (ch != null) send(new Out(131).u8((viewY / 2) * viewX + viewX / 2).u8(1).str(text));
                    break;
                }
                case 20: // save and disconnect
                    s.close();
                    break;
                case 210: case 30: case 31: // encryption ack, keep-alive reply, position ack
                    break;
                case 206: // u16 36, str: a crash report
                    crashReport(r);
                    break;
                default:
                    int at = r.b.position();
                    if (hud(op, r)) break;
                    r.b.position(at);
                    if (!menus(op, r)) log("game: packet " + op + " not handled");
            }
        }

        /** 209 goes out alone and in plaintext; both streams run from the next frame on. */
        void startTraffic() throws IOException {
            if (pendingTx == null || tx != null) return;
            send(new Out(209));
            tx = pendingTx;
            rx = pendingRx;
        }

        void fail(String message) throws IOException {
            log("game error: " + message);
            send(new Out(11).u16(0).str(message));
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            s.close();
        }

        List<String> proposals(String name) {
            List<String> free = new ArrayList<>();
            String base = name.length() > 9 ? name.substring(0, 9) : name;
            for (char c : "aeiouny".toCharArray()) {
                String n = base + c;
                if (!characters.containsKey(n.toLowerCase(Locale.ROOT))) free.add(n);
                if (free.size() == 3) break;
            }
            return free;
        }

        TileCoder coder() {
            if (table == null) throw new IllegalStateException("no dictionary");
            return new TileCoder(table);
        }

        int left() { return ch.x - viewX / 2; }
        int top() { return ch.y - viewY / 2; }

        boolean inView(int x, int y) {
            return x >= left() && x < left() + viewX && y >= top() && y < top() + viewY;
        }

        void enterWorld() throws IOException {
            sendView();
            shown.clear();
            sendUnits();
            send(look());
            music = zone = 0;
            sounds(false);
        }

        /** 105 then the full view and its items; the client's table starts over at every 100. */
        void sendView() throws IOException {
            table = dictionary.offsets.clone();
            Out view = new Out(100);
            TileCoder tc = coder();
            for (int y = 0; y < viewY; y++)
                for (int x = 0; x < viewX; x++) tc.cell(view, world.cell(left() + x, top() + y, ch.z));
            tc.end(view);
            send(new Out(105).u16(ch.x).u16(ch.y).u8(ch.z), view);
            sendItems(left(), top(), viewX, viewY);
        }

        /**
         * 160: the player's own look: the pack's first outfit as the body, with a second one chosen
         * by class and gender over it; a creature when the pack has no outfits. The appearance
         * block's shorts are the second, third and first layer, then the fallback.
         */
        Out look() {
            if (ch != null && outfits.containsKey(ch.name)) return chosenLook();
            Out o = new Out(160).u8(0);
            List<Integer> f = world.outfits;
            if (f.isEmpty()) return o.u16(world.creature);
            int over = f.size() < 2 ? 0 : f.get(1 + (ch.classId * 2 + ch.gender) % (f.size() - 1));
            return o.u16(0).u16(over).u16(0).u16(f.get(0)).u16(f.get(0))
                    .u24(0xC08040).u24(0x4060C0).u24(0x806040).u24(0x40A040).u24(0xFFFFFF);
        }

        /** 116 for each cell with items in the given rectangle. */
        void sendItems(int x0, int y0, int w, int h) throws IOException {
            List<Out> list = new ArrayList<>();
            for (int y = y0; y < y0 + h; y++)
                for (int x = x0; x < x0 + w; x++) {
                    List<Integer> ids = world.items.get(World.key(x, y));
                    if (ids == null || !world.inside(x, y, ch.z)) continue;
                    Out o = new Out(116).u16(x).u16(y);
                    TileCoder tc = coder();
                    tc.cell(o, ids);
                    tc.end(o);
                    list.add(o);
                }
            if (!list.isEmpty()) send(list.toArray(new Out[0]));
        }

        /** 127 for units that came into view, 133 for those that left it. */
        void sendUnits() throws IOException {
            List<Out> list = new ArrayList<>();
            synchronized (world) {
                for (Unit u : world.units) {
                    boolean visible = inView(u.x, u.y) && ch.z == World.Z;
                    if (visible && shown.add(u.id)) list.add(spawn(u));
                    else if (!visible && shown.remove(u.id)) list.add(new Out(133).u8(u.id));
                }
            }
            if (!list.isEmpty()) send(list.toArray(new Out[0]));
        }

        /** 127: u8 id, idx, u8 direction, str name, u8 kind, u8 aura, u16 skin, [APP], u16 level, [u8]. */
        Out spawn(Unit u) {
            Out o = new Out(127).u8(u.id).u8((u.y - top()) * viewX + (u.x - left())).u8(u.dir)
                    .str(u.name).u8(u.kind).u8(0).u16(u.skin);
            if (u.skin == 0) {
                o.u16(u.outfit[1]).u16(u.outfit[0]).u16(u.outfit[2]).u16(u.outfit[3]);
                o.u24(0xA05030).u24(0x3050A0).u24(0x50A030).u24(0xA0A030).u24(0x303030);
            }
            o.u16(u.level);
            if (luminosityByte) o.u8(0);
            return o;
        }

        /** A step N/E/S/W: refused with 105 at the same cell, or 101..104 with the new edge. */
        void step(int dir) throws IOException {
            if (ch == null) return;
            int dx = dir == 1 ? 1 : dir == 3 ? -1 : 0, dy = dir == 0 ? -1 : dir == 2 ? 1 : 0;
            if (world.blocked(ch.x + dx, ch.y + dy, ch.z)) {
                send(new Out(105).u16(ch.x).u16(ch.y).u8(ch.z));
                return;
            }
            ch.x += dx;
            ch.y += dy;
            int col = dir == 1 ? viewX - 1 : 0, row = dir == 2 ? viewY - 1 : 0;
            int w = dir == 0 || dir == 2 ? viewX : 1, h = dir == 0 || dir == 2 ? 1 : viewY;
            Out strip = new Out(101 + dir);
            TileCoder tc = coder();
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) tc.cell(strip, world.cell(left() + col + x, top() + row + y, ch.z));
            tc.end(strip);
            send(strip);
            sendItems(left() + col, top() + row, w, h);
            sendUnits();
            sounds(true);
        }

        int music, zone;

        /**
         * The sounds of the player's place, after entering and after each step: music 193 by map
         * half (cue 1 west, cue 2 east; a change crossfades), the short change event 199 south of the
         * paved row (1 on coming in, 0 on leaving; the blood moon 69 goes with areas()), and
         * effect 192 (id 5, a footstep) for a step taken.
         */
        void sounds(boolean step) throws IOException {
            List<Out> list = new ArrayList<>();
            if (step) list.add(new Out(192).u8(5));
            int cue = ch.x < World.X0 + World.W / 2 ? 1 : 2;
            if (cue != music) list.add(new Out(193).u8(music = cue));
            int side = ch.y > World.Y0 + 12 ? 1 : 0;
            if (side != zone) list.add(new Out(199).u8(zone = side));
            if (!list.isEmpty()) send(list.toArray(new Out[0]));
        }

        /** 206: logs a crash report the client uploads (its first line and size). */
        void crashReport(In r) {
            r.u16();
            String text = r.str();
            log("crash report from " + (ch == null ? "?" : ch.name) + ", " + text.length() + " chars: "
                    + text.lines().findFirst().orElse(""));
        }

        // ── HUD: status, slots, depot, chat channels, minimap ────────────

        Belongings mine() {
            synchronized (belongings) {
                if (itemIds == null) itemIds = World.coded(readPackIds().items, 0x220);
            }
            return belongings.computeIfAbsent(ch.name.toLowerCase(Locale.ROOT), k -> new Belongings(itemIds));
        }

        /** After the view: status 150, money 153, status icons 26, the filled slots 178 and the minimap 203. */
        void sendHud() throws IOException {
            online.add(this);
            Belongings b = mine();
            List<Out> list = new ArrayList<>();
            // hp, max, mp, max; narrow format: u32 xp, u32 next level, u8 level; u32, u16, u16
            list.add(new Out(150).u16(85).u16(100).u16(40).u16(60).i32(1200).i32(2000).u8(5).i32(0).u16(0).u16(0));
            list.add(new Out(153).i32(1234).i32(56));
            list.add(new Out(26).i32(0b101));
            for (int slot = 1; slot <= 108; slot = slot == 9 ? 101 : slot + 1)
                if (b.get(slot) != 0) list.add(new Out(178).u8(slot).u16(b.get(slot)).u8(0));
            byte[] map = minimap();
            list.add(new Out(203).u16(0).u16(1).u16(map.length).bytes(map, 0, map.length));
            send(list.toArray(new Out[0]));
        }

        /** The map's cells for 203: version 2, zigzag count, gzip of zigzag deltas z, x, y and a colour. */
        byte[] minimap() throws IOException {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            int px = 0, py = 0, pz = 0, n = 0;
            for (int y = World.Y0; y < World.Y0 + World.H; y++)
                for (int x = World.X0; x < World.X0 + World.W; x++) {
                    boolean wall = false;
                    for (int id : world.cell(x, y, World.Z)) wall |= world.blocking.contains(id);
                    varint(raw, World.Z - pz); varint(raw, x - px); varint(raw, y - py);
                    varint(raw, wall ? 0x808080 : 0x2E7D32);
                    px = x; py = y; pz = World.Z; n++;
                }
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            blob.write(2);
            varint(blob, n);
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(blob)) { raw.writeTo(gz); }
            return blob.toByteArray();
        }

        static void varint(ByteArrayOutputStream o, int v) {
            int z = (v << 1) ^ (v >> 31);
            while ((z & ~0x7F) != 0) { o.write((z & 0x7F) | 0x80); z >>>= 7; }
            o.write(z);
        }

        /** 177: one depot page with its slots' items and modes; a page past the end is all locked slots. */
        Out depotPage(int page) {
            Belongings b = mine();
            depotPage = page;
            boolean owned = page < Belongings.PAGES;
            Out o = new Out(177).str("Depot").u8(page).u8(0).u8(Belongings.PAGES).u8(Belongings.PAGE);
            for (int i = 0; i < Belongings.PAGE; i++) o.u16(owned ? b.depot[page * Belongings.PAGE + i] : 0);
            for (int i = 0; i < Belongings.PAGE; i++) o.u8(owned ? b.depotMode[page * Belongings.PAGE + i] : 1);
            return o;
        }

        int depotPage;

        /** 116 for the player's cell after an item was taken from or dropped on it. */
        Out cellItems(List<Integer> ids) {
            Out o = new Out(116).u16(ch.x).u16(ch.y);
            TileCoder tc = coder();
            tc.cell(o, ids);
            tc.end(o);
            return o;
        }

        /** The HUD's requests; false for a packet it doesn't know. */
        boolean hud(int op, In r) throws IOException {
            if (ch == null) return false;
            Belongings b = mine();
            switch (op) {
                case 111: { // use the item in a slot: the slot cools down for three seconds
                    int slot = r.u8();
                    if (b.get(slot) != 0) send(new Out(162).u8(slot).u8(0).u16(3));
                    return true;
                }
                case 152: { // take the top item of the player's cell into a slot
                    int slot = r.u8();
                    List<Integer> ids;
                    synchronized (world) {
                        ids = new ArrayList<>(world.items.getOrDefault(World.key(ch.x, ch.y), List.of()));
                        if (ids.isEmpty() || b.get(slot) != 0) {
                            send(new Out(181).str(ids.isEmpty() ? "There is nothing here to take." : "That slot is not empty."));
                            return true;
                        }
                        int item = ids.remove(ids.size() - 1);
                        world.items.put(World.key(ch.x, ch.y), ids);
                        b.set(slot, item);
                        send(new Out(178).u8(slot).u16(item).u8(0), cellItems(ids));
                    }
                    return true;
                }
                case 140: { // drop a slot's item on the player's cell
                    int slot = r.u8();
                    int item = b.get(slot);
                    if (item == 0) return true;
                    synchronized (world) {
                        List<Integer> ids = new ArrayList<>(world.items.getOrDefault(World.key(ch.x, ch.y), List.of()));
                        ids.add(item);
                        world.items.put(World.key(ch.x, ch.y), ids);
                        b.set(slot, 0);
                        send(new Out(179).u8(slot), cellItems(ids));
                    }
                    return true;
                }
                case 169: { // look at a slot's item
                    int slot = r.u8();
                    if (b.get(slot) != 0) send(new Out(181).str("You see item " + b.get(slot) + " (slot " + slot + ")."));
                    return true;
                }
                case 120: { // depot page
                    send(depotPage(r.u8()));
                    return true;
                }
                case 165: { // store a slot's item in a depot slot (1-based on the open page)
                    int slot = r.u8(), d = depotPage * Belongings.PAGE + r.u8() - 1;
                    int item = b.get(slot);
                    if (item == 0 || d < depotPage * Belongings.PAGE || d >= (depotPage + 1) * Belongings.PAGE
                            || b.depot[d] != 0 || b.depotMode[d] != 0) return true;
                    b.depot[d] = item;
                    b.set(slot, 0);
                    send(new Out(179).u8(slot), depotPage(depotPage));
                    return true;
                }
                case 164: { // take a depot slot's item into a slot; target 0 on a market slot opens the market
                    int d = depotPage * Belongings.PAGE + r.u8() - 1, slot = r.u8();
                    if (d < depotPage * Belongings.PAGE || d >= (depotPage + 1) * Belongings.PAGE) return true;
                    if (slot == 0 && b.depotMode[d] == 2) {
                        send(market());
                        return true;
                    }
                    if (b.depot[d] == 0 || b.get(slot) != 0 || (slot < 1 || slot > 9) && (slot < 101 || slot > 108)) return true;
                    b.set(slot, b.depot[d]);
                    b.depot[d] = 0;
                    send(new Out(178).u8(slot).u16(b.get(slot)).u8(0), depotPage(depotPage), itemToast(182, b.get(slot), "From the depot"));
                    return true;
                }
                case 151: { // str target, str text: "World" global, "*g" guild, else a whisper
                    String to = r.str(), text = r.str();
                    if (to.equals("World") || to.equals("*g")) {
                        int channel = to.equals("World") ? 1 : 2;
                        for (GameConnection c : online)
                            if (c != this && c.open) c.send(new Out(170).u8(channel).str(ch.name + ": " + text));
                        return true;
                    }
                    for (GameConnection c : online)
                        if (c.open && c.ch != null && c.ch.name.equalsIgnoreCase(to)) {
                            c.send(new Out(169).str(ch.name).str(text));
                            return true;
                        }
                    send(new Out(170).u8(3).str(to + " is not online."));
                    return true;
                }
                case 70: { // u16 menu, u16 0, u8 0, u8 option, u16 0, u8 0: menu 0's option 118 opens the depot
                    int menu = r.u16();
                    r.u16(); r.u8();
                    int option = r.u8();
                    if (menu != 0 || option != 118) return false;
                    send(depotPage(0));
                    return true;
                }
                default:
                    return false;
            }
        }

        /** 202 offer: the market's first item and the list with price and stock. */
        Out market() {
            Out o = new Out(202).u8(1).str("Market").u16(itemIds.get(0)).str("Item " + itemIds.get(0)).u8(0)
                    .str("On sale today:").u8(1).u8(itemIds.size());
            for (int i = 0; i < itemIds.size(); i++) o.u16(itemIds.get(i)).str("Item " + itemIds.get(i)).u16(10 * (i + 1)).u16(5);
            return o;
        }

        /** 202 setup: every character, with its map half (1 west, 2 east) and a star when online. */
        Out tradeSetup() {
            List<Account> all = new ArrayList<>(characters.values());
            Out o = new Out(202).u8(0).str("Trade").u8(all.size());
            for (int i = 0; i < all.size(); i++) {
                Account a = all.get(i);
                boolean on = false;
                for (GameConnection c : online) on |= c.ch == a;
                o.u16(i + 1).str(a.name).u8(0).u8(a.x < World.X0 + World.W / 2 ? 1 : 2).u8(on ? 1 : 0);
            }
            return o;
        }

        // ── menus, NPC dialog, outfit shop, popups ────────────────────────

        static final int MAIN = 100, QUESTS = 101, NOTES = 102, DEATH = 103, SECRET = 104;
        /** Outfits chosen in the shop, by character name: hair, skin, body, misc, then 5 colours. */
        static final Map<String, int[]> outfits = new ConcurrentHashMap<>();
        static final Map<String, String> notes = new ConcurrentHashMap<>(), secrets = new ConcurrentHashMap<>();
        static final int[] PALETTE = {0x4060C0, 0xC08040, 0x806040, 0x40A040, 0xFFFFFF, 0xC03030, 0xE0C040, 0x303030};
        final Map<Integer, String> quests = new LinkedHashMap<>(Map.of(11, "Talk to the guide", 12, "Hunt the rat", 13, "Defeat the skeleton"));

        /** The packets of the menus and the NPC: true when handled here. */
        boolean menus(int op, In r) throws IOException {
            switch (op) {
                case 70: { // footer: u16 menu, u16 0, u8 0, u8 option, u16 0, u8 0
                    int menu = r.u16(); r.u16(); r.u8();
                    footer(menu, r.u8());
                    return true;
                }
                case 71: { // sub-option: the same, then i32 the row's id
                    int menu = r.u16(); r.u16(); r.u8();
                    int option = r.u8(); r.u16(); r.u8();
                    option(menu, option, r.i32());
                    return true;
                }
                case 72: { // text: the same, then str
                    int menu = r.u16(); r.u16(); r.u8(); r.u8(); r.u16(); r.u8();
                    String text = r.str();
                    if (menu == NOTES && ch != null) {
                        notes.put(ch.name, text);
                        send(toast("Note saved", text, ""));
                        mainMenu();
                    } else if (menu == SECRET && ch != null) { // kept as it comes, coded
                        secrets.put(ch.name, text);
                        send(toast("Secret word saved", "", ""));
                        mainMenu();
                    }
                    return true;
                }
                case 73: // menu closed: u16 menu, u16 0, u8 0
                    log("menu " + r.u16() + " closed");
                    return true;
                case 154: // NPC choice: 0 farewell
                    npcChoice(r.u8());
                    return true;
                case 170: { // outfit: 9 server ids
                    int[] ids = new int[9];
                    for (int i = 0; i < 9; i++) ids[i] = r.u16();
                    saveOutfit(ids);
                    return true;
                }
                default:
                    return false;
            }
        }

        void footer(int menu, int option) throws IOException {
            log("menu " + menu + " footer " + option);
            if (menu == 0 && option == 14) mainMenu(); // the HUD's menu button
            else if (menu == 0 && option == 111) mainMenu(); // the outfit shop's back
            else if (menu == MAIN && option == 21) send(new Out(181).str("Be kind to other players. This world is a stand-in: nothing here is kept."));
            else if (menu == MAIN && option == 22) send(new Out(180).str("https://example.org/"));
            else if (menu == MAIN && option == 23) send(new Out(181).str("News: the stand-in server is up."));
            else if (menu == MAIN && option == 24) send(tradeSetup());
            else if (menu == MAIN && option == 25) send(new Out(67).str("Forum").str("https://example.org/forum"));
            else if (menu == MAIN && option == 26) send(new Out(68).str("Support").str("mailto:help@example.org")); // the client opens no mailto: link
            else if ((menu == QUESTS || menu == NOTES || menu == SECRET) && option == 2) mainMenu(); // back at the top: the rank
            else if (menu == DEATH && option == 1) respawn();
        }

        void option(int menu, int option, int id) throws IOException {
            log("menu " + menu + " option " + option + " row " + id);
            if (menu == MAIN && id == 1) questLog();
            else if (menu == MAIN && id == 2) outfitShop("Outfits");
            else if (menu == MAIN && id == 3) textMenu(NOTES, "Notes", "Your note", 200, 9);
            else if (menu == MAIN && id == 4) textMenu(SECRET, "Secret word", "Your secret word", 20, 12);
            else if (menu == QUESTS && option == 31 && quests.containsKey(id)) send(toast("Tracking", quests.get(id), ""));
            else if (menu == QUESTS && option == 32 && quests.remove(id) != null) questLog();
        }

        Out toast(String header, String details, String footer) {
            return new Out(201).u8(3).u8(0).u8(0).u8(0).str(header).str(details).str(footer);
        }

        /** 201 (with the popup sound) or 182 (silent): a toast led by the item's icon. */
        static Out itemToast(int op, int item, String header) {
            return new Out(op).u8(0).u16(item).str(header).str("Item " + item).str("");
        }

        /** 70 title, 73 texts and rows, 74 options (id, text, level, flags) shown last. */
        Out[] menu(int id, String title, String[] texts, List<Out> rows, int[][] opts, String[] optTexts) {
            Out a = new Out(70).u16(id).u16(0).str("").str(title).u8(0);
            Out t = new Out(73).str(texts[0]).str(texts[1]).str(texts[2]).str(texts[3]).u16(0).u8(0).u16(rows.size());
            for (Out row : rows) t.bytes(row.bytes(), 0, row.bytes().length);
            Out o = new Out(74).u16(opts.length);
            for (int i = 0; i < opts.length; i++) o.i32(opts[i][0]).str(optTexts[i]).u8(opts[i][1]).u8(opts[i][2]);
            return new Out[]{a, t, o};
        }

        /** A part of a packet, with no opcode of its own. */
        static Out part() {
            Out o = new Out(0);
            o.o.reset();
            return o;
        }

        /** A text row: i32 id, level 6, u16 amount, str kind, text, target, u8 shield. */
        static Out row(int id, int amount, String kind, String text) {
            return part().i32(id).u8(6).u16(amount).str(kind).str(text).str("").u8(0);
        }

        void mainMenu() throws IOException {
            if (ch == null) return;
            int[] f = outfit();
            // Level 3 with flags 1: a full appearance (slot 0, skin, hair, body, misc, five colours).
            Out look = part().i32(2).u8(3).u8(1).u16(0).u16(f[1]).u16(f[0]).u16(f[2]).u16(f[3]);
            for (int i = 4; i < 9; i++) look.u24(f[i]);
            look.str("Outfit").str("Change your look").str("").u8(0);
            String note = notes.getOrDefault(ch.name, ""), secret = secrets.getOrDefault(ch.name, "");
            List<Out> rows = List.of(row(1, quests.size(), "Quest log", quests.size() + " open"), look,
                    row(3, 0, "Notes", note.isEmpty() ? "Write a note" : note),
                    row(4, 0, "Secret word", secret.isEmpty() ? "Set a secret word" : "*".repeat(secret.length())));
            send(menu(MAIN, "Menu", new String[]{ch.name, "Level 1", "", ""}, rows,
                    new int[][]{{1, '1', 8}, {2, '1', 8}, {3, '1', 8}, {4, '1', 8},
                            {21, '1', 0}, {22, '1', 0}, {23, '1', 0}, {24, '1', 0}, {25, '1', 0}, {26, '1', 0}},
                    new String[]{"Open", "Change", "Write", "Set", "Rules", "Website", "News", "Trade", "Forum", "Support"}));
        }

        void questLog() throws IOException {
            List<Out> rows = new ArrayList<>();
            for (Map.Entry<Integer, String> q : quests.entrySet()) rows.add(row(q.getKey(), 1, q.getValue(), "In progress"));
            Out[] m = menu(QUESTS, "Quest log", new String[]{"Quest", "Step", "", ""}, rows,
                    new int[][]{{2, 45, 0}, {31, '1', 8}, {32, '2', 8}}, new String[]{"", "Track", "Abandon"});
            send(m[0], new Out(71).str("Quests: " + quests.size()).u8(0), m[1], m[2]);
        }

        /** A menu with one text input (72): up to max letters; minor 9 a text area, 12 one coded line. */
        void textMenu(int id, String title, String label, int max, int minor) throws IOException {
            Out[] m = menu(id, title, new String[]{"", "", "", ""}, List.of(), new int[][]{{2, 45, 0}}, new String[]{""});
            send(m[0], new Out(72).str(label).str("").u16(max).u8(minor), m[1], m[2]);
        }

        Out npcChoices() {
            return new Out(172).u8(3).str("Who are you?").str("I want a new look.").str("What should I do?");
        }

        void npcChoice(int idx) throws IOException {
            log("NPC choice " + idx);
            if (idx == 0) send(new Out(173));
            else if (idx == 1) send(new Out(174).str("Guide").u8(1).str("I guide the new ones here."), npcChoices());
            else if (idx == 2) { send(new Out(173)); outfitShop("Guide's wardrobe"); }
            else if (idx == 3) send(new Out(174).str("Guide").u8(1).str("Open the menu and read your quest log."), npcChoices());
        }

        /** The client's dead state ends only with a new game connection: its login connection sends 100 again. */
        void respawn() throws IOException {
            ch.x = World.X0 + 16;
            ch.y = World.Y0 + 12;
            LoginConnection login = logins.get(clientId);
            if (login != null) login.gameServer(1);
        }

        /** The chosen outfit, or the look that look() gives a new character. */
        int[] outfit() {
            int[] f = outfits.get(ch.name);
            if (f != null) return f;
            List<Integer> o = world.outfits;
            int body = o.isEmpty() ? 0 : o.get(0);
            int over = o.size() < 2 ? 0 : o.get(1 + (ch.classId * 2 + ch.gender) % (o.size() - 1));
            return new int[]{0, over, body, body, 0x4060C0, 0xC08040, 0x806040, 0x40A040, 0xFFFFFF};
        }

        /** 160 with the chosen outfit: skin, hair, body, misc; colours skin, hair, body 1, body 2, misc. */
        Out chosenLook() {
            int[] f = outfits.get(ch.name);
            return new Out(160).u8(0).u16(0).u16(f[1]).u16(f[0]).u16(f[2]).u16(f[3])
                    .u24(f[5]).u24(f[4]).u24(f[6]).u24(f[7]).u24(f[8]);
        }

        /** The parts of slot s: none, then each outfit; server ids 16 * s + index + 1. */
        List<Integer> parts() {
            List<Integer> p = new ArrayList<>(List.of(0));
            p.addAll(world.outfits);
            return p;
        }

        /** 184: title, u8, u16 look, 4 parts, 5 colours, 4 part lists, 5 colour lists. */
        void outfitShop(String title) throws IOException {
            int[] f = outfit();
            Out o = new Out(184).str(title).u8(0).u16(0).u16(f[0]).u16(f[1]).u16(f[2]).u16(f[3]);
            for (int i = 4; i < 9; i++) o.u24(f[i]);
            List<Integer> p = parts();
            for (int s = 0; s < 4; s++) {
                o.u8(p.size());
                for (int i = 0; i < p.size(); i++) o.u16(16 * s + i + 1).u8(0).u16(p.get(i));
            }
            for (int s = 0; s < 5; s++) {
                o.u8(PALETTE.length);
                for (int i = 0; i < PALETTE.length; i++) {
                    int c = PALETTE[i];
                    o.u16(16 * s + i + 1).i32((c & 0xFF) << 24 | (c >> 8 & 0xFF) << 16 | (c >> 16 & 0xFF) << 8);
                }
            }
            send(o);
        }

        /** 170: the server ids sent in the shop; 0 keeps that part or colour. */
        void saveOutfit(int[] ids) throws IOException {
            if (ch == null) return;
            int[] f = outfit().clone();
            List<Integer> p = parts();
            for (int s = 0; s < 4; s++) {
                int i = ids[s] - 16 * s - 1;
                if (i >= 0 && i < p.size()) f[s] = p.get(i);
            }
            for (int s = 0; s < 5; s++) {
                int i = ids[4 + s] - 16 * s - 1;
                if (i >= 0 && i < PALETTE.length) f[4 + s] = PALETTE[i];
            }
            outfits.put(ch.name, f);
            log(ch.name + " outfit " + Arrays.toString(f));
            send(chosenLook(), toast("Outfit saved", "", ""));
        }

        // ── the world screen: moving units, a teleport spot, areas, loot, look, select ──

        int weatherShown = -1, smogShown = -1, bloodMoonShown = -1;

        /** After 14: this connection sees the wandering units; the NPC marker points at the Guide. */
        void enteredWorld() throws IOException {
            online.add(this);
            Unit guide = unit(1);
            if (guide != null) send(new Out(190).u16(guide.x).u16(guide.y).u8(World.Z).str("Come and talk to me!"));
            areas();
        }

        /** The teleport spot moves the player (move lock, 105, full view) and the areas may change. */
        void afterStep() throws IOException {
            if (ch == null) return;
            log(ch.name + " at " + ch.x + "," + ch.y);
            if (ch.x == World.TELEPORT_X && ch.y == World.TELEPORT_Y && ch.z == World.Z) teleport(World.ARRIVE_X, World.ARRIVE_Y);
            areas();
        }

        /** The move lock (30) holds for three seconds after the jump. */
        void teleport(int x, int y) throws IOException {
            log(ch.name + " teleports to " + x + "," + y);
            send(new Out(30).u8(1));
            ch.x = x;
            ch.y = y;
            sendView();
            sendUnits();
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    send(new Out(30).u8(0));
                } catch (Exception e) {
                    log("move lock: " + e);
                }
            }, "unlock").start();
        }

        /** Rain in the east, a dark smog in the north, the blood moon in the west; sent when they change. */
        void areas() throws IOException {
            int weather = ch.x >= World.X0 + 23 ? 1 : 0;
            int smog = ch.y <= World.Y0 + 4 ? 1 : 0;
            int blood = ch.x <= World.X0 + 6 ? 1 : 0;
            if (weather != weatherShown) send(new Out(32).u8(weatherShown = weather));
            if (smog != smogShown) send(new Out(31).u8(smog == 1 ? 140 : 0).u8(smogShown = smog));
            if (blood != bloodMoonShown) send(new Out(69).u8(bloodMoonShown = blood));
        }

        /** 160: takes the first item from a cell the player stands on or next to; 116 shows what is left, 201 what was taken. */
        void loot(int col, int row) throws IOException {
            if (ch == null) return;
            int x = left() + col, y = top() + row;
            List<Integer> left;
            int item;
            synchronized (world) {
                List<Integer> ids = world.items.get(World.key(x, y));
                if (ids == null || Math.abs(x - ch.x) + Math.abs(y - ch.y) > 1) {
                    send(new Out(170).u8(0).str("There is nothing to take there."));
                    return;
                }
                item = ids.get(0);
                left = new ArrayList<>(ids.subList(1, ids.size()));
                if (left.isEmpty()) world.items.remove(World.key(x, y));
                else world.items.put(World.key(x, y), left);
            }
            Out o = new Out(116).u16(x).u16(y);
            TileCoder tc = coder();
            tc.cell(o, left);
            tc.end(o);
            send(o, itemToast(201, item, "You take"));
        }

        /** 130: a line in the local chat telling what lies on the cell. */
        void lookAt(int col, int row) throws IOException {
            if (ch == null) return;
            int x = left() + col, y = top() + row;
            String what = "the ground";
            synchronized (world) {
                for (int id : world.cell(x, y, ch.z)) if (world.blocking.contains(id)) what = "a wall";
                if (world.items.containsKey(World.key(x, y))) what = "an item on the ground";
                for (Unit u : world.units) if (u.x == x && u.y == y) what = u.name + " (level " + u.level + ")";
            }
            send(new Out(170).u8(0).str("You see " + what + "."));
        }

        /**
         * 110: the Guide answers and its marker is cleared; a creature is hit (a floating number,
         * its bar); its health comes back full once it is down to nothing.
         */
        void select(int id) throws IOException {
            Unit u = unit(id);
            if (u == null || ch == null || !inView(u.x, u.y)) return;
            int idx = (u.y - top()) * viewX + (u.x - left());
            if (u.id == 1) {
                send(new Out(190).u16(0).u16(0).u8(0).str(""), new Out(131).u8(idx).u8(2).str("Welcome to the test map."));
                send(new Out(174).str(u.name).u8(1).str("Welcome, " + ch.name + ". How can I help?"), npcChoices());
                return;
            }
            if (u.kind != 4) {
                send(new Out(132).u8(u.id).u8(u.hp));
                return;
            }
            if (u.level >= 3) { // a strong creature kills
                send(menu(DEATH, "Death", new String[]{"You died", u.name + " was too strong.", "", ""}, List.of(),
                        new int[][]{{1, '1', 0}}, new String[]{"Respawn"}));
                return;
            }
            int hit = 10 + new Random().nextInt(15);
            synchronized (world) {
                u.hp = u.hp - hit <= 0 ? 100 : u.hp - hit;
            }
            send(new Out(110).u8(idx).u16(hit).u8(1), new Out(132).u8(u.id).u8(u.hp));
        }

        void keepAlive() {
            while (open) {
                try {
                    Thread.sleep(15000);
                    if (open) send(new Out(20));
                } catch (Exception e) {
                    return;
                }
            }
        }
    }
}
