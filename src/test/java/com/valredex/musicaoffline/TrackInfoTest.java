/*
 * Robolectric tests for the Track info dialog and for TrackResolver's reading of a SHOUTcast-style
 * status page. Each test gets a fresh Device and a StreamServer on a free loopback port, stopped
 * after the test. openWithStream saves a two-row playlist (a bundled track, then the stream) and
 * opens the screen. trackInfo picks the menu entry, device.settle lets the load finish, and shown
 * reads the fields of the latest dialog. The parsing test calls TrackResolver.parse directly, with
 * no screen.
 */
package com.valredex.musicaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;

import shoutcast.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Device device;
    private StreamServer radio;
    private Audio523996 screen;

    @Before
    public void start() throws Exception {
        device = new Device();
        // Port 0 lets the system pick a free port, which radio.port() then reports.
        radio = new StreamServer(0, "Valredex - Evening Tone");
    }

    @After
    public void stopRadio() {
        // The stream test replaces radio with a new server, so this stops whichever one is
        // current.
        radio.stop();
    }

    /**
     * Opens the screen on a saved playlist of the bundled tracks and the stand-in's stream.
     */
    private void openWithStream(int port) throws Exception {
        String stream = "http://127.0.0.1:" + port + "/stream";
        device.savePlaylist(Device.item("ASSET", "morning.wav", "Morning", "A bright tone to start the day"),
                            Device.item("STREAM", stream, "Radio", "Live tones"));
        screen = Robolectric.buildActivity(Audio523996.class).setup().get();
        device.settle();
    }

    /**
     * Long-presses a row and picks Track info from its context menu.
     */
    private void trackInfo(int row) {
        // Robolectric prepares a managed dialog only when it creates it; a device prepares it at
        // each showDialog, as the screen expects.
        screen.removeDialog(Audio523996.SHOW_TRACK_INFO);
        Device.pick(screen, row, "Track info");
    }

    private String shown(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // Null means the field is hidden, which differs from a visible field with empty text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        openWithStream(radio.port());
        trackInfo(0);
        device.settle();
        assertEquals("Morning", shown(R.id.title_text));
        assertEquals("Valredex", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2024", shown(R.id.year_text));
        assertEquals("A bright tone to start the day", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void streamShowsTheServersStateOrOnlyItsTitle() throws Exception {
        openWithStream(radio.port());
        // Reading one byte keeps a connection to /stream open while the info loads. The status
        // page therefore counts one listener from one address, giving 1 (1 unique) and peak 1,
        // next to the server's fixed 32 and 64 kbps.
        try (InputStream listener = new URL("http://127.0.0.1:" + radio.port() + "/stream").openStream()) {
            listener.read();
            trackInfo(1);
            device.settle();
        }
        // The row title and the server's song are joined by a blank line.
        assertEquals("Radio\n\nValredex - Evening Tone", shown(R.id.title_text));
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                     shown(R.id.shoutcast_text));
        assertEquals("Live tones", shown(R.id.description_text));

        // The port is kept so that a new server can later take the same address.
        int port = radio.port();
        radio.stop();
        // With nothing listening, only the row title is shown and the status field is hidden.
        trackInfo(1);
        device.settle();
        assertEquals("Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));

        radio = new StreamServer(port, "Back again");
        trackInfo(1);
        device.settle();
        // No status request reached the new server on the same port, and the title stays bare.
        assertEquals(0, radio.statusRequests());
        assertEquals("Radio", shown(R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        // The socket accepts connections but never answers, so the load keeps waiting until the
        // progress dialog is cancelled.
        ServerSocket silent = new ServerSocket(0);
        openWithStream(silent.getLocalPort());
        trackInfo(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        silent.close();
        device.settle();
        // The same dialog is still the latest, so no info dialog appeared after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void readsTheStatusPageAndRefusesOtherPages() {
        // Fields are read in the order current listeners, online, peak, max, unique, bitrate, and
        // everything after the sixth comma is the song, commas included, as "Artist - Song, live"
        // shows.
        LoadedTrack track = TrackResolver.parse("<html><body>3,1,5,32,2,128,Artist - Song, live</body></html>");
        assertEquals(3, track.currentListeners);
        assertEquals(1, track.online);
        assertEquals(5, track.peakListeners);
        assertEquals(32, track.maxListeners);
        assertEquals(2, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Artist - Song, live", track.getDescription());
        // A page without seven fields, or with a non-number where a count belongs (as "one" in the
        // second case), gives the shared empty track.
        assertSame(LoadedTrack.empty(), TrackResolver.parse("<html><body>Not found</body></html>"));
        assertSame(LoadedTrack.empty(), TrackResolver.parse("1,one,2,3,4,5,song"));
    }
}
