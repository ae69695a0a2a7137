/*
 * Installs watch faces passed to the activity as a content Intent. A .zip is copied to a temporary
 * file and its skins are extracted, while a .watch file is copied straight into the skin folder.
 * The constructor picks that folder on external storage and notes whether it already holds .watch
 * files; these values, with storeZip, configure every ClockSkinExtractor. Afterwards the activity
 * shows a preview (one image, or a grid for several faces), broadcasts a face change when a single
 * face was installed, and reports the outcome in the status text.
 */
package org.dramerix.clockskintransfer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

public final class InstallWatchFromIntentActivity extends AppCompatActivity {
    private HashMap<Integer, View> viewCache;
    private String clockSkinFolder = "";
    /**
     * Set by the constructor when the skin folder already contains a file ending in .watch, in any
     * case.
     */
    private boolean hasWatchFile = false;
    private boolean storeZip;

    /**
     * Calls findViewById only when viewCache has no view for the id; a null result is stored but
     * still read back as null, so a missing id is looked up again each time.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View view = this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    // Draws the previews of all given faces into one square grid sized to the screen
    private Bitmap buildPreview(List<String> faceNames, String fileFolder) throws IOException {
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        int side = Math.min(size.x, size.y);
        Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        // Rows are rounded and columns rounded up, giving a grid large enough for every face: 5
        // faces give 2 rows of 3, 7 give 3 by 3, 2 give 1 by 2.
        int rows = (int)Math.round(Math.sqrt(faceNames.size()));
        int columns = (int)Math.ceil(Math.sqrt(faceNames.size()));
        int cellSize = side / columns;
        ClockSkinExtractor extractor = new ClockSkinExtractor(this.storeZip, this.hasWatchFile);
        // Vertical offset that centers the grid
        int topOffset = (side - rows * cellSize) / 2;
        int index = 0;
        for (String faceName : faceNames) {
            // A face without a preview leaves its cell empty, but index still advances, so the
            // later faces keep their places.
            Bitmap preview = extractor.loadPreview(fileFolder + faceName);
            if (preview != null) {
                // With side 400 and 5 faces, cellSize is 133 and topOffset (400 - 266) / 2 = 67,
                // so index 4 lands at top 4 / 3 * 133 + 67 = 200 and left 1 * 133 = 133.
                int top = index / columns * cellSize + topOffset;
                int left = index % columns * cellSize;
                canvas.drawBitmap(preview, new Rect(0, 0, preview.getWidth(), preview.getHeight()), new Rect(left, top, left + cellSize, top + cellSize), paint);
            }
            ++index;
        }

        return bmp;
    }

    private void sendChangeFaceBroadcast(String faceName, String fileFolder) {
        Intent changeFace = new Intent("com.android.watchengine.changeface");
        this.sendBroadcast(changeFace.putExtra("faceName", faceName).putExtra("fullPath", fileFolder + faceName));
    }

    public String getFileNameFromUri(Uri uri) {
        String fileName = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // Falls back to the URI path when the scheme isn't content or the query returned no row.
        if (fileName == null) {
            fileName = uri.getPath();
        }

        // Keeps only the last path segment, so "/dl/skins/face.watch" becomes "face.watch".
        int slash = fileName.lastIndexOf('/');
        if (slash != -1) {
            fileName = fileName.substring(slash + 1);
        }

        return fileName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate can't declare IOException, so every throwable is passed through rethrow
        // unwrapped.
        try {
            super.onCreate(savedInstanceState);
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            this.setContentView(R.layout.activity_install_watch_from_intent);
            TextView status = (TextView)this.findCachedView(ResourceIds.Id.status);
            // Stays visible when the Intent isn't a content URI.
            status.setText("Invalid file");
            if ("content".equals(this.getIntent().getScheme())) {
                Uri data = this.getIntent().getData();
                String fileName = this.getFileNameFromUri(data);
                Log.d("Debug", fileName);
                ClockSkinExtractor extractor = new ClockSkinExtractor(this.storeZip, this.hasWatchFile);
                if (endsWithIgnoreCase(fileName, ".zip")) {
                    InputStream inStream = this.getContentResolver().openInputStream(data);
                    // The archive is copied to a temporary file so that it can be opened as a ZipFile
                    File tempFile = File.createTempFile("tmp", null);
                    extractor.writeToFile(tempFile, inStream);
                    ZipFile zipFile = new ZipFile(tempFile);
                    // Returns the names of the faces that were installed, which are then used as
                    // paths relative to clockSkinFolder.
                    List<String> installed = extractor.extractSkins(zipFile, fileName, this.clockSkinFolder);
                    zipFile.close();
                    tempFile.delete();
                    if (installed.size() == 0) {
                        status.setText("No watchface on " + fileName);
                        return;
                    }

                    // A single face is shown and made current through the broadcast; several faces
                    // get only the grid preview and a list, e.g. "Installed watchfaces:\n - a\n -
                    // b".
                    if (installed.size() == 1) {
                        ((ImageView)this.findCachedView(ResourceIds.Id.imageView)).setImageBitmap(extractor.loadPreview(this.clockSkinFolder + installed.get(0)));
                        this.sendChangeFaceBroadcast(installed.get(0), this.clockSkinFolder);
                        status.setText(installed.get(0) + " installed");
                    } else {
                        Bitmap preview = this.buildPreview(installed, this.clockSkinFolder);
                        ((ImageView)this.findCachedView(ResourceIds.Id.imageView)).setImageBitmap(preview);
                        status.setText("Installed watchfaces:\n" + " - " + TextUtils.join("\n - ", installed));
                    }
                } else if (endsWithIgnoreCase(fileName, ".watch")) {
                    InputStream inStream = this.getContentResolver().openInputStream(data);
                    // The file keeps the name it had at its source.
                    extractor.writeToPath(this.clockSkinFolder + fileName, inStream);
                    ((ImageView)this.findCachedView(ResourceIds.Id.imageView)).setImageBitmap(extractor.loadPreview(this.clockSkinFolder + fileName));
                    this.sendChangeFaceBroadcast(fileName, this.clockSkinFolder);
                    status.setText(fileName + " installed");
                } else {
                    status.setText("Invalid watchface");
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public InstallWatchFromIntentActivity() {
        // Uses the first of these folders that already exists and falls back to the lower-case
        // one, so clockSkinFolder always ends with '/'.
        String[] folderNames = new String[]{"clockskin", "ClockSkin"};
        for (String folderName : folderNames) {
            File candidateFolder = new File(Environment.getExternalStorageDirectory().getPath() + '/' + folderName + '/');
            if (candidateFolder.exists()) {
                this.clockSkinFolder = Environment.getExternalStorageDirectory().getPath() + '/' + folderName + '/';
                break;
            }
        }

        if (this.clockSkinFolder.equals("")) {
            this.clockSkinFolder = Environment.getExternalStorageDirectory().getPath() + '/' + folderNames[0] + '/';
        }

        File folder = new File(this.clockSkinFolder);
        if (folder.exists() && folder.isDirectory()) {
            String[] files = folder.list();
            // null when the folder can't be listed, e.g. without the storage permission
            if (files == null) files = new String[0];
            Arrays.sort(files);

            for (String fileName : files) {
                if (!endsWithIgnoreCase(fileName, ".zip") && endsWithIgnoreCase(fileName, ".watch")) {
                    this.hasWatchFile = true;
                }
            }
        }

    }

    private static boolean endsWithIgnoreCase(String text, String suffix) {
        // A suffix longer than the text gives a negative offset, which regionMatches treats as no
        // match, so "a" doesn't end with ".zip".
        return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    // Rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and never fails. Because T is inferred as RuntimeException at
        // the call, callers need no throws clause, and the return type lets them write "throw
        // rethrow(...)" so that the compiler sees the branch end.
        throw (T) thrown;
    }
}
