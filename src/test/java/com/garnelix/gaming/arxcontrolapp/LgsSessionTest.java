/*
 * Drives the app's LGS connection from the far side. Each test connects a FakeLgs over TCP, writes
 * or sends packets built with Packet, then checks what the app records or what it sends back.
 * Observer callbacks are gathered in events, and TestSupport.runUntil polls a condition until it
 * holds or the timeout ends, so assertions run only after the awaited event has come. setUp must
 * see isConnected before any test writes, and tearDown closes the fake side before stopping the
 * app.
 */
package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;

import com.garnelix.gaming.arxcontrolapp.FakeLgs.Packet;
import com.garnelix.gaming.arxcontrolapp.lgsconnection.GameData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: the LGS session over a real TCP connection to the app's listener, the test as the LGS. */
@RunWith(RobolectricTestRunner.class)
public class LgsSessionTest {
    private ArxControlApp app;
    private final FakeLgs lgs = new FakeLgs();
    /**
     * A copy-on-write list lets the observer append while runUntil lambdas iterate over it.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startApp();
        // Every value any observer receives is kept whatever its type; tests look for status
        // constants or String arrays in it.
        app.lgsConnection.addObserver((o, data) -> events.add(data));
        lgs.connect();
        TestSupport.runUntil(() -> app.lgsConnection.isConnected(), 10000);
    }

    @After
    public void tearDown() throws Exception {
        lgs.close();
        TestSupport.stopApp(app);
    }

    @Test
    public void initNamesTheServerEvenWhenSplitOrJoined() throws Exception {
        byte[] init = new Packet("INIT").s("PC-ONE").i(19).bytes();
        // The first 6 bytes go alone and the rest after a 200 ms pause, so the app must join a
        // packet that arrives in two reads before it parses it.
        lgs.write(java.util.Arrays.copyOfRange(init, 0, 6));
        Thread.sleep(200);
        lgs.write(java.util.Arrays.copyOfRange(init, 6, init.length));
        TestSupport.runUntil(() -> events.contains(LgsConnection.LGS_STATUS_INIT_RECEIVED), 5000);
        assertEquals("PC-ONE", app.lgsConnection.getCurrentServerDisplayName());

        // two packets in one write: both arrive whole
        byte[] a = new Packet("INIT").s("PC-TWO").i(19).bytes();
        byte[] b = new Packet("ACAT").bytes();
        // Both packets go in one buffer; the ACAT wait shows the reader split them, and the name
        // check shows the INIT ahead of it was applied too.
        lgs.write(ByteBuffer.allocate(a.length + b.length).put(a).put(b).array());
        TestSupport.runUntil(() -> events.contains(LgsConnection.LGS_ACAT_RECEIVED), 5000);
        assertEquals("PC-TWO", app.lgsConnection.getCurrentServerDisplayName());
        // The new server name must also appear in the app's service set.
        assertTrue(app.getServiceSet().stream().anyMatch(s -> s.getName().equals("PC-TWO")));
    }

    @Test
    public void gameListAsksForIconsAndShowsThemOnceTheyCome() throws Exception {
        String icon = lgs.addFile(FakeLgs.PNG);
        lgs.send(new Packet("GMLS").i(1).s("game.alpha").i(LgsConnection.ACA_FLAGS_SDK_ENABLED)
                .s("2026-01-02T10:00:00Z").s("Alpha Quest").s(icon));
        byte[] flrq = lgs.expect("FLRQ", 5000);
        assertNotNull(flrq);
        // Everything after the first 16 bytes of the FLRQ request is read as ASCII and must equal
        // the name addFile returned for the icon.
        assertEquals(icon, new String(flrq, 16, flrq.length - 16, StandardCharsets.US_ASCII));
        TestSupport.runUntil(() -> events.contains(LgsConnection.LGS_STATUS_GAMELIST), 5000);

        GameData gd = app.lgsConnection.lgsClient.getGameList()[0];
        assertEquals("Alpha Quest", gd.title);
        // The icon bytes reach the game only through the FLRQ round trip, so this checks the file
        // reply was matched to the right game.
        assertArrayEquals(FakeLgs.PNG, gd.iconImage);
        assertTrue(gd.sdkEnabled);
        assertEquals(Utils.getIso8601(gd.date), "2026-01-02T10:00:00Z");
    }

    @Test
    public void fileTableAsksForItsFilesAndServesThem() throws Exception {
        String page = lgs.addFile("<html></html>".getBytes());
        lgs.send(new Packet("VFST").i(1).s("an.applet").i(1).s("index.html").s(page).i(13).s("text/html"));
        assertNotNull(lgs.expect("FLRQ", 5000));
        // Expecting a tag the test never sends serves as a wait of up to 500 ms, giving the file
        // reply time to be stored before the reads below.
        lgs.expect("NONE", 500);
        assertArrayEquals("<html></html>".getBytes(),
                app.lgsConnection.lgsClient.getDataFromVFST("an.applet", "index.html?x=1"));
        assertEquals("index.html", app.lgsConnection.lgsClient.figureOutIndexFile("an.applet"));
    }

    @Test
    public void launchErrorReachesObserversAsAFailedStart() throws Exception {
        lgs.send(new Packet("GMRR").s("game.broken").i(0x1F7));
        // A launch failure reaches observers as a String array holding the status constant first
        // and the game id second.
        TestSupport.runUntil(() -> events.stream().anyMatch(e -> e instanceof String[]
                && ((String[]) e)[0].equals(LgsConnection.LGS_STATUS_FAILED_TO_START_GAME)
                && ((String[]) e)[1].equals("game.broken")), 5000);
    }

    @Test
    public void launchRequestReachesTheLgsAndNothingIsSentAfterBye() throws Exception {
        app.lgsConnection.sendGMRN("game.alpha");
        byte[] gmrn = lgs.expect("GMRN", 5000);
        assertArrayEquals(new Packet("GMRN").s("game.alpha").bytes(), gmrn);

        app.lgsConnection.sendBYE();
        // After sendBYE the LGS gets GBYE, and a later sendGMRN must produce no GMRN within a
        // second.
        assertNotNull(lgs.expect("GBYE", 5000));
        app.lgsConnection.sendGMRN("game.alpha");
        assertNull(lgs.expect("GMRN", 1000));
    }
}
