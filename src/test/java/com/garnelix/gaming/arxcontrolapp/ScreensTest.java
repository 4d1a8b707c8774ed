/*
 * Opens each screen with its real layouts under Robolectric and checks what it shows; two static
 * helpers here are shared with the other tests. startSession starts the app, plays an LGS session
 * through FakeLgs.sendSession and returns only once the game list, the applet list and the
 * supported games have all loaded. open builds an activity, gives it window focus and drains the
 * main looper. The page indicator is checked by drawing onto a Canvas that records circles.
 */
package com.garnelix.gaming.arxcontrolapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garnelix.gaming.arxcontrolapp.pageindicator.DotPageIndicator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Each screen opens with the real layouts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ArxControlApp app;
    private final FakeLgs lgs = new FakeLgs();

    @After
    public void tearDown() throws Exception {
        lgs.close();
        TestSupport.stopApp(app);
    }

    /** The app with an LGS session of two games and two applets whose files have all arrived. */
    static ArxControlApp startSession(FakeLgs lgs, int fullAppletFlags) throws Exception {
        ArxControlApp app = TestSupport.startApp();
        List<Object> events = new CopyOnWriteArrayList<>();
        app.lgsConnection.addObserver((o, data) -> events.add(data));
        lgs.connect();
        lgs.sendSession("PC-ONE", fullAppletFlags);
        // All three must hold within ten seconds: game list and applet list events seen, and the
        // supported games loaded without error.
        TestSupport.runUntil(() -> events.contains(LgsConnection.LGS_STATUS_GAMELIST)
                && events.contains(LgsConnection.LGS_STATUS_APPLET_LIST)
                && app.supportedGames.lastError == SupportedGames.ERROR_SUCCESS, 10000);
        return app;
    }

    static <T extends android.app.Activity> T open(Class<T> type) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        // Focus comes before idling so work a screen posts on gaining focus has run before tests
        // read its views.
        c.windowFocusChanged(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return c.get();
    }

    @Test
    public void connectionScreenShowsItsRingAndIcons() throws Exception {
        app = (ArxControlApp) org.robolectric.RuntimeEnvironment.getApplication();
        ConnectionActivity a = open(ConnectionActivity.class);
        ImageView ring = a.findViewById(R.id.imageView_circle);
        assertTrue(ring.getDrawable() instanceof BitmapDrawable);
        // The ring's bitmap is made exactly as wide as its view.
        assertEquals(ring.getWidth(), ((BitmapDrawable) ring.getDrawable()).getBitmap().getWidth());
        assertNotNull(((ImageView) a.findViewById(R.id.imageView_wifi)).getDrawable());
        assertNotNull(((ImageView) a.findViewById(R.id.imageView_device)).getDrawable());
    }

    @Test
    public void myGamesShowsTheGamesAndTheAppletBar() throws Exception {
        app = startSession(lgs, 0);
        MyGamesActivity a = open(MyGamesActivity.class);
        ViewPager pager = a.findViewById(R.id.game_list_pager);
        GridView grid = pager.findViewById(R.id.gv_game_list);
        assertEquals(2, grid.getAdapter().getCount());
        LinearLayout bar = a.findViewById(R.id.applet_container_ll);
        // The bar holds three children for the two applets, with the full applet at index 1.
        assertEquals(3, bar.getChildCount());
        assertEquals("Full Applet", ((TextView) bar.getChildAt(1).findViewById(R.id.applet_name)).getText());
    }

    /** Draws the indicator at a page: x, radius and paint style of each circle, fill first. */
    private static List<Object[]> circles(DotPageIndicator pi, int page) {
        // The overridden Canvas records each circle's x, radius and paint style and ignores paths,
        // so only dots are compared.
        List<Object[]> drawn = new java.util.ArrayList<>();
        pi.setPageIndex(page);
        pi.draw(new android.graphics.Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float r, android.graphics.Paint p) {
                drawn.add(new Object[] {cx, r, p.getStyle()});
            }

            @Override
            public void drawPath(android.graphics.Path path, android.graphics.Paint p) {
            }
        });
        return drawn;
    }

    @Test
    public void pageIndicatorMovesOnAndStaysInsideItsView() {
        app = (ArxControlApp) org.robolectric.RuntimeEnvironment.getApplication();
        // Both gravities go through the same checks.
        for (int gravity : new int[] {DotPageIndicator.GRAVITY_RIGHT, DotPageIndicator.GRAVITY_CENTER}) {
            DotPageIndicator pi = new DotPageIndicator(org.robolectric.RuntimeEnvironment.getApplication());
            pi.setDotCount(4);
            pi.setPageCount(10);
            pi.setGravity(gravity);
            pi.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
            // Measured at most 300 wide and exactly 20 high, then laid out at the measured width.
            pi.layout(0, 0, pi.getMeasuredWidth(), 20);
            float selected = -1;
            for (int page = 0; page < 10; page++) {
                List<Object[]> drawn = circles(pi, page);
                // Four dots give five circles: the filled one for the selected page, then four
                // outlines.
                assertEquals(5, drawn.size());
                assertEquals(android.graphics.Paint.Style.STROKE, drawn.get(1)[2]);
                float x = (Float) drawn.get(0)[0], r = (Float) drawn.get(0)[1];
                assertEquals(5f, r, 0f);
                // With ten pages over four dots, the filled dot's x may stay or move right from
                // page to page, never left.
                assertTrue("page " + page, x >= selected);
                selected = x;
                // the right triangle's slot follows the last dot
                assertTrue((Float) drawn.get(4)[0] + 4 * r <= pi.getWidth());
            }
        }
    }

    @Test
    public void gameListPageWithoutItsListStillOpens() throws Exception {
        app = (ArxControlApp) org.robolectric.RuntimeEnvironment.getApplication();
        GameListFragment f = new GameListFragment();
        // The page is given no game list, and its view must still be created.
        f.setData(0, -1, null, (parent, view, position, id) -> { });
        android.support.v4.app.FragmentActivity host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(f.getView());
    }

    @Test
    public void settingsListShowsTheVersionAndOpensEachPage() throws Exception {
        app = startSession(lgs, 0);
        SettingsActivity a = open(SettingsActivity.class);
        a.switchFragment(SettingsActivity.INDEX_LIST);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The version line and the five entries of the main list must show.
        assertEquals("Version : 1.0", ((TextView) a.findViewById(R.id.tvSettingsVersionNum)).getText().toString());
        assertEquals(5, ((ListView) a.findViewById(R.id.lvSettingsMainList)).getAdapter().getCount());

        // Pages 0 to 3 map to these lists, the last one reusing the main list id.
        int[] lists = {R.id.lvSettingsMainList, R.id.lvGameList, R.id.lvAppletsList, R.id.lvSettingsMainList};
        for (int page = 0; page < 4; page++) {
            a.switchFragment(page);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(((ListView) a.findViewById(lists[page])).getAdapter().getCount() > 0);
        }
        // The applet selector page shows a switch with the power saver id.
        a.switchFragment(SettingsActivity.INDEX_APPLET_SELECTOR);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(a.findViewById(R.id.sw_settings_power_saver));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsListAndPageSideBySide() throws Exception {
        app = startSession(lgs, 0);
        SettingsActivity a = open(SettingsActivity.class);
        View list = a.findViewById(R.id.fragment_container2);
        View page = a.findViewById(R.id.fragment_container);
        // Under the large qualifier the list side holds the version line and the page side holds
        // the main list, visible at once.
        assertNotNull(list.findViewById(R.id.tvSettingsVersionNum));
        assertNotNull(page.findViewById(R.id.lvSettingsMainList));
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    @Test
    public void bundledSupportedListLoads() throws Exception {
        app = startSession(lgs, 0);
        // The bundled list has its version and three entries, looked up by game id.
        assertEquals("1.00", app.supportedGames.gameListVersion);
        assertEquals("Skyline Tactics", app.supportedGames.items.get("com.example.skylinetactics").title);
        assertEquals(3, app.supportedGames.items.size());
    }
}
