package com.sytato.songs.fatnahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.sytato.songs.fatnahits.Playlist.PlaylistBuilder;
import com.sytato.songs.fatnahits.Playlist.PlaylistStore;
import com.sytato.songs.fatnahits.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <code>IntentService</code> subclass for handling playlist-related tasks
 * asynchronously. Singleton per application.
 */
public class Audio535669_PlaylistManager extends IntentService {

    /***************************************************************************
     * Actions
     **************************************************************************/
    
    /**
     * An action to be performed. This one tells the manager that a playlist
     * needs to be loaded into the application.
     * 
     * <p>
     * Required extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME: the name of the file containing the data</li>
     * </ul>
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        
    /**
     * An action to be performed. This one tells the manager that a playlist
     * needs to be expanded based on the resource files specified in the given
     * intent.
     * 
     * <p>
     * Required extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILES_RES_ID</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.TITLES_RES_ID</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.TRACK_TYPES_RES_ID</li>
     * </ul>
     * 
     * <p>Optional extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME</li>
     * </ul>
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * An action to be performed. This one tells the manager that a playlist
     * needs to be saved.
     * 
     * <p>Required extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME</li>
     * </ul>
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * An action to be performed. This one tells the manager to cancel the
     * operations that are currently running and stop.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /***************************************************************************
     * Broadcast intents
     **************************************************************************/
    
    /**
     * A broadcast intent that is sent out when a playlist has been successfully
     * loaded from a binary file on disk. This event is only sent out when the 
     * state of the load was 100% successful.
     * 
     * <p>Extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.PLAYLIST_ID</li>
     * </ul>
     */
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    
    /**
     * A broadcast intent that is sent out when a playlist can't be loaded
     * from disk.
     * 
     * <p>Extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.STATUS: indicates what went wrong.</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME</li>
     * </ul>
     */
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * A broadcast intent that is sent out when a playlist has been expanded
     * based on the resource files specified in the given intent. It is only
     * sent out if the expansion was 100% successful.
     * 
     * <p>Extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.PLAYLIST_ID</li>
     * </ul>
     */
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        
    /**
     * A broadcast intent that is sent out if the task being performed fails for any
     * reason.
     * 
     * <p>Extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.STATUS</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME</li>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.PLAYLIST_ID</li>
     * </ul>
     */
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * A broadcast intent that is sent out when a playlist has been successfully
     * saved in a binary file on disk. This event is only sent out when the 
     * state of the save was 100% successful.
     * 
     * <p>Extras:
     * <ul>
     * <li>com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME</li>
     * </ul>
     */
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  
    /***************************************************************************
     * Intent extras
     **************************************************************************/
    
    public static final String EXTRA_FILES_RES_ID = "com.sytato.songs.fatnahits.PlaylistManager.extra.FILES_RES_ID";
        
    public static final String EXTRA_TITLES_RES_ID = "com.sytato.songs.fatnahits.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sytato.songs.fatnahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sytato.songs.fatnahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sytato.songs.fatnahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_FILENAME = "com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME";
    
    /**
     * A long value in milliseconds that specifies the maximum age of a playlist that
     * will be considered for loading.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sytato.songs.fatnahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.sytato.songs.fatnahits.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_STATUS = "com.sytato.songs.fatnahits.PlaylistManager.extra.STATUS";
    
    /**
     * Status is kept in shared preferences so the static isLoading, isSaving and isExpanding
     * checks can read it without a service instance.
     */
    private static final String SHARED_PREFERENCES_PATH = "com.sytato.songs.fatnahits.Audio535669.PlaylistManager";

    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
   
    /**
     * This is static so it outlives the service instance, which IntentService stops once its queue
     * is empty. It is written only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    /**
     * A <code>LocalBroadcastManager</code> for sending intents that relate to
     * playlist management. None of these intents need to leave the application
     * so we use local broadcasts.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    /**
     * These fields are volatile because onStartCommand on the main thread changes store and
     * expander while the worker thread is using them.
     */
    private volatile Playlist.PlaylistStore store;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * If true, then the task being executed by this <code>Service</code> has
     * been cancelled by an <code>ACTION_CANCEL</code> intent.
     */
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio535669_PlaylistManager() {
        super("Audio535669_PlaylistManager");
    }
    
    /**
     * Creates a <code>PlaylistManager</code> intent to load the playlist in
     * the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent defaults to
        // 24 hours.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio535669_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * This returns null for a stale, failed, cancelled, missing or unreadable file, and the status
     * records which. Cancellation sets no status here; the caller handles it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        store = new PlaylistStore();
        Playlist p = null;
        if (store != null) {
            try {
                // The time is taken before the load, so time spent loading is not counted as age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled()) {
                    if (store.state != PlaylistStore.StoreState.FAILED) {
                        long age = now - store.timestamp;
                        // A future timestamp (negative age) also counts as stale. Example: with a
                        // max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE.
                        if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            p = new Playlist(store, this, (byte) 0);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.playlistLoaded(p);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Stored names must remain PlaylistStatus constants, because valueOf throws
     * IllegalArgumentException on an unknown name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() { 
        return "com.sytato.songs.fatnahits.Audio535669.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, reports ERROR_SAVING with no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.state = PlaylistStore.StoreState.SAVING;
                    DataOutputStream s = null;
                    try {
                        // MODE_PRIVATE replaces any existing file of that name.
                        s = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        store.write(s);
                        store.state = PlaylistStore.StoreState.DONE;
                    } catch(IOException e) {
                        store.state = PlaylistStore.StoreState.FAILED;
                        throw e;
                    } finally {
                        // Flush and close run even after a failed write. A close failure after a
                        // successful write still reaches the outer catch as ERROR_SAVING, while
                        // store.state stays DONE.
                        if (s != null) {
                            try {
                                s.flush();
                            } finally {
                                s.close();
                            }
                        }
                    }
                    // This is reached only when both the write and the close succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    Intent success = new Intent();
                    success.setAction(PLAYLIST_SAVED);
                    success.addCategory(Intent.CATEGORY_DEFAULT);
                    success.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(success);
                    
                } catch(IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_PATH, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(SHARED_PREFERENCES_KEY_STATUS, status.name());
                // commit() writes synchronously, so a static status check made right afterwards
                // sees the new value.
                edit.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus has to be called before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as saving as well.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Called by the system when the service is first created.  Do not call 
     * this method directly.
     * <p> 
     * In addition to handling the onCreate() method, 
     * <code>IntentService</code> also creates a worker thread that executes 
     * all of the intents delivered to onStartCommand() in order as a FIFO 
     * queue.</p>
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not marked cancelled while the status is SAVING, so a save in progress keeps
        // its state through destroy.
        if (status != PlaylistStatus.SAVING && store != null 
            && (store.state == PlaylistStore.StoreState.LOADING || store.state == StoreState.SAVING)) {
            store.state = StoreState.CANCELLED;
        }
        if (expander != null 
            && (expander.state == PlaylistBuilder.BuilderState.PENDING || expander.state == PlaylistBuilder.BuilderState.RUNNING)) { 
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs in a worker thread to process the incoming Intent.
     * 
     * This is called by <code>onStartCommand(Intent, int, int)</code> within
     * a worker thread. The intent will be sent in the order of the queue, one 
     * after the previous Intent has been processed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename check so isLoading is true from the
                // start. Every branch below then replaces it with an outcome status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 is 86,400,000 ms. An explicit 0, as set by
                // createLoadIntent, turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load finishes. An expander left cancelled
                    // by an earlier ACTION_EXPAND in the same service instance also counts here.
                    if (cancelled 
                        || (store != null && store.isCancelled()) 
                        || (expander != null && expander.isCancelled()))  {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            final Intent success = new Intent();
                            success.setAction(PLAYLIST_LOADED);
                            success.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loaded;
                            success.putExtra(EXTRA_FILENAME, filename);
                            success.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(success);
                        } else {
                            // This reports STALE, NOT_FOUND or ERROR_LOADING.
                            Intent fail = new Intent();
                            fail.setAction(PLAYLIST_NOT_LOADED);
                            fail.addCategory(Intent.CATEGORY_DEFAULT);
                            fail.putExtra(EXTRA_STATUS, status.name());
                            fail.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(fail);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist, so a load must have succeeded first.
                final Playlist base = currentPlaylist;
                final String baseId;
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    baseId = base.id;
                    // All four resource extras are required. A missing one defaults to 0, and
                    // Resources.getStringArray throws NotFoundException for that id.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename with the save flag
                    // set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean save = "".equals(filename) 
                                    ? false 
                                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // Once cancelled is set, every later expand in this service instance is
                    // refused.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else {
                        if (base != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new PlaylistBuilder(base.id, base.name);
                                if (expander != null) {                    
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.title = base.title;
                                    expander.category = base.category;
                                    expander.description = base.description;
                                    expander.version = base.version;
                                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(expanded);
                        final Intent success = new Intent();
                        success.setAction(PLAYLIST_EXPANDED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        success.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(success);
                        // The save runs after PLAYLIST_EXPANDED is sent, so listeners see the
                        // expansion before the save outcome. The status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else if (!cancelled) {
                        // A refused expand was already reported as CANCELLED_EXPANDING above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever playlist is current; if none has been loaded, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);   
            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE: Cancellation is handled by onStartCommand().
            }
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service by
     * calling <code>Context.startService(Intent)</code>, providing the arguments 
     * it supplied and a unique integer token representing the start request.
     * 
     * <p>For this process we are only interested in the <code>ACTION_CANCEL</code> 
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Cancel therefore
            // takes effect at once instead of waiting behind the job that is running.
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset, so it stays set for the rest of this service instance.
                cancelled = true;
                if (store != null) {
                    store.state = StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then marks a loading store and a pending or running builder as
                // cancelled.
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
