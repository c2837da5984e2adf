/*
 * Plays a playlist of audio tracks on an Android screen. It builds or loads a Playlist, shows it
 * in a RecyclerView, and drives playback by binding to AudioService and sending it intents, while
 * AudioCacheService records downloaded copies of tracks. onStart binds both services and registers
 * three local broadcast receivers. The service callbacks and the receivers keep the seek bar,
 * title, play/pause buttons and list rows in step, and onStop unbinds and unregisters each of them
 * again. Loading, expanding and saving the playlist are requests to Audio535669_PlaylistManager,
 * whose broadcasts swap the new Playlist into the activity and, when it matches, into the player.
 * The track context menu starts ringtone, share, download and track-info flows, gated by
 * permission dialogs and managed dialogs 2 and 3.
 */
package com.sytato.songs.fatnahits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is itself the click listener for the control buttons and the adapter's track-click
 * and context-menu listener, which is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio535669 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Returns "audio_event": the fixed word "Audio" lower-cased, followed by "_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    } // end getEventPrefix()

    private static boolean sTrackAnalytics = true;

    /**
     * Reconciles the cache service's entries for this activity's playlist with the files on
     * storage and with the player's state, in the background. doInBackground reports whether any
     * entry changed, and onPostExecute then redraws the list. The activity field must be set
     * before execute, as cacheConnection does, because every step reads the playlist and the
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean hadChanges = false;

            // Both the playlist and a bound cache service are needed; without them nothing is
            // checked and the result is false.
            if (currentList != null && activity.audioCacheService != null) {
                // See if we can even check for files
                String cacheState = Environment.getExternalStorageState();
                // Files can be checked only while external storage is mounted, read-write or
                // read-only. Otherwise canCheckForFiles is false, and every persisted or
                // downloaded entry below is treated as if its file were missing.
                boolean canCheckForFiles = Environment.MEDIA_MOUNTED.equals(cacheState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(cacheState);

                // The network state is read once per run and gates only the start of queued
                // downloads.
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                // With the player bound, the loop also clears stale PLAYING/STREAMING marks and
                // copies the player's state onto the current track. Without it, the else branch
                // below does only the file checks.
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, currentTrack is AudioItem.empty().
                    // isCurrentTrack then no longer matters, because both status tests below also
                    // require playingThisList.
                    AudioItem currentTrack = playingThisList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // onStop cancels this task with cancel(true). The check on each pass ends
                        // the loop early, and AsyncTask then calls onCancelled instead of
                        // onPostExecute, so no redraw follows.
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String sourceUri = track.uri;
                            boolean isCurrentTrack = false;
                            if (currentTrack != null && track.uri != null && currentTrack.uri != null) {
                                // Normalized URIs are compared ignoring case, so two URIs that
                                // normalizeUri turns into strings differing only in letter case
                                // count as the same track.
                                isCurrentTrack = AudioItem.normalizeUri(track.uri)
                                        .equalsIgnoreCase(AudioItem.normalizeUri(currentTrack.uri));
                            }

                            // Only URIs the cache already knows are reconciled here. An unknown
                            // URI skips straight to the player-state step below, which can still
                            // give it a status.
                            if (activity.audioCacheService.hasItem(sourceUri)) {
                                // We know this one
                                CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);

                                // Check persisted items to see if they are still there
                                if (item.persisted) {
                                    // A persisted entry whose file is gone, or cannot be checked
                                    // because storage is unmounted, loses its persisted flag. An
                                    // entry whose file exists is left as it is and does not count
                                    // as a change.
                                    boolean persisted = canCheckForFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (!persisted) {
                                        activity.audioCacheService.setPersisted(sourceUri, false);
                                        hadChanges = true;
                                    }
                                }

                                // Downloaded items are kept only if their file is still there
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not persisted is marked persisted
                                    // if its file exists, and reset to NONE if not.
                                    boolean cached = canCheckForFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (cached) {
                                        activity.audioCacheService.setPersisted(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                    }

                                    // Set in both outcomes, so the list redraws even when only the
                                    // persisted flag moved.
                                    hadChanges = true;
                                }

                                CacheItem.CacheStatus state = item.status;
                                // A QUEUED entry starts downloading only when the network is up
                                // and the track is downloadable and not a live stream. Starting
                                // the download does not set hadChanges.
                                if (networkAvailable && state == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheStatus.PLAYING
                                        || state == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisList || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark is stale when the player holds
                                    // another list or another track. For example, with track 3
                                    // playing, track 1 still marked PLAYING becomes STOPPED.
                                    activity.audioCacheService.updateStatus(sourceUri, CacheItem.CacheStatus.STOPPED);
                                    hadChanges = true;
                                }
                            }

                            // The current track of the list being played gets STREAMING or PLAYING
                            // while the player runs and PAUSED while it is paused. In any other
                            // player state it keeps its status.
                            if (playingThisList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.updateStatus(sourceUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.updateStatus(sourceUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    hadChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.updateStatus(sourceUri, CacheItem.CacheStatus.PAUSED);
                                    hadChanges = true;
                                }
                            }
                        } // end adjust the cache item status
                    } // end for each track
                } else {
                    // Without a bound player only the file checks run. A persisted entry with its
                    // file present, and any entry that is neither persisted nor DOWNLOADED, is
                    // skipped by continue, so hadChanges is set only for entries whose flag or
                    // status changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String sourceUri = track.uri;
                            if (activity.audioCacheService.hasItem(sourceUri)) {
                                // We know this one
                                CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);

                                // Check persisted items to see if they are still there
                                if (item.persisted) {
                                    boolean persisted = canCheckForFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (persisted) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPersisted(sourceUri, false);
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cached = canCheckForFiles
                                            && activity.isCachedFileAvailable(item.fileName);

                                    if (cached) {
                                        activity.audioCacheService.setPersisted(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    // Leave the other items alone
                                    continue;
                                }

                                hadChanges = true;
                            }
                        } // end adjust the cache item status
                    } // end for each track
                }
            } else if (currentList != null) {
                // No cache service to update
            }

            // Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
            return Boolean.valueOf(hadChanges);
        }

        @Override protected final void onCancelled() {
        }

        @Override protected final void onPostExecute(Object result) {
            boolean hadChanges = ((Boolean) result).booleanValue();
            // No redraw after cancellation, when nothing changed, or while the RecyclerView is not
            // yet attached.
            if (!isCancelled() && hadChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Audio535669 activity;
    } // class CacheSyncTask

    /**
     * Runs a sound request of type 1 (ringtone), 2 (notification) or 3 (alarm) for the track at
     * fileListIndex once WRITE_EXTERNAL_STORAGE is held. The type and index are stored first.
     * onRequestPermissionsResult receives the type back as its request code and resumes with
     * pendingItemIndex. When the permission is already held, the request runs at once and both
     * fields return to -1.
     */
    private void applyWithStoragePermission( int type, int fileListIndex )
    {
        // Check for permission first
        permissionRequestCode = type;
        pendingItemIndex = fileListIndex;

        // Without the permission, the explanation dialog may be shown first. Its OK button
        // requests the permission using permissionRequestCode as the code, while Cancel or
        // dismissing clears both pending fields so that no stale index can be replayed later.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*
                showPermissionDialog( getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int button ) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio535669.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            default: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the type to the RingtoneManager constant. Any other type does nothing but still
            // clears the pending fields below.
            switch (type) {
                case 1:
                    startSetRingtone(fileListIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(fileListIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(fileListIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1; // Clear the pending item index when we are done
        }
    } // end applyWithStoragePermission( int type, int fileListIndex )

    /**
     * One instance is shared by every instance of this activity. isParentReachable asks it about
     * this activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady and used as the background of the music control bar.
     */
    private int toolbarSwatchColor;

    /**
     * Mirrors player broadcasts onto the control bar. A broadcast is ignored unless the player's
     * playlist is this activity's, so a player working on another list never changes this screen.
     * The action string selects one of the blocks below, and each block ends with return.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Only follow the service while it plays this playlist
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.sytato.songs.fatnahits.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.STATE");
                intent.getIntExtra("com.sytato.songs.fatnahits.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a State constant, because valueOf accepts
                // only those names.
                switch (AudioService.State.valueOf(stateName)) {
                    // A new track is loading. The player's now-playing text becomes the title, the
                    // pause button shows, blinking stops, and the progress is zeroed so the
                    // previous track's time does not linger.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            // The seek bar is looked up again because onStop clears the field.
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is blanked unless it already reads the no-track text; in that
                        // case the no-track text stays on screen.
                        if (statusText != null) {
                            if (!statusText.equals(getString(
                                    R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }

                    case Playing: {
                        // updatePlayerUi sets the bar's maximum and position and starts the
                        // one-second progress poll.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // A paused player is shown by blinking the elapsed-time text.
                        startTitleBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Revalidate the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so each one can show its new player or cache
                // status.
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            } // end if state changed

            if ("com.sytato.songs.fatnahits.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0. The same value drives the bar and, formatted by
                    // TimeFormatter, the elapsed-time text. It is applied only while the seek bar
                    // is attached.
                    int seekPosition = intent.getIntExtra("com.sytato.songs.fatnahits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            } // end if position changed

            if ("com.sytato.songs.fatnahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.sytato.songs.fatnahits.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. When the player is stopped
                // and the current title is something other than no-track, the new text is replaced
                // by an empty title. If the title already reads no-track, the new text is shown.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    boolean isStopped = audioService != null
                            && audioService.getState() == AudioService.State.Stopped;
                    if (isStopped && statusText != null) {
                        if (!statusText.equals(getString(
                                R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
                return;
            } // end if now playing text changed

            // Accepted so the filter in onStart can include it; the screen does not change.
            if ("com.sytato.songs.fatnahits.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } // end if current track changed

            if ("com.sytato.songs.fatnahits.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.sytato.songs.fatnahits.extra.ERROR_MESSAGE");
                // The error text replaces the title. A broadcast without a message leaves the
                // title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

                return;
            } // end if error occurred

        } // end onReceive( Context, Intent )
    } // end class AudioServiceReceiver

    /**
     * Non-null only while registered. onStart creates and registers it, and onStop unregisters it
     * and sets it back to null, so each start pairs with exactly one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent )
        {
        } // end onReceive( Context, Intent )
    } // end class AudioCacheServiceReceiver

    /**
     * These flags gate both the context menu entries and their handlers. The ringtone entry
     * additionally needs a phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ("com.sytato.songs.fatnahits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } // end if ringtone set

            if ("com.sytato.songs.fatnahits.SetRingtoneService.ERROR".equals(action)) {
                return;
            } // end if error occurred

        } // end onReceive( Context, Intent )
    } // end class SetRingtoneReceiver

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces
     * this.playlist, keeps the repeat and shuffle modes stored in preferences, and is handed to
     * the player. A not-loaded result falls back to expanding the playlist from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the player has no list or
                // holds a list that isSameAs the current one, meaning the new list may take its
                // place in the player.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                                .isSameAs(playlist));
                // The modes come from preferences rather than from the loaded file, so the user's
                // last choice wins over whatever was saved.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio535669_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Moves the player's current track onto the new list before the rows are drawn
                    // from it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    // Save
                    savePlaylist();

                    // Update music service
                    if (wasPlaying) {
                        // Hands the list over again when the player had no list or held this one.
                        // This also covers the case where syncServicePlaylist returned early
                        // because the player had no list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();

                    // Blinking is resumed for a paused player because updatePlayerUi does not
                    // start it.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            } // end if playlist loaded

            // The manager could not supply the saved file, so the playlist is built again by
            // expansion.
            if ("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } // end if playlist not loaded

            // Same as a load, except that nothing is saved here: expandPlaylist already asks the
            // manager to save after expanding. The refresh spinner is stopped even when no
            // playlist came back.
            if ("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                                .isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio535669_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    // Update music service
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshProgress();
                return;
            } // end if playlist expanded

            // Only an expansion error stops the refresh spinner; save and load errors leave the
            // screen as it is. A missing STATUS extra ends handling, and a present one must name a
            // PlaylistStatus constant for valueOf.
            if ("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }

                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }

                    case ERROR_EXPANDING: {
                        stopRefreshProgress();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                return;
            } // end if error

        } // end onReceive( Context, Intent )
    } // end class PlaylistManagerReceiver

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The same resource array that onCreate searches to find parentClassIndex.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    /**
     * Position of this class in activity_000_classes, found in onCreate. It stays -1 when the
     * class is not listed and is passed to ActivityTitles.get for share text.
     */
    int parentClassIndex = -1;
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void setContentView() { setContentView( R.layout.audio_main); }
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this,"material" ); }

    /**
     * -1 means no request is pending. Together the two fields carry a sound request (type 1 to 3
     * and the track index) across the permission dialogs, the settings screen and the permission
     * result. Each path that ends a request resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1; // Allows us to restart when permission is granted

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM; // Default to streaming
    /**
     * showToast reuses one Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Inflated in onCreateDialog(2) and filled by updateTrackInfoDisplay.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by the fetch callbacks and showTrackInfo,
     * and saved in onSaveInstanceState so the dialog can be rebuilt after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. A non-null value marks a fetch in progress, which
     * onCreate reads back after recreation. It is cleared when a fetch finishes, fails or is
     * cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Starting tints for the controls. applyToolbarColor replaces them when a swatch or a toolbar
     * theme colour is available, and otherwise keeps them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested keeps onStart and playTrack from binding a second time while a bind is
     * pending. serviceBound becomes true only in onServiceConnected. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean retainingConfig;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Last live stream whose metadata fetch failed. isDifferentFromLastBad skips fetching from it
     * again, and it is kept across recreation in the saved state.
     */
    volatile String lastBadUrl;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu. startProgressWhenReady remembers a
     * refresh that began earlier so the spinner can be shown once the menu exists.
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override public void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        } // end onServiceDisconnected(ComponentName )

        // Takes the service from the binder, refreshes the controls, then reconciles playlists. A
        // player with an empty list receives this one. A player already holding the same list
        // makes the activity adopt the player's instance, so both share one current index. Finally
        // any pending track or autoplay request is started.
        @Override public void onServiceConnected( ComponentName name, IBinder service )
        {
            // Get the player interface
            ServiceBinder binder = (ServiceBinder) service;
            // The checks below allow for a null result from serviceReference.get().
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Make sure our UI matches
            updatePlayerUi();

            // Resume title blinking
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startTitleBlink();
            }

            // If we have a playlist, make sure it is set in
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player without a list, or with an empty one, takes this list without resuming
                // earlier playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The adapter is pointed at the same object so the rows and the player
                        // agree on the current track.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist( servicePlaylist );
                    }
                }

                // If we have a pending index from the calling activity, use it now
                if (pendingTrackIndex >= 0) {
                    // A track index from the launching intent is played once and then cleared; it
                    // also cancels any pending autoplay.
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayOnConnect = false;
                }

                // Otherwise, start playing the first one if we have flagged it from before
                else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            } // end if we have a playlist

            // Update the shuffle and repeat indicators
            updateIndicators();
        } // end onServiceConnected(ComponentName, IBinder)
    }; // end playerConnection

    /**
     * Set and cleared by cacheConnection; onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceDisconnected( ComponentName name )
        {
            cacheServiceBound = false;
            cacheController = null;
        } // end onServiceDisconnected(ComponentName name)

        // Points the cache service at this screen's cache file, passes an older per-screen file to
        // AudioCacheLoader for merging if one exists, then starts CacheSyncTask to check this
        // list's entries.
        @Override public void onServiceConnected( ComponentName name, IBinder service )
        {
            // Get the cache service
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Set the cache file for this screen
            AudioCacheService cacheService = audioCacheService;
            String newFileName = "audio_cache.dat";
            if (newFileName.length() > 0) {
                // Compare with existing cache file
                if (cacheService.cacheMap == null) {
                    // With no map loaded, the service switches straight to the file. A different
                    // current file is handled in one of two ways: without a name, switchCacheFile
                    // gets the true flag; with a name, it is first registered and saved so its
                    // entries are kept, and then the switch happens.
                    cacheService.switchCacheFile(newFileName, false);
                } else if (!newFileName.equals(cacheService.currentFileName)) {
                    // We had a different one, so register it first, then save it and switch to the new one
                    if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                        cacheService.switchCacheFile(newFileName, true);
                    } else {
                        AudioCacheService.registerCacheMap(cacheService.currentFileName, cacheService.cacheMap);
                        cacheService.saveFile(cacheService.currentFileName);
                        cacheService.switchCacheFile(newFileName, false);
                    }
                }
            }

            String loadFileName = "Audio535669_cache.dat";
            // Only when AudioCacheService can find the per-screen file and it is not already the
            // current file is it sent to AudioCacheLoader, with the MERGE_AND_DELETE extra set.
            if (loadFileName.length() > 0 && !AudioCacheService.isNotFound( cacheService, loadFileName )
                    && !loadFileName.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", loadFileName);
                intent.putExtra("com.sytato.songs.fatnahits.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // Check this list's cache entries against the files on storage
            cacheTask = new CacheSyncTask();
            // The task is created after the file switch so it reads this screen's entries. onStop
            // cancels it.
            cacheTask.activity = Audio535669.this;
            cacheTask.execute();
        } // end onServiceConnected(ComponentName, IBinder)
    }; // end cacheConnection

    private CacheSyncTask cacheTask;

    /**
     * Set in onServiceConnected and cleared in onDestroy. The bind is asynchronous, so most
     * methods check it for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text last put in the title view, written only by setTrackTitle. Several methods compare it
     * with the no-track string to decide whether to replace it.
     */
    private String statusText;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 when there is none. Read from the launching intent in onCreate, and consumed by whichever
     * of onServiceConnected or refreshList first has both the player and the playlist.
     */
    private int pendingTrackIndex = -1;
    private boolean autoPlayOnConnect;

    private boolean titleBlinkOn = false;
    /**
     * Each run toggles the elapsed-time view, not the title. titleBlinkOn holds the state to show
     * next, and stopTitleBlink forces the view visible again.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                // Toggle time visibility
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the player while it plays. It copies the position to the bar and the time text, then
     * reposts itself after 1000 ms only while isPlaying holds, so a pause or stop ends the loop. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public void run()
        {
            if (audioService == null) return;
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText( TimeFormatter.format( pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } // end run()
    }; // end progressUpdater

    /**
     * This and the other text setters find their view lazily, because onStop drops cached views
     * and the controls come from an inflated stub.
     */
    private void setCurrentTimeText( String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    } // end setCurrentTimeText(String)

    private void setTotalTimeText( String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    } // end setTotalTimeText(String)

    private void setTrackTitle( String text ) {
        // statusText is updated even when the view is missing, so later no-track comparisons see
        // the intended title.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    } // end setTrackTitle(String)

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * player holds this list; for example, playing=true while the player works on another list
     * still shows play.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        // Show the pause button only while this playlist is playing
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    } // end updatePlayPauseButtons(boolean)

    /**
     * Attaches the playlist to the RecyclerView, creating the adapter on the first call, and
     * scrolls to the row savePlaylistState stored. It then uses up a pending track index or
     * autoplay flag if the player is bound.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist( playlist );
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If we are playing, start the selected track when we update
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                // If we are stopped, or paused on a different playlist, start the new one
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // A pending track starts only when the player is stopped, or paused on a different
                // list, so a running session or one paused on this list is not interrupted. The
                // index is cleared either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(pendingTrackIndex);
                }

                pendingTrackIndex = -1;
                autoPlayOnConnect = false;
                return;
            }

            if (autoPlayOnConnect) {
                // Same rule as the pending index, but the first track is started.
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }

                autoPlayOnConnect = false;
            }
        }
    } // refreshList()

    @Override protected String getActivityTitleForAnalytics() { return getString( R.string.Audio535669_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override public final void onTrackClick( int index )
    {
        if (index < 0) return;

        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    } // end onTrackClick(int)

    /**
     * Show a message to the user in an unobtrusive way, for example, as a Toast popup
     *
     * @param message String containing the message to show
     */
    private void showToast( String message )
    {
        // Null or empty messages are dropped.
        if (message == null || message.length() <= 0) return;

        // Created once with empty text; later calls only change its text.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null) return;

        toast.setText(message);
        toast.show();
    } // end showToast(String)

    /**
     * SHUFFLE only switches to the active tint and keeps the current drawable. SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById( R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    } // end updateShuffleIndicator(Playlist.ShuffleMode)

    /**
     * Applies the mode to this list and to the player's list, which may be a different object.
     * Turning shuffle on reshuffles both, and the player's list copies this list's order when the
     * sizes allow, so both play in the same order. The mode is stored as PLAYLIST_MODE, where
     * getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Remember this setting
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Re-shuffle if turning on
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceQueue = audioService != null ? audioService.getPlaylist() : null;
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;

            // Recreate that queue if turning on shuffle
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isCopy = false;
                if (playlist != null) {
                    // Reuse our shuffle order if it fits the service queue
                    if (playlist.shuffleOrder != null
                            && (serviceQueue.items == null || serviceQueue.items.size() == 0
                            || playlist.shuffleOrder.size() == serviceQueue.items.size())) {
                        // The order is copied when the player's list has no items or the same
                        // count; for example, 12 shuffled indices suit a 12-track queue. A
                        // 10-track queue would get its own shuffle below instead.
                        serviceQueue.shuffleOrder = new ArrayList<>( playlist.shuffleOrder );
                        isCopy = true;
                    }
                }

                if (!isCopy) {
                    serviceQueue.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    } // end setShuffleMode(Playlist.ShuffleMode, String)

    /**
     * A named preferences file shared by every activity that opens this name, separate from
     * getPreferences, which holds this activity's list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.sytato.songs.fatnahits.AudioActivity", MODE_PRIVATE );
    } // end getPrefs()

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored value must be a RepeatMode name for valueOf. The fallbacks below run only
        // when prefs is null; then the playlist's mode, the player's mode or OFF is used, in that
        // order.
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    } // end getRepeatMode()

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same pattern as getRepeatMode, with SEQUENTIAL as the default and the final fallback.
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    } // end getShuffleMode()

    /**
     * ONE_TRACK shows the repeat-one drawable and the other modes show the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS take the active tint, while OFF and any other mode take the
     * inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById( R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    } // end updateRepeatIndicator(Playlist.RepeatMode)

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The player keeps its own repeat mode, unlike shuffle, which is set on the player's
        // playlist.
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored under REPEAT_MODE for getRepeatMode and onPrepareOptionsMenu.
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    } // end setRepeatMode(Playlist.RepeatMode, String)

    /**
     * Redraws both indicators from the stored modes, so they match preferences after a playlist
     * swap or reconnect.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    } // end updateIndicators()

    /**
     * Stores, in this activity's own preferences, the first fully visible row for refreshList to
     * scroll back to, together with the playlist's player state and current index. For example,
     * with row 4 fully visible at the top, listIndex becomes 4. If no row is fully visible, 0 is
     * stored. Nothing is saved before layoutManager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    } // end savePlaylistState()

    /**
     * Request code for the write-settings screen, kept apart from codes 1 to 3, which go through
     * onRequestPermissionsResult instead.
     */
    private static final int SET_WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the player's list isSameAs this one. Most UI updates and
        // receivers depend on this test.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    } // end isPlayingCurrentPlaylist()

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    } // end canWriteSettings()

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as having a phone; only PHONE_TYPE_NONE
        // means no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // end isPhoneAvailable()

    /**
     * Resolves the cache file name to a path through the cache service and checks that the file
     * exists. It returns false while the service is unbound or the name is empty. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCachedFileAvailable( String fileName ) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    } // end isCachedFileAvailable(String)

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other value.
     */
    private String getSoundTypeLabel(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Replaces the refresh action with a progress view. If the menu has not been created yet, the
     * flag defers this until onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    } // end startRefreshProgress()

    /**
     * Stores a bare playlist with the manager, holding only the path, the modes and this
     * activity's class, and sends an EXPAND intent with the resource ids of the four track arrays
     * and the JSON file name. SAVE_AFTER_EXPANDING asks for a save afterwards. The outcome arrives
     * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist in the background
        Intent intent = new Intent("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio535669_PlaylistManager.class);

        // Since we just want to request data, not load it all here, specify an almost empty playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio535669/playlist_976571_833090_535669";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist builtPlaylist = builder.build();
        Audio535669_PlaylistManager.setCurrentPlaylist(builtPlaylist);

        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535669_track_files);
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535669_track_titles);
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535669_track_descriptions);
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535669_track_types);
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME",
                "Audio535669_playlist.json");

        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh progress
        startRefreshProgress();
    } // end expandPlaylist()

    /**
     * A swatch of -1 means none is available. In that case only the toolbar colour is applied and
     * the control bar keeps its background.
     */
    @Override protected void onToolbarSwatchReady( int swatchColor, int toolbarBackgroundColor )
    {
        // Keep the swatch color if we have one
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor( toolbarBackgroundColor );
    } // end onToolbarSwatchReady( int, int )

    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index is valid, the track
     * is not a live stream and, for ringtones only, the device has a phone. Each failure shows a
     * long toast and stops. On success it sends the item, the playlist's audio folder and the
     * RingtoneManager type to SetRingtoneService.
     */
    private void startSetRingtone( int fileIndex, int setting )
    {
        String state = Environment.getExternalStorageState();
        // Unlike CacheSyncTask, a read-only mount is refused here.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(setting)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist currentList = playlist;
        if (currentList == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (currentList.isValidIndex(fileIndex)) item = currentList.getItem(fileIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream can not be used as a sound
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(setting)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // No ringtone on devices without a phone
        if (!isPhoneAvailable() && RingtoneManager.TYPE_RINGTONE == setting) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        // Include the item and the audio folder
        intent.putExtra("com.sytato.songs.fatnahits.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.sytato.songs.fatnahits.SetRingtoneService.AUDIO_FOLDER", currentList.audioFolder);

        intent.putExtra("com.sytato.songs.fatnahits.SetRingtoneService.RINGTONE_TYPE", setting);
        startService(intent);
    } // end startSetRingtone()

    /**
     * Marks the index as current, looks the track up through the adapter's playlist, and asks the
     * player to play that index. Nothing is sent when the adapter has no such track or the player
     * is not bound yet.
     */
    private void playTrack(int index)
    {
        // Make sure the data is right
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (track == null || audioService == null) return;

        // Tell the service to start playing this track
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        // Prevents the player from resuming an earlier position instead of the requested track.
        audioService.setResumePlayback(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.sytato.songs.fatnahits.extra.TRACK_INDEX", index);
        startService(intent);

        // Just make sure we reset everything
        titleView = null;

        // Bind to the media service if we have not already
        if (!serviceBound) {
            // If the connection is not bound, it binds with the same play intent.
            // onServiceConnected then refreshes the UI, so the update below is skipped.
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            return;
        }

        // Update the UI
        updatePlayerUi();
    } // end playTrack(int)

    @Override protected void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the media service
        if (!serviceBound && !serviceBindRequested) {
            // Set before binding, so a playTrack during the pending bind does not bind again.
            serviceBindRequested = true;
            Intent intent = new Intent("com.sytato.songs.fatnahits.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.sytato.songs.fatnahits.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheServiceBound) {
            // The cache service is bound on every start while it is unbound, so its connection
            // callback runs CacheSyncTask again.
            Intent intent = new Intent("com.sytato.songs.fatnahits.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytato.songs.fatnahits.broadcast.STATE_CHANGED");
            filter.addAction("com.sytato.songs.fatnahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sytato.songs.fatnahits.broadcast.POSITION_CHANGED");
            filter.addAction("com.sytato.songs.fatnahits.broadcast.TRACK_CHANGED");
            filter.addAction("com.sytato.songs.fatnahits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytato.songs.fatnahits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sytato.songs.fatnahits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the player connects this shows disabled controls and the no-track title.
        // onServiceConnected then refreshes them.
        updatePlayerUi();
    } // end onStart()

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters the
     * receivers and drops cached views. onStart sets each of these up again.
     */
    @Override protected void onStop() {
        super.onStop();

        // Save the list
        if (playlistExpandable) {
            // Skipped while the manager is already saving.
            if (!Audio535669_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Kill the task
        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread; the loop's isCancelled check ends
            // the pass.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the lazy lookups find the views again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    } // end onStop()

    @Override public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // Get a local broadcast manager for communication within our app
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio535669_activity_title);

        // Try to wire up our buttons
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated view's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById( R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById( R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById( R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById( R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById( R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById( R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Attach to the playlist
        recyclerView = findViewById( R.id.recycler );
        // The layout must contain the recycler view; most methods use recyclerView without a null
        // check.
        recyclerView.setHasFixedSize(true);

        // Layout Manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the index of this activity in the parents list for message composing
        if (parentClassIndex == -1) {
            // Compares the full class name with the package plus each entry. For example, the
            // entry "Audio535669" matches when getPackageName() + "." + "Audio535669" equals
            // getClass().getName().
            String[] parents = getResources().getStringArray(R.array.activity_000_classes);

            String className = getClass().getName();
            String packageAndDot = getPackageName() + ".";

            parentClassIndex = -1;
            for (int i = 0; i < parents.length; i++) {
                if (className.equals(packageAndDot + parents[i])) {
                    parentClassIndex = i;
                    break;
                }
            }
        }

        // Handle state
        boolean gettingTrackInfo = false;
        // Restores the track-info dialog fields, the refresh flags and the title saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Pick up the track to play automatically, if any
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no track index.
            pendingTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // Only start loading if the playlist manager is not already loading
        if (!Audio535669_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the saved JSON file in the background,
            // accepting a file up to one day old, and the result arrives in
            // PlaylistManagerReceiver. Any other playlist is built here straight from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist from file in background
                long waitPeriod = DateUtils.DAY_IN_MILLIS; // once per day is enough
                if (showingTrackInfo || gettingTrackInfo) {
                    // Accept the saved playlist at any age when restoring track info
                    waitPeriod = 0L;
                }
                loadPlaylistFromFile(waitPeriod);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio535669/playlist_976571_833090_535669";
                builder.state = Playlist.PlaylistBuilder.BuilderState.FROM_RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio535669_track_files), // files
                        resources.getStringArray(R.array.Audio535669_track_titles), // titles
                        resources.getStringArray(R.array.Audio535669_track_descriptions), // descriptions
                        resources.getStringArray(R.array.Audio535669_track_types) // types
                );

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is already loading, no new load starts. On a fresh start the
            // expandable flags are computed here, while a restore keeps the saved values.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
            }

            // Start refresh if a playlist expansion is running
            if (Audio535669_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume controls should default to music, not ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stored for reference in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme-derived tints until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor( -1 );
    } // end onCreate(Bundle)

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    } // end onDelayedAdLoad()

    @Override protected void onDestroy()
    {
        // Cancels a metadata fetch so its callback does not run after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    } // end onDestroy()

    @Override protected void onPause()
    {
        super.onPause();
        // Saving on pause keeps the scroll position even if the process ends before onStop.
        savePlaylistState();
        retainingConfig = false;
    } // end onPause()

    /**
     * For expandable playlists, it expands again when the manager's last status is EXPANDED, or
     * reloads the saved file up to a day old when it is SAVED. Other statuses change nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio535669_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    } // end onRestart()

    @Override protected void onResume()
    {
        super.onResume();
    } // end onResume()

    /**
     * Saves the dialog fields, the item being fetched, the refresh flags and the title for
     * onCreate to restore. The scroll offset is read from the live dialog only while it is
     * showing.
     */
    @Override public void onSaveInstanceState( Bundle out )
    {
        super.onSaveInstanceState(out);

        if (trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        out.putString("LastBad7Html", lastBadUrl);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    } // end onSaveInstanceState(Bundle)

    @Override protected void onRestoreInstanceState( Bundle state )
    {
        super.onRestoreInstanceState(state);
    } // end onRestoreInstanceState(Bundle)

    @Override protected void onUserLeaveHint()
    {
    } // end onUserLeaveHint()

    /**
     * Dialog 2 is refilled from the stored fields each time it shows. Dialog 3, the progress
     * dialog, starts the fetch for trackInfoItem, picking stream metadata, an asset reader or a
     * file reader by track kind.
     */
    @Override protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                updateTrackInfoDisplay();
                break;
            } // end case track info dialog

            case 3: {
                final AudioItem audioItem = trackInfoItem;

                // See if we should be doing the task
                if (audioItem == null) {
                    // Posted so that removeDialog runs after this preparation has returned.
                    if (handler != null) handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }

                // Live streams get their metadata from the stream
                if (audioItem.type.isLiveStream()) {
                    // A live stream's metadata is fetched only when its URI differs from the last
                    // failed one. Otherwise empty info is shown at once.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamMetadataTask task = new StreamMetadataTask( new StreamMetadataTask.Callback() {
                            @Override public void onMetadataLoaded( TrackMetadata metadata ) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override public void onMetadataFailed() {
                                // Remember the failing stream so we do not ask it again
                                lastBadUrl = audioItem.uri;
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        } );
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // Call this with blank result
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                    return;
                }

                trackInfoItem = audioItem;
                // Shared by the asset and file readers. On success it closes the progress dialog
                // and opens the info dialog with the tag values; on failure it shows only the
                // item's own title and description.
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override public void onTrackInfoLoaded( String title, String artist, String album,
                            String year ) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);

                        // An empty or missing tag title falls back to the playlist item's title.
                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    @Override public void onTrackInfoFailed() {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                };
                // Asset tracks are opened under the playlist's audio folder. For example, folder
                // "music" with uri "a.mp3" opens "music/a.mp3", while a null or empty folder opens
                // "a.mp3".
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;

                    try {
                        String trackFile = audioItem.uri;
                        String audioFolder = playlist.audioFolder;
                        String assetName = audioFolder == null || "".equals(audioFolder) ? trackFile
                                : audioFolder + "/" + trackFile;
                        AssetFileDescriptor fd = getAssets().openFd(assetName);
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Clears the fetch state and shows the item's own details through the
                        // handler, so the progress dialog still closes.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @Override public void run() {
                                showTrackInfo(audioItem, TrackMetadata.empty());
                            }
                        });
                    }
                    return;
                }

                // Read the info from the file
                FileTrackInfoTask task = new FileTrackInfoTask(callback);
                // Kept so that cancelling the progress dialog or destroying the activity can
                // cancel the fetch.
                trackInfoTask = task;
                task.execute(audioItem.uri);
                break;
            } // case progress dialog

            default: {
                break;
            }
        } // end switch

    } // end onPrepareDialog( int, Dialog )

    /**
     * Fills dialog 2's view from the trackInfo fields. onPrepareDialog(2) calls it each time the
     * dialog is shown.
     */
    void updateTrackInfoDisplay()
    {
        if (!showingTrackInfo || trackInfoView == null) {
            return;
        }

        TextView textView = trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
            String title = trackInfoTitle;
            // An empty or missing title shows the no-title string instead.
            if (title == null || title.length() <= 0) {
                title = getString(R.string.track_has_no_title);
            }

            textView.setText(title);
        }

        // Each optional field below shows its heading, divider and text only when its value is
        // non-empty; otherwise all three are GONE.
        View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = trackInfoView.findViewById( R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById( R.id.album_heading );
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = trackInfoView.findViewById( R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById( R.id.year_heading );
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = trackInfoView.findViewById( R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = trackInfoView.findViewById( R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = trackInfoView.findViewById( R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);

                // Scroll back to previous scroll Y
                final ScrollView scrollView =
                        trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the saved offset is applied after the dialog has laid out the new
                    // text.
                    scrollView.post(new Runnable() {
                        @Override public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        } // end run()
                    });
                }
            }
        } else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (textView != null) textView.setVisibility(View.GONE);
        }

    } // end updateTrackInfoDisplay()

    /**
     * Clears the fetch state at once, then on the UI thread closes the progress dialog, fills the
     * fields and opens dialog 2. With metadata, the song title is added to the item title and a
     * summary of the stream status, listener counts and bitrate goes into the shoutcast field.
     */
    void showTrackInfo( final AudioItem audioItem, final TrackMetadata result ) {
        // Always clear the task and current track info when we are done
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) return;

        // Force this part to run on UI thread just in case
        handler.post(new Runnable() {
            @Override public void run() {
                removeDialog(3);

                String trackInfo = "";
                // Callers pass TrackMetadata.empty() for failures, and that value is recognised
                // here by identity.
                if (result == null || result == TrackMetadata.empty()) {
                    trackInfoTitle = audioItem.title;
                } else {
                    String line = System.getProperty("line.separator");
                    // For example, item title "Radio" and song title "Song" give "Radio", a blank
                    // line, then "Song". An empty song title leaves just "Radio".
                    trackInfoTitle = result.getSongTitle().length() <= 0 ? audioItem.title
                            : audioItem.title + line + line + result.getSongTitle();

                    // Any non-zero stream status counts as online.
                    int statusId = result.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                    trackInfo = getString(statusId) + line;
                    trackInfo += getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + line;
                    trackInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + line;
                    trackInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + line;
                    trackInfo += getString(R.string.metadata_bitrate, result.bitrate);
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = trackInfo;
                trackInfoDescription = audioItem.description;

                // Reset the scroll position
                trackInfoScrollY = 0;

                // Set flag in case of restores
                showingTrackInfo = true;
                showDialog(2);

                isDifferentFromLastBad(audioItem.uri);
            } // end run()
        }); // end handler.post(new Runnable()
    } // end showTrackInfo( final AudioItem audioItem, final TrackMetadata result )

    private boolean isDifferentFromLastBad(String url) {
        // A null URL counts as not different, so nothing is fetched for it.
        return url != null && !url.equals(lastBadUrl);
    } // end isDifferentFromLastBad(String)

    /**
     * Both buttons share one listener, which tells them apart by the button constant. The cancel
     * listener covers the back key and outside touches.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener )
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener );
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    } // end showPermissionDialog( String, OnClickListener, OnCancelListener )

    /**
     * Stores the request, then offers the system's write-settings screen for this app. Its result
     * comes back to onActivityResult under SET_WRITE_SETTINGS_PERMISSION_REQUEST.
     */
    private void requestWriteSettingsPermission(int type, int fileListIndex) {
        permissionRequestCode = type;
        pendingItemIndex = fileListIndex;

        showPermissionDialog( getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int button ) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.sytato.songs.fatnahits"));
                        Audio535669.this.startActivityForResult(intent, SET_WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }

                    default: {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * On return from the write-settings screen, a stored request resumes through
     * applyWithStoragePermission, which may still need to ask for storage permission. If write
     * access was not granted, the request is dropped.
     */
    @Override protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        if (requestCode == SET_WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    applyWithStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult( int, int, Intent )

    /**
     * Codes 1 to 3 are the request types from applyWithStoragePermission. A grant starts that
     * sound type for pendingItemIndex, and a denial just ends the request. Both pending fields are
     * cleared afterwards for every code.
     */
    @Override public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    } // end onRequestPermissionsResult( int, String[], int[] )

    /**
     * Each entry's group selects the action and its item id carries the track index, which
     * onContextItemSelected reads back. For example, choosing the alarm sound on row 5 gives group
     * 3, id 5. Invalid indexes get no entries.
     */
    @Override public void onCreateTrackContextMenu( ContextMenu menu, int index )
    {
        Playlist list = playlist;
        if (list == null || !list.isValidIndex(index)) return;

        AudioItem item = list.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Give the option to show the track info
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone, matching the check in
        // startSetRingtone.
        if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    } // end onCreateTrackContextMenu

    private void startTitleBlink() {
        if (titleBlinker != null) titleBlinker.start();
    } // end startTitleBlink()

    void stopTitleBlink() {
        // Needs the time view; until it has been found the blinker is left alone.
        if (titleBlinker == null || currentTimeView == null) return;

        // Stop in case running
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    } // end stopTitleBlink()

    /**
     * Puts the seek bar at 0 and the elapsed time at "0:00", as the Stopped state does.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    } // end resetProgress()

    /**
     * Prepares newPlaylist to take the place of the player's list. If the player holds a different
     * object for the same list, its current track is located in newPlaylist, first by equals and
     * then by URI ignoring case, and made current there. A player holding an unrelated list is
     * left untouched. Otherwise the player's state is copied and the list handed to the player.
     */
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            // The equality check is against this.playlist, the list being replaced, not
            // newPlaylist.
            if (!servicePlaylist.equals(playlist)) {
                // Only take over a service playlist that matches the new one
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();
                // The player's stored index is trusted only when it names the item the player
                // reports as current; otherwise the item is searched for.
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    // Find the playing track in the new playlist, first by item, then by location
                    AudioItem current = audioService.getCurrentItem();
                    index = -1;
                    if (current != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (current.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        if (index == -1) {
                            String location = current.uri;
                            if (newPlaylist.items != null && location != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (location.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A search that found nothing leaves -1, which fails isValidIndex, so newPlaylist
                // keeps its own index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Lets the new list report whether it is playing, paused or stopped.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    } // end syncServicePlaylist(Playlist)

    /**
     * Looks up the seek bar on every call. When the player holds this list, it enables the bar and
     * installs a seek listener, and once the player is prepared it sets the maximum to the
     * duration, fills both times and posts the one-second poll while playing. Otherwise it
     * disables and zeroes everything, shows the no-track title and redraws the rows.
     */
    private void updatePlayerUi()
    {
        // Attach to the seekbar if we have not yet
        seekBar = findViewById(R.id.seekbar);
        SeekBar bar = seekBar;
        if (bar == null) {
            return;
        }

        // Set the progress and total time text
        boolean enabled = audioService != null && isPlayingCurrentPlaylist();
        if (enabled) {
            bar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The maximum is the duration, so progress values from getPosition map directly
                // onto the bar.
                bar.setMax(audioService.getDuration());

                // With the title view cached, the title is replaced only when it is missing or
                // reads no-track, so other text such as an error message stays. Without the cached
                // view the title is set unconditionally.
                if (titleView != null) {
                    if (statusText == null || statusText.equals(getString(
                            R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                } else {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // -1 means the position is not known, which is shown as 0 and "0:00"; the duration
                // below follows the same rule.
                if (pos != -1) {
                    bar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    bar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int total = audioService.getDuration();
                if (total != -1) {
                    setTotalTimeText(TimeFormatter.format(total));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    bar.postDelayed(progressUpdater, 1000);
                }
            } else {
                bar.setProgress(0);
            }
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int newPosition, boolean byUser) {
                    // Only user drags seek the player. Progress set by the poll arrives with
                    // byUser false and is ignored here.
                    if (byUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(newPosition);
                        }
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } // end onProgressChanged( SeekBar, int, boolean )

                @Override public void onStartTrackingTouch(SeekBar sb) {
                } // end onStartTrackingTouch()

                @Override public void onStopTrackingTouch(SeekBar sb) {
                } // end onStopTrackingTouch()
            });

            // Shows the button that matches the player's current state.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            bar.setEnabled(false);
            bar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(
                    R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    } // end updatePlayerUi()

    /**
     * Dispatches on the item's group to choose the action, using the item id as the track index.
     */
    @Override public boolean onContextItemSelected( MenuItem item )
    {
        // Context menu item ids are the track index
        int index = item.getItemId();
        // An id of -1 is not a track entry and goes to the base class.
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        Intent intent = null;
        AudioItem audioItem;

        // Group 6 stores the selected track and opens progress dialog 3, whose onPrepareDialog
        // starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone, notification and alarm first need write-settings access. Without it, the
            // settings screen is offered and the type and index wait for its result.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission( 1, index );
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            } // end if ringtone

            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission( 2, index );
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            } // end if notification sound

            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission( 3, index );
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            } // end if alarm sound

            // Shares the selected track's description as plain text through the system chooser for
            // ACTION_SEND.
            case 4: {
                if (shareEnabled) {
                    // Use the selected item
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Get the share text
                            String shareText = buildNowPlayingText( audioItem );
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ActivityTitles.get(this, parentClassIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            } // end if share

            // Builds a PendingIntent that plays this index in AudioService, carrying the playlist
            // id, the manager's action prefix, the title and a further PendingIntent that reloads
            // the playlist file. The cache service downloads the track and fires the play intent,
            // directly when bound or through a DOWNLOAD intent when not.
            case 11: {
                // Download the track and play it when done
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }

                // Each PendingIntent takes its own code from RequestCodes.next(), so the system
                // does not match it with an earlier one that has an equal intent.
                int requestCode = RequestCodes.next();
                String message = audioItem.title;
                Intent action = new Intent("com.sytato.songs.fatnahits.audio.action.PLAY",
                        null, this,
                        AudioService.class);
                action.putExtra("com.sytato.songs.fatnahits.extra.TRACK_INDEX", index);
                action.putExtra("com.sytato.songs.fatnahits.extra.PLAYER_TYPE", 0);

                // Add playlist stuff
                if (playlist != null) {
                    action.putExtra("com.sytato.songs.fatnahits.extra.PLAYLIST_ID",
                            playlist.id);
                }
                action.putExtra("com.sytato.songs.fatnahits.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio535669_PlaylistManager.getActionPrefix());

                // Add the message to start playing with
                if (message != null && !message.isEmpty()) {
                    action.putExtra("com.sytato.songs.fatnahits.extra.TITLE", message);
                }

                // Add the intent that loads the playlist
                Intent loadIntent = Audio535669_PlaylistManager.createLoadIntent(this,
                        "Audio535669_playlist.json");
                action.putExtra("com.sytato.songs.fatnahits.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                // Build a pending intent for the callback
                PendingIntent callbackIntent = PendingIntent.getService(this,
                        requestCode, action, 0);
                if (callbackIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Start the download
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, callbackIntent); // persist, autoplay
                } else {
                    intent = new Intent("com.sytato.songs.fatnahits.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY", true);
                    intent.putExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY_INTENT", callbackIntent);
                    startService(intent);
                }
                break;
            } // end if download and play

            case 12: {
                // Download the track
                if (playlist == null) {
                    return true;
                }

                // Only downloadable tracks that are not live streams are queued; other tracks
                // return without any action.
                audioItem = playlist.getItem(index);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }

                if (audioCacheService != null) {
                    audioCacheService.downloadFile(audioItem.uri);
                } else {
                    intent = new Intent("com.sytato.songs.fatnahits.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.sytato.songs.fatnahits.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            } // end if download

            case 13: {
                // Cancel the download, if one is in progress
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                return true;
            } // end if cancel download

            case 14:
            case 15: {
                // Both groups start the row through playTrack.
                playTrack(index);
                break;
            } // end if play now

            case 16: {
                // Pause and stop are sent only when the row is the player's current track in this
                // list; any other row is ignored.
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            } // end if pause

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            } // end if stop

            // Resets the row's stored progress to 0 and, if the row is playing, also seeks the
            // player to the start. The rows redraw only when something was reset.
            case 18: {
                boolean needRecheck = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isPlayingTrack) {
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        needRecheck = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(index), 0);
                        needRecheck = true;
                    }
                }

                if (needRecheck) {
                    // Recheck status
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                return true;
            } // end if start over

            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.sytato.songs.fatnahits.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sytato.songs.fatnahits.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                return true;
            } // end if delete file

            default: return super.onContextItemSelected(item);
        }

        getEventPrefix();
        getActivityTitleForAnalytics();
        return true;
    } // end onContextItemSelected(MenuItem)

    /**
     * Checks the submenu entry that matches the stored modes; for example, a stored ONE_TRACK
     * checks repeat_mode_single. Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Mark the currently checked shuffle and repeat modes
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Find the checked one and adjust the state
                MenuItem checked = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) checked.setChecked(true);
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                // Find the checked one and adjust the state
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) checked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu(Menu)

    private int displayRotation = -1;

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    } // end onBackPressed()

    /**
     * Inflates the menu, shows share as an action or removes it, and keeps the refresh item only
     * when needRefreshAction is set. In that case a refresh that began before the menu existed
     * gets its spinner now. The result comes from the base class's three-argument overload.
     */
    @Override public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Make it available.
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    } // end onCreateOptionsMenu(Menu)

    /**
     * A swatch of -1 asks the theme: when a toolbar_theme override exists, the active colour
     * becomes the contrast colour of that theme colour; otherwise the current active colour stays.
     * Any other value becomes the active colour directly. The inactive colour is derived from the
     * theme colour and the active one, or equals the active colour without an override.
     */
    private void applyToolbarColor( int swatchColor )
    {
        if (swatchColor == -1) {
            int overrideResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (overrideResId != 0) {
                swatchColor = ThemeUtils.getThemeColor(this, overrideResId);
                activeColor = ThemeUtils.getContrastColor(swatchColor);
            }
        } else {
            activeColor = swatchColor;
        }

        // The inactive color is derived from the toolbar theme and the active color
        inactiveColor = activeColor;
        int overrideResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (overrideResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, overrideResId), activeColor);
        }

        // Set the colors of the controls to complement the toolbar,
        // and the text colors
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    } // end applyToolbarColor(int)

    @Override public void onClick( View v )
    {
        // A null view is ignored; any other view is matched by id.
        if (v == null) return;

        int id = v.getId();
        Intent intent;
        if (id == R.id.play) {
            // Start playing the current song
            if (audioService != null) {
                // Hands this list to the player and plays its current index, or index 0 when there
                // is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.sytato.songs.fatnahits.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.sytato.songs.fatnahits.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            } else {
                return;
            }
        } else if (id == R.id.pause) {
            // Pause playback
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.stop) {
            // Stop playback
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                return;
            }
        } else if (id == R.id.prev) {
            // Skip previous
            if (isPlayingCurrentPlaylist()) {
                // When the player holds this list, previous and next go to the player. Otherwise
                // only this list's current index moves and the rows redraw, so nothing starts
                // playing.
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Skip next
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Turn shuffle on or off
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            String message = null;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                message = getString(
                        R.string.audio_shuffle_is_on);
                mode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                message = getString(
                        R.string.audio_shuffle_is_off);
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

            setShuffleMode(mode, message);

        } else if (id == R.id.indicator_repeat) {
            // Cycle repeat off / current song / all songs
            Playlist.RepeatMode mode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a stored
            // ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
            String message;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(
                            R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(
                            R.string.repeating_all_songs);
                    break;

                case ALL_TRACKS: // Cycle back to off
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(
                            R.string.repeat_is_off);
                    break;

                default:
                    return;
            }

            setRepeatMode(mode, message);
        }
    } // end onClick( View )

    // Intent extra with the index of the track to play right away
    private final static String AUTO_PLAY_TRACK_INDEX_EXTRA = "AutoPlayTrack";

    /**
     * Dialog 2 shows track info from trackInfoView, and its OK and cancel clear showingTrackInfo
     * so it is not reopened after recreation. Dialog 3 is an indeterminate progress dialog;
     * cancelling it cancels the running fetch and removes the dialog.
     */
    @Override protected Dialog onCreateDialog( int id )
    {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle( R.string.track_info_dialog_title )
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int button ) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } // end onCancel( DialogInterface )
                        }).create();
            } // end case track info dialog

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(
                        R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel( DialogInterface dialog )
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    } // end onCancel( DialogInterface )
                });

                return progress;
            } // end case progress dialog

            default: return super.onCreateDialog(id);
        }
    } // end onCreateDialog(int)

    @Override public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean done = true;

        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            // Only shows a toast; the list does not scroll.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // Remember where we are
            savePlaylistState();

            // Kick off refresh in background
            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            // Shares the player's now-playing text, adding the URI when the current item is a
            // link. Failing that, it shares the list's current track, and as a last resort a line
            // naming this screen's parent title.
            String messageText = "";

            // Share what is playing, otherwise the selected track
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(
                        R.string.no_track))) {
                    messageText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isLink()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                messageText = buildNowPlayingText( playlist.getCurrentItem() );
            }

            if (messageText.length() == 0) {
                messageText = getString(R.string.listening_to,
                        ActivityTitles.get(this, parentClassIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(intent);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
            else done = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else done = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else done = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            done = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            done = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else {
            done = false;
        }

        if (!done) return super.onOptionsItemSelected(item);

        return true;
    } // end onOptionsItemSelected(MenuItem)

    /**
     * The playlist reaches the manager through setCurrentPlaylist; the SAVE intent itself carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.action.SAVE", null,
                this, Audio535669_PlaylistManager.class);
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME",
                "Audio535669_playlist.json");
        Audio535669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // end savePlaylist()

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty; for example, title
     * "Song", album "LP" and artist "Band" give "Song (LP, Band)". A link item adds a space and
     * its URI. A track without a title uses its URI alone. The result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.isLink()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    } // end buildNowPlayingText( AudioItem item )

    /**
     * The age limit goes in MAX_AGE_MILLISECS, in milliseconds. The outcome returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile( long maxFileAge )
    {
        Intent intent = new Intent("com.sytato.songs.fatnahits.Audio535669.PlaylistManager.action.LOAD", null,
                this, Audio535669_PlaylistManager.class);
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.FILENAME",
                "Audio535669_playlist.json");
        intent.putExtra("com.sytato.songs.fatnahits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAge);
        startService(intent);
    } // end loadPlaylistFromFile()

    /**
     * Also cancels a deferred start, so a menu created later shows no spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    } // end stopRefreshProgress()

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause sets the flag back to
        // false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance()
}
