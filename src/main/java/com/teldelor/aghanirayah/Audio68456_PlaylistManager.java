/*
 * Carries out playlist jobs one at a time on the IntentService worker thread. LOAD reads a named
 * file into the shared static playlist when the file is young enough, EXPAND builds a fuller
 * playlist from that one and four string-array resources, and SAVE writes the shared playlist to a
 * file. Every step stores a PlaylistStatus in the status field and in a private preferences file,
 * which the static is* helpers read from any ContextWrapper. Outcomes are sent as default-category
 * broadcasts, and error broadcasts carry the status set just before them. CANCEL is handled in
 * onStartCommand, which marks the current file store or expander cancelled and asks the service to
 * stop.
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
 * IntentService hands each queued Intent to onHandleIntent on one worker thread, so jobs on one
 * instance never run at the same time.
 */
public class Audio68456_PlaylistManager extends IntentService {
	/**
	 * setStatus writes and readStatus reads this file and key; if they differ, readers see
	 * UNKNOWN.
	 */
	private static final String PREFERENCE_FILE_KEY = "com.teldelor.aghanirayah.Audio68456.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.teldelor.aghanirayah.Audio68456.PlaylistManager.action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	public static final String BROADCAST_PREFIX = "com.teldelor.aghanirayah.Audio68456.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * This prefix lacks the class-specific part that the action and broadcast prefixes have, so
	 * extra keys match across the manager classes.
	 */
	private static final String EXTRA_PREFIX = "com.teldelor.aghanirayah.PlaylistManager.extra.";
	public static final String EXTRA_MAX_AGE_MILLISECS = Audio68456_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = Audio68456_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = Audio68456_PlaylistManager.EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILES_RES_ID = Audio68456_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = Audio68456_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio68456_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = Audio68456_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio68456_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = Audio68456_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * volatile lets those cancel paths see the current job object.
	 */
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	/**
	 * Shared by all instances of this class. A successful LOAD or EXPAND replaces it, EXPAND and
	 * SAVE take their input from it, and setCurrentPlaylist assigns it directly.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus; the cancel paths compare it to SAVING so that a
	 * save runs to completion.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so all later jobs on this instance
	 * see it.
	 */
	private volatile boolean cancelRequested;
	
	public Audio68456_PlaylistManager() {
		super("Audio68456_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Gives null unless the file opens and is fresh. Status ends as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. After a cancelled open it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist result = null;
		
		fileStore = new PlaylistFileStore();
		
		if (fileStore != null) {
			try {
				// The request time is read before open, so a stamp later than this moment yields a
				// negative age.
				final long requestTimeMillis = System.currentTimeMillis();
				fileStore.open(this, playlistFilename);
				
				if (fileStore.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// A cancel returns null and leaves the status unchanged; a failure has already
				// stored ERROR_LOADING.
				if (fileStore.isCancelled() || fileStore.isFailed())
					// cancelled or failed
					return result;
				
				final long ageMillis = requestTimeMillis - fileStore.timestampMillis;
				// Zero or a negative limit accepts any age. For example, with the 86,400,000
				// default and a file stamped 100,000,000 ms earlier, the age is over the limit,
				// giving STALE and null; a negative age is also STALE.
				final boolean fresh = (maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis));

				if (fresh) {
					// An IOException from readPlaylist lands in the catch below, so ERROR_LOADING
					// is stored instead of FRESH.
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
		// An absent key yields UNKNOWN; an unrecognised stored name makes valueOf throw
		// IllegalArgumentException.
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
	 * Seeds the shared playlist so that EXPAND or SAVE can run without a prior LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio68456_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips writing and ends in ERROR_SAVING
		// with an error broadcast.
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
				
				// The early return keeps SAVED; an IOException continues to the error status
				// below.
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
				// commit() persists synchronously, so readers already see this status when the
				// next broadcast is sent.
				sharedPrefEd.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The field supplies the status, so callers set the status before broadcasting, as each
		// one here does.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These helpers read the stored status, not the field, so any component can call them and see
	 * the last outcome even once the service has stopped.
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
		// While no save is running, a pending or running file store is marked CANCELLED, and
		// loadPlaylist checks that flag after open.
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
				// Storing LOADING first keeps isLoadingOrExpanding true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String fileNameForLoad = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is one day, 86,400,000 ms; an explicit value of 0 or less
				// allows any age.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((fileNameForLoad != null) && !"".equals(fileNameForLoad)) {
					Playlist playlist = loadPlaylist(
							fileNameForLoad,
							maxPlaylistAgeMillisecs
							);

					// Any earlier CANCEL on this instance, or an expander left cancelled by a
					// previous EXPAND, turns this load into CANCELLED_LOADING.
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
							// Only a successfully loaded playlist replaces the shared one;
							// NOT_LOADED keeps the old playlist.
							Audio68456_PlaylistManager.currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileNameForLoad);
							sendBroadcast(playlistLoadedIntent);
						} else {
							// The status extra explains the miss: STALE, NOT_FOUND or ERROR_LOADING.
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
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileNameForLoad, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The input comes from the shared playlist; when it is null, ERROR_EXPANDING is
				// broadcast with no filename or id.
				final Playlist inputPlaylist = Audio68456_PlaylistManager.currentPlaylist;

				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.getId();
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException when an id names no array, so all four extras
					// must be sent.
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistToSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here; a null filename keeps the flag
					// and then fails in savePlaylist with ERROR_SAVING.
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
							// The expander takes the input's id and name, copies its description,
							// author, created date and image URI, and builds its tracks from the
							// four arrays.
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

					// This catches a cancel that lands during build, because onStartCommand calls
					// expander.cancel() from the main thread.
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
							// The expanded playlist becomes the shared one before listeners are
							// told.
							Audio68456_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(expandedIntent);
						}

						// The save follows the EXPANDED broadcast, so listeners get EXPANDED
						// before SAVED or an error.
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
				// SAVE reads the shared playlist after storing SAVING; missing input becomes
				// ERROR_SAVING in savePlaylist.
				final Playlist inputPlaylist = Audio68456_PlaylistManager.currentPlaylist;
				final String playlistToSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(inputPlaylist, playlistToSaveFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the Intent is queued, so a CANCEL reaches a job that
		// is still running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;

			// A file store that is saving is left alone, as in onDestroy.
			if ((fileStore != null) && (status != PlaylistStatus.SAVING))
				fileStore.state = JobState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// stopSelf requests shutdown; onDestroy then re-checks and cancels the fields.
			stopSelf();
		}

		// The CANCEL Intent is still passed to super, which queues it, and onHandleIntent later
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
