package com.garnelix.gaming.arxcontrolapp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The test as the LGS: connects to the app's listener, sends packets, answers every FLRQ. */
class FakeLgs {
    static final String APPLET_ICON = "applet-icon";
    static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEElEQVR42mNg2PHsPxjDGABX0Ap1jUxGKQAAAABJRU5ErkJggg==", 0);

    final Map<String, byte[]> files = new HashMap<>();
    final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private Socket socket;

    /** Hex text of the SHA-1 of the content, the file's hash on the wire. */
    static String hash(byte[] content) throws Exception {
        return Utils.byteArrayToHex(MessageDigest.getInstance("SHA-1").digest(content));
    }

    String addFile(byte[] content) throws Exception {
        String h = hash(content);
        files.put(h, content);
        return h;
    }

    void connect() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                socket = new Socket("127.0.0.1", 54644);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    byte[] packet = new byte[8 + ByteBuffer.wrap(header, 4, 4).getInt()];
                    System.arraycopy(header, 0, packet, 0, 8);
                    in.readFully(packet, 8, packet.length - 8);
                    if (command(packet).equals("FLRQ")) answer(packet);
                    received.add(packet);
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private void answer(byte[] flrq) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(flrq, 8, flrq.length - 8);
        int count = in.getInt();
        Packet frsp = new Packet("FRSP").i(count);
        for (int i = 0; i < count; i++) {
            byte[] h = new byte[in.getInt()];
            in.get(h);
            byte[] data = files.get(new String(h, StandardCharsets.US_ASCII));
            frsp.b(h).b(data == null ? new byte[0] : data);
        }
        write(frsp.bytes());
    }

    static String command(byte[] packet) {
        return new String(packet, 0, 4, StandardCharsets.US_ASCII);
    }

    /** The next packet with this command that the app sends, null after the timeout. */
    byte[] expect(String cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            byte[] p = received.poll(left, TimeUnit.MILLISECONDS);
            if (p != null && command(p).equals(cmd)) return p;
        }
        return null;
    }

    synchronized void write(byte[] bytes) throws IOException {
        OutputStream os = socket.getOutputStream();
        os.write(bytes);
        os.flush();
    }

    void send(Packet p) throws IOException {
        write(p.bytes());
    }

    void close() throws IOException {
        if (socket != null) socket.close();
    }

    /** INIT, VFST, APLS and GMLS of a PC with two games, a full applet (flags given) and a mini one. */
    void sendSession(String name, int fullAppletFlags) throws Exception {
        String gameIcon = addFile(PNG), appletIcon = hash(APPLET_ICON.getBytes());
        files.put(appletIcon, PNG); // the same picture under a hash of its own
        String index = addFile("<html><body>full</body></html>".getBytes());
        String small = addFile("<html><body>small</body></html>".getBytes());
        String mini = addFile("<html><body>mini</body></html>".getBytes());
        String data = addFile("{\"saved\":true}".getBytes());
        send(new Packet("INIT").s(name).i(19));
        send(new Packet("VFST").i(2)
                .s("full.applet").i(3).s("index.html").s(index).i(30).s("text/html")
                .s("small.html").s(small).i(31).s("text/html")
                .s("data.json").s(data).i(14).s("application/json")
                .s("mini.applet").i(1).s("mini.html").s(mini).i(30).s("text/html"));
        send(new Packet("APLS").i(2)
                .s("full.applet").i(fullAppletFlags).s("Full Applet").s(appletIcon).s("index.html").s("small.html")
                .s("mini.applet").i(1).s("Mini Applet").s(appletIcon).s("").s("mini.html"));
        send(new Packet("GMLS").i(2)
                .s("game.alpha").i(0).s("2026-01-02T10:00:00Z").s("Alpha Quest").s(gameIcon)
                .s("com.example.ironharbor").i(0).s("2026-03-04T10:00:00Z").s("Iron Harbor").s(gameIcon));
    }

    /** A packet: 4-byte command, 4-byte size, then big-endian ints and length-prefixed strings. */
    static class Packet {
        private final String cmd;
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Packet(String cmd) {
            this.cmd = cmd;
        }

        Packet i(int v) {
            body.write(v >>> 24);
            body.write(v >>> 16);
            body.write(v >>> 8);
            body.write(v);
            return this;
        }

        Packet b(byte[] v) {
            i(v.length);
            body.write(v, 0, v.length);
            return this;
        }

        Packet s(String v) {
            return b(v.getBytes(StandardCharsets.UTF_8));
        }

        byte[] bytes() {
            byte[] b = body.toByteArray();
            return ByteBuffer.allocate(8 + b.length).put(cmd.getBytes(StandardCharsets.US_ASCII))
                    .putInt(b.length).put(b).array();
        }
    }
}
