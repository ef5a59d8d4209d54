/*
 * Keeps the download state of audio files for one named cache file in an AudioCacheMap. It hands
 * the real work to other services by intent: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that finish
 * for another cache file. Their results come back as local broadcasts to four inner receivers,
 * which update item status, the pending key set and the download count, then relay AudioCache
 * broadcasts. Each download() raises activeDownloads and enters the foreground, and each path that
 * ends a download calls finishDownload. When the count reaches zero, that call saves the map if
 * lastChangeTime is newer than lastSaveTime. A static registry maps cache file names to maps, so a
 * map can be found by its file name.
 */
package com.valredex.musicaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valredex.musicaoffline.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCache by passing the setters and queries to the current cacheMap. When the map
 * is null, each setter does nothing and each query returns an empty value.
 */
public class AudioCacheService extends Service implements AudioCache {

  /**
   * Handles FileDownloader broadcasts. An event is used only when it carries the current cache
   * file name or its URI is already in the current map, so results for other cache files are
   * mostly ignored or passed on.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra("com.valredex.musicaoffline.extra.AUDIO_CACHE_FILENAME");
      // A missing AUDIO_CACHE_FILENAME extra gives false here, so such events depend only on
      // cacheMap.isCached.
      boolean isCurrentAudioCache = audioCacheFilename != null
          && audioCacheFilename.equals(currentFilename);

      if ("com.valredex.musicaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.valredex.musicaoffline.extra.FROM_URI");
        // A start of download sets DOWNLOADING, puts the URI in the pending set and relays the
        // event as an AudioCache DOWNLOADING broadcast with the same URI and target path.
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentAudioCache || cacheMap.isCached(fromUri))) {
          String toPath = intent.getStringExtra("com.valredex.musicaoffline.extra.TO_PATH");
          cacheMap.setStatus(fromUri, Status.DOWNLOADING);
          // The pending set ignores a duplicate, so a URI that download() already added is still
          // held once.
          addPending(fromUri);
          Intent i = new Intent();
          i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.DOWNLOADING");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.valredex.musicaoffline.extra.FROM_URI", fromUri);
          i.putExtra("com.valredex.musicaoffline.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(i);
        }
      }

      if ("com.valredex.musicaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.valredex.musicaoffline.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Marks the item downloaded, fires the optional autoplay intent, ends the pending entry
          // and relays DOWNLOADED.
          if (isCurrentAudioCache || cacheMap.isCached(fromUri)) {
            String toPath = intent.getStringExtra("com.valredex.musicaoffline.extra.TO_PATH");
            cacheMap.setDownloaded(fromUri, true);
            cacheMap.setStatus(fromUri, Status.DOWNLOADED);
            // The autoplay PendingIntent is sent only when the AUTOPLAY flag is set. A cancelled
            // PendingIntent is skipped without error.
            if (intent.getBooleanExtra("com.valredex.musicaoffline.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent
                  .getParcelableExtra("com.valredex.musicaoffline.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
              }
            }
            // The pending state is read before removePendingUrl clears it. For example, if the URI
            // was pending, isPending is true here, the URI is removed, and finishDownload still
            // runs once.
            boolean isPending = isPending(fromUri);
            boolean finishPending = isCurrentAudioCache || isPending;
            removePendingUrl(AudioCacheService.this, fromUri);
            broadcastDownloaded(fromUri, toPath);
            // finishDownload lowers activeDownloads by one, so it must run once per download that
            // ended.
            if (finishPending) {
              finishDownload(AudioCacheService.this);
            }
          }
          // A result for another cache file is passed on to AudioCacheUpdater with all the
          // original extras. That service reports back through AudioCacheUpdaterReceiver. This
          // also runs when the URI happened to be in the current map.
          if (!isCurrentAudioCache) {
            String toPath = intent.getStringExtra("com.valredex.musicaoffline.extra.TO_PATH");
            sendSetDownloaded(AudioCacheService.this, audioCacheFilename, fromUri, toPath, intent);
          }
        }
        return;
      }

      // Progress updates only the notification text and bar. Missing byte counts default to 0, and
      // the longs are cast to int for setProgress.
      if ("com.valredex.musicaoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.valredex.musicaoffline.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentAudioCache || cacheMap.isCached(fromUri))) {
          long progressBytes = intent.getLongExtra("com.valredex.musicaoffline.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.valredex.musicaoffline.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.valredex.musicaoffline.extra.TO_PATH");
          // Only the last path part is shown, e.g. "/cache/song.mp3" gives "song.mp3".
          String file = path != null ? getFileName(path) : "";
          NotificationCompat.Builder builder = getNotificationBuilder();
          Notification notification = builder.setContentText(file).setProgress((int) totalBytes,
              (int) progressBytes, false).build();
          // Uses the same id as startForeground in download(), so this replaces the foreground
          // notification instead of adding another.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }

      // A cancel sets CANCELLED on the item. The download count is ended only when the event
      // belongs to the current cache file or the URI was pending.
      if ("com.valredex.musicaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.valredex.musicaoffline.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentAudioCache || cacheMap.isCached(fromUri))) {
          cacheMap.setStatus(fromUri, Status.CANCELLED);
          if (isCurrentAudioCache || isPending(fromUri)) {
            removePendingUrl(AudioCacheService.this, fromUri);
            finishDownload(AudioCacheService.this);
          }
        }
        return;
      }

      // An error sets ERROR on the item and relays it, putting a non-empty downloader message into
      // the FILE extra. Without a message it sends the plain error broadcast with an empty FILE.
      if ("com.valredex.musicaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.valredex.musicaoffline.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
            && (isCurrentAudioCache || cacheMap.isCached(fromUri))) {
          cacheMap.setStatus(fromUri, Status.ERROR);
          String message = intent.getStringExtra("com.valredex.musicaoffline.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            Intent i = new Intent();
            i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.valredex.musicaoffline.extra.FILE", message);
            broadcastManager.sendBroadcast(i);
          } else {
            broadcastError();
          }
          if (isCurrentAudioCache || isPending(fromUri)) {
            removePendingUrl(AudioCacheService.this, fromUri);
            finishDownload(AudioCacheService.this);
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results. Only the save named in savingFilename is used, and clearing
   * it lets a new save of that name start. If a name is waiting in pendingFilename, it is loaded
   * once the save ends, whatever the result.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.valredex.musicaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Recording the save time makes isChanged false until the next status change bumps
          // lastChangeTime.
          lastSaveTime = System.currentTimeMillis();
          Intent i = new Intent();
          i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.valredex.musicaoffline.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(i);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }

      if ("com.valredex.musicaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
        return;
      }

      if ("com.valredex.musicaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results of two kinds. MERGE_AND_DELETE loads come from
   * loadIfNotNotFound and are merged into the current map. Plain loads come from loadFile and are
   * used only for the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.valredex.musicaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (intent.getBooleanExtra("com.valredex.musicaoffline.extra.MERGE_AND_DELETE", false)) {
            // mergeCache returns true only if a map for that file was registered and merged. The
            // change time is then bumped so the merged data is saved by a later saveIfChanged.
            if (mergeCache(AudioCacheService.this, filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            switchFile(filename, true);
            if (filename.equals(pendingFilename)) {
              pendingFilename = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // loadingFilename is cleared only after switchFile. If no map was registered, the
            // loadFile call inside switchFile sees the same name and does not start a second load.
            loadingFilename = "";
          }
        }
        return;
      }

      // A cancel is relayed only for the load now in flight, and it frees loadingFilename for a
      // new load.
      if ("com.valredex.musicaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
        return;
      }

      // When a merge load finds no file, the name is marked in preferences, so loadIfNotNotFound
      // never asks for it again. A plain load instead reports an error. markNotFound ignores a
      // null or empty name.
      if ("com.valredex.musicaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
        if (intent.getBooleanExtra("com.valredex.musicaoffline.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
        return;
      }

      // Errors of merge loads are dropped. Only a plain load for loadingFilename is reported and
      // cleared.
      if ("com.valredex.musicaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        if (!intent.getBooleanExtra("com.valredex.musicaoffline.extra.MERGE_AND_DELETE", false)) {
          String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles results of the SET_DOWNLOADED requests made by sendSetDownloaded. A pending key also
   * ends its download count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.valredex.musicaoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.valredex.musicaoffline.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.valredex.musicaoffline.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.valredex.musicaoffline.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent
                .getParcelableExtra("com.valredex.musicaoffline.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignored) {
              }
            }
          }
          // Both branches broadcast DOWNLOADED. The pending branch removes the key first and ends
          // the count after the broadcast.
          if (isPending(key)) {
            removePendingUrl(AudioCacheService.this, key);
            broadcastDownloaded(key, path);
            finishDownload(AudioCacheService.this);
          } else {
            broadcastDownloaded(key, path);
          }
        }
        return;
      }

      if ("com.valredex.musicaoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.valredex.musicaoffline.extra.KEY");
        // Cancel and error are acted on only for pending keys, so a key sent to the updater from
        // another cache file leaves the count unchanged.
        if (key != null && key.length() > 0 && isPending(key)) {
          removePendingUrl(AudioCacheService.this, key);
          finishDownload(AudioCacheService.this);
        }
        return;
      }

      if ("com.valredex.musicaoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.valredex.musicaoffline.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          removePendingUrl(AudioCacheService.this, key);
          finishDownload(AudioCacheService.this);
        }
      }
    }
  }

  /**
   * Called by the current map on each status change. Bumping lastChangeTime marks the cache as
   * unsaved. The change is broadcast with the status name and key, then passed to statusListener
   * when one is set.
   */
  private AudioCache.StatusListener mapStatusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String key, Status status) {
      lastChangeTime = System.currentTimeMillis();
      Intent i = new Intent();
      i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.STATUS_CHANGE");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra("com.valredex.musicaoffline.extra.STATUS", status.name());
      i.putExtra("com.valredex.musicaoffline.extra.FILE", key);
      broadcastManager.sendBroadcast(i);
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };

  /**
   * Reports the result of a delete started by the map, as DELETED on success or as an ERROR
   * broadcast with a message that names the path.
   */
  private AudioCacheMap.ItemDeleteListener mapDeleteListener = new AudioCacheMap.ItemDeleteListener() {
    @Override
    public void onItemDeleteResult(String key, String path, boolean result) {
      if (result) {
        broadcastDeleted(key, path);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  LocalBroadcastManager broadcastManager;

  /**
   * Name of the cache file whose data cacheMap holds. It stays empty until setCurrentFile or
   * switchFile sets it.
   */
  private String currentFilename = "";
  /**
   * Name of the load now in flight, or empty. loadFile checks it to avoid starting the same load
   * twice.
   */
  private String loadingFilename;
  /**
   * Name of the save now in flight, or empty. startSave checks it, and the saver receiver clears
   * it.
   */
  private String savingFilename;
  private String pendingFilename = "";
  /**
   * Keys whose end must call finishDownload. It is null whenever no key is held, so every read
   * checks for null first.
   */
  private Set<String> pendingUrls;
  AudioCacheMap cacheMap;
  /**
   * Compared with lastSaveTime by isChanged. The status listener and loader results set it.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private StatusListener statusListener;
  /**
   * Number of downloads counted since the last time it reached zero. finishDownload clamps it at
   * zero.
   */
  private int activeDownloads;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Static and so shared by all instances of the service. It is created on first put and uses
   * ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  private NotificationManager notificationManager;

  /**
   * The map made here has only the delete listener. onCreate attaches the status listener.
   */
  public AudioCacheService() {
    cacheMap = new AudioCacheMap(mapDeleteListener);
  }

  /**
   * Asks AudioCacheUpdater to record a finished download for another cache file. It does nothing
   * if the file name, key or path is null or empty. All extras of the original intent are copied
   * first, then the three values are set over them.
   */
  static void sendSetDownloaded(AudioCacheService service, String audioCacheFilename, String key,
      String path, Intent unhandledIntent) {
    if (audioCacheFilename == null || audioCacheFilename.isEmpty() || key == null || key.isEmpty()
        || path == null || path.isEmpty()) {
      return;
    }
    Intent intent = new Intent("com.valredex.musicaoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
        service.getApplicationContext(), AudioCacheUpdater.class);
    if (unhandledIntent != null) {
      intent.putExtras(unhandledIntent.getExtras());
    }
    intent.putExtra("com.valredex.musicaoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
    intent.putExtra("com.valredex.musicaoffline.extra.KEY", key);
    intent.putExtra("com.valredex.musicaoffline.extra.PATH", path);

    ContextCompat.startForegroundService(service, intent);
  }

  /**
   * Registers a map under a file name, or removes that name when the map is null. An empty or null
   * name is ignored.
   */
  public static void putCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, before any map was registered, or for an unknown name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(filename);
    }
    return null;
  }

  private void saveCache(String filename) {
    startSave(filename, cacheMap);
  }

  private void saveIfChanged() {
    if (isChanged()) {
      saveCache(currentFilename);
    }
  }

  /**
   * Stores true under "notfound_" plus the name in the private "AudioCacheService" preferences,
   * e.g. "notfound_old.cache". apply() writes it in the background.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * The parameter hides the field of the same name. The map is registered under the name before
   * the saver starts, so it can be found by that name. No second save starts while one for the
   * same name is in flight.
   */
  private void startSave(String currentFilename, AudioCacheMap currentMap) {
    if (currentFilename != null && currentFilename.length() > 0 && currentMap != null) {
      if (!currentFilename.equals(savingFilename)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(currentFilename, currentMap);
        intent.putExtra("com.valredex.musicaoffline.extra.FILENAME", currentFilename);
        savingFilename = currentFilename;
        ContextCompat.startForegroundService(this, intent);
      }
    }
  }

  /**
   * Makes filename the current file. With no registered map, a fresh map is registered and a load
   * is started, and saveLast has no effect. With a registered map, it gets this service's
   * listeners, and when saveLast is true the old map's entries are merged into it before it is
   * adopted.
   */
  private void switchFile(String filename, boolean saveLast) {
    AudioCacheMap newCachemap = getCacheMap(filename);

    // If new file is a new empty cache then reset map to empty in preparation
    // for loading of the file
    if (newCachemap == null) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
      cacheMap.statusListener = mapStatusListener;
      putCacheMap(filename, cacheMap);
      loadFile(filename);
    } else {
      newCachemap.itemDeleteListener = mapDeleteListener;
      newCachemap.statusListener = mapStatusListener;
      if (saveLast && cacheMap != null && newCachemap != cacheMap) {
        newCachemap.mergeFrom(cacheMap);
      }
      cacheMap = newCachemap;
    }

    currentFilename = filename;
  }

  /**
   * True when a status change or load happened after the last finished save.
   */
  private boolean isChanged() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Merges a loaded cache file into the current one and removes the loaded file. It refuses an
   * empty name or the current name. For example, with current "main" and loaded "old", the map of
   * "old" gets main's entries and becomes main's map. The file "old" is deleted in the background
   * and marked not found, and its registry entry is dropped. Returns true only when this happened.
   */
  static boolean mergeCache(AudioCacheService currentService, String filename) {
    if (filename == null || filename.length() <= 0 || filename.equals(currentService.currentFilename)) {
      return false;
    }

    AudioCacheMap newCachemap = getCacheMap(filename);

    // If new file is a cache then switch to use it as the current cache
    if (newCachemap != null) {
      if (newCachemap != null) {
        newCachemap.itemDeleteListener = currentService.mapDeleteListener;
        newCachemap.statusListener = currentService.mapStatusListener;
        if (newCachemap != currentService.cacheMap && currentService.cacheMap != null) {
          newCachemap.mergeFrom(currentService.cacheMap);
        }
        currentService.cacheMap = newCachemap;
        // The merged map is registered under the current name before the old name is removed, so
        // the map can still be found by the current file's name.
        putCacheMap(currentService.currentFilename, currentService.cacheMap);
      }

      File cacheFile = currentService.getFileStreamPath(filename);
      String path = cacheFile.getAbsolutePath();
      if (cacheFile.exists()) {
        // The result of the delete is ignored
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener() {
          @Override public void onDeleteResult(boolean result) {
          }
        }).execute(path);
      }
      markNotFound(currentService, filename);

      if (filename != null && filename.length() > 0 && cacheMaps != null) {
        cacheMaps.remove(filename);
      }

      return true;
    }

    return false;
  }

  /**
   * Every AudioCache broadcast adds CATEGORY_DEFAULT, so a receiver's filter must list that
   * category to match.
   */
  final void broadcastCancelled(String filename) {
    Intent i = new Intent();
    i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.valredex.musicaoffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent i = new Intent();
    i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.valredex.musicaoffline.extra.FROM_URI", key);
    i.putExtra("com.valredex.musicaoffline.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * An empty FILE extra marks an error that is not tied to any item.
   */
  final void broadcastError() {
    Intent i = new Intent();
    i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.valredex.musicaoffline.extra.FILE", "");
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastErrorMessage(String key, String message) {
    Intent i = new Intent();
    i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.valredex.musicaoffline.extra.ERROR_MESSAGE", message);
    i.putExtra("com.valredex.musicaoffline.extra.FILE", key);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastDeleted(String key, String path) {
    Intent i = new Intent();
    i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.valredex.musicaoffline.extra.FROM_URI", key);
    i.putExtra("com.valredex.musicaoffline.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(i);
  }

  final void broadcastLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.valredex.musicaoffline.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Built once and then reused, so content text set by a progress event stays until the next call
   * sets it. download() resets it to empty. It uses the "audio_cache" channel that onCreate
   * creates on API 26 and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
          .setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPending(String key) {
    if (pendingUrls == null) {
      pendingUrls = new ArraySet<>();
    }
    pendingUrls.add(key);
  }

  /**
   * Drops the set once it is empty, which keeps the null check in isPending and addPending the
   * only test for no pending keys.
   */
  static void removePendingUrl(AudioCacheService service, String key) {
    if (service.pendingUrls != null) {
      service.pendingUrls.remove(key);
      if (service.pendingUrls.isEmpty()) {
        service.pendingUrls = null;
      }
    }
  }

  final boolean isPending(String key) {
    return pendingUrls != null && key != null && pendingUrls.contains(key);
  }

  /**
   * Ends one counted download. For example, with two downloads the count goes 2 to 1 and the
   * service stays in the foreground. At 0 it saves if changed and removes the notification.
   * Clamping keeps extra calls from driving the count below zero.
   */
  static void finishDownload(AudioCacheService service) {
    service.activeDownloads--;
    if (service.activeDownloads <= 0) {
      service.activeDownloads = 0;
      service.saveIfChanged();
      service.stopForeground(true);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes Android call onRebind, not onBind, for later clients after all have
    // unbound.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // The channel must exist on API 26 and later before the notification can be shown. It is low
    // importance, hidden on the lock screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          channelName, NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Set up a cache map for the current file
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
      cacheMap = new AudioCacheMap(mapDeleteListener);
    }
    cacheMap.statusListener = mapStatusListener;

    // Each receiver is registered once, with LocalBroadcastManager, for the actions its onReceive
    // handles. CATEGORY_DEFAULT is added to each filter to match the category the senders add.
    if (downloaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.valredex.musicaoffline.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.valredex.musicaoffline.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.valredex.musicaoffline.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.valredex.musicaoffline.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.valredex.musicaoffline.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.valredex.musicaoffline.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.valredex.musicaoffline.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.valredex.musicaoffline.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.valredex.musicaoffline.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.valredex.musicaoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.valredex.musicaoffline.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.valredex.musicaoffline.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.valredex.musicaoffline.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.valredex.musicaoffline.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.valredex.musicaoffline.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Each action returns START_NOT_STICKY. START and SET_ITEM do nothing beyond starting the
    // service.
    String action = intent.getAction();

    if (action.equals("com.valredex.musicaoffline.AudioCache.action.START")) {
      return START_NOT_STICKY;
    }

    if (action.equals("com.valredex.musicaoffline.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
      // An empty file name falls back to the current file. If both are empty, startSave ignores
      // the request.
      if ((filename == null || filename.length() == 0) && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // The save is skipped only when ONLY_IF_CHANGED is set and nothing changed since the last
      // save. For example, the flag set with isChanged false skips it, while the flag unset always
      // saves.
      if (!(intent.getBooleanExtra("com.valredex.musicaoffline.extra.ONLY_IF_CHANGED", false) && !isChanged())) {
        saveCache(filename);
      }
      return START_NOT_STICKY;
    }

    if (action.equals("com.valredex.musicaoffline.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.valredex.musicaoffline.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadFile(filename);
      return START_NOT_STICKY;
    }

    if (action.equals("com.valredex.musicaoffline.AudioCache.action.SET_ITEM")) {
      return START_NOT_STICKY;
    }

    if (action.equals("com.valredex.musicaoffline.AudioCache.action.DOWNLOAD")) {
      String key = intent.getStringExtra("com.valredex.musicaoffline.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.valredex.musicaoffline.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.valredex.musicaoffline.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent
          .getParcelableExtra("com.valredex.musicaoffline.extra.AUTOPLAY_INTENT");
      download(key, overwrite, autoplay, autoplayIntent);
      return START_NOT_STICKY;
    }

    if (action.equals("com.valredex.musicaoffline.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("com.valredex.musicaoffline.extra.FROM_URI");
      deleteFile(key);
      return START_NOT_STICKY;
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // All four receivers are unregistered, so results that arrive later are not handled here.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The final save is started before the map is dropped.
    saveIfChanged();
    // The map may still be held in the static registry, so its listeners are detached to stop it
    // calling into this service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.itemDeleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public final void setStatus(String key, Status status) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  @Override
  public final void setProgress(String key, int prog) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, prog);
    }
  }

  @Override
  public final void setDownloaded(String key, boolean isDownloaded) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(key, isDownloaded);
    }
  }

  /**
   * Takes the part after the last '/' and falls back to '\' only when the path has no '/'. For
   * example, "a/b.mp3" gives "b.mp3", "c:\x\y.mp3" gives "y.mp3", "song" stays "song", and "dir/"
   * gives "".
   */
  static String getFileName(String path) {
    if (path == null) {
      return "";
    }
    int idx = path.lastIndexOf('/');
    if (idx < 0) {
      idx = path.lastIndexOf('\\');
    }
    if (idx >= 0) {
      ++idx;
      path = path.substring(idx);
    }
    return path;
  }

  /**
   * Starts AudioCacheLoader unless the name is empty or that load is already in flight. It records
   * the name first so repeated calls are ignored. The result comes back to
   * AudioCacheLoaderReceiver.
   */
  final void loadFile(String filename) {
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.valredex.musicaoffline.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(this.pendingFilename)) {
        this.pendingFilename = "";
      }
    }
  }

  /**
   * The name must not be null. The same name does nothing. When no current file was chosen yet,
   * the switch merges entries set so far into the file's registered map. Otherwise the current map
   * is registered and saved under its old name, then the switch keeps the new file's data apart.
   */
  @Override
  public final void setCurrentFile(String filename) {
    if (filename.length() > 0) {
      // If current cachemap has already been loaded or set...
      if (cacheMap != null) {
        if (filename.equals(currentFilename)) {
          return;
        }
        if (currentFilename == null || currentFilename.length() <= 0) {
          switchFile(filename, true);
          return;
        }
        putCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
      }
      switchFile(filename, false);
    }
  }

  /**
   * The name must not be null. It starts a merge load unless the name is the current file or was
   * marked not found, whose results are handled by the MERGE_AND_DELETE branches of the loader
   * receiver.
   */
  @Override
  public final void loadIfNotNotFound(String filename) {
    if (filename.length() > 0) {
      boolean notFound = false;
      if (filename.length() > 0) {
        SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
          notFound = sp.getBoolean("notfound_" + filename, false);
        }
      }
      if (!notFound && !filename.equals(this.currentFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valredex.musicaoffline.extra.FILENAME", filename);
        intent.putExtra("com.valredex.musicaoffline.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  @Override
  public final boolean downloadFile(String key) {
    return download(key, false, false, null);
  }

  /**
   * Returns true at once for a key already pending, without counting it again. Otherwise each exit
   * before the download starts calls finishDownload to undo the count. An invalid key or no
   * network gives false. A file already on disk gives true with an ALREADY_IN_CACHE broadcast.
   */
  public final boolean download(String key, boolean overwrite, boolean autoplay,
      PendingIntent autoplayIntent) {
    if (isPending(key)) {
      return true;
    }

    Notification n = getNotificationBuilder().setContentText("").build();
    activeDownloads++;
    // The count is raised before startForeground, so finishDownload leaves the foreground state
    // only once every counted download has ended. A call that fetches nothing ends at once.
    startForeground(R.id.audio_download_notification, n);

    if (cacheMap == null || key == null || key.length() <= 0) {
      finishDownload(this);
      return false;
    }

    // An item marked downloaded whose file is gone falls through and is fetched again.
    if (!overwrite && cacheMap.isDownloaded(key)) {
      String path = cacheMap.getFilePath(key);
      if (new File(path).exists()) {
        cacheMap.setStatus(key, Status.READY);
        Intent i = new Intent();
        i.setAction("com.valredex.musicaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valredex.musicaoffline.extra.FROM_URI", key);
        i.putExtra("com.valredex.musicaoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
        finishDownload(this);
        return true;
      }
    }

    if (!NetworkState.isConnected()) {
      finishDownload(this);
      return false;
    }

    // The item is queued and its path set to the temp path before the request. TO_PATH is whatever
    // getFilePath returns after that setPath call.
    cacheMap.setStatus(key, Status.QUEUED);
    File dir = new File(cacheMap.getDirectory());
    dir.mkdirs();
    String tempPath = cacheMap.getTempPath(key);
    cacheMap.setPath(key, tempPath);
    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra("com.valredex.musicaoffline.extra.FROM_URI", key);
    intent.putExtra("com.valredex.musicaoffline.extra.TO_PATH", cacheMap.getFilePath(key));
    intent.putExtra("com.valredex.musicaoffline.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra("com.valredex.musicaoffline.extra.AUTOPLAY", autoplay);
    // The current file name lets FileDownloaderReceiver tell whether a result belongs to this
    // cache. Results for another file are used only if cached or are passed on to
    // AudioCacheUpdater.
    intent.putExtra("com.valredex.musicaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
    intent.putExtra("com.valredex.musicaoffline.extra.TIMESTAMP", System.currentTimeMillis());
    if (autoplayIntent != null) {
      intent.putExtra("com.valredex.musicaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
    }
    intent.putExtra("com.valredex.musicaoffline.extra.OVERWRITE", false);
    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
    unacceptableMimeTypes.add("text/html");
    intent.putStringArrayListExtra("com.valredex.musicaoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

    startService(intent);
    // The key is marked pending, so a second call for it returns early and its end calls
    // finishDownload.
    addPending(key);
    return true;
  }

  /**
   * Only a QUEUED or DOWNLOADING item is cancelled. The downloader's CANCELLED broadcast then ends
   * the download count.
   */
  @Override
  public final void cancelDownload(String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      Status status = cacheMap.getStatus(key);
      if (status == Status.QUEUED || status == Status.DOWNLOADING) {
        Intent intent = new Intent("com.valredex.musicaoffline.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.valredex.musicaoffline.extra.FROM_URI", key);
        intent.putExtra("com.valredex.musicaoffline.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.valredex.musicaoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  /**
   * Returns false when the key is invalid, there is no network, or the item is not downloaded.
   * Returns true when there is no path, when the file is already gone, or when the delete was
   * started. For a missing file, the map is fixed at once with no broadcast.
   */
  @Override
  public final boolean deleteFile(final String key) {
    if (cacheMap == null || key == null || key.length() <= 0) {
      return false;
    }

    if (!NetworkState.isConnected()) {
      return false;
    }

    if (!cacheMap.isDownloaded(key)) {
      return false;
    }

    final String path = cacheMap.getFilePath(key);

    if (path == null || path.length() <= 0) {
      return true;
    }

    if (!new File(path).exists()) {
      cacheMap.setDownloaded(key, false);
      cacheMap.setStatus(key, Status.READY);
      return true;
    }

    // The map is held here, as the service may be destroyed before the delete ends.
    final AudioCacheMap map = cacheMap;
    // On success the held map is cleared for the key, the item is set READY and DELETED is
    // broadcast. On failure an ERROR broadcast names the path.
    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener() {
      @Override public void onDeleteResult(boolean result) {
        if (result) {
          map.setDownloaded(key, false);
          map.setStatus(key, Status.READY);
          broadcastDeleted(key, path);
        }
        else {
          broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
      }
    });
    deleter.execute(path);
    return true;
  }

  /**
   * Returns CacheItem.empty() rather than null when there is no map.
   */
  @Override
  public final CacheItem getItem(String id) {
    if (cacheMap != null) {
      return cacheMap.getItem(id);
    }
    return CacheItem.empty();
  }

  @Override
  public final boolean isCached(String filename) {
    if (cacheMap != null) {
      return cacheMap.isCached(filename);
    }
    return false;
  }

  @Override
  public final boolean isDownloaded(String key) {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(key);
    }
    return false;
  }

  @Override
  public final String getFilePath(String key) {
    if (cacheMap != null) {
      return cacheMap.getFilePath(key);
    }
    return "";
  }
}
