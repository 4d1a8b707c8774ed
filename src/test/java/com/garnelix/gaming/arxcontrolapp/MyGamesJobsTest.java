/*
 * Exercises My Games against a session from ScreensTest.startSession, which fills it with two
 * games and two applets sent by FakeLgs. Helpers read the game grid through its adapter rows, find
 * applet bar entries by their shown name, and drain the main looper after each action so posted UI
 * work has run before any assertion. openFullApplet plays the WebView's part by reporting the page
 * finished and making the bridge request, and several tests build on the state it leaves. Most
 * tests then send LGS packets and wait for the screen or the fake server to reflect them; tearDown
 * closes the fake LGS before stopping the app.
 */
package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.garnelix.gaming.arxcontrolapp.FakeLgs.Packet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** J4-J7 and J9-J12 on My Games, opened on an LGS session over loopback. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesJobsTest {
    private ArxControlApp app;
    private final FakeLgs lgs = new FakeLgs();
    private MyGamesActivity a;

    @After
    public void tearDown() throws Exception {
        lgs.close();
        TestSupport.stopApp(app);
    }

    /**
     * The flags are handed to startSession for the full applet, so a test can give it, for
     * example, the dual-state flag.
     */
    private void open(int fullAppletFlags) throws Exception {
        app = ScreensTest.startSession(lgs, fullAppletFlags);
        a = ScreensTest.open(MyGamesActivity.class);
    }

    private static void idle() {
        // Robolectric queues main-looper work; idle runs everything due now so views and adapters
        // are current.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GridView grid() {
        idle();
        // The grid is looked up inside the pager, so it reads whichever game page the pager
        // currently holds.
        return a.findViewById(R.id.game_list_pager).findViewById(R.id.gv_game_list);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows() {
        GridView gv = grid();
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each adapter item is a map keyed by the MyGamesActivity ITEM_ constants; the cast to
        // that map is why the method suppresses unchecked warnings.
        for (int i = 0; i < gv.getAdapter().getCount(); i++) rows.add((Map<String, Object>) gv.getAdapter().getItem(i));
        return rows;
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> row : rows()) names.add(row.get(MyGamesActivity.ITEM_GAME_NAME));
        return names;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the bar entry whose applet_name text equals name, or null when none matches, which
     * lets tests assert an applet was removed.
     */
    private View appletItem(String name) {
        LinearLayout bar = a.findViewById(R.id.applet_container_ll);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (name.equals(((android.widget.TextView) v.findViewById(R.id.applet_name)).getText().toString())) return v;
        }
        return null;
    }

    private WebView full() {
        return a.findViewById(R.id.full_web_view);
    }

    private String lastUrl(WebView wv) {
        idle();
        // Idles first so a load posted by a click has happened before the shadow's last URL is
        // read.
        return shadowOf(wv).getLastLoadedUrl();
    }

    /**
     * Set by openFullApplet to the URL the full view loaded when the applet opened.
     */
    private String fullLoaded;

    /** Opens the full applet and lets its page finish, as the WebView would. */
    private WebViewClient openFullApplet() throws Exception {
        appletItem("Full Applet").performClick();
        fullLoaded = lastUrl(full());
        WebViewClient client = shadowOf(full()).getWebViewClient();
        // Robolectric does not run page loads, so the test calls onPageFinished itself with the
        // loaded URL.
        client.onPageFinished(full(), fullLoaded);
        // Makes the acadl bridge request the page would make; the applet test expects an APFG
        // packet naming the applet to follow it.
        client.shouldInterceptRequest(full(), "acadl://full.applet/");
        idle();
        return client;
    }

    @Test
    public void myGamesShowsNamesDatesGlowAndBadgeWithoutHiddenGames() throws Exception {
        // The hidden list is stored for server PC-ONE before the screen opens, so game.hidden must
        // not appear in the grid.
        Settings.setHiddenGameList(org.robolectric.RuntimeEnvironment.getApplication(), "PC-ONE",
                Collections.singleton("game.hidden"));
        open(0);
        // A GMST naming game.alpha as running; the wait ends once some row takes the glow
        // background.
        lgs.send(new Packet("GMST").i(1).s("game.alpha"));
        TestSupport.runUntil(() -> rows().stream().anyMatch(r ->
                Integer.valueOf(R.drawable.games_gamebox_glow).equals(r.get(MyGamesActivity.ITEM_GAME_BG))), 5000);
        Map<String, Object> alpha = rows().get(names().indexOf("Alpha Quest"));
        Map<String, Object> iron = rows().get(names().indexOf("Iron Harbor"));
        // The date is shown in the screen's short numeric form.
        assertEquals("1/02/26", alpha.get(MyGamesActivity.ITEM_GAME_DATE));
        // Alpha Quest carries no status badge.
        assertNull(alpha.get(MyGamesActivity.ITEM_GAME_STATUS));
        // Iron Harbor carries the glogo badge on a plain box.
        assertEquals(R.drawable.games_glogo, iron.get(MyGamesActivity.ITEM_GAME_STATUS));
        assertEquals(R.drawable.games_gamebox, iron.get(MyGamesActivity.ITEM_GAME_BG));
        android.widget.ImageView icon = grid().getChildAt(0).findViewById(R.id.game_list_pic);
        // The icon fetched through FLRQ is shown as a bitmap in the first cell.
        assertTrue(icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // The new hidden list shows once the grid rebuilds after the next GMST, here one with no
        // running games, leaving only Iron Harbor.
        Settings.setHiddenGameList(a, "PC-ONE", Collections.singleton("game.alpha"));
        lgs.send(new Packet("GMST").i(0));
        TestSupport.runUntil(() -> names().equals(List.of("Iron Harbor")), 5000);
    }

    @Test
    public void sortFilterAndSearchChangeTheShownGames() throws Exception {
        open(0);
        assertEquals(List.of("Iron Harbor", "Alpha Quest"), names()); // last played first
        // The toggle reverses the order, and a second tap restores it.
        click(R.id.id_games_toggle_button);
        assertEquals(List.of("Alpha Quest", "Iron Harbor"), names());
        click(R.id.id_games_toggle_button);
        assertEquals(List.of("Iron Harbor", "Alpha Quest"), names());

        // The glogo filter keeps only games carrying that badge, here Iron Harbor; the second tap
        // turns it off before the search.
        click(R.id.id_games_glogo);
        assertEquals(List.of("Iron Harbor"), names());
        click(R.id.id_games_glogo);

        ((SearchView) a.findViewById(R.id.id_searchView)).setQuery("alp", false);
        assertEquals(List.of("Alpha Quest"), names());
    }

    @Test
    public void tapAndOkLaunchAndALaunchErrorCanHideTheGame() throws Exception {
        open(0);
        // The row is found by name so the click hits Alpha Quest whatever the sort order.
        int alpha = names().indexOf("Alpha Quest");
        grid().performItemClick(null, alpha, alpha);
        // Confirming the start_game dialog is what sends GMRN, and its bytes must match exactly.
        TestSupport.answerDialog(a, "start_game", DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new Packet("GMRN").s("game.alpha").bytes(), lgs.expect("GMRN", 5000));

        // The launch error opens failed_to_start_game, and its positive answer hides the game both
        // in the grid and in the stored list for PC-ONE.
        lgs.send(new Packet("GMRR").s("game.alpha").i(0x1F7));
        TestSupport.answerDialog(a, "failed_to_start_game", DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Iron Harbor"), names());
        assertTrue(Settings.getHiddenGameList(a, "PC-ONE").contains("game.alpha"));
    }

    @Test
    public void supportedViewListsMissingGamesAndOpensTheBrowser() throws Exception {
        open(0);
        click(R.id.id_supported_games);
        List<Object> names = names();
        // The raw cast lets Collections.sort order the Object list so the check does not depend on
        // display order.
        Collections.sort((List) names);
        // The supported view lists only games the LGS did not report, two of the three bundled
        // entries.
        assertEquals(List.of("Deep Quarry", "Skyline Tactics"), names);
        android.support.v4.view.PagerAdapter shown = ((android.support.v4.view.ViewPager) a.findViewById(R.id.game_list_pager)).getAdapter();
        app.supportedGames.run(); // the list loads again, as after an update
        idle();
        // Reloading the supported list replaces the pager adapter rather than updating the one
        // shown.
        assertNotSame(shown, ((android.support.v4.view.ViewPager) a.findViewById(R.id.game_list_pager)).getAdapter());
        assertNull(a.findViewById(R.id.id_searchView)); // the supported games header stays
        int skyline = names().indexOf("Skyline Tactics");
        grid().performItemClick(null, skyline, skyline);
        // Confirming start_browser starts an ACTION_VIEW intent for the game's page.
        TestSupport.answerDialog(a, "start_browser", DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/games/skyline-tactics", browser.getDataString());
    }

    @Test
    public void appletsOpenInTheirViewsAndTheBridgeReachesTheLgs() throws Exception {
        open(0);
        appletItem("Mini Applet").performClick();
        // A mini applet loads its mini index page in the mini WebView.
        assertEquals("acapp://mini.applet/mini.html", lastUrl(a.findViewById(R.id.mini_web_view)));
        WebViewClient client = openFullApplet();
        assertEquals("acapp://full.applet/index.html", fullLoaded);
        // After the page finishes, the bridge script is the last URL the full view loaded.
        assertEquals("javascript:ACBridge.bridge('acadl');", shadowOf(full()).getLastLoadedUrl());
        byte[] apfg = lgs.expect("APFG", 5000);
        assertTrue(new String(apfg, StandardCharsets.UTF_8).contains("full.applet"));
        assertEquals(View.VISIBLE, full().getVisibility());

        // acapp requests are served from the applet's files together with a MIME type, here JSON.
        WebResourceResponse json = client.shouldInterceptRequest(full(), "acapp://full.applet/data.json");
        assertEquals("application/json", json.getMimeType());
        assertEquals("{\"saved\":true}", new String(json.getData().readAllBytes(), StandardCharsets.UTF_8));

        // A link is first intercepted, then loaded and finished like a real navigation, and the
        // new page must get the bridge script again.
        client.shouldInterceptRequest(full(), "acapp://full.applet/small.html"); // a link to another page
        full().loadUrl("acapp://full.applet/small.html");
        client.onPageFinished(full(), "acapp://full.applet/small.html");
        assertEquals("javascript:ACBridge.bridge('acadl');", lastUrl(full())); // the bridge again

        // An acclick URL becomes an ATAP packet with the applet id and the path as the action.
        client.shouldInterceptRequest(full(), "acclick://full.applet/boost");
        assertArrayEquals(new Packet("ATAP").s("full.applet").s("boost").bytes(), lgs.expect("ATAP", 5000));

        // A log line sent before ACAT produces no ADBG within half a second.
        client.shouldInterceptRequest(full(), "aclog://full.applet/early");
        assertNull(lgs.expect("ADBG", 500));
        lgs.send(new Packet("ACAT"));
        assertNotNull(lgs.expect("ADBG", 5000)); // hidden ones for the open applets start the console
        client.shouldInterceptRequest(full(), "aclog://full.applet/hello%20console");
        byte[] adbg;
        // Other ADBG packets may come first, so they are read until one carries the decoded text
        // of the log line.
        do {
            adbg = lgs.expect("ADBG", 5000);
        } while (!new String(adbg, StandardCharsets.UTF_8).contains("hello console"));

        File folder = Environment.getExternalStoragePublicDirectory("ARX Control");
        // acsave writes the applet's file by its path name into the ARX Control folder.
        client.shouldInterceptRequest(full(), "acsave://full.applet/data.json");
        assertEquals("{\"saved\":true}", new String(Files.readAllBytes(new File(folder, "data.json").toPath())));
        // A path that climbs out with ".." must not leave a file in the parent folder.
        client.shouldInterceptRequest(full(), "acsave://full.applet/../data.json");
        assertFalse(new File(folder.getParentFile(), "data.json").exists());
        // Saving a file the applet does not have returns null and creates nothing.
        assertNull(client.shouldInterceptRequest(full(), "acsave://full.applet/missing.json"));
        assertFalse(new File(folder, "missing.json").exists());
    }

    @Test
    public void fullAppletStaysOpenWhenMyGamesComesBackAndTheClosedScreensStopTheirTimers() throws Exception {
        app = ScreensTest.startSession(lgs, 0);
        // Only the first activity gets window focus; the second is built while the first still
        // exists, as when My Games is opened again.
        org.robolectric.android.controller.ActivityController<MyGamesActivity> first =
                org.robolectric.Robolectric.buildActivity(MyGamesActivity.class).setup().windowFocusChanged(true);
        a = first.get();
        openFullApplet();
        // A separate empty String object rather than the literal, as a value read back from
        // preferences would be, so the setting must be handled by content.
        Settings.setLastMiniAppletOpen(a, new String("")); // as read back from the preferences file
        org.robolectric.android.controller.ActivityController<MyGamesActivity> again =
                org.robolectric.Robolectric.buildActivity(MyGamesActivity.class).setup();
        a = again.get();
        // The second screen marks the full applet active and still records it as the last full
        // applet.
        assertEquals(View.VISIBLE, appletItem("Full Applet").findViewById(R.id.full_active_applet_indicator).getVisibility());
        assertEquals("full.applet", Settings.getLastFullAppletOpen(a));

        first.pause().stop().destroy();
        again.pause().stop().destroy();
        // After both screens are destroyed, ten seconds of looper time pass and no task may remain
        // scheduled, so each screen's timers stopped with it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertEquals(java.time.Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    @Config(qualifiers = "large")
    public void appletMenuHidesAndMovesADualStateApplet() throws Exception {
        // The dual-state flag gives the full applet a mini/maxi menu item; the test runs with the
        // large screen qualifier.
        open(LgsConnection.GPA_FLAGS_DUAL_STATE);
        openFullApplet();

        appletItem("Full Applet").performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Choosing mini moves the full applet into the mini view with its small page.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popover_minimaxi_item));
        assertEquals("acapp://full.applet/small.html", lastUrl(a.findViewById(R.id.mini_web_view)));

        appletItem("Full Applet").performLongClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // The same item now reads as maxi, and choosing it loads the index page in the full view
        // again.
        assertEquals(a.getString(R.string.popover_maxi_applet), popup.getMenu().findItem(R.id.popover_minimaxi_item).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popover_minimaxi_item));
        assertEquals("acapp://full.applet/index.html", lastUrl(full()));

        appletItem("Mini Applet").performLongClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // Hide removes the mini applet from the bar and stores it in the hidden list for PC-ONE.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popover_hide_item));
        idle();
        assertNull(appletItem("Mini Applet"));
        assertTrue(Settings.getHiddenAppletsList(a, "PC-ONE").contains("mini.applet"));
    }

    @Test
    public void liveUpdatesRunInTheOpenApplet() throws Exception {
        open(0);
        openFullApplet();
        // ACPS carries the applet id, a count and that many selector.property and value pairs; the
        // app then loads javascript:onPropertyUpdate().
        lgs.send(new Packet("ACPS").s("full.applet").i(2).s("#status.innerText").s("Ready").s("#status.title").s("say \"hi\""));
        TestSupport.runUntil(() -> "javascript:onPropertyUpdate()".equals(lastUrl(full())), 5000);
        String update = app.lgsConnection.lgsClient.getAppletData("full.applet").lastPropertyUpdate;
        assertTrue(update.contains("document.getElementById(\"status\")[\"innerText\"] = \"Ready\""));
        // Quotes inside a value are escaped in the generated script.
        assertTrue(update.contains("document.getElementById(\"status\")[\"title\"] = \"say \\\"hi\\\"\";"));

        // ACMD runs its text as a javascript URL in the applet's view.
        lgs.send(new Packet("ACMD").s("full.applet").s("showHelp()"));
        TestSupport.runUntil(() -> "javascript:showHelp()".equals(lastUrl(full())), 5000);

        // APIX switches the applet to the named page.
        lgs.send(new Packet("APIX").s("full.applet").s("small.html"));
        TestSupport.runUntil(() -> "acapp://full.applet/small.html".equals(lastUrl(full())), 5000);

        // ACMD first makes javascript:x() the last URL, so the wait below can only end by a reload
        // caused by the VFST changing small.html.
        lgs.send(new Packet("ACMD").s("full.applet").s("x()"));
        TestSupport.runUntil(() -> "javascript:x()".equals(lastUrl(full())), 5000);
        String changed = lgs.addFile("<html>new</html>".getBytes());
        lgs.send(new Packet("VFST").i(1).s("full.applet").i(1).s("small.html").s(changed).i(16).s("text/html"));
        TestSupport.runUntil(() -> "acapp://full.applet/small.html".equals(lastUrl(full())), 5000);
    }

    @Test
    public void showHideButtonTogglesTheBarAndTheSettingPutsItOnTop() throws Exception {
        // With the selector state on, the bar's container sits at the top of the screen.
        Settings.setAppletSelectorState(org.robolectric.RuntimeEnvironment.getApplication(), true);
        open(0);
        View rl = a.findViewById(R.id.applet_container_rl);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) rl.getLayoutParams()).gravity);

        android.widget.HorizontalScrollView scroll = a.findViewById(R.id.horizontalScrollView1);
        ((LinearLayout) scroll.getChildAt(0)).setMinimumWidth(10000); // wider than the screen
        scroll.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 500, 100);
        scroll.fling(1500);
        idle();
        // 200 ms of looper time pass before computeScroll so the fling has moved the strip.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        scroll.computeScroll();
        assertTrue(scroll.getScrollX() > 50);

        View bar = a.findViewById(R.id.top_applet_container_fl);
        View button = a.findViewById(R.id.imageView_show_hide);
        // The first tap hides the bar and the second shows it again; each waits for the visibility
        // to change.
        for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
            long t = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
            TestSupport.runUntil(() -> bar.getVisibility() == visibility, 5000);
        }
    }
}
