/*
 * Requests run one after another on the IntentService worker thread. onStartCommand marks a
 * CANCEL's FROM_URI in the cancelled set before the request is queued; download checks the set
 * before connecting and after each read, and the CANCEL request, when its own turn comes, drops
 * the mark. Every result goes out as a local broadcast that copies the request's extras.
 */
package com.valredex.musicaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, with the DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR broadcasts; each carries the request's extras. CANCEL stops the
 * download of its FROM_URI, the running one included.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.valredex.musicaoffline.FileDownloader.";
    private static final String EXTRA = "com.valredex.musicaoffline.extra.";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * A concurrent set, as onStartCommand writes it on the main thread while download reads it on
     * the worker thread.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcasts;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is seen here, before it is queued behind the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        if ((PREFIX + "action.CANCEL").equals(request.getAction())) {
            // By now every request for this uri queued before the CANCEL has run, so the mark is
            // dropped and later requests for the uri download again.
            cancelled.remove(from);
            return;
        }
        File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        try {
            download(request, from, to);
        } catch (IOException e) {
            // A partial or empty file is removed so nothing half written stays at TO_PATH.
            to.delete();
            send(extras("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void download(Intent request, String from, File to) throws IOException {
        if (cancelled.contains(from)) {
            send(extras("CANCELLED", request));
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) connection.setRequestProperty("Accept", accept);
        try {
            int code = connection.getResponseCode();
            // Only a 200 reply is downloaded; any other code becomes an ERROR broadcast through
            // the catch in onHandleIntent.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + from);
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters: "audio/mpeg; charset=x" is
            // checked as "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + from);
            }
            // -1 when the server sends no length, and passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            send(extras("DOWNLOADING", request));
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // A cancel during the transfer stops reading; the file is deleted below, after
                    // the streams and connection are closed.
                    if (cancelled.contains(from)) break;
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = extras("PROGRESS", request);
                    send(progress.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        } finally {
            connection.disconnect();
        }
        // Checked again so a cancel that came during the last read still deletes the file and
        // reports CANCELLED.
        if (cancelled.contains(from)) {
            to.delete();
            send(extras("CANCELLED", request));
        } else {
            send(extras("DOWNLOADED", request));
        }
    }

    private Intent extras(String result, Intent request) {
        // All request extras are copied, so receivers can tell results apart by FROM_URI, TO_PATH
        // or their own extras.
        Intent broadcast = new Intent(PREFIX + "broadcast." + result).putExtras(request);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private void send(Intent broadcast) {
        broadcasts.sendBroadcast(broadcast);
    }
}
