/*
 * Drives the real ClockSkinServer through MainActivity under Robolectric, using WatchHost's
 * helpers to reach localhost:8080. Tests that need installed skins call installThree before
 * startApp. @After destroys the activity, which stops the server and frees the port for the next
 * test. The tests cover the index page, multipart uploads of zips and .watch files, previews,
 * details, downloads, deletion, the changeface broadcast, the watchlist, the stylesheet and error
 * answers. They also check that names reaching outside the clockskin folder stay confined.
 */
package org.dramerix.clockskintransfer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The web server as MainActivity starts it on the watch, over real HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ClockSkinServerTest {
    private ActivityController<MainActivity> app;
    /**
     * Created on construction through mkdirs, under Robolectric's external storage directory.
     */
    private final File folder = WatchHost.clockSkinFolder();

    private void startApp() {
        // Registering before the activity is built lets its launcher and face engine probes come
        // out true, which turns on the upload boxes and the select control.
        WatchHost.registerWatchApps();
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void leave() {
        // app stays null when a test fails before startApp; destroying it stops the server so port
        // 8080 can be bound again.
        if (app != null) app.destroy();
    }

    /** A folder skin, a zip skin and a .watch, as the watch may hold them. */
    private void installThree() throws IOException {
        WatchHost.folderSkin("folder");
        // packed.zip holds one skin at its root, and face.watch is a zip holding only preview.jpg.
        Files.write(new File(folder, "packed.zip").toPath(), WatchHost.zip(WatchHost.skinEntries("")));
        Files.write(new File(folder, "face.watch").toPath(), WatchHost.zip("preview.jpg", WatchHost.image("jpg")));
    }

    /** Posts the files to /upload as the page's form does, with the given boxes checked. */
    private static String upload(String[] fileNames, byte[][] files, String... boxes) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < files.length; i++) {
            // Each file part uses the boundary "skins", the form field "file" and the given
            // filename, followed by its raw bytes and a CRLF.
            body.write(("--skins\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileNames[i]
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
            body.write(files[i]);
            body.write("\r\n".getBytes(UTF_8));
        }
        for (String box : boxes) {
            // A checkbox part uses the box string as both its field name and its value, e.g.
            // "storezip" becomes name="storezip" with body storezip.
            body.write(("--skins\r\nContent-Disposition: form-data; name=\"" + box + "\"\r\n\r\n" + box + "\r\n").getBytes(UTF_8));
        }
        // The closing delimiter is the boundary followed by "--".
        body.write("--skins--\r\n".getBytes(UTF_8));
        HttpURLConnection connection = WatchHost.open("/upload");
        // setDoOutput(true) makes HttpURLConnection send a POST instead of a GET.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=skins");
        connection.getOutputStream().write(body.toByteArray());
        // getInputStream throws an IOException for a status of 400 or above, so every upload
        // asserted here must be answered below that.
        return new String(WatchHost.bytes(connection), UTF_8);
    }

    @Test
    public void thePageShowsACardPerSkinAndTheBoxesTheFolderImplies() throws Exception {
        installThree();
        startApp();
        String page = WatchHost.get("/");
        assertTrue(page.contains("<form method=\"post\" action=\"/upload\""));
        for (String name : new String[] {"folder", "packed.zip", "face.watch"}) {
            assertTrue(name, page.contains("<a href=\"/show?name=" + name + "\">" + name + "</a>"));
        }
        // With a zip and a .watch already in the folder, both boxes come pre-checked.
        assertTrue(page.contains("value=\"storezip\" checked"));
        assertTrue(page.contains("value=\"allowwatchmaker\" checked"));
    }

    @Test
    public void anUploadInstallsEverySkinItHolds() throws Exception {
        startApp();
        // The skins lie at "near/" and "a/b/far/", and the expected names show that only the
        // innermost folder names a skin: "far", not "a/b/far".
        byte[] twoSkins = WatchHost.zip(WatchHost.skinEntries("near/", "a/b/far/"));
        byte[] watch = WatchHost.zip("preview.jpg", WatchHost.image("jpg"));
        String page = upload(new String[] {"two.zip", "face.watch"}, new byte[][] {twoSkins, watch}, "allowwatchmaker");
        // The list shows the zip's skins in entry order, followed by the .watch.
        assertTrue(page, page.contains("<li> near </li><li> far </li><li> face.watch </li>"));
        for (String skin : new String[] {"near", "far"}) {
            assertTrue(new File(folder, skin + "/clock_skin.xml").isFile());
            assertTrue(new File(folder, skin + "/clock_skin_model.png").isFile());
        }
        // A .watch is stored byte for byte, not unpacked.
        assertArrayEquals(watch, Files.readAllBytes(new File(folder, "face.watch").toPath()));

        // A filename of "../up.watch" is stored as "up.watch" inside the clockskin folder, and
        // nothing appears in its parent.
        page = upload(new String[] {"../up.watch"}, new byte[][] {watch}, "allowwatchmaker");
        assertTrue(page, page.contains("up.watch installed!"));
        assertTrue(new File(folder, "up.watch").isFile());
        assertFalse(new File(folder.getParentFile(), "up.watch").exists());

        // With storezip checked, the zip is kept whole and no "solo" folder is unpacked from it.
        page = upload(new String[] {"solo.zip"}, new byte[][] {WatchHost.zip(WatchHost.skinEntries(""))}, "storezip");
        assertTrue(page.contains("solo.zip installed!"));
        assertTrue(new File(folder, "solo.zip").isFile());
        assertFalse(new File(folder, "solo").exists());
    }

    @Test
    public void imagesArePreviewsOfFoldersZipsAndWatches() throws Exception {
        installThree();
        startApp();
        // A folder's and a zip's preview is their clock_skin_model.png (png bytes), while a
        // .watch's preview is its preview.jpg (jpg bytes).
        assertArrayEquals(WatchHost.image("png"), WatchHost.bytes(WatchHost.open("/image?name=folder")));
        assertArrayEquals(WatchHost.image("png"), WatchHost.bytes(WatchHost.open("/image?name=packed.zip")));
        assertArrayEquals(WatchHost.image("jpg"), WatchHost.bytes(WatchHost.open("/image?name=face.watch")));
    }

    @Test
    public void detailsHaveTheTitleAndTheSkinsLinks() throws Exception {
        installThree();
        startApp();
        String page = WatchHost.get("/show?name=folder");
        assertTrue(page.contains("<div class=\"watch_card_title2\">folder</div>"));
        assertTrue(page.contains("href=\"/delete?name=folder\""));
        assertTrue(page.contains("href=\"/download?name=folder\""));
    }

    @Test
    public void downloadsZipAFolderAndSendAWatchAsItIs() throws Exception {
        installThree();
        startApp();
        HttpURLConnection connection = WatchHost.open("/download?name=folder");
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(WatchHost.bytes(connection)));
        // A folder skin is zipped on the fly and offered as the folder name plus ".zip".
        assertEquals("attachment; filename=\"folder.zip\"", connection.getHeaderField("Content-Disposition"));
        List<String> names = new ArrayList<>();
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            names.add(entry.getName());
            if (entry.getName().equals("clock_skin_model.png")) assertArrayEquals(WatchHost.image("png"), zip.readAllBytes());
        }
        // The entries sit at the zip's root; they are sorted because their order is not part of
        // the assertion.
        assertEquals(List.of("clock_skin.xml", "clock_skin_model.png"), names.stream().sorted().toList());

        File watch = new File(folder, "face.watch");
        // A .watch is sent unchanged, byte for byte equal to the stored file.
        assertArrayEquals(Files.readAllBytes(watch.toPath()), WatchHost.bytes(WatchHost.open("/download?name=face.watch")));
    }

    @Test
    public void deleteRemovesTheSkin() throws Exception {
        installThree();
        startApp();
        assertTrue(WatchHost.get("/delete?name=folder").contains("Watchface folder successfully removed"));
        assertFalse(new File(folder, "folder").exists());

        File outside = new File(folder.getParentFile(), "outside.zip");
        Files.write(outside.toPath(), WatchHost.zip(WatchHost.skinEntries("")));
        // A name climbing out of the folder is answered 404, and the file outside stays.
        assertEquals(404, WatchHost.open("/delete?name=../outside.zip").getResponseCode());
        assertTrue(outside.exists());
    }

    @Test
    public void selectAsksTheWatchToChangeFace() throws Exception {
        installThree();
        startApp();
        assertTrue(WatchHost.get("/select?name=packed.zip").contains("Face change requested to packed.zip"));
        // Robolectric records broadcasts in order; this is the only one sent in the test.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.watchengine.changeface", sent.getAction());
        assertEquals("packed.zip", sent.getStringExtra("faceName"));
        // fullPath is the clockskin folder path, a "/" and the skin name.
        assertEquals(folder.getPath() + "/packed.zip", sent.getStringExtra("fullPath"));
    }

    @Test
    public void theWatchlistNamesTheSkins() throws Exception {
        installThree();
        startApp();
        // The expected text lists the three names alphabetically, each preceded by four spaces,
        // with no line breaks.
        assertEquals("<watchfaces>    <name>face.watch</name>    <name>folder</name>    <name>packed.zip</name></watchfaces>",
                WatchHost.get("/watchlist"));
    }

    @Test
    public void theStylesheetComesFromTheAssets() throws Exception {
        startApp();
        HttpURLConnection connection = WatchHost.open("/styles.css");
        assertEquals("text/css", connection.getContentType());
        // The stylesheet is served from assets with the text/css type and contains the
        // error_message rule the pages use.
        assertTrue(new String(WatchHost.bytes(connection), UTF_8).contains(".error_message"));
    }

    @Test
    public void errorsAreAnswered() throws Exception {
        Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes(UTF_8));
        startApp();
        // No boxes are checked, and the zip holds no skin files, so nothing installs and an error
        // page comes back.
        String page = upload(new String[] {"readme.zip"}, new byte[][] {WatchHost.zip("readme.txt", "hi".getBytes(UTF_8))});
        assertTrue(page.contains("<div class=\"error_message\"><div>Invalid Files. No watch to install found...</div></div>"));
        // WatchHost.get reads the body through getInputStream, so this plain-text answer comes
        // with a status below 400.
        assertEquals("Request for unknown image", WatchHost.get("/image?name=missing"));
        assertTrue(WatchHost.get("/select?name=missing").contains("<div class=\"error_message\"><div>Invalid Watch Face: </div></div>"));
        HttpURLConnection delete = WatchHost.open("/delete?name=notes.txt");
        // A file that is neither a skin folder, a zip nor a .watch cannot be deleted: 404, and it
        // stays on disk.
        assertEquals(404, delete.getResponseCode());
        assertTrue(new File(folder, "notes.txt").exists());
    }
}
