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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, while
 * CANCEL is acted on in onStartCommand on the main thread. Progress is written to the "Audio68466"
 * SharedPreferences file so other components can poll it through the static checks below.
 */
public class Audio68466_PlaylistManager extends IntentService {
/* IMPLEMENTATION NOTES.
 * Playlist creation has three stages:
 * 1. Loading the current playlist.
 * 2. Expanding the loaded playlist.
 * 3. Saving the expanded playlist.
 */
    private volatile PlaylistFileStore store;
    /**
     * Volatile because onStartCommand and onDestroy cancel these jobs from the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true. Once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and
     * PLAYLIST_NOT_LOADED read it, so callers set the status first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The string is the name of the worker thread.
     */
    public Audio68466_PlaylistManager() {
        super("Audio68466_PlaylistManager");
    }

    // Creates playlist from store and returns it.
    private Playlist loadPlaylist(String playlistFile,
                                  long playlistMaxAgeMilliSecs) {
        // Returns null on any failure or on a stale file. It also returns null when the store
        // reports it was cancelled, and in that case no status is set here, so it stays LOADING.
        Playlist playlist = null;
        long fileLastModTime; // date/time of playlist file, as milli secs since 1/1/1970.
        long tmpPlaylistAgeMilliSecs; // age of playlist file.
        // Create a new playlist file store.
        this.store = new PlaylistFileStore();
        if (this.store != null) {
            try {
                // Taken before the read so the time spent reading does not add to the file's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                // Throws FileNotFoundException if playlist file does not exist:
                this.store.open(this, playlistFile);
                if (!this.store.isCancelled() &&
                        !this.store.isFailed()) {
                    // Compute age of playlist.
                    fileLastModTime = this.store.timestampMillis;
                    // Example: with the default limit of 86400000 ms, a file modified 2 hours ago
                    // has an age of 7200000 ms and is FRESH. One modified 25 hours ago (90000000
                    // ms) is STALE.
                    tmpPlaylistAgeMilliSecs = currentTimeMilliSecs - fileLastModTime;
                    // Is playlist in-date?
                    if (playlistMaxAgeMilliSecs > 0) {
                        // A negative age, meaning the modification time is later than the clock,
                        // counts as STALE.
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
     * Reads the persisted status, so it answers from any component even when no instance of the
     * service exists. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cont) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cont.getSharedPreferences("com.teldelor.aghanirayah.Audio68466.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null &&
            prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Writes the playlist to fileName and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty file name, or a write error ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        IOException ioEx = null;
        if (playlist != null &&
            fileName != null &&
            !"".equals(fileName)) {
            // Must be SAVING while the write runs, because onDestroy checks this to leave the
            // store alone.
            this.setStatus(PlaylistStatus.SAVING);
            // Save the playlist.
            this.store = new PlaylistFileStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    // Broadcast saved playlist and its filename (for use in all controllers.)
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68466.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
        SharedPreferences prefs = this.getSharedPreferences("com.teldelor.aghanirayah.Audio68466.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is on disk before the broadcast that
                // follows each call.
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFile,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68466.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at the moment of the call, so setStatus must come before
        // this.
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
     * These read the persisted value, not the in-memory field, so any component can call them.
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
     * Leaves the store running while the status is SAVING, so a write in progress is not cut
     * short. Load and expand jobs are cancelled.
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
        // The action strings carry this class's own prefix. An intent with any other action
        // matches no branch and does nothing.
        final String ACTION_LOAD = "com.teldelor.aghanirayah.Audio68466.PlaylistManager.action.LOAD";
        final String ACTION_EXPAND = "com.teldelor.aghanirayah.Audio68466.PlaylistManager.action.EXPAND";
        final String ACTION_CANCEL = "com.teldelor.aghanirayah.Audio68466.PlaylistManager.action.CANCEL";
        final String ACTION_SAVE = "com.teldelor.aghanirayah.Audio68466.PlaylistManager.action.SAVE";
        // One day: 24 × 60 × 60 × 1000 = 86400000 ms. It applies only when the intent has no
        // MAX_AGE_MILLISECS extra, and zero or a negative value turns the age check off.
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
                    // Cancellation is checked after loading because CANCEL can arrive from the
                    // main thread at any point during the read. A cancelled expander left from an
                    // earlier EXPAND also counts.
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
                                broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68466.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast because the broadcast carries only the
                                // file name, and receivers fetch the playlist through
                                // getCurrentPlaylist.
                                currentPlaylist = tmpPlaylist;
                                // Broadcast the playlist and its filename (for use in all controllers.)
                                broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", playlistFile);
                                this.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // The playlist was not loaded: Broadcast an error.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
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
                // A playlist must have been loaded or set through setCurrentPlaylist first.
                // Otherwise the result is ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // Each id is 0 when its extra is missing, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int filesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFile = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                    // True for a null file name too. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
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
                                // The four arrays are parallel: index i in each describes the same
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
                    // Checked after build so that a CANCEL arriving during expansion is reported
                    // instead of the result, and currentPlaylist keeps its previous value.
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
                            broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, which carries only the id, so receivers
                            // read the playlist through getCurrentPlaylist.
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
                // Saves whatever the last load or expand left here. A null playlist ends in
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
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while a job is
     * still queued or running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String ACTION_CANCEL = "com.teldelor.aghanirayah.Audio68466.PlaylistManager.action.CANCEL";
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
                    // Once the service is destroyed, onDestroy repeats the cancellation for any
                    // job still pending or running.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
