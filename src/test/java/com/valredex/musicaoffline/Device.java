package com.valredex.musicaoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The part of the Android host that Robolectric leaves to the app's runs: it creates and starts
 * the services that the app starts and binds, as the system would, stops those that stop
 * themselves, has its external storage mounted, and tells the media host what a device reads from the bundled tracks themselves
 * (their length and their tags).
 */
final class Device {

    static final String MEDIA = "bundled:";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Device() throws Exception {
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        describeBundledTracks();
        bindable(AudioService.class, "com.valredex.musicaoffline.audio.action.START", "com.valredex.musicaoffline.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.valredex.musicaoffline.AudioCache.action.START");
    }

    /**
     * Robolectric keeps the app's classes between tests; a device would start each run in a new
     * process, without the statics of the last one.
     */
    private static void freshProcess() throws ReflectiveOperationException {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        Audio523996_PlaylistManager.setCurrentPlaylist(null);
        Audio523988_PlaylistManager.setCurrentPlaylist(null);
        Audio523990_PlaylistManager.setCurrentPlaylist(null);
        Audio523998_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Runs what the app set going until nothing has moved for a while: the main thread's due
     * work, the services it started, and their background threads.
     */
    void settle() {
        settle(() -> false);
    }

    /**
     * Like settle, but returns as soon as the condition holds.
     */
    void settle(BooleanSupplier done) {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() - quietSince < 200 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                deliver(intent);
                busy = true;
            }
            busy |= stopStopped();
            if (busy || working()) quietSince = System.currentTimeMillis();
            if (!busy) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Records the app's local broadcasts of the given actions, each as the last part of its action
     * and the value of the given extra when it has one.
     */
    List<String> listen(String extra, String... actions) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String value = intent.getStringExtra(extra);
                heard.add(action.substring(action.lastIndexOf('.') + 1) + (value != null ? " " + value : ""));
            }
        }, filter);
        return heard;
    }

    /**
     * Saves the screen's playlist file as the app would, just now, with the given items (JSON
     * objects of kind, uri, title and description).
     */
    void savePlaylist(String... items) throws IOException {
        writeFile("Audio523996_playlist.json", "{\"savedTime\":" + System.currentTimeMillis()
                  + "}\n{\"id\":\"Audio523996/playlist_964238_503402_523996\",\"items\":[" + String.join(",", items) + "]}");
    }

    static String item(String kind, String uri, String title, String description) {
        return "{\"kind\":\"" + kind + "\",\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"" + description + "\"}";
    }

    void writeFile(String name, String text) throws IOException {
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), name))) {
            out.write(text);
        }
    }

    /**
     * A long press on a row of the screen's list: the context menu that the row builds.
     */
    static Menu longPress(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Picks the item with the given title from a row's context menu; false when it has none.
     */
    static boolean pick(Activity screen, int row, String title) {
        Menu menu = longPress(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return screen.onContextItemSelected(menu.getItem(i));
        }
        return false;
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            lastStartIds.put(type, ++startId);
            running.get(type).withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A started IntentService that has not stopped itself, or an AsyncTask, is still at work.
     */
    private boolean working() {
        for (Class<?> type : lastStartIds.keySet()) {
            if (IntentService.class.isAssignableFrom(type)) return true;
        }
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    private boolean stopStopped() {
        boolean stopped = false;
        for (Map.Entry<Class<?>, Integer> started : new HashMap<>(lastStartIds).entrySet()) {
            ServiceController<? extends Service> controller = running.get(started.getKey());
            ShadowService shadow = shadowOf(controller.get());
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == started.getValue()) {
                controller.destroy();
                running.remove(started.getKey());
                lastStartIds.remove(started.getKey());
                stopped = true;
            }
        }
        return stopped;
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    private void describeBundledTracks() throws IOException {
        final Map<Long, String> byOffset = new HashMap<>();
        for (String name : app.getAssets().list("")) {
            if (!name.endsWith(".wav")) continue;
            try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                byOffset.put(fd.getStartOffset(), name);
            }
            describe(MEDIA + name, readAll(app.getAssets().open(name)));
        }
        DataSource.setFileDescriptorTransform((fd, offset) -> byOffset.containsKey(offset) ? MEDIA + byOffset.get(offset) : fd + ":" + offset);
    }

    /**
     * Tells the media host the length and the RIFF INFO tags of a WAV file.
     */
    static void describe(String source, byte[] wav) {
        ByteBuffer riff = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 1;
        long dataSize = 0;
        for (int at = 12; at + 8 <= wav.length; ) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = riff.getInt(at + 4);
            if (id.equals("fmt ")) byteRate = riff.getInt(at + 16);
            if (id.equals("data")) dataSize = size;
            if (id.equals("LIST")) {
                for (int tag = at + 12; tag + 8 <= at + 8 + size; tag += 8 + ((riff.getInt(tag + 4) + 1) & ~1)) {
                    Integer key = TAGS.get(new String(wav, tag, 4, StandardCharsets.US_ASCII));
                    String value = new String(wav, tag + 8, riff.getInt(tag + 4), StandardCharsets.UTF_8).replace("\0", "");
                    if (key != null) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), key, value);
                }
            }
            at += 8 + ((size + 1) & ~1);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000 / byteRate), 0));
    }

    private static final Map<String, Integer> TAGS = Map.of(
            "INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }
}
