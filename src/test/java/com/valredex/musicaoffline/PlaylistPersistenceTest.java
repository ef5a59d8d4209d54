/*
 * Checks the playlist-manager services by the local broadcasts they send, the file they write and
 * the playlist they leave behind. Each test gets a new Device and then subscribes heard to five
 * broadcast actions under the screen's prefix and five under the Audio523988 manager's prefix.
 * Some tests start the managers through the screen's setup. Others start them directly with send,
 * which builds the action from the manager class. Every start is followed by settle, so the order
 * of broadcasts in heard is complete when it is asserted.
 */
package com.valredex.musicaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistPersistenceTest {

    /**
     * Action and broadcast prefix of the screen's manager. OTHER is the same prefix for
     * Audio523988.
     */
    private static final String SCREEN = "com.valredex.musicaoffline.Audio523996.PlaylistManager.";
    private static final String OTHER = "com.valredex.musicaoffline.Audio523988.PlaylistManager.";
    /**
     * Extra keys shared by every manager, whatever its own prefix.
     */
    private static final String EXTRA = "com.valredex.musicaoffline.PlaylistManager.extra.";

    private Device device;
    /**
     * The manager broadcasts, as "ACTION STATUS".
     */
    private List<String> heard;

    @Before
    public void listen() throws Exception {
        // Must come before listening, because Device drops the LocalBroadcastManager instance; a
        // receiver registered earlier would sit on the discarded one.
        device = new Device();
        List<String> actions = new ArrayList<>();
        for (String prefix : new String[]{SCREEN, OTHER}) {
            // Each broadcast is recorded as its last action part plus the STATUS extra, for
            // example "PLAYLIST_NOT_LOADED NOT_FOUND".
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(prefix + "broadcast." + action);
            }
        }
        heard = device.listen(EXTRA + "STATUS", actions.toArray(new String[0]));
    }

    private ActivityController<Audio523996> start() {
        ActivityController<Audio523996> screen = Robolectric.buildActivity(Audio523996.class).setup();
        device.settle();
        return screen;
    }

    private int rows(ActivityController<Audio523996> screen) {
        return ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Keeps everything from the first newline onward and puts a new savedTime header line in
     * front, so only the file's age changes.
     */
    private String playlistFileFor(long savedTime) throws IOException {
        File file = new File(device.app.getFilesDir(), "Audio523996_playlist.json");
        String text = new String(java.nio.file.Files.readAllBytes(file.toPath()));
        return "{\"savedTime\":" + savedTime + "}" + text.substring(text.indexOf('\n'));
    }

    @Test
    public void firstStartExpandsAndSavesThenRestartLoadsTheFile() {
        ActivityController<Audio523996> screen = start();
        // With no file, the manager reports NOT_FOUND, expands the playlist from resources and
        // saves it, in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(new File(device.app.getFilesDir(), "Audio523996_playlist.json").exists());
        assertEquals(3, rows(screen));
        // Fully destroyed before the restart, so the second screen must read the playlist from the
        // saved file.
        screen.pause().stop().destroy();
        device.settle();
        heard.clear();

        screen = start();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_EXPANDED"));
        assertEquals(3, rows(screen));
    }

    @Test
    public void refreshExpandsWithTheSpinnerRunning() {
        ActivityController<Audio523996> screen = start();
        heard.clear();
        MenuItem refresh = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // Checked before settle, while the expand has not run yet: the refresh item shows a
        // spinner as its action view until the expand ends.
        assertNotNull(refresh.getActionView());
        device.settle();
        assertTrue(heard.contains("PLAYLIST_EXPANDED"));
        assertNull(refresh.getActionView());
        assertEquals(3, rows(screen));
    }

    @Test
    public void aStaleOrDamagedFileIsExpandedAgain() throws IOException {
        start().pause().stop().destroy();
        device.settle();
        // A saved time 25 hours back, which is 90,000,000 ms, is reported as STALE and expanded
        // afresh.
        device.writeFile("Audio523996_playlist.json", playlistFileFor(System.currentTimeMillis() - 25 * 3600 * 1000L));
        heard.clear();
        ActivityController<Audio523996> screen = start();
        assertEquals(3, rows(screen));
        // Only the first three broadcasts are compared.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.subList(0, 3));
        screen.pause().stop().destroy();
        device.settle();

        // Text that does not parse is reported as ERROR_LOADING.
        device.writeFile("Audio523996_playlist.json", "{not a playlist");
        heard.clear();
        assertEquals(3, rows(start()));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.subList(0, 3));
    }

    private void send(Class<?> manager, String action, String filename) {
        // Audio523988_PlaylistManager becomes the prefix
        // "com.valredex.musicaoffline.Audio523988.PlaylistManager.", the same as OTHER. The
        // resource arrays are the screen's for every manager.
        String prefix = "com.valredex.musicaoffline." + manager.getSimpleName().replace('_', '.') + ".";
        Intent intent = new Intent(prefix + "action." + action, null, device.app, manager)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio523996_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio523996_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio523996_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio523996_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        device.app.startService(intent);
        device.settle();
    }

    @Test
    public void anotherManagerLoadsExpandsAndSavesForItsPrefix() {
        send(Audio523988_PlaylistManager.class, "LOAD", "other.json");
        // A missing other.json yields NOT_FOUND and nothing else.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

        // An empty playlist keyed "other" gives EXPAND a current playlist to fill.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(device.app);
        empty.key = "other";
        Audio523988_PlaylistManager.setCurrentPlaylist(empty.build());
        send(Audio523988_PlaylistManager.class, "EXPAND", "other.json");
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.subList(1, 3));
        assertEquals(3, Audio523988_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(new File(device.app.getFilesDir(), "other.json").exists());

        send(Audio523988_PlaylistManager.class, "LOAD", "other.json");
        assertEquals("PLAYLIST_LOADED", heard.get(3));

        // Saving with no filename fails with ERROR_SAVING, the fifth broadcast.
        send(Audio523988_PlaylistManager.class, "SAVE", null);
        assertEquals("ERROR ERROR_SAVING", heard.get(4));
    }

    @Test
    public void eachManagerHandsTheServiceTheExpandedPlaylist() {
        AudioService service = device.service(AudioService.class);
        Playlist empty = new Playlist.PlaylistExpander(device.app).build();
        Audio523988_PlaylistManager.setCurrentPlaylist(empty);
        Audio523990_PlaylistManager.setCurrentPlaylist(empty);
        Audio523996_PlaylistManager.setCurrentPlaylist(empty);
        Audio523998_PlaylistManager.setCurrentPlaylist(empty);
        for (Class<?> manager : List.of(Audio523988_PlaylistManager.class, Audio523990_PlaylistManager.class,
                                        Audio523996_PlaylistManager.class, Audio523998_PlaylistManager.class)) {
            // Clearing the service first means a size of 3 can only come from this manager's
            // expand.
            service.setPlaylist(null);
            send(manager, "EXPAND", "");
            assertEquals(manager.getSimpleName(), 3, service.getPlaylist().size());
        }
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedAlone() {
        Audio523996_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(device.app).build());
        // The CANCEL is queued ahead of the EXPAND, so settle delivers it first. The expand then
        // reports only CANCELLED_EXPANDING, with no EXPANDED or SAVED after it, and readStatus
        // returns the same status.
        device.app.startService(new Intent(SCREEN + "action.CANCEL", null, device.app, Audio523996_PlaylistManager.class));
        send(Audio523996_PlaylistManager.class, "EXPAND", "");
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio523996_PlaylistManager.readStatus(device.app));
    }
}
