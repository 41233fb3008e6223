/*
 * Plays the game server for tests. A daemon thread accepts one loopback client and splits what it
 * sends into frames, each a little-endian u16 length followed by that many bytes, and queues them
 * for next() to pick out by first byte. send builds frames the same way and writes them on the
 * accepted socket, first waiting up to ten seconds for the client to connect. Packet assembles a
 * payload field by field.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A game-server peer on 127.0.0.1 for tests: takes one client, queues its frames, sends frames. */
public final class TestPeer implements AutoCloseable {
    final ServerSocket server;
    final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * Written by the accept thread and read by frame() on the test thread, hence volatile.
     */
    private volatile Socket socket;

    public TestPeer() throws IOException {
        // Port 0 lets the system pick a free port, which port() reports; a backlog of 1 is enough
        // for the single client.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // The low byte comes first, so header bytes 0x05 0x01 give 5 | 1 << 8 = 261.
                    int n = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] f = new byte[n];
                    in.readFully(f);
                    frames.add(f);
                }
            } catch (IOException ignored) {
            }
        }, "test-peer");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The next frame the client sent whose first byte is op, or null after the timeout. */
    public byte[] next(int op, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            // Each poll waits at most 100 ms, so the deadline is checked again; empty frames and
            // frames with another opcode are taken off the queue and lost.
            byte[] f = frames.poll(100, TimeUnit.MILLISECONDS);
            if (f != null && f.length > 0 && (f[0] & 0xFF) == op) return f;
        }
        return null;
    }

    /** Sends one frame: u16 length (little-endian), then the bytes. */
    public void send(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        frame(b);
    }

    /** Sends each packet as a frame of its own, all in one write as a server sends a burst. */
    public void send(Packet... packets) throws IOException {
        byte[][] payloads = new byte[packets.length][];
        for (int i = 0; i < packets.length; i++) payloads[i] = packets[i].b.toByteArray();
        frame(payloads);
    }

    void frame(byte[]... payloads) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] p : payloads) {
            // For a 261-byte payload this writes 0x05 then 0x01, since write(int) keeps only the
            // low byte.
            all.write(p.length);
            all.write(p.length >> 8);
            all.write(p, 0, p.length);
        }
        long end = System.currentTimeMillis() + 10000;
        // A send may come before the client connected, so this spins until accept has set the
        // socket.
        while (socket == null) {
            if (System.currentTimeMillis() > end) throw new IOException("no client connected in 10 s");
            Thread.onSpinWait();
        }
        OutputStream out = socket.getOutputStream();
        out.write(all.toByteArray());
        out.flush();
    }

    /** A packet as the server writes it: little-endian, strings with a u8 length. */
    public static final class Packet {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        public Packet(int op) { u8(op); }
        public Packet u8(int v) { b.write(v); return this; }
        public Packet u16(int v) { b.write(v); b.write(v >> 8); return this; }
        public Packet i32(int v) { return u16(v).u16(v >> 16); }
        /**
         * Unlike u16 and i32, the high byte goes first: 0x010203 writes 01 02 03.
         */
        public Packet u24(int v) { b.write(v >> 16); b.write(v >> 8); return u8(v); }
        public Packet str(String s) { byte[] t = s.getBytes(StandardCharsets.ISO_8859_1); u8(t.length); b.write(t, 0, t.length); return this; }
    }

    @Override
    public void close() throws IOException {
        server.close();
        // Closing the client socket makes the reader's blocked read throw, which ends its thread.
        if (socket != null) socket.close();
    }
}
