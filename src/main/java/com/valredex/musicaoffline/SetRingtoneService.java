/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * an optional assets folder and the sound type from the extras, then opens the track from the
 * app's assets or from the file system. It hands the stream to copy, which writes it into the
 * public folder for that sound type through the media store. The address that copy returns becomes
 * the system default for that type, and a local broadcast reports RINGTONE_SET with the type, or
 * ERROR if any step inside the try threw.
 */
package com.valredex.musicaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: copies it into
 * the matching folder of the external storage through the media store and sets it through
 * RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Common prefix of every extra key and broadcast action this service reads or sends.
     */
    private static final String PREFIX = "com.valredex.musicaoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the intent carries no type, TYPE_RINGTONE is used.
        int soundType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error result and is replaced only after the default sound has been set, so
        // any exception in the try leaves ERROR to be sent.
        Intent result = new Intent(PREFIX + "ERROR");
        // The folder matters only for asset tracks. With folder music and uri a.mp3, the asset
        // path is music/a.mp3; an empty or missing folder uses the uri as it is.
        String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(item.uri)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, soundType, copy(in, item, soundType));
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", soundType);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well as IOException, so a runtime failure while
            // copying or setting the sound also ends in the ERROR broadcast.
            e.printStackTrace();
        }
        // Every result carries CATEGORY_DEFAULT, so receivers whose filters name that category
        // still match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Adds the track to the media store as a sound of the given type, in that type's folder, and
     * returns its address there.
     */
    private Uri copy(InputStream in, AudioItem item, int soundType) throws IOException {
        // The public folder follows the sound type: alarms and notifications each get their own
        // folder, and any other type goes to the ringtones folder.
        String directory = soundType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : soundType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = AudioCacheService.getFileName(item.uri);
        // The MIME type comes from the extension of the file name; when the extension maps to no
        // type, audio/mpeg is stored instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each flag is true only for its own type, so the track is marked as the kind of sound it
        // is being set as.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // From API 29 the media store creates the file itself from the display name and relative
        // path, and the bytes are written through the returned content address. Older releases
        // write the file directly and then register its path in the DATA column.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert becomes an IOException, so the caller broadcasts ERROR instead of
            // setting a null default.
            if (uri == null) throw new IOException("The media store refused " + name);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // Creates the public folder if it is missing. The result is ignored; a failure surfaces
        // when the file is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        // If the media store does not register the file, its plain file address is used as the
        // default instead.
        return uri != null ? uri : Uri.fromFile(file);
    }

    /**
     * Copies the rest of the input to the output.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads up to 8 KB at a time until read returns -1. Neither stream is closed here, so
        // callers own them; TrackResolver reuses this to read a whole response into memory.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
    }
}
