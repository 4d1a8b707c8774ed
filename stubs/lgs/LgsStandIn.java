// A plain stand-in for the LGS program on a PC, written from what the app sends and expects; not
// the real LGS. It announces itself on the app's discovery port, answers pings, connects to the app
// once a ping asks for it, and serves games, applets and their files from the data folder beside
// it. Run it with `java LgsStandIn.java [options]`; see the README for the options and commands.

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class LgsStandIn {
    static final int DISCOVERY_PORT = 54915, SESSION_PORT = 54644;
    static final String[] ACCESS = {"denied", "allowed", "pending", "backoff"};

    String appAddress = "10.77.0.1", name = "LGS-STAND-IN", guid = "lgs-stand-in-guid";
    int access = 1, protocol = 19;
    File data = new File("data");

    final Map<String, byte[]> files = new HashMap<>();       // hash -> bytes
    final List<String[]> games = new ArrayList<>();          // id, flags, last played, name, icon, launch
    final List<String[]> applets = new ArrayList<>();        // id, flags, name, icon, index, mini index
    final Map<String, Map<String, String>> buckets = new LinkedHashMap<>(); // applet -> file -> hash
    final List<String> running = new ArrayList<>();
    DatagramSocket udp;
    volatile Socket session;

    public static void main(String[] args) throws Exception {
        LgsStandIn lgs = new LgsStandIn();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--app": lgs.appAddress = args[i + 1]; break;
                case "--name": lgs.name = args[i + 1]; break;
                case "--guid": lgs.guid = args[i + 1]; break;
                case "--access": lgs.access = java.util.Arrays.asList(ACCESS).indexOf(args[i + 1]); break;
                case "--protocol": lgs.protocol = Integer.parseInt(args[i + 1]); break;
                case "--data": lgs.data = new File(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (lgs.access < 0) throw new IllegalArgumentException("access: allowed, pending, denied or backoff");
        lgs.load();
        lgs.run();
    }

    static String hash(byte[] content) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    String addFile(File f) throws Exception {
        byte[] content = Files.readAllBytes(f.toPath());
        String h = hash(content);
        files.put(h, content);
        return h;
    }

    List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, file).toPath())) {
            if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    void load() throws Exception {
        for (String[] g : table("games.tsv")) {
            g[4] = addFile(new File(data, g[4]));
            games.add(g);
        }
        for (String[] a : table("applets.tsv")) {
            a[3] = addFile(new File(data, a[3]));
            applets.add(a);
        }
        readBuckets();
        System.out.println(name + ": " + games.size() + " games, " + applets.size() + " applets, access "
                + ACCESS[access] + ", protocol " + protocol);
    }

    /** Reads each applet's folder again: its files and their hashes. */
    void readBuckets() throws Exception {
        for (String[] a : applets) {
            Map<String, String> bucket = new LinkedHashMap<>();
            for (File f : new File(data, "applets/" + a[0]).listFiles()) bucket.put(f.getName(), addFile(f));
            buckets.put(a[0], bucket);
        }
    }

    Packet vfst() {
        Packet vfst = new Packet("VFST").i(buckets.size());
        for (Map.Entry<String, Map<String, String>> bucket : buckets.entrySet()) {
            vfst.s(bucket.getKey()).i(bucket.getValue().size());
            for (Map.Entry<String, String> f : bucket.getValue().entrySet()) {
                vfst.s(f.getKey()).s(f.getValue()).i(files.get(f.getValue()).length).s(mimeType(f.getKey()));
            }
        }
        return vfst;
    }

    void run() throws Exception {
        udp = new DatagramSocket(DISCOVERY_PORT);
        Thread beacons = new Thread(() -> {
            for (short counter = 0; ; counter++) {
                try {
                    sendUdp(beacon(counter), InetAddress.getByName(appAddress));
                    Thread.sleep(3000);
                } catch (Exception e) {
                    System.out.println("beacon: " + e);
                    return;
                }
            }
        });
        beacons.setDaemon(true);
        beacons.start();
        Thread pings = new Thread(this::answerPings);
        pings.setDaemon(true);
        pings.start();
        readCommands();
    }

    void sendUdp(byte[] packet, InetAddress to) throws IOException {
        udp.send(new DatagramPacket(packet, packet.length, to, DISCOVERY_PORT));
    }

    static byte[] fixed(String s) {
        return java.util.Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 128);
    }

    static long crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return crc.getValue();
    }

    /** Type 0, name, counter, GUID, then the CRC-32 of all before it, big-endian. */
    byte[] beacon(short counter) {
        ByteBuffer b = ByteBuffer.allocate(263).put((byte) 0).put(fixed(name)).putShort(counter).put(fixed(guid));
        return b.putInt((int) crc(b.array(), 259)).array();
    }

    /** Pings are little-endian: type 1, device name, device GUID, device type, id, time, connectToMe, CRC. */
    void answerPings() {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() < 273 || buf[0] != 1) continue;
                ByteBuffer ping = ByteBuffer.wrap(buf, 0, 273).order(ByteOrder.LITTLE_ENDIAN);
                if ((ping.getInt(269) & 0xFFFFFFFFL) != crc(buf, 269)) {
                    System.out.println("ping with a bad CRC ignored");
                    continue;
                }
                short id = ping.getShort(258);
                boolean connectToMe = buf[268] != 0;
                ByteBuffer pong = ByteBuffer.allocate(137).put((byte) 2).put(fixed(guid)).putShort(id)
                        .put((byte) access).put((byte) protocol);
                sendUdp(pong.putInt((int) crc(pong.array(), 133)).array(), p.getAddress());
                if (connectToMe && session == null) {
                    String device = new String(buf, 1, 128, StandardCharsets.UTF_8).trim();
                    System.out.println("ping from " + device.replace("\0", "") + " asks to connect");
                    connect(p.getAddress());
                }
            } catch (Exception e) {
                System.out.println("ping: " + e);
            }
        }
    }

    void connect(InetAddress app) throws Exception {
        Socket s = new Socket(app, SESSION_PORT);
        session = s;
        Thread reader = new Thread(() -> readSession(s));
        reader.setDaemon(true);
        reader.start();
        send(new Packet("INIT").s(name).i(protocol));
        send(vfst());
        Packet apls = new Packet("APLS").i(applets.size());
        for (String[] a : applets) apls.s(a[0]).i(Integer.parseInt(a[1])).s(a[2]).s(a[3]).s(a[4]).s(a[5]);
        send(apls);
        Packet gmls = new Packet("GMLS").i(games.size());
        for (String[] g : games) gmls.s(g[0]).i(Integer.parseInt(g[1])).s(g[2]).s(g[3]).s(g[4]);
        send(gmls);
        sendRunning();
        System.out.println("connected to " + app.getHostAddress() + ":" + SESSION_PORT + "; sent INIT, VFST, APLS, GMLS, GMST");
    }

    static String mimeType(String file) {
        String f = file.toLowerCase();
        if (f.endsWith(".html") || f.endsWith(".htm")) return "text/html";
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".js")) return "application/javascript";
        if (f.endsWith(".css")) return "text/css";
        if (f.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }

    void sendRunning() throws IOException {
        Packet gmst = new Packet("GMST").i(running.size());
        for (String id : running) gmst.s(id);
        send(gmst);
    }

    synchronized void send(Packet p) throws IOException {
        Socket s = session;
        if (s == null) {
            System.out.println("not connected");
            return;
        }
        OutputStream os = s.getOutputStream();
        os.write(p.bytes());
        os.flush();
    }

    void readSession(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                String cmd = new String(head, 0, 4, StandardCharsets.US_ASCII);
                byte[] body = new byte[ByteBuffer.wrap(head, 4, 4).getInt()];
                in.readFully(body);
                handle(cmd, ByteBuffer.wrap(body));
            }
        } catch (Exception e) {
            System.out.println("session closed: " + e.getMessage());
        } finally {
            session = null;
        }
    }

    static String str(ByteBuffer b) {
        byte[] s = new byte[b.getInt()];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    void handle(String cmd, ByteBuffer b) throws Exception {
        switch (cmd) {
            case "FLRQ": {
                int count = b.getInt();
                Packet frsp = new Packet("FRSP").i(count);
                for (int i = 0; i < count; i++) {
                    String h = str(b);
                    byte[] content = files.get(h);
                    frsp.s(h).b(content == null ? new byte[0] : content);
                }
                send(frsp);
                System.out.println("FLRQ for " + count + " files, answered");
                break;
            }
            case "GMRN": {
                String id = str(b);
                String[] game = games.stream().filter(g -> g[0].equals(id)).findFirst().orElse(null);
                System.out.println("GMRN " + id);
                if (game == null || game[5].equals("fail")) {
                    send(new Packet("GMRR").s(id).i(game == null ? 0x194 : 0x1F7));
                } else {
                    if (!running.contains(id)) running.add(id);
                    sendRunning();
                }
                break;
            }
            case "ATAP": System.out.println("ATAP applet " + str(b) + " tag " + str(b)); break;
            case "APFG": System.out.println("APFG applet " + str(b) + " orientation " + b.getInt()); break;
            case "APBG": System.out.println("APBG applet " + str(b)); break;
            case "ADBG": {
                String applet = str(b);
                int contexts = b.getInt(), type = b.getInt();
                System.out.println("ADBG applet " + applet + " contexts " + contexts + " type " + type
                        + " message '" + str(b) + "' url '" + str(b) + "' line " + b.getInt());
                break;
            }
            case "DBGL": {
                int lines = b.getInt();
                for (int i = 0; i < lines; i++) {
                    System.out.println("DBGL severity " + b.getInt() + " at " + str(b) + ": " + str(b));
                }
                break;
            }
            default: System.out.println(cmd); // GBYE, BKND
        }
    }

    /** acps APPLET name=value..., acmd APPLET SCRIPT, apix APPLET FILE, acat, vfst, close. */
    void readCommands() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "acps": {
                        String[] pairs = w.length > 2 ? w[2].split(" ") : new String[0];
                        Packet p = new Packet("ACPS").s(w[1]).i(pairs.length);
                        for (String pair : pairs) {
                            int eq = pair.indexOf('=');
                            p.s(pair.substring(0, eq)).s(pair.substring(eq + 1));
                        }
                        send(p);
                        break;
                    }
                    case "acmd": send(new Packet("ACMD").s(w[1]).s(w[2])); break;
                    case "apix": send(new Packet("APIX").s(w[1]).s(w[2])); break;
                    case "acat": send(new Packet("ACAT")); break;
                    case "vfst": {
                        readBuckets();
                        send(vfst());
                        break;
                    }
                    case "close": {
                        Socket s = session;
                        if (s != null) s.close();
                        break;
                    }
                    case "": break;
                    default: System.out.println("commands: acps APPLET name=value..., acmd APPLET SCRIPT, apix APPLET FILE, acat, vfst, close");
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("missing argument");
            }
        }
        // standard input ended: keep serving until killed
        Thread.currentThread().join();
    }

    /** A packet: 4-byte command, 4-byte size, then big-endian ints and length-prefixed strings. */
    static class Packet {
        final String cmd;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Packet(String cmd) {
            this.cmd = cmd;
        }

        Packet i(int v) {
            body.writeBytes(ByteBuffer.allocate(4).putInt(v).array());
            return this;
        }

        Packet b(byte[] v) {
            i(v.length);
            body.writeBytes(v);
            return this;
        }

        Packet s(String v) {
            return b(v.getBytes(StandardCharsets.UTF_8));
        }

        byte[] bytes() {
            byte[] b = body.toByteArray();
            return ByteBuffer.allocate(8 + b.length).put(cmd.getBytes(StandardCharsets.US_ASCII)).putInt(b.length).put(b).array();
        }
    }
}
