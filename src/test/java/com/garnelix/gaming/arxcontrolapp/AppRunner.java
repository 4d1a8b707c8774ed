package com.garnelix.gaming.arxcontrolapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the host's part of starting the app, run by stubs/run-app.sh. It starts the launcher
 * activity, gives it window focus, runs the main looper in real time and starts each activity the
 * app starts; for each screen it prints the visible text and writes a PNG under target/screens/.
 * -Drunner.seconds sets how long it runs; -Drunner.clicks names views (by id) to tap, in order,
 * as soon as a screen that has them has been shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppRunner {
    private int shots;

    @Test
    public void run() throws Exception {
        long end = System.currentTimeMillis() + 1000 * Long.getLong("runner.seconds", 60);
        List<String> clicks = new ArrayList<>(Arrays.asList(System.getProperty("runner.clicks", "").split(",")));
        clicks.remove("");
        ActivityController<? extends Activity> current = start(ConnectionActivity.class, null);
        long last = System.currentTimeMillis(), shownAt = last;
        boolean shown = false;
        while (last < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next != null) {
                String target = next.getComponent() == null ? null : next.getComponent().getClassName();
                System.out.println("== the app starts " + (target != null ? target : next));
                if (target != null && target.startsWith(getClass().getPackage().getName())) {
                    current.pause().stop();
                    current = start(Class.forName(target).asSubclass(Activity.class), next);
                    shownAt = now;
                    shown = false;
                }
            }
            if (!shown && now - shownAt > 4000) {
                capture(current.get());
                shown = true;
                if (!clicks.isEmpty()) {
                    Activity a = current.get();
                    View v = a.findViewById(a.getResources().getIdentifier(clicks.get(0), "id", a.getPackageName()));
                    if (v != null) {
                        System.out.println("== tap " + clicks.remove(0));
                        v.performClick();
                        shownAt = now;
                        shown = false;
                    }
                }
            }
        }
        capture(current.get());
    }

    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        c.windowFocusChanged(true);
        return c;
    }

    private void capture(Activity a) throws Exception {
        String name = a.getClass().getSimpleName();
        System.out.println("== screen " + name);
        View root = a.getWindow().getDecorView();
        printText(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            printText(dialog.getWindow().getDecorView());
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream os = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("   picture: " + png.getPath());
    }

    private void printText(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printText(((ViewGroup) v).getChildAt(i));
        }
    }
}
