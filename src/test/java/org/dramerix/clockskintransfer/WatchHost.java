/*
 * Stands in for everything around the app in tests: the clockskin folder under Robolectric's
 * external storage, the watch's home app and face engine, a file manager's provider, and a
 * browser. The helpers compose. skinEntries feeds zip, whose bytes go to handOver or to an HTTP
 * upload. open, bytes and get talk to the server on localhost:8080. status reads back the TextView
 * that either activity fills.
 */
package org.dramerix.clockskintransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The host's part, for the tests and StartExample: the watch's clockskin folder, its launcher and face engine,
 * a file manager handing a file over, and a browser on the network; and the small skins they hold.
 */
public final class WatchHost {
    /**
     * The same authority registers NamedFiles and prefixes the URIs handOver builds, so queries on
     * those URIs reach that provider.
     */
    private static final String AUTHORITY = "org.dramerix.clockskintransfer.files";

    public static File clockSkinFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "clockskin");
        // mkdirs returns false when the folder already exists; the result is ignored, so repeated
        // calls are harmless.
        folder.mkdirs();
        return folder;
    }

    /** A folder skin in the clockskin folder. */
    public static void folderSkin(String name) throws IOException {
        File skin = new File(clockSkinFolder(), name);
        skin.mkdirs();
        Files.write(new File(skin, "clock_skin.xml").toPath(), "<drawlist/>".getBytes(StandardCharsets.UTF_8));
        // A skin folder here is just these two files, matching what skinEntries puts in zips.
        Files.write(new File(skin, "clock_skin_model.png").toPath(), image("png"));
    }

    /** A tiny real image in the given format: "png" or "jpg". */
    public static byte[] image(String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2×2 RGB image, all black; ImageIO.write returns false and writes nothing if no writer
        // handles the format, leaving the array empty.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** A zip of entries given as name, then bytes, in turn. */
    public static byte[] zip(Object... namesAndBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments go in pairs; an odd count fails on the missing i + 1, and a wrong type
            // fails the cast.
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
            }
        }
        // The array is taken after the try block closes the ZipOutputStream, because closing
        // writes the zip's central directory.
        return out.toByteArray();
    }

    /** The files of folder skins inside a zip, one under each path ("" for the zip's root), for zip(). */
    public static Object[] skinEntries(String... paths) throws IOException {
        List<Object> entries = new ArrayList<>();
        for (String path : paths) {
            // For example, skinEntries("a/") gives "a/clock_skin.xml", its xml bytes,
            // "a/clock_skin_model.png" and png bytes; with no paths the array is empty.
            entries.addAll(List.of(path + "clock_skin.xml", "<drawlist/>".getBytes(StandardCharsets.UTF_8),
                    path + "clock_skin_model.png", image("png")));
        }
        return entries.toArray();
    }

    /** The watch's home app, labelled "Universal Launcher", and a receiver of the changeface broadcast. */
    public static void registerWatchApps() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("watch.launcher", "watch.launcher.Home");
        // The label contains "universal", which is what MainActivity's launcher check looks for,
        // ignoring case.
        packages.addActivityIfNotPresent(launcher).nonLocalizedLabel = "Universal Launcher";
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(launcher, home);
        ComponentName engine = new ComponentName("watch.launcher", "watch.launcher.FaceChanger");
        packages.addReceiverIfNotPresent(engine);
        // The action must match the one MainActivity queries receivers for and the one the server
        // broadcasts.
        packages.addIntentFilterForReceiver(engine, new IntentFilter("com.android.watchengine.changeface"));
    }

    public static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
        // Asks the server to close after each answer, so a later request never reuses a kept-alive
        // connection.
        connection.setRequestProperty("Connection", "close");
        return connection;
    }

    public static byte[] bytes(HttpURLConnection connection) throws IOException {
        // getInputStream throws for a status of 400 or above, so tests expecting 404 read
        // getResponseCode instead.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    public static String get(String path) throws IOException {
        return new String(bytes(open(path)), StandardCharsets.UTF_8);
    }

    /** Starts InstallWatchFromIntentActivity with a content: URI of the given file, as a file manager does. */
    public static InstallWatchFromIntentActivity handOver(String fileName, byte[] bytes) {
        // Uri.encode escapes "/" and spaces, so a name like "a b.zip" stays one path segment,
        // "a%20b.zip", and getLastPathSegment gives it back decoded.
        return handOver(Uri.parse("content://" + AUTHORITY + "/files/" + Uri.encode(fileName)), bytes);
    }

    /** As above; the provider answers no cursor for a URI whose path doesn't begin with "files". */
    public static InstallWatchFromIntentActivity handOver(Uri uri, byte[] bytes) {
        // Ensures the folder exists before the activity writes into it.
        clockSkinFolder();
        Robolectric.setupContentProvider(NamedFiles.class, AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(bytes));
        // setup drives the activity through create, start and resume, so its install work has run
        // when this returns.
        return Robolectric.buildActivity(InstallWatchFromIntentActivity.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
    }

    public static String status(Activity activity) {
        return ((TextView) activity.findViewById(ResourceIds.Id.status)).getText().toString();
    }

    /** Answers the display name query of a file manager's provider. */
    public static final class NamedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // For a URI like ".../nameless/other.watch" the first segment is "nameless", so no
            // cursor is given; a URI with no path segments would make get(0) throw.
            if (!"files".equals(uri.getPathSegments().get(0))) return null;
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The single row's display name is the decoded last path segment, e.g. "face.watch".
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * The provider only answers queries; type lookup and writes answer nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
