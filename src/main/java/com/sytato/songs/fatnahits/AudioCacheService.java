/*
 * Keeps an in-memory AudioCacheMap of audio entries keyed by URL and starts their downloads
 * through FileDownloader. It saves and loads that map through the AudioCacheSaver and
 * AudioCacheLoader services, and hands downloads that belong to another cache file to
 * AudioCacheUpdater. Requests arrive as start commands in onStartCommand or through the
 * AudioCacheController methods, and the outcome of each worker comes back as a local broadcast to
 * one of four inner receivers registered in onCreate. Shared state ties these together: the
 * currentFileName and cacheMap pair, a static registry of maps by file name, the pending URL set
 * with the activeDownloads counter that holds the service in the foreground, and the
 * lastChangeTime and lastSaveTime timestamps that decide whether a save is needed. Each result is
 * re-sent to the rest of the app as an AudioCache.broadcast.* action.
 */
package com.sytato.songs.fatnahits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servizio che si occupa del download delle singole tracce audio,
 * del salvataggio e del caricamento della cache.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    public AudioCacheService() {
        super();
    }

    /**
     * Name of the cache file that cacheMap belongs to, set by switchCacheFile. download() stamps
     * every request with it, and FileDownloaderReceiver compares it with the returned extra to
     * tell whether the active map is still the one that asked.
     */
    String currentFileName = "";
    /**
     * Incremented once for each request download() sends to FileDownloader, and decremented when a
     * tracked download ends. When it reaches zero it is clamped there, a save is tried and the
     * foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URLs handed to FileDownloader that have not finished yet. The set is null rather than empty
     * when nothing is pending, because every removal sets it back to null after the last element,
     * so readers must check for null.
     */
    private Set<String> pendingUrls;

    LocalBroadcastManager broadcaster;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * lastChangeTime moves on every status change and on each load or merge. saveStartTime is
     * stamped in startSave and copied into lastSaveTime only when the saver reports SAVED, and
     * hasChanged compares the two.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Names of the files the saver and the loader are working on, or "" when they are idle.
     * Repeated requests for the same name are dropped, and broadcasts about any other name are
     * ignored.
     */
    private String savingFileName, loadingFileName;
    /**
     * A load put off until the running save ends. Each saver outcome (SAVED, CANCELLED, ERROR)
     * calls loadFile with it and then clears it, and loadFile also clears it when it starts that
     * same file.
     */
    private String pendingLoadFileName = "";

    /**
     * Optional extra observer, called by statusListener after each status broadcast when it is not
     * null.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Static, so registered maps outlive any single service instance and can be looked up by file
     * name. It is created lazily on the first registration, and a ConcurrentHashMap rejects null
     * keys and values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Ignores a null or empty name. A null map unregisters the name instead of storing it, and the
     * registry is created on the first call.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no map.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(fileName);
    }

    /**
     * Mirrors FileDownloader progress into cacheMap, the notification and the app-wide broadcasts.
     * A broadcast counts as this map's when its AUDIO_CACHE_FILENAME equals currentFileName
     * (sameFile), or otherwise when the current map already holds the URL.
     */
    public class FileDownloaderReceiver
            extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameFile = false;
            String originalFileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.AUDIO_CACHE_FILENAME");
            // The equals call is made on the extra, so a missing extra simply leaves sameFile
            // false.
            if (originalFileName != null && originalFileName.equals(currentFileName))
                sameFile = true;
            if ("com.sytato.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
                // The URL is added to pendingUrls again; because it is a set, a URL that is
                // already there is not duplicated.
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.sytato.songs.fatnahits.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.sytato.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.sytato.songs.fatnahits.extra.TO_PATH");
                        // The persisted flag is set before the status, so the entry already counts
                        // as saved by the time its status becomes DOWNLOADED.
                        cacheMap.setPersisted(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is silently skipped, and the download
                            // still counts as finished.
                            PendingIntent playIntent = intent.getParcelableExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be computed before the URL is removed below, because isPending
                        // would return false afterwards.
                        boolean checkActive = sameFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        // Only downloads counted by download() are decremented here. After the
                        // last one, the counter is clamped at zero, the map is saved if it
                        // changed, and stopForeground(true) also removes the notification.
                        if (checkActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was requested for a different cache file. It is forwarded to
                    // AudioCacheUpdater together with all the original extras, plus the file name,
                    // key and path; its results come back through AudioCacheUpdaterReceiver. If
                    // the current map also holds the URL, the block above has already run too.
                    if (!sameFile) {
                        String path = intent.getStringExtra("com.sytato.songs.fatnahits.extra.TO_PATH");
                        if (originalFileName != null && !originalFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            // Segnala all'updater che il file è stato scaricato e va aggiornato
                            Intent updaterIntent = new Intent("com.sytato.songs.fatnahits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.sytato.songs.fatnahits.extra.AUDIO_CACHE_FILENAME", originalFileName);
                            updaterIntent.putExtra("com.sytato.songs.fatnahits.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.sytato.songs.fatnahits.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Shows only the last path segment. For example, "/files/cache/track.mp3" becomes
            // "track.mp3"; a backslash is tried when there is no slash, and a path with neither is
            // shown whole.
            if ("com.sytato.songs.fatnahits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.sytato.songs.fatnahits.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.sytato.songs.fatnahits.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.sytato.songs.fatnahits.extra.TO_PATH");
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        int sep = fileName.lastIndexOf('/');
                        if (sep < 0)
                            sep = fileName.lastIndexOf('\\');
                        if (sep >= 0)
                            fileName = fileName.substring(sep + 1);
                    }
                    // setProgress takes ints, so the long byte counts are cast. The builder is
                    // shared, so the text and progress set here stay on it for later builds.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)progress, false).build();
                    // This uses the same id as startForeground in download(), so it updates the
                    // foreground notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.sytato.songs.fatnahits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
                // Unlike DOWNLOADED, pending removal and the decrement happen here only when the
                // URL was tracked or belongs to the current file.
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean checkActive = sameFile || isPending(fromUri);
                    if (checkActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.sytato.songs.fatnahits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.hasItem(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.sytato.songs.fatnahits.extra.ERROR_MESSAGE");
                    // A non-empty message is sent tied to the URL; otherwise a generic error is
                    // sent with an empty FILE extra.
                    if (message != null && message.length() > 0) {
                        broadcastErrorFor(fromUri, message);
                    } else {
                        broadcastError();
                    }
                    boolean checkActive = sameFile || isPending(fromUri);
                    if (checkActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's outcomes, but only for the file named in savingFileName. Clearing that
     * name lets startSave accept the same file again, and any load held back in
     * pendingLoadFileName then starts.
     */
    public class AudioCacheSaverReceiver
            extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime moves only on SAVED, to the time the save started, so changes
                    // made while it ran still count. After a cancelled or failed save,
                    // hasChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            }
            // On a cancelled or failed save lastSaveTime stays put, so hasChanged is still true
            // and a later saveIfChanged retries.
            if ("com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            }
            if ("com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

            }
        }
    }

    /**
     * Handles the results of updater jobs started from FileDownloaderReceiver, keyed by the KEY
     * extra instead of FROM_URI. Only URLs still in pendingUrls change the download count, because
     * this receiver has no sameFile check.
     */
    public class AudioCacheUpdaterReceiver
            extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.sytato.songs.fatnahits.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY", false);
                    // Autoplay is handled here as well, because a download forwarded to the
                    // updater is played only once its entry is stored.
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    boolean checkActive = isPending(fromUri);
                    if (checkActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // In both branches DOWNLOADED is broadcast. In this branch the URL is
                        // removed from pending first, so listeners that query isPending see it
                        // finished.
                        broadcastDownloaded(fromUri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            if ("com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean checkActive = isPending(fromUri);
                    if (checkActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean checkActive = isPending(fromUri);
                    if (checkActive) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. A MERGE_AND_DELETE load folds another cache file into the current
     * map and removes that file; a plain load switches to the file only if it is still the current
     * one.
     */
    public class AudioCacheLoaderReceiver
            extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean deleteSource = intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                    if (deleteSource) {
                        boolean deleted = false;
                        // Unisce la cache caricata a quella corrente ed elimina il file sorgente
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as its
                                // argument. The loaded map then becomes current and is registered
                                // under currentFileName, so later saves write it to the current
                                // file.
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                                deleted = true;
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its result
                                // is not used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Flags the source name in preferences so isNotFound reports it,
                                // and drops its registry entry, since the map now lives under
                                // currentFileName.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);
                            }
                        }
                        // deleted is true whenever a registered map was merged, even if no source
                        // file existed on disk.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // loadingFileName is cleared only after this call. So if no map is
                            // registered for the name, the loadFile inside switchCacheFile sees
                            // the same name and returns, and a second load does not start.
                            switchCacheFile(fileName, true);
                            if (fileName.equals(pendingLoadFileName))
                                pendingLoadFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
                boolean deleteSource = intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                // For a merge source that does not exist, the name is only flagged as not found,
                // and nothing is broadcast.
                if (deleteSource) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
                boolean deleteSource = intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are ignored. Only a plain load of the
                // tracked file reports an error.
                if (!deleteSource) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reads the "notfound_" + name flag from the "AudioCacheService" preferences, returning false
     * for an empty name or an unset flag. fileName must not be null.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null)
                return sharedPreferences.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * apply() writes the flag in the background, while reads right after it already see the new
     * value in memory.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + fileName, true);
                edit.apply();
            }
        }
    }

    /**
     * Strictly greater: a save started at time 1000 that reports SAVED sets lastSaveTime to 1000.
     * A change at 1200 then makes this true, while a change at 900 or at exactly 1000 does not.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under currentFileName; startSave returns without doing anything while
     * that name is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Turns the map's own file deletions into DELETED broadcasts or error broadcasts carrying a
     * message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String fileName, boolean success) {
            if (success) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Field initializers run in order, and statusListener is declared below, so it is still null
     * here; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Stamps lastChangeTime so the next saveIfChanged writes the map, then broadcasts the change
     * and forwards it to listener.
     */
    private AudioCacheController.StatusListener statusListener =
            new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fileName, status);
            if (listener != null)
                listener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Built once and reused, so each progress update changes the same builder. Its "audio_cache"
     * channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    @Override
    public final boolean downloadFile(String url) {
        // A plain download: no overwrite, no autoplay and no play intent.
        return download(url, false, false, null);
    }

    @Override
    public final boolean deleteFile(String key) {
        // Returns false with no map, an empty key, no network according to NetworkChecker, or an
        // entry that is not saved. Returning true only means nothing was left to delete or a
        // delete was started; its outcome comes later as a DELETED or ERROR broadcast.
        if (cacheMap == null || key == null || key.length() <= 0 || !NetworkChecker.isConnected())
            return false;
        if (!cacheMap.isSaved(key))
            return false; // not saved
        String path = cacheMap.getPath(key);
        if (path == null || path.length() <= 0)
            return true; // nothing to delete
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Only after the file is really gone is the entry reset to not persisted and
                    // READY.
                    if (success) {
                        cacheMap.setPersisted(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
            return true;
        } else {
            // The file is already missing, so the entry is reset at once and no DELETED broadcast
            // is sent.
            cacheMap.setPersisted(key, false);
            cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
            return true;
        }
    }

    @Override
    public final void setPersisted(String key, boolean persisted) {
        if (cacheMap != null)
            cacheMap.setPersisted(key, persisted);
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        // With no map this returns CacheItem.empty() rather than null; the getters below likewise
        // fall back to false or "".
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final void updateStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        else
            return false;
    }

    @Override
    public final boolean isSaved(String key) {
        if (cacheMap != null)
            return cacheMap.isSaved(key);
        else
            return false;
    }

    @Override
    public final String getCachedPath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        else
            return "";
    }

    /**
     * Asks FileDownloader to stop the download of the URI. Its CANCELLED broadcast, handled by
     * FileDownloaderReceiver, then updates the entry; a URI not downloading is left alone.
     */
    final void cancelDownload(String uri) {
        Intent cancelIntent = new Intent("com.sytato.songs.fatnahits.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
        cancelIntent.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", uri);
        startService(cancelIntent);
    }

    /**
     * The path of a cache entry's file name (CacheItem.fileName) in the cache directory; "" with
     * no map.
     */
    final String getCachedFilePath(String fileName) {
        if (cacheMap != null)
            return new File(cacheMap.getDirectory(), fileName).getPath();
        else
            return "";
    }

    /**
     * Saves the current map under any given name, even one that differs from currentFileName.
     */
    final void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Needs a non-empty name and a map, and does nothing while that same name is still being
     * saved. The map is registered under the name before the saver starts, because the saver
     * intent carries only the name. saveStartTime is what SAVED will later copy into lastSaveTime.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cacheMap == null)
            return;
        if (fileName.equals(savingFileName))
            // se il file da salvare è lo stesso che è già stato
            // deciso ma è in corso di scrittura non bisogna eseguire
            // nuovamente l'operazione.
            return;
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCacheMap(fileName, cacheMap);
        saverIntent.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }

    /**
     * If a map is registered for the name, it is adopted with this service's listeners, and when
     * merge is true the current map is merged into it first. Otherwise an empty map is registered
     * under the name and a load is requested. Either way currentFileName changes last, and the
     * previous map is not saved here.
     */
    final void switchCacheFile(String fileName, boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, this.cacheMap);
            loadFile(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.merge(this.cacheMap); // Esegue il merge
            this.cacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true when the URL is already pending, when it is saved and its file still exists, or
     * when a new request was sent. It returns false with no map, an empty URL, or no network.
     */
    @Override
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(url))
            return true;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite) {
                // A saved entry whose file has disappeared falls through and is downloaded again.
                if (cacheMap.isSaved(url)) {
                    String path = cacheMap.getPath(url);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
                        // Notifica che la traccia è già in cache
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }
            }
            if (NetworkChecker.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Because pending URLs return early above, each URL adds one to the counter per
                // request. The counter is raised before startForeground so the count matches the
                // notification.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.CacheStatus.QUEUED);
                // Makes sure the cache directory exists before the path is created; the result of
                // mkdirs is not checked.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(url);
                cacheMap.setPath(url, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", url);
                downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.TO_PATH", cacheMap.getPath(url));
                downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY", autoplay);
                // Tags the request with the active cache file, so the receiver can later tell
                // whether cacheMap has been switched in the meantime.
                downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Timestamp della richiesta
                downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null)
                    downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY_INTENT", playIntent);
                // The overwrite argument only decides whether the already-cached shortcut above is
                // skipped; the downloader is always sent OVERWRITE false.
                downloaderIntent.putExtra("com.sytato.songs.fatnahits.extra.OVERWRITE", false);
                ArrayList<String> blacklist = new ArrayList<String>();
                blacklist.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.sytato.songs.fatnahits.extra.UNACCEPTABLE_MIME_TYPES", blacklist);
                startService(downloaderIntent);
                // The URL is marked pending only after the request is sent, which is what makes
                // later calls for the same URL return early.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for a null or empty name. The name is stored in loadingFileName before the
     * loader starts, so the loader's result broadcasts can be matched against it.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        if (fileName.equals(loadingFileName))
            // Se il file da caricare è lo stesso che è già stato
            // deciso ma è in corso di caricamento non bisogna eseguire
            // nuovamente l'operazione.
            return;
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        if (fileName.equals(pendingLoadFileName))
            pendingLoadFileName = "";
    }

    /**
     * Lazily creates the ArraySet, because the set is nulled whenever it empties.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * All broadcasts below go through LocalBroadcastManager, so they stay inside the app, and each
     * carries CATEGORY_DEFAULT to match the filters.
     */
    final void broadcastSaved(String fileName) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.SAVED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastAlreadyInCache(String fromUri, String path) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.ALREADY_IN_CACHE");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", fromUri);
        bc.putExtra("com.sytato.songs.fatnahits.extra.TO_PATH", path);
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastDownloading(String fromUri, String path) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.DOWNLOADING");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", fromUri);
        bc.putExtra("com.sytato.songs.fatnahits.extra.TO_PATH", path);
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.DOWNLOADED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", fromUri);
        bc.putExtra("com.sytato.songs.fatnahits.extra.TO_PATH", path);
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastLoaded(String fileName) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.LOADED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.DELETED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", fromUri);
        bc.putExtra("com.sytato.songs.fatnahits.extra.TO_PATH", path);
        broadcaster.sendBroadcast(bc);
    }

    /**
     * The entry key travels in FILE and the status as its enum name, so receivers can turn it back
     * with valueOf.
     */
    final void broadcastStatus(String fileName, CacheItem.CacheStatus status) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.STATUS_CHANGE");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.STATUS", status.name());
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILE", fileName);
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastError() {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE marks an error that is not tied to a particular entry.
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILE", "");
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastErrorFor(String fileName, String message) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        if (message != null)
            bc.putExtra("com.sytato.songs.fatnahits.extra.ERROR_MESSAGE", message);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILE", fileName);
        broadcaster.sendBroadcast(bc);
    }

    final void broadcastCancelled(String fileName) {
        Intent bc = new Intent();
        bc.setAction("com.sytato.songs.fatnahits.AudioCache.broadcast.CANCELLED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(bc);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this service through ServiceBinder and use it as an
        // AudioCacheController.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcaster is set first, because the receiver registrations below and every broadcast*
        // method use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel with no lights, vibration, badge or lock-screen content, so
            // the download progress notification stays quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared AudioCacheMap.EMPTY placeholder, so listeners are
        // never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once. Registering the saver and the loader also resets their
        // in-progress names, so a fresh instance starts idle.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.sytato.songs.fatnahits.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.sytato.songs.fatnahits.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.sytato.songs.fatnahits.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.sytato.songs.fatnahits.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.sytato.songs.fatnahits.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, fileDownloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter cacheSaverFilter = new IntentFilter("com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, cacheSaverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter cacheLoaderFilter = new IntentFilter("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, cacheLoaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so results that arrive after this point are
        // no longer handled.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current map if it changed, before the map is dropped. startSave has
        // already put the map in the static registry.
        saveIfChanged();
        // Detaching the listeners stops a map that lives on in the registry from calling back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must be non-null and carry an action. START and SET_ITEM do nothing beyond
        // making sure the service is running.
        String action = intent.getAction();
        if (action.equals("com.sytato.songs.fatnahits.AudioCache.action.START")) {
            // Non fare nulla
        } else if (action.equals("com.sytato.songs.fatnahits.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
            // A missing or empty name falls back to currentFileName, if there is one.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // For example, with ONLY_IF_CHANGED true, a last change at 1200 and a last save at
            // 1000, the file is saved; with the flag false it is always saved.
            if (!intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.ONLY_IF_CHANGED", false) || hasChanged())
                saveFile(fileName);
        } else if (action.equals("com.sytato.songs.fatnahits.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals("com.sytato.songs.fatnahits.AudioCache.action.SET_ITEM")) {
            // Non fare nulla
        } else if (action.equals("com.sytato.songs.fatnahits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.OVERWRITE", false);
            boolean doPlay = intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, doPlay, playIntent);
        } else if (action.equals("com.sytato.songs.fatnahits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FROM_URI");
            this.deleteFile(fromUri);
        }
        // Not restarted after the process is killed; pending work is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

}
