package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;

import com.garnelix.gaming.arxcontrolapp.dantediscovery.Crc32Checker;
import com.garnelix.gaming.arxcontrolapp.dantediscovery.DanteServer;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: beacons and pongs sent over UDP on loopback to the app's discovery port. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private ArxControlApp app;
    private final DatagramSocket pc = newSocket();

    private static DatagramSocket newSocket() {
        try {
            return new DatagramSocket();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] beacon(String name, String guid, boolean goodCrc) {
        ByteBuffer b = ByteBuffer.allocate(263).put((byte) 0).put(fixed(name)).putShort((short) 1).put(fixed(guid));
        long crc = Crc32Checker.crc32(0, b.array(), 259) + (goodCrc ? 0 : 1);
        return b.putInt((int) crc).array();
    }

    static byte[] pong(String guid, int id, Protocol.ACInitAccessType access, int protocol) {
        ByteBuffer b = ByteBuffer.allocate(137).put((byte) 2).put(fixed(guid)).putShort((short) id)
                .put((byte) access.getValue()).put((byte) protocol);
        return b.putInt((int) Crc32Checker.crc32(0, b.array(), 133)).array();
    }

    static byte[] fixed(String s) {
        return java.util.Arrays.copyOf(s.getBytes(), 128);
    }

    static void send(DatagramSocket from, byte[] packet) throws Exception {
        from.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), 54915));
    }

    /** A PC seen by the app: its beacon, then a pong with its access state and protocol. */
    static void announce(DatagramSocket from, String name, Protocol.ACInitAccessType access, int protocol) throws Exception {
        send(from, beacon(name, "guid-" + name, true));
        send(from, pong("guid-" + name, 0, access, protocol));
    }

    @After
    public void tearDown() throws Exception {
        pc.close();
        TestSupport.stopApp(app);
    }

    @Test
    public void beaconAndPongMakeAVisibleServerAndBackoffHidesIt() throws Exception {
        app = TestSupport.startApp();
        TestSupport.waitForDiscovery(app);

        send(pc, beacon("BAD-PC", "guid-LAN-PC", false));
        announce(pc, "LAN-PC", Protocol.ACInitAccessType.ACInitAccessTypeAllowed, 19);
        TestSupport.runUntil(() -> app.danteDiscoverer.visibleHosts().size() == 1, 5000);

        DanteServer server = app.getServiceSet().iterator().next();
        assertEquals("LAN-PC", server.getName());
        assertEquals(19, server.protocolVersion);
        assertEquals(Protocol.ACInitAccessType.ACInitAccessTypeAllowed, server.authorizationStatus);
        assertNotNull(server.getLatencyState());

        send(pc, pong("guid-LAN-PC", 1, Protocol.ACInitAccessType.ACInitAccessTypeBackoff, 19));
        TestSupport.runUntil(() -> app.danteDiscoverer.visibleHosts().isEmpty(), 5000);
        assertEquals(new HashSet<DanteServer>(), app.danteDiscoverer.visibleHosts());
    }
}
