package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol.ACInitAccessType;

import java.net.DatagramSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 from the connection screen, the test as the PC on loopback; J14 from My Games. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private ArxControlApp app;
    private final FakeLgs lgs = new FakeLgs();
    private DatagramSocket pc;
    private ConnectionActivity screen;

    @After
    public void tearDown() throws Exception {
        lgs.close();
        if (pc != null) pc.close();
        TestSupport.stopApp(app);
    }

    private void openScreenWithServers(ACInitAccessType access, int protocol, String... names) throws Exception {
        app = (ArxControlApp) RuntimeEnvironment.getApplication();
        screen = ScreensTest.open(ConnectionActivity.class);
        TestSupport.waitForDiscovery(app);
        pc = new DatagramSocket();
        for (String name : names) DiscoveryTest.announce(pc, name, access, protocol);
    }

    private void waitForText(int resId, Object... args) throws Exception {
        String expected = screen.getString(resId, args);
        TextView tv = screen.findViewById(R.id.textView_err_msg);
        TestSupport.runUntil(() -> expected.equals(tv.getText().toString()), 20000);
    }

    private Intent connectAndExpectMyGames() throws Exception {
        TestSupport.runUntil(() -> app.danteDiscoverer.getSelectedServer() != null, 20000);
        lgs.connect();
        lgs.sendSession(app.danteDiscoverer.getSelectedServer().getName(), 0);
        TestSupport.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000);
        Intent games = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyGamesActivity.class.getName(), games.getComponent().getClassName());
        return games;
    }

    @Test
    public void loneAllowedServerLeadsToMyGamesAfterInit() throws Exception {
        openScreenWithServers(ACInitAccessType.ACInitAccessTypeAllowed, 19, "PC-ONE");
        Intent games = connectAndExpectMyGames();
        assertEquals("PC-ONE", Settings.getLastServerName(app));
        shadowOf(screen).receiveResult(games, 1, null); // My Games closing with result 1 closes this screen
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutANetworkTheWifiTextShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        openScreenWithServers(ACInitAccessType.ACInitAccessTypeAllowed, 19);
        waitForText(R.string.wifi_error);
    }

    @Test
    public void olderProtocolShowsTheOlderVersionText() throws Exception {
        openScreenWithServers(ACInitAccessType.ACInitAccessTypeAllowed, 18, "PC-OLD");
        waitForText(R.string.LGS_old_version_msg);
        assertNull(app.danteDiscoverer.getSelectedServer());
    }

    @Test
    public void aServerLeftAloneWhenAnotherIsLostIsWaitedForAgain() throws Exception {
        openScreenWithServers(ACInitAccessType.ACInitAccessTypeAllowed, 18, "PC-OLD");
        waitForText(R.string.LGS_old_version_msg); // after the first wait
        DiscoveryTest.announce(pc, "PC-NEW", ACInitAccessType.ACInitAccessTypeAllowed, 19);
        waitForText(R.string.multiple_server_selection);
        app.getServerByName("PC-OLD").lastSeen = 0; // unseen for over 30 s
        waitForText(R.string.waiting_for_other_lgs_msg, "PC-NEW");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertNull(app.danteDiscoverer.getSelectedServer()); // the 3 s wait runs again
        connectAndExpectMyGames();
    }

    @Test
    public void deniedServerShowsTheDeniedText() throws Exception {
        openScreenWithServers(ACInitAccessType.ACInitAccessTypeDenied, 19, "PC-NO");
        waitForText(R.string.access_type_error_denied, "PC-NO", android.os.Build.MODEL);
    }

    @Test
    public void twoServersShowTheListAndAClickGoesOnWithOne() throws Exception {
        openScreenWithServers(ACInitAccessType.ACInitAccessTypeAllowed, 19, "PC-A", "PC-B");
        waitForText(R.string.multiple_server_selection);
        ListView list = screen.findViewById(R.id.serverList);
        TestSupport.runUntil(() -> list.getAdapter().getCount() == 2, 5000);
        int row = "PC-B".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("connection_serverlist_name")) ? 0 : 1;
        list.performItemClick(null, row, row);
        connectAndExpectMyGames();
        assertEquals("PC-B", app.danteDiscoverer.getSelectedServer().getName());
    }

    @Test
    public void closedSocketWithAFullAppletOpenLeadsBackToMyGamesAndItsAppletBar() throws Exception {
        app = ScreensTest.startSession(lgs, 0);
        MyGamesActivity games = ScreensTest.open(MyGamesActivity.class);
        ((LinearLayout) games.findViewById(R.id.applet_container_ll)).getChildAt(1).performClick();
        lgs.close();
        TestSupport.answerDialog(games, "connection_lost", android.content.DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(games).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(app.lgsConnection.isConnected());

        openScreenWithServers(ACInitAccessType.ACInitAccessTypeAllowed, 19, "PC-ONE");
        connectAndExpectMyGames();
        TestSupport.runUntil(() -> app.lgsConnection.lgsClient.getAppletData("full.applet") != null, 10000);
        games = ScreensTest.open(MyGamesActivity.class);
        LinearLayout bar = games.findViewById(R.id.applet_container_ll);
        assertEquals(3, bar.getChildCount());
        assertEquals(View.VISIBLE, bar.getChildAt(1).findViewById(R.id.full_active_applet_indicator).getVisibility());
    }
}
