/*
 * Starts MainActivity under Robolectric to check how long its server lives and how its device
 * probes change the page. The first test shows the server answers while the activity lives and
 * refuses connections once it is destroyed. The second compares the index page without and then
 * with the watch's launcher and face engine registered. Only the second page gains the storezip
 * box and the ACTIVATE control.
 */
package org.dramerix.clockskintransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ConnectException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> app;

    @After
    public void leave() {
        if (app != null) app.destroy();
    }

    @Test
    public void theAppServesUntilItsScreenIsLeft() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Yep", WatchHost.get("/clockSkinTransfer"));
        app.destroy();
        // Cleared so @After doesn't destroy the same activity a second time.
        app = null;
        assertThrows(ConnectException.class, () -> WatchHost.get("/clockSkinTransfer"));
    }

    @Test
    public void theWatchsLauncherAndFaceEngineTurnOnTheirControls() throws Exception {
        WatchHost.folderSkin("plain");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        String plainPage = WatchHost.get("/");
        // The first activity must be destroyed before the second can bind port 8080.
        app.destroy();
        WatchHost.registerWatchApps();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        String watchPage = WatchHost.get("/");

        assertFalse(plainPage.contains("storezip"));
        assertFalse(plainPage.contains("ACTIVATE"));
        assertTrue(watchPage.contains("name=\"storezip\""));
        assertTrue(watchPage.contains("ACTIVATE"));
    }
}
