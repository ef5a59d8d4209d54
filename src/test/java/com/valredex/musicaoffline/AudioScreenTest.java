/*
 * Drives the Audio523996 screen under Robolectric and checks its title, track list, playback
 * controls, timing, repeat and shuffle modes, and sharing. Each test gets a new Device and a
 * freshly set-up activity. The helpers click, tapRow, play and recreate each end with
 * device.settle, so the work an action sets going has finished before the next assertion. That
 * work includes main-thread tasks, started services and their background threads. play advances
 * the main looper's clock, so progress and track ends follow simulated time rather than wall time.
 */
package com.valredex.musicaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private Device device;
    /**
     * Kept so recreate can pause and stop the current activity before building its replacement.
     */
    private ActivityController<Audio523996> controller;
    /**
     * Always the controller's current activity; recreate replaces both together.
     */
    private Audio523996 screen;

    @Before
    public void start() throws Exception {
        // Built before the activity because its constructor clears statics left by earlier tests
        // and registers the services the screen binds to.
        device = new Device();
        controller = Robolectric.buildActivity(Audio523996.class).setup();
        screen = controller.get();
        // Lets the track list the screen requests at start arrive before any test step reads it.
        device.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        device.settle();
    }

    /**
     * The row must already be laid out, because findViewHolderForAdapterPosition gives null for a
     * row that is not.
     */
    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        device.settle();
    }

    /**
     * idleFor moves the main looper's clock forward by the duration and runs the tasks that fall
     * due within it, such as progress updates; settle then handles whatever those tasks started.
     */
    private void play(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        device.settle();
    }

    /**
     * The old activity is only paused and stopped, so what the new screen shows is what it reads
     * back, not what the old instance held.
     */
    private void recreate() {
        controller.pause().stop();
        device.settle();
        controller = Robolectric.buildActivity(Audio523996.class).setup();
        screen = controller.get();
        device.settle();
    }

    /**
     * Invalidating and idling first rebuilds the toolbar menu, so the check mark shows the current
     * mode and not the state from when the menu was last built.
     */
    private boolean checked(int submenu, int item) {
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(submenu).getSubMenu().findItem(item).isChecked();
    }

    @Test
    public void startShowsTitleControlsAndTracks() {
        assertEquals("Música Offline", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && shown(R.id.next) && shown(R.id.prev));
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("River", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A calm, low tone", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() {
        // Row 1 is River. Its total of 0:04 comes from the length Device registered for that
        // bundled file.
        tapRow(1);
        assertEquals("River", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        play(Duration.ofMillis(1500));
        // After 1500 ms of clock the bar must be within 600 of 1000, that is between 400 and 1600
        // ms, which allows for when the updates fall.
        assertEquals(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 600);

        click(R.id.pause);
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused, the current time blinks: its visibility after 500 ms more must differ from
        // what it is now.
        int blink = screen.findViewById(R.id.time_current).getVisibility();
        play(Duration.ofMillis(500));
        assertNotEquals(blink, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        // Resuming ends the blink and leaves the current time visible.
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
        assertEquals("River", text(R.id.track_title));

        click(R.id.next);
        assertEquals("Night", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("River", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 3000 ms shows as 0:03
        // and moves the service's position too.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        device.settle();
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, device.service(AudioService.class).getPosition());

        // Stop resets the time to 0:00 and brings back the play button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        device.settle();
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With repeat all, the end of row 2, reached within 2.1 s of clock, wraps round to the
        // first row, Morning.
        tapRow(2);
        play(Duration.ofMillis(2100));
        assertEquals("Morning", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // With repeat single, Morning is still the title and still playing after 3.1 s.
        play(Duration.ofMillis(3100));
        assertEquals("Morning", text(R.id.track_title));
        assertTrue(shown(R.id.pause));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, the end of row 2 stops playback instead of moving on.
        tapRow(2);
        play(Duration.ofMillis(2100));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndPersist() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The new screen's menu must show shuffle still on, so the mode outlives the activity.
        recreate();
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Each press moves repeat one step: off, then current song, then all songs, then off
        // again.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu item sets the same state that the indicator button sets.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to River", share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2's context menu shares that row's track, Night, while River keeps playing.
        Device.pick(screen, 2, "Share");
        assertEquals("Listening to Night", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
