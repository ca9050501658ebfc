/*
 * Robolectric tests of AudioCacheMap's rules. mergeFrom lets the other map's items win and copies
 * them, and the status and deletion listeners fire only on real changes. A save and load round
 * trip keeps every field, a missing file raises FileNotFoundException, and a file of another
 * format raises a different IOException.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheMap's rules: merging, the listeners, and its file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * The application context gives the files directory for the cache folder and the place where
     * save and load find cache files by name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mergeTakesTheOtherMapsItemsOverItsOwnAndCopiesThem() {
        // A null listener means no deletion callbacks are heard in this test.
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setComplete("a", true);
        map.setStatus("b", CacheItem.CacheState.READY);
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setStatus("a", CacheItem.CacheState.NONE);
        other.setStatus("c", CacheItem.CacheState.QUEUED);

        map.mergeFrom(other);
        // The other map is changed after the merge. Since "c" still reads QUEUED below, mergeFrom
        // must copy items rather than share them.
        other.setStatus("c", CacheItem.CacheState.ERROR);

        assertEquals(CacheItem.CacheState.NONE, map.getStatus("a"));
        // "a" loses its kept flag along with its DOWNLOADED state, so the other map's item
        // replaces the whole of this map's item, not just its state.
        assertFalse(map.isDownloaded("a"));
        // "b" exists only in this map and survives the merge untouched.
        assertEquals(CacheItem.CacheState.READY, map.getStatus("b"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("c"));
    }

    @Test
    public void listenersHearStateChangesAndReplacedFiles() throws IOException {
        File directory = new File(context.getFilesDir(), "audio_cache");
        directory.mkdirs();
        // setDirectory is static, so every map in this run resolves setPath names against this
        // folder.
        AudioCacheMap.setDirectory(directory);
        File old = new File(directory, "old.mp3");
        // A one-byte file that exists, so the replacement below can be seen deleting it.
        Files.write(old.toPath(), new byte[1]);
        List<String> heard = new ArrayList<>();
        // The deletion listener records the URI, the full path and whether the file was really
        // deleted.
        AudioCacheMap map = new AudioCacheMap(4, (uri, path, deleted) -> heard.add(uri + " deleted " + path + " " + deleted));
        map.statusListener = (uri, status) -> heard.add(uri + " " + status);

        map.setStatus("a", CacheItem.CacheState.QUEUED);
        // Setting the same state twice is heard only once, as the expected list shows.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setProgressStatus("a", 10, CacheItem.CacheState.DOWNLOADING);
        map.setPath("a", "old.mp3");
        // Setting the same path again deletes nothing. Only the change to new.mp3 deletes old.mp3
        // and reports true.
        map.setPath("a", "old.mp3");
        map.setPath("a", "new.mp3");

        // setProgressStatus reports its state change like setStatus, while setPath reports no
        // status at all.
        assertEquals(List.of("a QUEUED", "a DOWNLOADING", "a deleted " + old.getPath() + " true"), heard);
        assertFalse(old.exists());
        assertEquals(new File(directory, "new.mp3").getPath(), map.getFilePath("a"));
    }

    @Test
    public void theFileKeepsEveryItemAndRefusesOtherFiles() throws IOException {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setStatus("a", CacheItem.CacheState.DOWNLOADED);
        map.setComplete("a", true);
        map.setPath("a", "x_a_b.mp3");
        map.setProgress("a", 8383);
        map.setPosition("a", 5000);
        map.setStatus("b", CacheItem.CacheState.PAUSED);
        map.save(context, "round.dat");

        AudioCacheMap loaded = new AudioCacheMap(4, null);
        // A fresh CancelToken, so the load runs to the end.
        loaded.load(context, "round.dat", new CancelToken());

        CacheItem a = loaded.getItem("a");
        // The five fields are compared as one list, so a failure shows all of them at once.
        assertEquals(List.of(CacheItem.CacheState.DOWNLOADED, true, "x_a_b.mp3", 8383, 5000),
                List.of(a.state, a.keep, a.fileName, a.progress, a.position));
        assertEquals(CacheItem.CacheState.PAUSED, loaded.getStatus("b"));
        // "b" never had setPath, and its file name stays null through save and load.
        assertNull(loaded.getItem("b").fileName);
        try {
            loaded.load(context, "missing.dat", new CancelToken());
            fail();
        } catch (FileNotFoundException expected) {
        }
        // A file in the files directory whose content is not an AudioCacheMap file.
        Files.write(context.getFileStreamPath("other.dat").toPath(), "a\tb\n".getBytes());
        try {
            loaded.load(context, "other.dat", new CancelToken());
            fail();
        } catch (IOException expected) {
            // A format error must not be reported as a missing file, since callers can tell the
            // two apart by type.
            assertFalse(expected instanceof FileNotFoundException);
        }
    }
}
