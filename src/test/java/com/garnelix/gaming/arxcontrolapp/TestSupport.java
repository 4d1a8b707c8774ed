package com.garnelix.gaming.arxcontrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Starts the app as ConnectionActivity does, and frees its ports after a test. */
class TestSupport {
    static ArxControlApp startApp() {
        ArxControlApp app = (ArxControlApp) RuntimeEnvironment.getApplication();
        app.initialize();
        app.startConnectionClients();
        return app;
    }

    private static DatagramSocket discoverySocket(ArxControlApp app) throws Exception {
        java.lang.reflect.Field f = app.danteDiscoverer.getClass().getDeclaredField("udpSocket");
        f.setAccessible(true);
        return (DatagramSocket) f.get(app.danteDiscoverer);
    }

    /** Waits until the discoverer, which binds in the background, can hear beacons. */
    static void waitForDiscovery(ArxControlApp app) throws Exception {
        runUntil(() -> discoverySocket(app) != null, 10000);
    }

    /** Tears the LGS session down and closes the discoverer's socket, which the app never does. */
    static void stopApp(ArxControlApp app) throws Exception {
        if (app.lgsConnection != null) app.lgsConnection.tearDownConnection();
        if (app.danteDiscoverer != null && discoverySocket(app) != null) discoverySocket(app).close();
    }

    /** Waits for the MessageDialog shown under tag, presses one of its buttons and lets it close. */
    static void answerDialog(android.support.v4.app.FragmentActivity a, String tag, int button) throws Exception {
        runUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null, 5000);
        MessageDialog dlg = (MessageDialog) a.getSupportFragmentManager().findFragmentByTag(tag);
        runUntil(() -> dlg.getDialog() != null, 5000);
        ((android.app.AlertDialog) dlg.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (dlg.isAdded()) dlg.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock ahead of real time, until the condition holds. */
    static void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
