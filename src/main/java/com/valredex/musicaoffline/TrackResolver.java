/*
 * Fetches a stream server's SHOUTcast-style status page and turns it into a LoadedTrack for a
 * MetadataLoadTask. load builds the page address from the stream's address, fetches it and passes
 * the body to parse. deliver hands the result to the StreamInfoHandler given at construction.
 * Network errors, non-200 answers and bodies of the wrong shape yield LoadedTrack.empty() rather
 * than an exception.
 */
package com.valredex.musicaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a stream's server for its status page (7.html at the server's root, SHOUTcast style) and
 * reads the stream's state from it. A server that answers no such page gives
 * {@link LoadedTrack#empty()}.
 */
public class TrackResolver extends MetadataLoadTask<String, LoadedTrack> {

    public interface StreamInfoHandler {
        void handleLoadedHtml(LoadedTrack track);
    }

    public interface TrackInfoListener {
        void onTrackInfo(LoadedTrack track);

        void onTrackError(String html, int responseCode);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final StreamInfoHandler handler;

    public TrackResolver(StreamInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected LoadedTrack load(String streamUri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return LoadedTrack.empty();
                return parse(read(connection.getInputStream()));
            } finally {
                // Runs on every way out of the inner try, including the early empty return on a
                // non-200 answer.
                connection.disconnect();
            }
        } catch (IOException e) {
            return LoadedTrack.empty();
        }
    }

    @Override
    protected void deliver(LoadedTrack track) {
        handler.handleLoadedHtml(track);
    }

    /**
     * Reads a status page whose body is "current listeners,online,peak,max,unique,bitrate,song".
     * A page of another form gives {@link LoadedTrack#empty()}.
     */
    static LoadedTrack parse(String html) {
        // Tags are stripped and the text is split into at most seven fields, so commas inside the
        // song title stay in the last field. For example, <body>3,1,10,50,7,128,A, B</body> gives
        // the song A, B.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return LoadedTrack.empty();
        try {
            // The argument order differs from the page order: online (field 1) comes first, then
            // current listeners (0), unique (4), peak (2), max (3), bitrate (5) and song (6).
            return new LoadedTrack(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                                   Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                                   Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()),
                                   fields[6].trim());
        } catch (NumberFormatException e) {
            return LoadedTrack.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SetRingtoneService.copy(in, out);
        in.close();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
