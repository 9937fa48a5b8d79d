/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through a persisted status and a broadcast. onHandleIntent
 * dispatches LOAD to loadPlaylist, EXPAND to a PlaylistExpander built from string-array resources
 * (optionally followed by savePlaylist), and SAVE to savePlaylist. Every status change goes
 * through updateStatus, which writes the enum name to SharedPreferences so the static getStatus
 * helpers can read it from other components. EXPAND and SAVE act on the static currentPlaylist, so
 * a LOAD or setCurrentPlaylist must supply it first. CANCEL is acted on in onStartCommand on the
 * main thread, where it flags the worker and cancels the current store and expander.
 */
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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class Audio68480_PlaylistManager extends IntentService {

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; replaced only after a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last value passed to updateStatus; onDestroy and onStartCommand check
     * it for SAVING to decide whether the store may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so it always refers to the most recent file operation,
     * which is what cancellation targets.
     */
    private volatile PlaylistFileStore store;

    public Audio68480_PlaylistManager() {
        super("Audio68480_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null unless the stored playlist is fresh. A maxAgeMillis of zero or less disables
     * the age check. If the store reports busy, status stays as the caller left it, which is
     * LOADING for the LOAD action.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;
        long loadStartMillis;

        store = new PlaylistFileStore();
        if (store != null) {
            try {
                loadStartMillis = System.currentTimeMillis();
                store.open(this, filename);
                if (!store.isBusy() && !store.isFailed()) {
                    // Age is measured from before open, so slow I/O does not count against
                    // freshness; e.g. start 100000, timestamp 40000 gives 60000 ms, fresh under
                    // the one-day default.
                    long age = loadStartMillis - store.timestampMillis;
                    // A timestamp later than the start time gives a negative age and counts as
                    // stale unless the age check is disabled.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = store.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the same preferences file and key that updateStatus writes, so callers outside the
     * service can poll progress; valueOf throws IllegalArgumentException for a stored string that
     * is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = contextWrapper.getSharedPreferences("com.teldelor.aghanirayah.Audio68480.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Lets other code install the playlist that later EXPAND and SAVE requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {

        // An empty or missing filename or playlist is reported as ERROR_SAVING without creating a
        // store.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before the store exists so that a CANCEL or onDestroy arriving mid-save leaves the
        // store running.
        updateStatus(PlaylistStatus.SAVING);
        store = new PlaylistFileStore(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns already sees
     * the new value.
     */
    private void updateStatus(PlaylistStatus value) {

        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        status = value;
        prefs = getSharedPreferences("com.teldelor.aghanirayah.Audio68480.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so every caller in this class calls
     * updateStatus first to give receivers the failure reason.
     */
    private void broadcastError(String filename, String id) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68480.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        // A store is only marked CANCELLED when no save is in progress; a running or pending
        // expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = JobState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();

    }

    /**
     * IntentService calls this on its worker thread with one queued intent at a time, so LOAD,
     * EXPAND and SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist = null;
        Playlist expandedPlaylist = null;
        String filename = "";
        String actionName = "";
        Intent broadcastIntent;
        String id = "";
        int filesRes = 0;
        int titlesRes = 0;
        int descriptionsRes = 0;
        int typesRes = 0;

        if (intent != null) {
            actionName = intent.getAction();
            if ("com.teldelor.aghanirayah.Audio68480.PlaylistManager.action.LOAD".equals(actionName)) {
                // LOADING is set first because loadPlaylist leaves the status untouched when the
                // store reports busy.
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                // Without the extra a stored playlist older than one day counts as stale.
                long maxAge = intent.getLongExtra("com.teldelor.aghanirayah.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A store still busy after loadPlaylist, a raised cancel flag, or an expander
                    // cancelled by an earlier request all turn this load into CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isBusy()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68480.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is only replaced on success; status remains
                            // FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the FILENAME extra is absent or empty.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.teldelor.aghanirayah.Audio68480.PlaylistManager.action.EXPAND".equals(actionName)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current; without one it fails at once with
                // ERROR_EXPANDING and no id.
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    id = playlist.getId();
                    // All four resource IDs must be supplied; zero is no valid resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    filesRes = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesRes = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsRes = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesRes = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename passes this check, so SAVE_AFTER_EXPANDING is still read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.teldelor.aghanirayah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // Checked once before building; a CANCEL that arrives during the build reaches
                    // the expander instead and is caught by the check after it.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        // Drops an earlier EXPAND's expander, so the check below reports this once.
                        expander = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before build runs so onStartCommand can cancel
                            // it while it works.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] types = resources.getStringArray(typesRes);
                                expandedPlaylist = expander
                                        .withId(playlist.getId())
                                        .withTitle(playlist.getTitle())
                                        .withDescription(playlist.getDescription())
                                        .withTrackType(playlist.getTrackType())
                                        .withTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins over a built result; the last branch skips the error when
                    // the early cancel branch has already reported.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.teldelor.aghanirayah.Audio68480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving starts only after PLAYLIST_EXPANDED is sent, and savePlaylist
                        // moves the status from EXPANDED to SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.teldelor.aghanirayah.Audio68480.PlaylistManager.action.SAVE".equals(actionName)) {
                // With no current playlist or filename, savePlaylist replaces this with
                // ERROR_SAVING and sends an error broadcast.
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.teldelor.aghanirayah.Audio68480.PlaylistManager.action.CANCEL".equals(actionName)) {
                // cancellation is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if ("com.teldelor.aghanirayah.Audio68480.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                // Once set, every later intent handled by this instance sees the flag, so a load
                // reports CANCELLED_LOADING and an expansion reports CANCELLED_EXPANDING.
                cancelled = true;
                if (store != null && status != PlaylistStatus.SAVING) {
                    store.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
