/*
 * Builds one outer zip holding three things and runs ClockSkinExtractor on it into a temporary
 * clockskin folder. The first is a skin under a resource-fork folder plus one under a path with
 * "..". The second is a nested zip with a skin at its root. The third is a .watch file. The tests
 * check that only the nested zip's skin comes out, as a folder named after that inner zip. They
 * also check that nothing outside the target folder is touched, and that the .watch is kept only
 * when watch files are asked for.
 */
package org.dramerix.clockskintransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class ClockSkinExtractorTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();

    /** A nested zip with a skin, a macOS resource fork, a skin folder named "..", and a .watch. */
    private List<String> extract(boolean unpackWatchFiles, File base) throws Exception {
        // skinEntries returns the name/bytes pairs for both skin paths, which are then extended
        // with the nested zip and the .watch.
        List<Object> entries = new ArrayList<>(List.of(WatchHost.skinEntries("__MACOSX/ghost/", "up/../")));
        entries.addAll(List.of("nested/inner.zip", WatchHost.zip(WatchHost.skinEntries(""))));
        entries.addAll(List.of("faces/face.watch", WatchHost.zip("preview.jpg", WatchHost.image("jpg"))));
        File zip = temporary.newFile("all.zip");
        Files.write(zip.toPath(), WatchHost.zip(entries.toArray()));
        try (ZipFile zipFile = new ZipFile(zip)) {
            // The base is passed as a path string ending in a separator.
            return new ClockSkinExtractor(false, unpackWatchFiles).extractSkins(zipFile, "all.zip", base.getPath() + "/");
        }
    }

    @Test
    public void onlySkinsAreExtracted() throws Exception {
        File base = temporary.newFolder("clockskin");
        // beside.txt sits next to the clockskin folder, outside the base, so its survival shows
        // extraction left the parent alone.
        File beside = temporary.newFile("beside.txt");

        // With watch files off, the result lists only the inner zip's skin: the ghost skin, the
        // ".." skin and face.watch yield nothing.
        assertEquals(List.of("inner"), extract(false, base));
        assertTrue(new File(base, "inner/clock_skin_model.png").isFile());
        assertFalse(new File(base, "ghost").exists());
        assertFalse(new File(base, "face.watch").exists());
        assertTrue(beside.exists());
    }

    @Test
    public void aWatchInsideAZipIsKeptWhenAsked() throws Exception {
        File base = temporary.newFolder("clockskin");
        assertTrue(extract(true, base).contains("face.watch"));
        assertTrue(new File(base, "face.watch").isFile());
    }
}
