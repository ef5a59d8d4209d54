package com.valredex.musicaoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, the order it is played in (sequential or shuffled) and
 * how it repeats. {@link PlaylistExpander} builds one from the resource arrays and
 * {@link PlaylistStore} keeps one in a file.
 */
public class Playlist {

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Origin { AUTOMATIC }

    /**
     * What moves the playlist on: the user, or the end of the current track.
     */
    public enum Trigger { MANUAL, COMPLETION }

    private static Random random = new Random();

    public String id;
    public String title;
    public String imageUri;
    public String description;
    public String creator;
    public String ownerName;
    /**
     * The assets folder that asset tracks are in; null or "" for the top of the assets.
     */
    public String folder;
    public Origin origin = Origin.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    private List<Integer> shuffleOrder;

    /**
     * Starts a new random sequence for the shuffles that follow.
     */
    public static void prepareShuffle() {
        random = new Random();
    }

    /**
     * Whether the resource arrays name any track to expand.
     */
    public static boolean hasTracks(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        return resources.getStringArray(typesResId).length > 0 && resources.getStringArray(filesResId).length > 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isPlayable(int index) {
        String uri = getUri(index);
        return uri != null && uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /**
     * The same playlist, perhaps in another version: the ids are equal.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean isEquivalentTo(Playlist other) {
        if (other == null || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * The same playlist with the same tracks.
     */
    public boolean matches(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && isEquivalentTo((Playlist) other);
    }

    /**
     * Draws a new random order for the shuffle mode.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder, random);
    }

    /**
     * Moves to the track that follows the current one in the play order and returns its index, or
     * -1 when a track ends at the end of the list and the whole list does not repeat. A track that
     * repeats on its own follows itself when it ends; the user always moves on, round the end.
     */
    public int advance(Trigger trigger) {
        if (items.isEmpty()) return -1;
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (trigger == Trigger.COMPLETION && repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in the play order, round the start, and returns
     * its index.
     */
    public int previous() {
        if (items.isEmpty()) return -1;
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        if (playMode == PlayMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * Builds a playlist: its own fields, the tracks it starts with, and those that the resource
     * arrays name. It can be cancelled from another thread while it expands.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, EXPANDING, DONE, CANCELLED }

        public String key;
        public Origin origin = Origin.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String title;
        public String imageUri;
        public String description;
        public String creator;
        private final String id;
        private final List<AudioItem> items;
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
            this(null, new ArrayList<AudioItem>());
        }

        public PlaylistExpander(String id, List<AudioItem> items) {
            this.id = id;
            this.items = new ArrayList<>(items);
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                          resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds a track for each file; a title, description or type that the shorter arrays lack
         * is empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) state = State.EXPANDING;
            for (int i = 0; i < files.length && state == State.EXPANDING; i++) {
                items.add(new AudioItem(AudioItem.Kind.of(at(types, i)), files[i], at(titles, i), at(descriptions, i)));
            }
            if (state == State.EXPANDING) state = State.DONE;
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = key != null ? key : id;
            playlist.origin = origin;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            playlist.title = title;
            playlist.imageUri = imageUri;
            playlist.description = description;
            playlist.creator = creator;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Keeps a playlist in a file of the app's files directory: a header line with the time it
     * was saved, then the playlist as JSON. Reading or writing can be cancelled from another
     * thread through fileState.
     */
    public static class PlaylistStore {

        public enum FileState { IDLE, READING, WRITING, FAILED, CANCELLED }

        public volatile FileState fileState = FileState.IDLE;
        public long savedTimeMillis;
        private final Playlist playlist;
        private String filename;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return fileState == FileState.READING;
        }

        public boolean isWriting() {
            return fileState == FileState.WRITING;
        }

        public boolean isCancelled() {
            return fileState == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return fileState == FileState.FAILED;
        }

        /**
         * Reads the save time alone. A missing file throws FileNotFoundException.
         */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            fileState = FileState.READING;
            try (BufferedReader reader = open(context)) {
                savedTimeMillis = new JSONObject(reader.readLine()).getLong("savedTime");
            } catch (JSONException | RuntimeException e) {
                fileState = FileState.FAILED;
                throw new IOException("Damaged playlist header in " + filename, e);
            }
            finish();
        }

        /**
         * Reads the playlist of the file whose header was read.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            fileState = FileState.READING;
            try (BufferedReader reader = open(context)) {
                reader.readLine();
                StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                Playlist loaded = fromJson(new JSONObject(text.toString()));
                finish();
                return loaded;
            } catch (JSONException | RuntimeException e) {
                fileState = FileState.FAILED;
                throw new IOException("Damaged playlist in " + filename, e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            fileState = FileState.WRITING;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE),
                                                        StandardCharsets.UTF_8)) {
                writer.write(new JSONObject().put("savedTime", System.currentTimeMillis()) + "\n");
                writer.write(toJson(playlist).toString(2));
            } catch (JSONException e) {
                fileState = FileState.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        private BufferedReader open(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        }

        private void finish() {
            if (fileState == FileState.READING || fileState == FileState.WRITING) fileState = FileState.IDLE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("kind", item.kind.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("imageUri", playlist.imageUri).put("description", playlist.description)
                    .put("creator", playlist.creator).put("folder", playlist.folder)
                    .put("currentIndex", playlist.currentIndex).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.imageUri = json.optString("imageUri", null);
            playlist.description = json.optString("description", null);
            playlist.creator = json.optString("creator", null);
            playlist.folder = json.optString("folder", null);
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Kind.valueOf(o.getString("kind")), o.getString("uri"),
                                               o.optString("title"), o.optString("description"));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                playlist.items.add(item);
            }
            playlist.currentIndex = json.optInt("currentIndex", -1);
            return playlist;
        }
    }
}
