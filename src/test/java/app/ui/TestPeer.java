package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A game-server peer on 127.0.0.1 for tests: takes one client, queues its frames, sends frames. */
final class TestPeer implements AutoCloseable {
    final ServerSocket server;
    final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private volatile Socket socket;

    TestPeer() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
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

    int port() {
        return server.getLocalPort();
    }

    /** The next frame the client sent whose first byte is op, or null after the timeout. */
    byte[] next(int op, long seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (System.nanoTime() < end) {
            byte[] f = frames.poll(100, TimeUnit.MILLISECONDS);
            if (f != null && f.length > 0 && (f[0] & 0xFF) == op) return f;
        }
        return null;
    }

    /** Sends one frame: u16 length (little-endian), then the bytes. */
    void send(int... bytes) throws IOException {
        while (socket == null) Thread.onSpinWait();
        OutputStream out = socket.getOutputStream();
        out.write(bytes.length);
        out.write(bytes.length >> 8);
        for (int b : bytes) out.write(b);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (socket != null) socket.close();
    }
}
