/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks from string-array resources, and saves a playlist, each request arriving as an intent
 * whose action has the Audio68462 prefix. onHandleIntent handles queued intents one at a time on
 * the worker thread and reports each outcome by broadcast, while onStartCommand handles CANCEL on
 * the main thread by setting flags the worker checks. setStatus mirrors progress into private
 * shared preferences for the static getStatus helpers. EXPAND and SAVE act on the static current
 * playlist, so LOAD or setCurrentPlaylist must come first.
 */
package com.teldelor.aghanirayah;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.teldelor.aghanirayah.PlaylistStatus.*;

/**
 * PlaylistManager is a service class that loads, expands and saves playlists.
 * The other android application components communicate with PlaylistManager asynchronously using intents.
 * Results come back from PlaylistManager using broadcasts.
 */
public class Audio68462_PlaylistManager extends IntentService
{

    /**
     * Written on the worker thread by setStatus and read on the main thread in onStartCommand and
     * onDestroy, hence volatile; broadcastError and the PLAYLIST_NOT_LOADED intent copy its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and never cleared within an instance;
     * onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent file job, replaced by each load or save, so onStartCommand and
     * onDestroy can mark that job cancelled from the main thread.
     */
    private volatile PlaylistFileStore store;
    /**
     * The expander of the latest EXPAND request; onStartCommand and onDestroy cancel it, and a
     * LOAD treats a cancelled one as cancelling the load too.
     */
    private volatile PlaylistExpander expander;
    /**
     * Static, so the playlist outlives a single service instance and other components can read it
     * through getCurrentPlaylist; LOAD and a successful EXPAND replace it, and EXPAND and SAVE act
     * on it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opens, is neither cancelled nor failed, and is
     * recent enough; other paths return null and leave the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), which onHandleIntent passes on in PLAYLIST_NOT_LOADED.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        store = new PlaylistFileStore();
        if (store != null)
        {
            try
            {
                // The clock is read before open, so the time spent opening does not add to the
                // file's age.
                long t = System.currentTimeMillis();
                store.open(this, filename);
                // When the store is cancelled, no status is written here, so it stays LOADING
                // until onHandleIntent reports CANCELLED_LOADING.
                if (! store.isCancelled())
                {
                    if (store.isFailed())
                    {
                        // Nothing to load.
                        setStatus(ERROR_LOADING);
                    }
                    else
                    {
                        long age = t - store.timestampMillis;
                        // With the default maxAge of 86,400,000 ms, a file stamped 90,000,000 ms
                        // before t is STALE and one stamped 3,600,000 ms before is read; a
                        // timestamp after t gives a negative age and also counts as STALE, while a
                        // maxAge of zero or less turns the check off.
                        if (maxAge > 0 && (age < 0 || age > maxAge))
                        {
                            setStatus(STALE);
                        }
                        else
                        {
                            // FRESH is set only after readPlaylist returns, so an IOException from
                            // reading lands in a catch below instead.
                            playlist = store.readPlaylist(this);
                            setStatus(FRESH);
                        }
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // No such file yet.
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                // The FileNotFoundException catch has to stay above this one because it is a
                // subclass of IOException; Java rejects the reverse order.
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets another component set the playlist that a later EXPAND or SAVE will use, without a
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any miss, or an IOException from save,
     * ends in ERROR_SAVING and an ERROR broadcast carrying the filename when there is one. Success
     * broadcasts PLAYLIST_SAVED and returns before the error lines.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && ! "".equals(filename))
        {
            // SAVING is set before the store is replaced, so a CANCEL or onDestroy arriving
            // meanwhile leaves the store's state alone.
            setStatus(SAVING);
            store = new PlaylistFileStore(playlist);
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    setStatus(SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.teldelor.aghanirayah.Audio68462.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then the STATUS preference with commit, which writes synchronously,
     * so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        SharedPreferences sp = getSharedPreferences("com.teldelor.aghanirayah.Audio68462.PlaylistManager", MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("STATUS", value.name());
                e.commit();
            }
        }
    }

    /**
     * Reads status at the moment of the call, so callers set the status first; a null filename or
     * playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.teldelor.aghanirayah.Audio68462.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Asks PlaylistManager whether or not it's currently busy expanding a playlist.
     * @param context The PlaylistManager service context.
     * @return Whether or not PlaylistManager is currently busy expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == EXPANDING;
    }

    /**
     * Asks PlaylistManager whether or not it's currently busy loading or expanding a playlist.
     * @param context The PlaylistManager service context.
     * @return Whether or not PlaylistManager is currently busy loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Asks PlaylistManager whether or not it's currently busy saving or expanding a playlist.
     * @param context The PlaylistManager service context.
     * @return Whether or not PlaylistManager is currently busy saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Asks PlaylistManager for its last known status, which is stored in shared preferences.
     * @param context The PlaylistManager service context.
     * @return The most recently known status of PlaylistManager's activities.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Reads the preference file that setStatus writes, not the field, so any component with a
        // context can call it, and it returns the last committed status even after the service has
        // stopped; with no STATUS stored it gives UNKNOWN.
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.teldelor.aghanirayah.Audio68462.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio68462_PlaylistManager()
    {
        super("Audio68462_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A store is left alone while SAVING so a save in progress is not marked cancelled; only
        // jobs still pending or running are cancelled.
        if (status != SAVING && (store != null && (store.isPending() || store.isRunning())))
        {
            store.state = JobState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap; only CANCEL acts ahead of the queue, through onStartCommand.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.teldelor.aghanirayah.Audio68462.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is committed before any work so isLoadingOrExpanding reports busy for
                // the whole request.
                setStatus(LOADING);
                final String filename = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra("com.teldelor.aghanirayah.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // one day
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING with the error
                // broadcast.
                if (filename != null && ! "".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result is used, so a cancelled load never replaces
                    // currentPlaylist even if loadPlaylist returned a playlist; a cancelled
                    // expander left from an earlier EXPAND also counts.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) // If cancelled
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("com.teldelor.aghanirayah.Audio68462.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees it.
                            currentPlaylist = playlist;
                            i.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // The STATUS extra tells receivers why nothing was loaded, using the value
                        // loadPlaylist left behind.
                        Intent i = new Intent();
                        i.setAction("com.teldelor.aghanirayah.Audio68462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
                else
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.teldelor.aghanirayah.Audio68462.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPANDING is committed first so isExpanding and the combined checks report busy
                // during the build.
                setStatus(EXPANDING);
                boolean save = false;
                // Expansion works from whatever playlist is current; with none, nothing is built
                // and ERROR_EXPANDING is reported without a playlist id.
                Playlist unexpandedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                String filename = null;
                if (unexpandedPlaylist != null)
                {
                    playlistId = unexpandedPlaylist.getId();
                    // Each extra defaults to 0 when absent; the four ids name string-array
                    // resources giving per-track files, titles, descriptions and track types.
                    int itemFilesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILES_RES_ID", 0);
                    int itemTitlesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int itemDescriptionsResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int itemTrackTypesResId = intent.getIntExtra("com.teldelor.aghanirayah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (! "".equals(filename)) // If this is blank, a not-given signal.
                    {
                        save = intent.getBooleanExtra("com.teldelor.aghanirayah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL that arrived earlier stops the build before any resources are read.
                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.getId());
                        // Drops an earlier EXPAND's expander, so the check below reports this once.
                        expander = null;
                    }
                    else
                    {
                        if (unexpandedPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // The expander takes the id and name of the current playlist, and
                                // the chain below copies its description, author, category and
                                // image URI before adding the tracks from the four arrays.
                                expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getName());
                                if (expander != null)
                                {
                                    String itemFiles[] = res.getStringArray(itemFilesResId);
                                    String itemTitles[] = res.getStringArray(itemTitlesResId);
                                    String itemDescriptions[] = res.getStringArray(itemDescriptionsResId);
                                    String itemTrackTypes[] = res.getStringArray(itemTrackTypesResId);
                                    expandedPlaylist = expander.withDescription(unexpandedPlaylist.getDescription())
                                            .withAuthor(unexpandedPlaylist.getAuthor())
                                            .withCategory(unexpandedPlaylist.getCategory())
                                            .withImageUri(unexpandedPlaylist.getImageUri())
                                            .withTracks(itemFiles, itemTitles, itemDescriptions, itemTrackTypes).build();
                                }
                            }
                        }
                    }
                }
                // A cancelled expander reports CANCELLED_EXPANDING even if build produced a
                // playlist, so a cancelled expansion never becomes current.
                if (unexpandedPlaylist != null && expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        setStatus(EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("com.teldelor.aghanirayah.Audio68462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist before broadcasting means a later SAVE or
                            // EXPAND uses the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.teldelor.aghanirayah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(i);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an ERROR with
                        // ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // Reached when there was no current playlist, no resources, or build
                        // returned null; a cancellation was already reported above, so it is
                        // skipped here.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.teldelor.aghanirayah.Audio68462.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING itself and reports SAVED or ERROR_SAVING; with no
                // current playlist it reports ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.teldelor.aghanirayah.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.teldelor.aghanirayah.Audio68462.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL takes effect while an earlier LOAD or EXPAND is still running on the worker
        // thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.teldelor.aghanirayah.Audio68462.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag is set first so the worker, checking after loadPlaylist or before
                // expanding, sees it even when no store or expander exists yet.
                cancelled = true;
                // A store being written by a save is not marked cancelled, so the save runs on to
                // SAVED or ERROR_SAVING.
                if (store != null && status != SAVING)
                {
                    store.state = JobState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the intent, CANCEL included, for onHandleIntent, where
        // CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
