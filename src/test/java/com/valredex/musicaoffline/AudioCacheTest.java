/*
 * Drives AudioCacheService under Robolectric against a local HTTP server started for each test,
 * recording the cache's broadcasts as short strings. The server counts every request. It answers
 * paths ending in .wav or .html with the bytes of the bundled river.wav in 1 KB chunks, pausing
 * 100 ms between chunks for paths starting with /slow, and answers 404 to anything else. Tests
 * start the service with intents through send, or call its methods directly, then check the
 * broadcasts, the files on disk and the service's cache map. The last tests exercise
 * AudioCacheMap's saving, loading and merging on their own.
 */
package com.valredex.musicaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the extras the service reads, including the FROM_URI extra that its broadcasts
     * also carry.
     */
    private static final String EXTRA = "com.valredex.musicaoffline.extra.";

    private Device device;
    private HttpServer files;
    /**
     * Counts every request the server receives, 404s included, so a test can show that a second
     * download was never fetched.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private byte[] song;
    /**
     * The cache broadcasts, as "ACTION" or "ACTION FROM_URI".
     */
    private List<String> heard;

    @Before
    public void start() throws Exception {
        device = new Device();
        song = Device.readAll(device.app.getAssets().open("river.wav"));
        // Port 0 on the loopback address lets the system choose a free port; url reads the chosen
        // port back.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets a slow response keep streaming while other requests are handled.
        files.setExecutor(Executors.newCachedThreadPool());
        files.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (!path.endsWith(".wav") && !path.endsWith(".html")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // .html paths get the same audio bytes but are labelled text/html;
            // aMissingFileOrAPageIsAnError expects the cache to reject that answer.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < song.length; at += 1024) {
                    out.write(song, at, Math.min(1024, song.length - at));
                    out.flush();
                    // Pausing 100 ms per 1 KB chunk keeps a /slow download running long enough for
                    // it to be cancelled.
                    if (path.startsWith("/slow")) Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        files.start();
        listen();
    }

    @After
    public void stopFiles() {
        files.stop(0);
    }

    /**
     * Registers the recorder on the current device, so it must be called again whenever a test
     * switches to another Device.
     */
    private void listen() {
        List<String> actions = new ArrayList<>();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "SAVED", "LOADED"}) {
            actions.add("com.valredex.musicaoffline.AudioCache.broadcast." + action);
        }
        actions.add("com.valredex.musicaoffline.FileDownloader.broadcast.DOWNLOADING");
        actions.add("com.valredex.musicaoffline.FileDownloader.broadcast.CANCELLED");
        // Each broadcast is recorded together with its FROM_URI extra, in the form described on
        // heard.
        heard = device.listen(EXTRA + "FROM_URI", actions.toArray(new String[0]));
    }

    private String url(String name) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/" + name;
    }

    private void send(String action, String uri) {
        // Every command names the same cache file, audio_cache.dat, which the tests also pass to
        // setCurrentFile, so intents and direct calls work on one map.
        device.app.startService(new Intent("com.valredex.musicaoffline.AudioCache.action." + action, null, device.app, AudioCacheService.class)
                                        .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        // send returns only after device.settle(), so callers check results after the command has
        // been handled.
        device.settle();
    }

    @Test
    public void downloadsKeepsAndDeletesATrack() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        String uri = url("song.wav");
        send("DOWNLOAD", uri);
        assertTrue(heard.contains("DOWNLOADED " + uri));
        File file = new File(cache.getFilePath(uri));
        // The downloaded file lies directly in the cache map's directory, under the name that
        // getFilePath reports.
        assertEquals(new File(new File(cache.cacheMap.getDirectory()), file.getName()), file);
        assertTrue(cache.isDownloaded(uri));
        assertTrue(Arrays.equals(song, Device.readAll(new java.io.FileInputStream(file))));

        send("DOWNLOAD", uri);
        assertTrue(heard.contains("ALREADY_IN_CACHE " + uri));
        // The count stays at 1, so the second request was answered from the cache, and the service
        // has left the foreground afterwards.
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("SAVE_CACHE", null);
        assertTrue(heard.contains("SAVED"));
        // A fresh Device with a new service instance reads audio_cache.dat again, which shows the
        // SAVE_CACHE write kept both the downloaded flag and the path.
        Device next = new Device();
        AudioCacheService reloaded = next.service(AudioCacheService.class);
        reloaded.setCurrentFile("audio_cache.dat");
        next.settle();
        assertTrue(reloaded.isDownloaded(uri));
        assertEquals(file.getPath(), reloaded.getFilePath(uri));

        device = next;
        // The recorder is re-registered on the new device before the delete, so heard then holds
        // only the DELETED broadcast.
        listen();
        send("DELETE", uri);
        assertEquals(List.of("DELETED " + uri), heard);
        assertFalse(file.exists());
        assertFalse(reloaded.isDownloaded(uri));
    }

    @Test
    public void aDeleteEndingAfterTheServiceStopsStillUpdatesTheMap() throws IOException {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        AudioCacheMap map = cache.cacheMap;
        File file = new File(device.app.getFilesDir(), "kept.wav");
        assertTrue(file.createNewFile());
        map.setPath("kept", file.getPath());
        map.setDownloaded("kept", true);
        assertTrue(cache.deleteFile("kept"));
        // onDestroy runs right after deleteFile returns true, so the deletion must still finish,
        // broadcast and clear the map once the service is gone.
        cache.onDestroy();
        device.settle();
        assertTrue(heard.contains("DELETED kept"));
        assertFalse(file.exists());
        assertFalse(map.isDownloaded("kept"));
    }

    @Test
    public void aCancelStopsASlowDownload() {
        AudioCacheService cache = device.service(AudioCacheService.class);
        String uri = url("slow.wav");
        cache.downloadFile(uri);
        // Waits until the download has started, so the cancel stops a transfer that is already
        // under way.
        device.settle(() -> heard.contains("DOWNLOADING " + uri));
        cache.cancelDownload(uri);
        device.settle();
        assertTrue(heard.contains("CANCELLED " + uri));
        assertFalse(heard.contains("DOWNLOADED " + uri));
        // A cancelled download ends with status CANCELLED and leaves no file at its cache path.
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aMissingFileOrAPageIsAnError() {
        // A 404 and a 200 answer labelled text/html must each end with one bare ERROR broadcast,
        // an ERROR status and no file.
        for (String name : new String[]{"missing.mp3", "page.html"}) {
            // Cleared each round so each name is judged by its own broadcasts only.
            heard.clear();
            send("DOWNLOAD", url(name));
            assertEquals(List.of("ERROR"), heard);
            assertEquals(CacheItem.Status.ERROR, device.service(AudioCacheService.class).getItem(url(name)).status);
            assertFalse(new File(device.service(AudioCacheService.class).getFilePath(url(name))).exists());
        }
    }

    @Test
    public void theScreenBindsTheCacheAndSyncsMissingFiles() throws Exception {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        String uri = url("song.wav");
        send("DOWNLOAD", uri);
        // A saved playlist holding the downloaded track gives the screen a file to check when it
        // binds the cache.
        device.savePlaylist(Device.item("FILE", uri, "Song", ""));
        ActivityController<Audio523996> screen = Robolectric.buildActivity(Audio523996.class).setup();
        device.settle();
        assertTrue(cache.isDownloaded(uri));
        // The file is removed without going through the cache. Stopping and restarting the screen
        // must then notice this and mark the track as not downloaded.
        assertTrue(new File(cache.getFilePath(uri)).delete());
        screen.pause().stop();
        device.settle();
        screen.restart().start().resume();
        device.settle();
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void mapsSaveLoadAndMerge() throws IOException {
        // Builds a map in memory, writes it to the app's files and reads it back, so the path,
        // flag, status and progress are checked after a round trip.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/music/a.mp3");
        map.setDownloaded("a", true);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.setProgress("a", 1200);
        map.writeTo(device.app, "maps.dat");
        AudioCacheMap loaded = AudioCacheMap.readFrom(device.app, "maps.dat");
        assertEquals("/music/a.mp3", loaded.getFilePath("a"));
        assertTrue(loaded.isDownloaded("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus("a"));
        assertEquals(1200, loaded.getItem("a").progress);

        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setStatus("a", CacheItem.Status.PLAYING);
        newer.setStatus("b", CacheItem.Status.QUEUED);
        // Merging takes the newer map's statuses, both for a key already present and for a new
        // one; a key in neither map is not cached and reports status NONE.
        loaded.mergeFrom(newer);
        assertEquals(CacheItem.Status.PLAYING, loaded.getStatus("a"));
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("b"));
        assertFalse(loaded.isCached("c"));
        assertEquals(CacheItem.Status.NONE, loaded.getStatus("c"));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingMapFileIsNotFound() throws IOException {
        AudioCacheMap.readFrom(device.app, "none.dat");
    }

    @Test(expected = IOException.class)
    public void aDamagedMapFileIsAnError() throws IOException {
        // The status name is not one of CacheItem.Status, so reading the file must fail with an
        // IOException.
        device.writeFile("bad.dat", "{\"a\":{\"status\":\"LOST\"}}");
        AudioCacheMap.readFrom(device.app, "bad.dat");
    }
}
