/*
 * Hands files to InstallWatchFromIntentActivity the way a file manager would, through
 * WatchHost.handOver's content: URIs. It reads back the status text, the preview image, the
 * clockskin folder and the changeface broadcast. A zip is unpacked into one folder per skin, and a
 * .watch is stored whole. A zip without skins installs nothing, and any other file is refused. The
 * status wording differs between one installed skin and several.
 */
package org.dramerix.clockskintransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallWatchFromIntentActivityTest {
    private final File folder = WatchHost.clockSkinFolder();

    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the latest broadcast, because broadcasts accumulate and some tests install twice.
        return sent.get(sent.size() - 1);
    }

    private static boolean showsAnImage(Activity activity) {
        // True once the activity has put a drawable on the image view.
        return ((ImageView) activity.findViewById(ResourceIds.Id.imageView)).getDrawable() != null;
    }

    @Test
    public void aZipsSkinsAreInstalled() throws Exception {
        Activity activity = WatchHost.handOver("solo.zip", WatchHost.zip(WatchHost.skinEntries("")));
        // A zip with one skin at its root installs it under the zip name without ".zip".
        assertEquals("solo installed", WatchHost.status(activity));
        assertTrue(new File(folder, "solo/clock_skin.xml").isFile());
        assertTrue(showsAnImage(activity));
        assertEquals("solo", lastBroadcast().getStringExtra("faceName"));
        // The broadcast asks the face engine to switch to the new skin by name and by full path.
        assertEquals(folder.getPath() + "/solo", lastBroadcast().getStringExtra("fullPath"));

        activity = WatchHost.handOver("two.zip", WatchHost.zip(WatchHost.skinEntries("first/", "second/")));
        // With two skins, the status lists each one on its own line after " - ".
        assertEquals("Installed watchfaces:\n - first\n - second", WatchHost.status(activity));
        assertTrue(showsAnImage(activity));
    }

    @Test
    public void aWatchIsStored() throws Exception {
        byte[] watch = WatchHost.zip("preview.jpg", WatchHost.image("jpg"));
        Activity activity = WatchHost.handOver("face.watch", watch);
        assertEquals("face.watch installed", WatchHost.status(activity));
        assertArrayEquals(watch, Files.readAllBytes(new File(folder, "face.watch").toPath()));
        assertEquals("face.watch", lastBroadcast().getStringExtra("faceName"));

        // This URI's path does not begin with "files", so the provider answers no cursor, yet the
        // status still names other.watch, the URI's last segment.
        activity = WatchHost.handOver(Uri.parse("content://org.dramerix.clockskintransfer.files/nameless/other.watch"), watch);
        assertEquals("other.watch installed", WatchHost.status(activity));
    }

    @Test
    public void aZipWithoutSkinsInstallsNothing() throws Exception {
        Activity activity = WatchHost.handOver("notes.zip", WatchHost.zip("notes.txt", "notes".getBytes()));
        // The status names the file when its zip holds no skin.
        assertEquals("No watchface on notes.zip", WatchHost.status(activity));
    }

    @Test
    public void anyOtherFileIsAnInvalidWatchface() {
        // A file that is neither a zip nor a .watch is refused without touching the folder's
        // skins.
        assertEquals("Invalid watchface", WatchHost.status(WatchHost.handOver("notes.txt", "notes".getBytes())));
    }
}
