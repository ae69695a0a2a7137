package org.dramerix.clockskintransfer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ComponentName;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The host's part, for the tests and StartExample: the watch's clockskin folder, its launcher and face engine,
 * a file manager handing a file over, and a browser on the network.
 */
public final class WatchHost {
    private static final String AUTHORITY = "org.dramerix.clockskintransfer.files";

    public static File clockSkinFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "clockskin");
        folder.mkdirs();
        return folder;
    }

    /** The watch's home app, labelled "Universal Launcher", and a receiver of the changeface broadcast. */
    public static void registerWatchApps() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName launcher = new ComponentName("watch.launcher", "watch.launcher.Home");
        packages.addActivityIfNotPresent(launcher).nonLocalizedLabel = "Universal Launcher";
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(launcher, home);
        ComponentName engine = new ComponentName("watch.launcher", "watch.launcher.FaceChanger");
        packages.addReceiverIfNotPresent(engine);
        packages.addIntentFilterForReceiver(engine, new IntentFilter("com.android.watchengine.changeface"));
    }

    public static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:8080" + path).openConnection();
    }

    public static byte[] bytes(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    public static String get(String path) throws IOException {
        return new String(bytes(open(path)), StandardCharsets.UTF_8);
    }

    /** Starts InstallWatchFromIntentActivity with a content: URI of the given file, as a file manager does. */
    public static InstallWatchFromIntentActivity handOver(String fileName, byte[] bytes) {
        clockSkinFolder();
        Robolectric.setupContentProvider(NamedFiles.class, AUTHORITY);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/files/" + Uri.encode(fileName));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(bytes));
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
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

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
