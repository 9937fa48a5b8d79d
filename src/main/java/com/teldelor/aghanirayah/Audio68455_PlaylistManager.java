/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a named file
 * into the shared static playlist if the file is fresh enough, EXPAND builds a fuller playlist
 * from that one plus four string-array resources, and SAVE writes the shared playlist to a file.
 * Each step records a PlaylistStatus both in the status field and in a private preferences file,
 * so the static is* helpers can read progress from any ContextWrapper. Results go out as
 * default-category broadcasts, and error broadcasts carry whatever status was set just before
 * them. CANCEL is intercepted in onStartCommand, which marks the current file store or expander
 * cancelled and asks the service to stop.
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
 * IntentService queues each started Intent and passes it to onHandleIntent on a single worker
 * thread, so LOAD, EXPAND and SAVE never overlap within one instance.
 */
public class Audio68455_PlaylistManager extends IntentService {
	/**
	 * readStatus and setStatus must use this same file and key, or readers fall back to UNKNOWN.
	 */
	private static final String PREFERENCE_FILE_KEY = "com.teldelor.aghanirayah.Audio68455.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.teldelor.aghanirayah.Audio68455.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String BROADCAST_PREFIX = "com.teldelor.aghanirayah.Audio68455.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Unlike the action and broadcast prefixes, this prefix has no class-specific part, so extra
	 * keys are the same strings whichever manager a sender targets.
	 */
	private static final String EXTRA_PREFIX = "com.teldelor.aghanirayah.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio68455_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = Audio68455_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = Audio68455_PlaylistManager.EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = Audio68455_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audio68455_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio68455_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio68455_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio68455_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = Audio68455_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread; volatile makes each new job object visible to those cancel paths.
	 */
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * One playlist shared by every instance of this class. LOAD and EXPAND replace it on success,
	 * EXPAND and SAVE read it, and setCurrentPlaylist sets it directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; the cancel paths check it for SAVING so that a
	 * running save is left alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL in onStartCommand sets this, and nothing clears it, so every later job on this
	 * instance treats itself as cancelled.
	 */
	private volatile boolean cancelRequested;
	
	public Audio68455_PlaylistManager() {
		super("Audio68455_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file opens and is fresh. Sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled open leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist result = null;
		
		fileStore = new PlaylistFileStore();
		
		if (fileStore != null) {
			try {
				// The time is taken before open, so a file stamped later than this moment gives a
				// negative age.
				final long requestTimeMillis = System.currentTimeMillis();
				fileStore.open(this, playlistFilename);
				
				if (fileStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// A cancelled open returns null without changing the status; a failed open has
				// already set ERROR_LOADING above.
				if (fileStore.isCancelled() || fileStore.isFailed())
					// cancelled or failed
					return result;
				
				final long ageMillis = requestTimeMillis - fileStore.timestampMillis;
				// A maxAgeMillis of zero or less accepts any age. For example, with the one-day
				// default of 86,400,000 and a stamp 90,000,000 ms before the request, the age
				// exceeds the limit, so STALE is set and null is returned; a negative age is also
				// STALE.
				final boolean fresh = (maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis));

				if (fresh) {
					// If readPlaylist throws IOException, the catch below sets ERROR_LOADING, and
					// FRESH is never stored.
					result = fileStore.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when the key is absent; a stored name that matches no PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
				
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
				PREFERENCE_FILE_KEY,
				Context.MODE_PRIVATE);
		
		if ((sharedPref != null) && sharedPref.contains(PREFERENCE_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(
					sharedPref.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
					);
		}
				
		return result;
	}
	
	/**
	 * Lets other code seed the shared playlist so that an EXPAND or SAVE has input without a LOAD
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio68455_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null name or empty name skips the write and falls through to
		// ERROR_SAVING plus an error broadcast carrying the given name.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(playlist);
			
			if (fileStore == null)
				return;
			
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				
				// Returning here skips the error status below; an IOException from save falls
				// through to it instead.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sharedPref = this.getSharedPreferences(
				PREFERENCE_FILE_KEY,
				Context.MODE_PRIVATE
				);
		
		if (sharedPref != null) {
			final SharedPreferences.Editor sharedPrefEd = sharedPref.edit();
			
			if (sharedPrefEd != null) {
				sharedPrefEd.putString(PREFERENCE_KEY_STATUS, status.name());
				// commit() writes synchronously, so the stored status is already updated when any
				// broadcast that follows is sent.
				sharedPrefEd.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so each caller sets the status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These checks read the persisted status rather than an instance field, so they work from any
	 * component and still report the last job's outcome after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(
				contextWrapper
				) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(
				contextWrapper
				);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(
				contextWrapper
				);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless a save is under way, a pending or running file store is marked CANCELLED, which
		// loadPlaylist checks after open returns.
		if ((status != PlaylistStatus.SAVING) &&
				(fileStore != null) &&
				(fileStore.isPending() || fileStore.isRunning()))
			fileStore.state = JobState.CANCELLED;
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String fileNameForLoad = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, the limit is one day (86,400,000 ms); sending 0 or less
				// accepts a file of any age.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((fileNameForLoad != null) && !"".equals(fileNameForLoad)) {
					Playlist playlist = loadPlaylist(
							fileNameForLoad,
							maxPlaylistAgeMillisecs
							);

					// Any CANCEL this instance has received marks the load cancelled, and so does
					// an expander that was cancelled during an earlier EXPAND.
					if (
							cancelRequested || 
							((fileStore != null) && fileStore.isCancelled()) ||
							((expander != null) && expander.isCancelled())
							) {
						// have been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileNameForLoad, null);
					} else {
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a loaded playlist replaces the shared one; a NOT_LOADED outcome
							// keeps the previous playlist.
							Audio68455_PlaylistManager.currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileNameForLoad);
							sendBroadcast(playlistLoadedIntent);
						} else {
							// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							final Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(
									EXTRA_STATUS,
									status.name()
									);
							errorIntent.putExtra(
									EXTRA_FILENAME,
									fileNameForLoad
									);
							sendBroadcast(errorIntent);
						}
					}
				} else {
					// Reached for a null or empty filename; the error broadcast then omits or
					// carries the empty name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileNameForLoad, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The input is the shared playlist, so a LOAD or setCurrentPlaylist must come
				// first; with none, ERROR_EXPANDING is broadcast with neither a filename nor an
				// id.
				final Playlist inputPlaylist = Audio68455_PlaylistManager.currentPlaylist;

				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.getId();
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that names no array, so all four
					// extras are needed.
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistToSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name turns saving off here; a null name keeps the flag, and
					// savePlaylist then rejects that name with ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(playlistToSaveFilename) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
								false;

					Playlist expandedPlaylist = null;

					if (cancelRequested) {
						// have been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.getId());
						// Drops an earlier EXPAND's expander, so the check below reports this once.
						expander = null;
					} else if (inputPlaylist != null) {
						final Resources res = this.getResources();

						if (res != null) {
							// The expander starts from the input's id and name, copies its
							// description, author, created date and image URI, and takes its
							// tracks from the four arrays.
							expander = new PlaylistExpander(
									inputPlaylist.getId(),
									inputPlaylist.getName())
										;

							if (expander != null) {
								final String[] playlistFileStrs = res.getStringArray(playlistFilesResId);
								final String[] playlistTitleStrs = res.getStringArray(playlistTitlesResId);
								final String[] playlistDescriptionStrs = res.getStringArray(playlistDescriptionsResId);
								final String[] playlistTypeStrs = res.getStringArray(playlistTypesResId);

								expandedPlaylist = expander
										.withDescription(inputPlaylist.getDescription())
										.withAuthor(inputPlaylist.getAuthor())
										.withCreated(inputPlaylist.getCreated())
										.withImageUri(inputPlaylist.getImageUri())
										.withTracks(playlistFileStrs, playlistTitleStrs, playlistDescriptionStrs, playlistTypeStrs)
										.build();
							}
						}
					}

					// This also catches a cancel that arrives while build runs, because
					// onStartCommand cancels the expander from the main thread.
					if ((expander != null) && expander.isCancelled()) {
						// have been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// On success, the expanded playlist replaces the shared one before the
							// broadcast goes out.
							Audio68455_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(expandedIntent);
						}

						// The save runs after the EXPANDED broadcast, so listeners receive
						// EXPANDED first, then SAVED or an error.
						if (saveExpandedPlaylist)
							savePlaylist(expandedPlaylist, playlistToSaveFilename);
					} else if (!cancelRequested) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE stores SAVING before reading the shared playlist; a null playlist or
				// filename ends as ERROR_SAVING in savePlaylist.
				final Playlist inputPlaylist = Audio68455_PlaylistManager.currentPlaylist;
				final String playlistToSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(inputPlaylist, playlistToSaveFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each Intent arrives, before the Intent is queued, so a
		// CANCEL takes effect while a job is still running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;

			// A file store that is saving is not cancelled, matching onDestroy.
			if ((fileStore != null) && (status != PlaylistStatus.SAVING))
				fileStore.state = JobState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// stopSelf asks the service to stop; onDestroy then repeats the cancel checks on the
			// fields.
			stopSelf();
		}

		// The CANCEL Intent is still queued by super and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
