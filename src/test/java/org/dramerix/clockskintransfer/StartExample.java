/*
 * Runs the app by hand instead of asserting anything. With -Dopen it installs one file through the
 * intent activity, prints the status and lists the clockskin folder. Otherwise it registers the
 * watch apps, starts MainActivity and keeps its server up for the chosen minutes, polling twice a
 * second. Each poll idles the main looper so posted work runs, then prints the fullPath of every
 * changeface broadcast not yet shown.
 */
package org.dramerix.clockskintransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app as a watch would, with Robolectric as the Android host (see README). Not a test:
 * Surefire's default includes don't match its name.
 * -Dminutes=N serves for N minutes (default 10); -Dopen=FILE hands FILE to InstallWatchFromIntentActivity instead.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        File folder = WatchHost.clockSkinFolder();
        // An empty default means no file was given, so the server is started instead.
        String open = System.getProperty("open", "");
        if (!open.isEmpty()) {
            File file = new File(open);
            Activity activity = WatchHost.handOver(file.getName(), Files.readAllBytes(file.toPath()));
            System.out.println(WatchHost.status(activity));
            System.out.println(folder + ": " + Arrays.toString(folder.list()));
            return;
        }

        WatchHost.registerWatchApps();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Browse http://localhost:8080/ (the screen shows " + WatchHost.status(app.get()) + ")");
        System.out.println("clockskin folder: " + folder);
        // For example, -Dminutes=2 adds 2 × 60000 = 120000 ms to the current time.
        long end = System.currentTimeMillis() + Long.getLong("minutes", 10) * 60_000;
        int printed = 0;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // printed counts broadcasts already shown, so each one is printed once even though the
            // list keeps growing.
            for (; printed < sent.size(); printed++) {
                System.out.println("changeface broadcast: " + sent.get(printed).getStringExtra("fullPath"));
            }
        }
        // Destroying the activity stops the server and releases the port.
        app.destroy();
    }
}
