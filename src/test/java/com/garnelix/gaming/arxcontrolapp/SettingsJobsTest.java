/*
 * Works the settings pages through their real switches and lists after a session from
 * ScreensTest.startSession. page switches SettingsActivity to a fragment, drains the main looper
 * so it is attached, and returns its list; toggle flips the switch in one row. The server test
 * announces two servers over UDP, waits until discovery sees both, then picks the other one
 * through the connect dialog.
 */
package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.garnelix.gaming.arxcontrolapp.lgsconnection.Protocol.ACInitAccessType;

import java.net.DatagramSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: the settings pages change their settings, and the connections page switches servers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private ArxControlApp app;
    private final FakeLgs lgs = new FakeLgs();
    private SettingsActivity a;

    @After
    public void tearDown() throws Exception {
        lgs.close();
        TestSupport.stopApp(app);
    }

    private ListView page(int index, int listId) {
        a.switchFragment(index);
        shadowOf(Looper.getMainLooper()).idle();
        return a.findViewById(listId);
    }

    /**
     * Only rows that exist as child views can be reached this way, so the row must be on screen.
     */
    private static void toggle(ListView list, int row, int switchId) {
        ((CompoundButton) list.getChildAt(row).findViewById(switchId)).toggle();
    }

    @Test
    public void switchesChangeTheirSettings() throws Exception {
        app = ScreensTest.startSession(lgs, 0);
        a = ScreensTest.open(SettingsActivity.class);

        ListView games = page(SettingsActivity.INDEX_GAMES, R.id.lvGameList);
        toggle(games, 0, R.id.sw_settings_games);
        // The game id is read from the same row's adapter map, then must enter and leave the
        // hidden list for PC-ONE as the switch flips.
        String game = (String) ((Map<?, ?>) games.getAdapter().getItem(0)).get("game_id");
        assertTrue(Settings.getHiddenGameList(a, "PC-ONE").contains(game));
        toggle(games, 0, R.id.sw_settings_games);
        assertFalse(Settings.getHiddenGameList(a, "PC-ONE").contains(game));

        ListView applets = page(SettingsActivity.INDEX_APPLET, R.id.lvAppletsList);
        // Row 1 of the applet list is the mini applet in this session.
        toggle(applets, 1, R.id.sw_settings_applet);
        assertTrue(Settings.getHiddenAppletsList(a, "PC-ONE").contains("mini.applet"));

        toggle(page(SettingsActivity.INDEX_POWERSAVER, R.id.lvSettingsMainList), 0, R.id.sw_settings_power_saver);
        assertTrue(Settings.getPowerSaverOn(a));

        // The selector page reuses the power saver switch id for the selector state.
        a.switchFragment(SettingsActivity.INDEX_APPLET_SELECTOR);
        shadowOf(Looper.getMainLooper()).idle();
        ((CompoundButton) a.findViewById(R.id.sw_settings_power_saver)).toggle();
        assertTrue(Settings.getAppletSelectorState(a));
    }

    @Test
    public void pickingAnotherServerReconnectsAndCancelKeepsTheCheckedOne() throws Exception {
        app = ScreensTest.startSession(lgs, 0);
        TestSupport.waitForDiscovery(app);
        DatagramSocket pc = new DatagramSocket();
        for (String name : new String[] {"PC-ONE", "PC-TWO"}) {
            // Both names are announced from one socket with the same access type and the same
            // value 19.
            DiscoveryTest.announce(pc, name, ACInitAccessType.ACInitAccessTypeAllowed, 19);
        }
        TestSupport.runUntil(() -> app.danteDiscoverer.visibleHosts().size() == 2, 5000);
        pc.close();
        app.setSelectedServerByName("PC-ONE");
        a = ScreensTest.open(SettingsActivity.class);

        ListView servers = page(SettingsActivity.INDEX_CONNECTIONS, R.id.lvSettingsMainList);
        // Discovery order is not fixed, so PC-ONE's row is found first and the other row is 1 -
        // one.
        int one = "PC-ONE".equals(((Map<?, ?>) servers.getAdapter().getItem(0)).get("server_name")) ? 0 : 1;
        assertEquals(one, servers.getCheckedItemPosition());

        servers.performItemClick(servers.getChildAt(1 - one), 1 - one, 1 - one);
        // Cancelling leaves the check on PC-ONE and starts no screen.
        TestSupport.answerDialog(a, "dlg_tag_connect_to", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(one, servers.getCheckedItemPosition());
        assertNull(shadowOf(a).getNextStartedActivity());

        servers.performItemClick(servers.getChildAt(1 - one), 1 - one, 1 - one);
        // Accepting stores PC-TWO as the last server and opens ConnectionActivity.
        TestSupport.answerDialog(a, "dlg_tag_connect_to", DialogInterface.BUTTON_POSITIVE);
        assertEquals("PC-TWO", Settings.getLastServerName(a));
        assertEquals(ConnectionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
