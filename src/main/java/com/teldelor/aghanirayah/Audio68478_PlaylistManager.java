package com.teldelor.aghanirayah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Processes LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread, and
 * acts on CANCEL at once in onStartCommand. Status goes to the "Audio68478" SharedPreferences
 * file, separate from any other manager's.
 */
public class Audio68478_PlaylistManager extends IntentService {
/* IMPLEMENTATION NOTES.
 * Playlist creation has three stages:
 * 1. Loading the current playlist.
 * 2. Expanding the loaded playlist.
 * 3. Saving the expanded playlist.
 */
    private volatile PlaylistFileStore store;
    /**
     * Volatile because the main thread cancels these in onStartCommand and onDestroy while the
     * worker thread runs them.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true. After one CANCEL, each later LOAD or EXPAND in this service instance
     * ends in a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus. Error broadcasts copy it, so it must be set before they are
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static and kept across service instances. Only a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Names the worker thread.
     */
    public Audio68478_PlaylistManager() {
        super("Audio68478_PlaylistManager");
    }

    // Creates playlist from store and returns it.
    private Playlist loadPlaylist(String playlistFile,
                                  long playlistMaxAgeMilliSecs) {
        // Returns null on a stale file, a missing file, a read error, or a store that reports
        // cancelled or failed. A cancelled store sets no status here, leaving LOADING.
        Playlist playlist = null;
        long fileLastModTime; // date/time of playlist file, as milli secs since 1/1/1970.
        long tmpPlaylistAgeMilliSecs; // age of playlist file.
        // Create a new playlist file store.
        this.store = new PlaylistFileStore();
        if (this.store != null) {
            try {
                // Read before the file so a slow read does not make the file seem older.
                long currentTimeMilliSecs = System.currentTimeMillis();
                // Throws FileNotFoundException if playlist file does not exist:
                this.store.open(this, playlistFile);
                if (!this.store.isCancelled() &&
                        !this.store.isFailed()) {
                    // Compute age of playlist.
                    fileLastModTime = this.store.timestampMillis;
                    // Example: a limit of 3600000 ms (one hour) and a file modified 30 minutes ago
                    // give an age of 1800000 ms, so FRESH. At 90 minutes (5400000 ms) it is STALE.
                    tmpPlaylistAgeMilliSecs = currentTimeMilliSecs - fileLastModTime;
                    // Is playlist in-date?
                    if (playlistMaxAgeMilliSecs > 0) {
                        // A modification time later than the clock gives a negative age, which is
                        // treated as STALE.
                        if (tmpPlaylistAgeMilliSecs >= 0 &&
                            tmpPlaylistAgeMilliSecs <= playlistMaxAgeMilliSecs) {
                            // Playlist file exists and is in-date, so create playlist.
                            playlist = this.store.readPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                        }
                        else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        // The playlist max age was not specified:
                        // Just create and return the playlist.
                        playlist = this.store.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.store.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // Error reading file.
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works without a running service because it reads the persisted value. Returns UNKNOWN if no
     * status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cont) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cont.getSharedPreferences("com.teldelor.aghanirayah.Audio68478.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored string that names no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * On success broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null or empty
     * name, or an IOException leads to ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        IOException ioEx = null;
        if (playlist != null &&
            fileName != null &&
            !"".equals(fileName)) {
            // onDestroy skips cancelling the store while this status holds, so the write is not
            // interrupted.
            this.setStatus(PlaylistStatus.SAVING);
            // Save the playlist.
            this.store = new PlaylistFileStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    // Broadcast saved playlist and its filename (for use in all controllers.)
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68478.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(broadcastIntent);
                    return; // Return on success.
                } catch (IOException ex) {
                    // Error writing to file.
                    ioEx = ex;
                }
            } else {
                return;
            }
        }
        // NB: No more method exits will be reached on success.
        if (ioEx != null) {
                ioEx.printStackTrace();
            }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Remember the status in a SharedPreferences file.
        SharedPreferences prefs = this.getSharedPreferences("com.teldelor.aghanirayah.Audio68478.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // Synchronous write, so readers of getStatus see the new value before the
                // broadcast sent after this call.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFile,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68478.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the in-memory status at call time, so the matching setStatus must come first.
        broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFile != null) {
            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", playlistFile);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(broadcastIntent);
    }

    /**
     * Based on the persisted status, so callable from any component.
     */
    static boolean isExpanding(ContextWrapper cont) {
        return getStatus(cont) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cont) {
        PlaylistStatus status = getStatus(cont);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cont) {
        PlaylistStatus status = getStatus(cont);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels load and expand jobs, but not a store job while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        // Cancel any load or expand jobs in progress *before* the service is destroyed.
        // Cancel any load job in progress:
        // - only if playlist saving is not currently in progress.
        if (this.status != PlaylistStatus.SAVING && store != null) {
            if (store.isPending() || store.isRunning()) {
                store.state = JobState.CANCELLED;
            }
        }
        // If playlist expansion is in progress, cancel it.
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
                expander.cancel();
            }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only actions with this class's own prefix are handled. Any other action falls through
        // every branch.
        final String ACTION_LOAD = "com.teldelor.aghanirayah.Audio68478.PlaylistManager.action.LOAD";
        final String ACTION_EXPAND = "com.teldelor.aghanirayah.Audio68478.PlaylistManager.action.EXPAND";
        final String ACTION_CANCEL = "com.teldelor.aghanirayah.Audio68478.PlaylistManager.action.CANCEL";
        final String ACTION_SAVE = "com.teldelor.aghanirayah.Audio68478.PlaylistManager.action.SAVE";
        // 24 h × 3600 s × 1000 = 86400000 ms. Used when MAX_AGE_MILLISECS is absent. Zero or less
        // disables the age limit.
        final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                final long playlistMaxAgeMilliSecs = intent.getLongExtra(
                              "com.teldelor.aghanirayah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                              DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (playlistFile != null &&
                    !"".equals(playlistFile)) {
                    // Checked after the load because a CANCEL on the main thread can land during
                    // the read. An expander still cancelled from an earlier EXPAND also triggers
                    // this branch.
                    Playlist tmpPlaylist = this.loadPlaylist(playlistFile, playlistMaxAgeMilliSecs);
                    // Broadcast the playlist if it was loaded:
                    // The job of loading could have been cancelled before or after loading the playlist.
                    if (this.cancelled ||
                        (this.store != null &&
                         this.store.isCancelled()) ||
                        (expander != null &&
                         expander.isCancelled())) {
                        // The job of loading the playlist was cancelled.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFile, null);
                    }
                    else {
                        if (tmpPlaylist != null) {
                            if (tmpPlaylist != null) {
                                // A playlist has been loaded, so broadcast it.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68478.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending, since the intent carries only the file
                                // name and receivers call getCurrentPlaylist.
                                currentPlaylist = tmpPlaylist;
                                // Broadcast the playlist and its filename (for use in all controllers.)
                                broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", playlistFile);
                                this.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The playlist was not loaded: Broadcast an error.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", playlistFile);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // The playlist file name is missing from the intent:
                    // Send an error status.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from an earlier load or from setCurrentPlaylist. Without one,
                // this ends in ERROR_EXPANDING and an error broadcast with no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // A missing extra gives id 0. getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFile = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test. savePlaylist then reports ERROR_SAVING
                    // after PLAYLIST_EXPANDED has gone out.
                    final boolean savePlaylist =
                            !"".equals(playlistFile) &&
                            intent.getBooleanExtra("com.teldelor.aghanirayah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist tmpPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.getId());
                        // Drops an earlier EXPAND's expander, so the check below reports this once.
                        this.expander = null;
                    }
                    else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Get four string arrays from the resources:
                            // an array of filenames,
                            // an array of titles,
                            // an array of descriptions, and
                            // an array of track type strings,
                            // such that
                            // array index i refers to the same item in each array.
                            this.expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (this.expander != null) {
                                // Parallel arrays: the same index in each refers to the same
                                // track.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Call playlist expander's method to expand the playlist.
                                tmpPlaylist =
                                        expander.withTracks(playlist.getTracks()).
                                        with(playlist.getPosition()).
                                        with(playlist.getMode()).
                                        with(playlist.getOptions()).
                                        withTracks(files, titles, descs, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Tested after build so that a cancel during expansion wins over the result,
                    // and currentPlaylist is left unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // The job of expanding the playlist was cancelled.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (tmpPlaylist != null) {
                        // The playlist was successfully expanded: Broadcast it.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (tmpPlaylist != null) {
                            // The playlist has been expanded, so broadcast it.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, since the intent carries only the id.
                            currentPlaylist = tmpPlaylist;
                            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.PLAYLIST_ID", tmpPlaylist.getId());
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            this.savePlaylist(tmpPlaylist, playlistFile);
                        }
                    }
                    else if (!this.cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist.
                this.setStatus(PlaylistStatus.SAVING);
                // Writes whatever the last load or expand stored. When that is null, the result is
                // ERROR_SAVING.
                Playlist tmpPlaylist = currentPlaylist;
                String fileName = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                this.savePlaylist(tmpPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Called on the main thread for every intent before it is queued, which lets CANCEL reach a
     * job already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String ACTION_CANCEL = "com.teldelor.aghanirayah.Audio68478.PlaylistManager.action.CANCEL";
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    this.cancelled = true;
                    // Cancel load or expand jobs.
                    if (store != null && this.status != PlaylistStatus.SAVING) {
                        store.state = JobState.CANCELLED;
                    }
                    if (expander != null) {
                        expander.cancel();
                    }
                    // When the service is destroyed, onDestroy cancels any job still pending or
                    // running.
                    stopSelf();
                }
            }
        }
        // Queues every intent for onHandleIntent, where CANCEL is a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
