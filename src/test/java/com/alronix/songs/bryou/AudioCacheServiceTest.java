/*
 * Robolectric tests of the audio cache service, its saver and loader services, and AudioCacheMap,
 * against the local song server. Every local broadcast the cache sends is recorded in events as
 * "ACTION extra", so each test can compare the exact order of status changes and results. start
 * sends an action with one extra and runs Host until idle. select picks a cache file, runs Host,
 * then clears events so only the step under test is recorded.
 */
package com.alronix.songs.bryou;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alronix.songs.bryou.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the services' actions, broadcasts and extras.
     */
    private static final String P = "com.alronix.songs.bryou.";
    private static final String SONG = "http://localhost:8080/song1.mp3";
    private static final String SONG2 = "http://localhost:8080/song2.mp3";

    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        SongServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every broadcast kind is registered, so an unexpected one also shows up in events.
        for (String a : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // A broadcast carrying CATEGORY_DEFAULT would not match a filter that lacks that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each event as "ACTION extra", e.g. "STATUS_CHANGE QUEUED", "SAVED a.cache" or "ERROR message"
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = null;
                // The first of these extras that is present wins, in this order; with none present
                // the event ends in "null".
                for (String key : new String[]{"STATUS", "FILENAME", "FROM_URI", "FILE"}) {
                    if (extra == null) extra = intent.getStringExtra(P + "extra." + key);
                }
                // Only the action's last dot-separated segment is kept, for example STATUS_CHANGE.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + extra);
            }
        }, filter);
        // The service comes from Host, so intents started later reach this same instance.
        service = Host.service(AudioCacheService.class);
    }

    private void start(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        // Only String and Boolean values are attached; a value of any other type sends the action
        // with no extra.
        if (value instanceof String) intent.putExtra(P + "extra." + extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(P + "extra." + extra, (Boolean) value);
        app.startService(intent);
        Host.run();
    }

    private void select(String filename) throws Exception {
        service.selectFile(filename, false);
        Host.run();
        // Reports from the selection itself are dropped.
        events.clear();
    }

    @Test
    public void downloadCachesTheSongThenSavesTheCache() throws Exception {
        select("dl.cache");
        // This autoplay intent is expected as the first broadcast the app sends once the download
        // completes.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", SONG).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        Host.run();

        // The order is queued, downloading and downloaded statuses, then the DOWNLOADED result,
        // then the save of dl.cache.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
                "DOWNLOADED " + SONG, "SAVED dl.cache"), events);
        assertTrue(service.isCached(SONG));
        // The last download ended: the counter is back to 0 and the notification is gone
        assertTrue(shadowOf(service).isForegroundStopped());
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/www/song1.mp3").toPath()),
                Files.readAllBytes(new File(service.getFilePath(SONG)).toPath()));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Reading the saved file back shows that the save recorded the song.
        assertTrue(AudioCacheMap.read(app, "dl.cache", new AtomicBoolean()).isCached(SONG));

        events.clear();
        // A song that is already cached still returns true, but only reports READY and
        // ALREADY_IN_CACHE.
        assertTrue(service.downloadFile(SONG));
        Host.run();
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + SONG), events);
        // That request was not counted: the next download's end is the last one again
        service.downloadFile(SONG2);
        Host.run();
        // A SAVED report as the last event shows that SONG2's end again counted as the last
        // download.
        assertEquals("SAVED dl.cache", events.get(events.size() - 1));
    }

    @Test
    public void downloadFailsForUnreachableMissingOrHtmlReplies() throws Exception {
        // Three failures: nothing listens on port 1, the server lacks none.mp3, and page.html is
        // HTML.
        for (String uri : new String[]{"http://localhost:1/x.mp3", "http://localhost:8080/none.mp3", "http://localhost:8080/page.html"}) {
            events.clear();
            service.downloadFile(uri);
            Host.run();
            // Each case ends in ERROR status, with an ERROR broadcast last and neither a cache
            // entry nor a leftover file.
            assertEquals(uri, CacheStatus.ERROR, service.getItem(uri).status);
            assertTrue(events.get(events.size() - 1), events.get(events.size() - 1).startsWith("ERROR "));
            assertFalse(uri, service.isCached(uri) || new File(service.getFilePath(uri)).exists());
        }
        // The HTML page is refused for its type
        assertTrue(events.contains("ERROR Unacceptable content type: text/html"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // The file is placed where the map would name it and registered by hand, with no download.
        File file = new File(service.cacheMap.buildFilename(SONG));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[1]);
        service.cacheMap.setFilePath(SONG, file.getPath());
        service.setMerged(SONG, true);
        start("DELETE", "FROM_URI", SONG);

        // DELETE removes both the file and the entry, then reports READY and DELETED.
        assertFalse(file.exists() || service.isCached(SONG));
        assertEquals(List.of("STATUS_CHANGE READY", "DELETED " + SONG), events);

        // A delete that ends after the service is destroyed is still recorded and reported
        Files.write(file.toPath(), new byte[1]);
        // The map is held aside so it can still be checked after onDestroy.
        AudioCacheMap map = service.cacheMap;
        service.setMerged(SONG, true);
        service.deleteCachedFile(SONG);
        service.onDestroy();
        // The delete only completes here, after onDestroy.
        Host.run();
        assertFalse(file.exists() || map.isCached(SONG));
        assertEquals("DELETED " + SONG, events.get(events.size() - 1));
    }

    @Test
    public void saveAndLoadBringTheItemsBack() throws Exception {
        // events is not cleared, so selecting the missing a.cache produces the first expected
        // entry.
        service.selectFile("a.cache", false);
        Host.run();
        service.setItemState(SONG, CacheStatus.ERROR);
        start("SAVE_CACHE", "FILENAME", "a.cache");
        // Nothing changed since the last save, so no SAVED follows.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        service.setItemState(SONG, CacheStatus.CANCELLED);
        // The CANCELLED change makes the conditional save write again.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // A missing file gives ERROR; an unchanged cache is not saved again
        assertEquals(List.of("ERROR ", "STATUS_CHANGE ERROR", "SAVED a.cache", "STATUS_CHANGE CANCELLED", "SAVED a.cache"), events);

        // As in a new process: nothing registered, the saved state comes back from the file
        service.setItemState(SONG, CacheStatus.READY);
        // Dropping the registered map for a.cache forces LOAD_CACHE to read it from disk.
        AudioCacheService.putCacheMap("a.cache", null);
        start("LOAD_CACHE", "FILENAME", "a.cache");
        assertEquals("LOADED a.cache", events.get(events.size() - 1));
        // The loaded CANCELLED replaces the READY that was set just before.
        assertEquals(CacheStatus.CANCELLED, service.getItem(SONG).status);

        // A change made after the saver wrote the file, before its SAVED report, is saved next time
        service.saveCache("a.cache");
        // The saver's started intent is run by hand, so it writes the file before the change below
        // is made.
        Host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        service.setItemState(SONG, CacheStatus.DOWNLOADING);
        // Running now delivers the saver's SAVED report, after the change.
        Host.run();
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // The conditional save still saw the change and wrote DOWNLOADING.
        assertEquals(CacheStatus.DOWNLOADING, AudioCacheMap.read(app, "a.cache", new AtomicBoolean()).getItem(SONG).status);
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsRecordedInItsFile() throws Exception {
        select("one.cache");
        service.downloadFile(SONG);
        // The file is switched while the download is still pending, so the download ends after
        // two.cache is selected.
        service.selectFile("two.cache", false);
        Host.run();

        assertTrue(events.contains("DOWNLOADED " + SONG));
        // The new file's map lacks the song, but one.cache on disk records it.
        assertFalse(service.hasItem(SONG));
        assertTrue(AudioCacheMap.read(app, "one.cache", new AtomicBoolean()).isCached(SONG));
    }

    @Test
    public void mergeAndDeleteLoadAddsTheFileItemsAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState(SONG2, CacheStatus.READY);
        // other.cache is written first so the loader has a file to merge.
        AudioCacheMap.write(app, "other.cache", other, new AtomicBoolean());
        select("main.cache");
        service.setItemState(SONG, CacheStatus.READY);
        // MERGE_AND_DELETE makes the loader add other.cache's items to the current map and then
        // remove the file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        Host.run();

        assertTrue(events.contains("LOADED other.cache"));
        assertTrue(service.hasItem(SONG) && service.hasItem(SONG2));
        assertFalse(app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void mergeFromAddsMissingItemsAndDeletesTheOtherCopyOfACachedSong() throws Exception {
        File mine = new File(app.getFilesDir(), "mine.mp3");
        File theirs = new File(app.getFilesDir(), "theirs.mp3");
        Files.write(mine.toPath(), new byte[1]);
        Files.write(theirs.toPath(), new byte[1]);
        List<String> deleted = new ArrayList<>();
        // The lambda records each deletion's URI, file and result as the map reports them.
        AudioCacheMap map = new AudioCacheMap((uri, file, result) -> deleted.add(uri + " " + file + " " + result));
        AudioCacheMap other = new AudioCacheMap(null);
        // Both maps hold SONG, each with its own file and each marked merged; only the other map
        // has SONG2.
        map.setFilePath(SONG, mine.getPath());
        map.setMerged(SONG, true);
        other.setFilePath(SONG, theirs.getPath());
        other.setMerged(SONG, true);
        other.setState(SONG2, CacheStatus.DOWNLOADED);
        // The map keeps its own file for SONG, deletes and reports the other copy, and adds SONG2
        // with its DOWNLOADED status.
        map.mergeFrom(other);
        // Lets pending work, such as the deletion report, finish before checking.
        Host.run();

        assertEquals(mine.getPath(), map.getFilePath(SONG));
        assertEquals(CacheStatus.DOWNLOADED, map.getItem(SONG2).status);
        assertTrue(mine.exists() && !theirs.exists());
        assertEquals(List.of(SONG + " " + theirs + " true"), deleted);
    }
}
