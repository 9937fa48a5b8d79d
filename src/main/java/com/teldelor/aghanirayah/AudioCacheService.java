/*
 * Owns the in-memory audio cache and coordinates three helper services: FileDownloader fetches
 * files, AudioCacheSaver writes the cache to a file, and AudioCacheLoader reads one back. Requests
 * come in as start actions or direct method calls, and work is handed off with startService.
 * Results return as broadcasts to the three receivers registered in onCreate, which update saving,
 * savingFile, loading, loadingFile, loadedFile, pendingLoadFile and cache, and which rebroadcast
 * outcomes under AudioCache actions. The AudioCacheStore methods delegate to cache and return
 * neutral defaults once onDestroy has set it to null.
 */
package com.teldelor.aghanirayah;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads audio files and caches them on the device.
 */

public class AudioCacheService extends Service 
implements AudioCacheStore {
	
	private final Handler handler = new Handler(); 
	
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * These fields describe the one save in flight. savingFile is matched against saver broadcasts
	 * and stops a second save of the same path; an empty string means no save is running.
	 */
	boolean saving;
	String savingFile;	
	/**
	 * These play the same roles for the load in flight. A new loadCache call with another path
	 * replaces loadingFile, so the earlier load's result is then ignored.
	 */
	boolean loading;
	String loadingFile;
	
	/**
	 * Holds the path whose contents are in cache and is set only by the loader receiver on LOADED.
	 * switchCache and onDestroy save back to it, and while it is empty nothing is saved on
	 * destroy.
	 */
	String loadedFile = "";
	/**
	 * Holds the path to load once the current save finishes; an empty string means nothing is
	 * queued.
	 */
	String pendingLoadFile = "";
	
	CacheListener listener;
	
	/**
	 * Starts as an empty map, is replaced by each loaded cache, and is null after onDestroy, which
	 * is why every delegate below checks it.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	@Override
	public final CacheItem getItem(String uri_string) {
		// The delegates below share this pattern: with no cache, getters fall back to an empty
		// item, false, DownloadStatus.NONE or an empty string, and setters do nothing.
		return cache != null ? cache.getItem(uri_string) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		// Unlike the other AudioCacheStore methods, this one is not passed on to cache; it only
		// stores the listener on the service.
		this.listener = listener;
	}
	
	@Override
	public final void setItemIndex(String uri_string, int i) {
		if (cache != null) {
			cache.setItemIndex(uri_string, i);
		}
	}
	
	@Override
	public final void setItemIndexStatus(String uri_string, int i, DownloadStatus status) {
		if (cache != null) {
			cache.setItemIndexStatus(uri_string, i, status);
		}		
	}
	
	@Override
	public final void setStatus(String uri_string, DownloadStatus status) {
		if (cache != null) {
			cache.setStatus(uri_string, status);
		}	
	}
	
	@Override
	public final void setPath(String uri_string, String path) {
		if (cache != null) {
			cache.setPath(uri_string, path);
		}	
	}
	
	@Override
	public final void setCached(String uri_string, boolean flag) {
		if (cache != null) {
			cache.setCached(uri_string, flag);
		}	
	}
	
	@Override
	public final boolean isCached(String uri_string) {
		return cache != null ? cache.isCached(uri_string) : false;
	}
	
	@Override
	public final DownloadStatus getStatus(String uri_string) {
		return cache != null ? cache.getStatus(uri_string) : DownloadStatus.NONE;
	}
	
	@Override
	public final String getPath(String uri_string) {
		return cache != null ? cache.getPath(uri_string) : "";
	}
	
	@Override
	public final String getFileName(String uri_string) {
		return cache != null ? cache.getFileName(uri_string) : "";
	}
	
	@Override
	public final String generatePath(String uri_string) {
		return cache != null ? cache.generatePath(uri_string) : "";
	}
	
	@Override
	public final boolean hasItem(String uri_string) {
		return cache != null ? cache.hasItem(uri_string) : false;
	}
	
	/**
	 * Starts AudioCacheLoader for filepath unless the path is null or empty, cache is null, or
	 * that same path is already loading. It is package-private so the saver receiver can run a
	 * queued load; the result arrives at the loader receiver.
	 */
	final void loadCache(String filepath) {
		
    	if (filepath != null && filepath.length() > 0) {
    		
    		if (cache != null 
    			&&
        		!filepath.equals(loadingFile)
        		) {
    			
    			Intent loader_intent = new Intent(this, AudioCacheLoader.class);    			
    			loader_intent.putExtra("com.teldelor.aghanirayah.extra.FILENAME", filepath);    	
    			// State is recorded before the loader starts so that its result broadcast, matched
    			// by FILENAME, is accepted.
    			loading = true;
    			loadingFile = filepath;
    			startService(loader_intent);
    			
    			// A queued request for this path is now under way, so it is dropped from the
    			// queue.
    			if (filepath.equals(pendingLoadFile)) {
    				pendingLoadFile = "";
    			}
        		
    		}
    		
    	}
		
	}
	
	/**
	 * Starts AudioCacheSaver with the whole cache map and the target path. It skips a null or
	 * empty path, a null cache, or a path already being saved; the outcome arrives at the saver
	 * receiver.
	 */
	private void saveCache(String filepath) {
		
    	if (filepath != null && filepath.length() > 0) {
    		
    		if (cache != null 
    			&&
        		!filepath.equals(savingFile)
        		) {
    			
    			Intent service_intent = new Intent(this, AudioCacheSaver.class);
    			service_intent.putExtra("com.teldelor.aghanirayah.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    			service_intent.putExtra("com.teldelor.aghanirayah.extra.FILENAME", filepath);    	
    			saving = true;
    			savingFile = filepath;
    			startService(service_intent);
    			
    		}
    		
    	}
		
	}
	
	/**
	 * Makes filepath the active cache file. With nothing loaded, it loads at once. With a.dat
	 * loaded and b.dat requested, it sets pendingLoadFile to b.dat and saves a.dat, and the saver
	 * receiver loads b.dat when that save ends. A request for the already loaded file just clears
	 * any queued load.
	 */
	public final void switchCache(String filepath) {
		
		if (filepath != null && filepath.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filepath);
			} else if (!filepath.equals(loadedFile)){
				pendingLoadFile = filepath;
				saveCache(loadedFile);
			} else {
				pendingLoadFile = "";
			}
		}
		
	}
	
	/**
	 * Returns true when a cached copy is reused or a download is started. It returns false for a
	 * null cache, for a null or empty URI, or when no network is available; in the last case the
	 * entry's status is left unchanged.
	 */
	public final boolean download(String from_uri_string, boolean overwrite, boolean autoplay) {
		
		boolean download_started = false;
		
		if (cache != null
			&&
			from_uri_string != null
			&&
			from_uri_string.length() > 0
			) {
			
			// Check if it is already cached on the device,
			// and not deleted explicitly after downloading.
			boolean file_exists = false;
			String file_path = "";
			
			// With overwrite set, this check is skipped and the file is fetched again. Otherwise
			// the cached flag alone is not enough: the file must still exist at the stored path.
			if (!overwrite && cache.isCached(from_uri_string)) {
				file_path = cache.getPath(from_uri_string);
				File file_handle = new File(file_path);
				if (file_handle.exists()) {
					file_exists = true;
				}
			}
			
			if (file_exists) {
				
				// A reused file goes straight to READY and is announced with ALREADY_IN_CACHE
				// instead of DOWNLOADED, carrying the same AUTOPLAY flag.
				cache.setStatus(from_uri_string, DownloadStatus.READY);
				
				Intent file_exists_intent = new Intent();
				file_exists_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.ALREADY_IN_CACHE");
				file_exists_intent.addCategory(Intent.CATEGORY_DEFAULT);      
				file_exists_intent.putExtra("com.teldelor.aghanirayah.extra.FROM_URI", from_uri_string);
				file_exists_intent.putExtra("com.teldelor.aghanirayah.extra.TO_PATH", file_path);
				file_exists_intent.putExtra("com.teldelor.aghanirayah.extra.AUTOPLAY", autoplay);
				sendBroadcast(file_exists_intent);
								
				download_started = true;
				
			} else {
			
				if (NetworkUtils.isNetworkAvailable()
		        	) {
					
					// QUEUED lasts until the downloader reports DOWNLOADING, and cancelDownload
					// does nothing for an entry in this state.
					cache.setStatus(from_uri_string, DownloadStatus.QUEUED);
					
		    		File cache_dir = new File(cache.getCacheDirPath());
	        		cache_dir.mkdirs();
	        		// A fresh path is generated and stored first, so TO_PATH below, which is read
	        		// back from the cache, is this new path.
	        		String to_path = cache.generatePath(from_uri_string);
	        		cache.setPath(from_uri_string,  to_path);
	        		
		    		Intent service_intent = new Intent(this, FileDownloader.class);
			    	service_intent.putExtra("com.teldelor.aghanirayah.extra.FROM_URI", from_uri_string);
			    	service_intent.putExtra("com.teldelor.aghanirayah.extra.TO_PATH", cache.getPath(from_uri_string));			    	
			    	service_intent.putExtra("com.teldelor.aghanirayah.extra.ACCEPT_HEADER", "audio/*");
			    	service_intent.putExtra("com.teldelor.aghanirayah.extra.AUTOPLAY", autoplay);
			    	service_intent.putExtra("com.teldelor.aghanirayah.extra.OVERWRITE", false);  
			    	
			    	ArrayList<String> unacceptable_mimetypes = new ArrayList<String>();
			    	unacceptable_mimetypes.add("text/html");
			    	service_intent.putStringArrayListExtra("com.teldelor.aghanirayah.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mimetypes);
			    			    	
			    	startService(service_intent);
			    	
			    	download_started = true;
		    		
	        	}
			
			}
			
		}		
	
		return download_started;
		
	}
	
	/**
	 * Only an entry that is DOWNLOADING gets a CANCEL action sent to FileDownloader; QUEUED and
	 * all other statuses are left alone. The CANCELLED status is set later, when the downloader's
	 * broadcast reaches the downloader receiver.
	 */
	public final void cancelDownload(String from_uri_string) {
		
		if (cache != null 
				&&
				from_uri_string != null
				&&
				from_uri_string.length() > 0
				) {
			DownloadStatus status = cache.getStatus(from_uri_string);
			if (status == DownloadStatus.QUEUED) {
				// Queued downloads are left as they are.
			} else if (status == DownloadStatus.DOWNLOADING) {
		    	Intent cancel_intent = new Intent("com.teldelor.aghanirayah.FileDownloader.action.CANCEL", null, 
		        		getApplicationContext(), FileDownloader.class);
		    	cancel_intent.putExtra("com.teldelor.aghanirayah.extra.FROM_URI", from_uri_string);
		    	startService(cancel_intent);
			}
    	}
		
	}
	
	/**
	 * Returns true whenever the entry is marked cached, even if its path is empty or the file is
	 * already gone. Without a network connection it does nothing and returns false. An existing
	 * file is handed to a FileDeleteTask with a DeleteTaskCallback, while a missing file resets
	 * the entry at once to not cached and READY.
	 */
	public final boolean deleteItem(String uri) {
		
		boolean delete_started = false;
		
		if (cache != null 
				&&
				uri != null
				&&
				uri.length() > 0
				&&
				NetworkUtils.isNetworkAvailable()
				) {
			if (cache.isCached(uri)) {
				delete_started = true;
				String file_path = cache.getPath(uri);
				if (file_path != null && file_path.length() > 0) {
					File file_to_delete = new File(file_path);
					if (file_to_delete.exists()) {
						FileDeleteTask deleter = new FileDeleteTask(new DeleteTaskCallback(this, uri, file_path));
						deleter.execute(file_path);
					}  else {
						cache.setCached(uri, false);
						cache.setStatus(uri, DownloadStatus.READY);
					}
				}	
			}
		}
		
		return delete_started;
		
	}
	
	/**
	 * Each broadcast helper below sends an implicit intent with CATEGORY_DEFAULT and an AudioCache
	 * action, carrying the extras its parameters supply.
	 */
	final void broadcastSaved(String filename) {		
		Intent notify_intent = new Intent();
		notify_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.SAVED");
		notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
        notify_intent.putExtra("com.teldelor.aghanirayah.extra.FILENAME", filename);        
		sendBroadcast(notify_intent);
	}
	
	final void broadcastLoaded(String filename) {		
		Intent notify_intent = new Intent();
		notify_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.LOADED");
		notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
        notify_intent.putExtra("com.teldelor.aghanirayah.extra.FILENAME", filename);       
		sendBroadcast(notify_intent);
	}
	
	final void broadcastCancelled(String filename) {		
		Intent notify_intent = new Intent();
		notify_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.CANCELLED");
		notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
        notify_intent.putExtra("com.teldelor.aghanirayah.extra.FILENAME", filename);        
		sendBroadcast(notify_intent);
	}
	
	final void broadcastDownloading(String from_file, String to_file) {
		Intent downloading_intent = new Intent();
		downloading_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.DOWNLOADING");
		downloading_intent.addCategory(Intent.CATEGORY_DEFAULT);      
		downloading_intent.putExtra("com.teldelor.aghanirayah.extra.FROM_URI", from_file);
		downloading_intent.putExtra("com.teldelor.aghanirayah.extra.TO_PATH", to_file);
		sendBroadcast(downloading_intent);
	}
	
	final void broadcastDownloaded(String from_file, String to_file, boolean autoplay) {
		Intent downloaded_intent = new Intent();
		downloaded_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.DOWNLOADED");
		downloaded_intent.addCategory(Intent.CATEGORY_DEFAULT);      
		downloaded_intent.putExtra("com.teldelor.aghanirayah.extra.FROM_URI", from_file);
		downloaded_intent.putExtra("com.teldelor.aghanirayah.extra.TO_PATH", to_file);
		downloaded_intent.putExtra("com.teldelor.aghanirayah.extra.AUTOPLAY", autoplay);
		sendBroadcast(downloaded_intent);
	}
	
	final void broadcastDeleted(String from_file, String to_file) {
		Intent deleted_intent = new Intent();
		deleted_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.DELETED");
		deleted_intent.addCategory(Intent.CATEGORY_DEFAULT);      
		deleted_intent.putExtra("com.teldelor.aghanirayah.extra.FROM_URI", from_file);
		deleted_intent.putExtra("com.teldelor.aghanirayah.extra.TO_PATH", to_file);
		sendBroadcast(deleted_intent);
	}
	
	/**
	 * Shares the ERROR action with broadcastFileError and broadcastErrorMessage; here FILE is an
	 * empty string and no ERROR_MESSAGE is set.
	 */
	final void broadcastError() {
		Intent audiocache_error_intent = new Intent();
		audiocache_error_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.ERROR");
		audiocache_error_intent.addCategory(Intent.CATEGORY_DEFAULT);      
		audiocache_error_intent.putExtra("com.teldelor.aghanirayah.extra.FILE", "");
		sendBroadcast(audiocache_error_intent);
	}
	
	final void broadcastStatusChange(String filename, DownloadStatus status) {
		Intent audiocache_status_intent = new Intent();
		audiocache_status_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.STATUS_CHANGE");
		audiocache_status_intent.addCategory(Intent.CATEGORY_DEFAULT);      
		// The status travels as its enum name, so a receiver can turn it back into a value with
		// DownloadStatus.valueOf.
		audiocache_status_intent.putExtra("com.teldelor.aghanirayah.extra.STATUS", status.name());
		audiocache_status_intent.putExtra("com.teldelor.aghanirayah.extra.FILE", filename);
		sendBroadcast(audiocache_status_intent);
	}
	
	final void broadcastFileError(String filename) {
		Intent audiocache_error_intent = new Intent();
		audiocache_error_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.ERROR");
		audiocache_error_intent.addCategory(Intent.CATEGORY_DEFAULT);      
		audiocache_error_intent.putExtra("com.teldelor.aghanirayah.extra.FILE", filename);
		sendBroadcast(audiocache_error_intent);
	}
	
	final void broadcastErrorMessage(String filename, String message) {
		Intent audiocache_error_intent = new Intent();
		audiocache_error_intent.setAction("com.teldelor.aghanirayah.AudioCache.broadcast.ERROR");
		audiocache_error_intent.addCategory(Intent.CATEGORY_DEFAULT);      
		audiocache_error_intent.putExtra("com.teldelor.aghanirayah.extra.ERROR_MESSAGE", message);
		audiocache_error_intent.putExtra("com.teldelor.aghanirayah.extra.FILE", filename);
		sendBroadcast(audiocache_error_intent);
	}
	
	/**
	 * From API 33 on, the receiver is registered as not exported, so other apps cannot deliver
	 * broadcasts to it. Earlier versions have no such flag parameter.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again after all of them
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onCreate() {
		
		// Guards against a null cache or the shared EMPTY instance, so the listener is attached to
		// a usable map.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// This listener covers the map in place at creation; a map installed by the loader
		// receiver gets a CacheLoadListener instead.
		cache.setListener(new CacheServiceListener(this));		
		
        // Each receiver is created and registered only once. Once the saver and loader receivers
        // are registered, their in-flight state starts cleared.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.teldelor.aghanirayah.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.teldelor.aghanirayah.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.teldelor.aghanirayah.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldelor.aghanirayah.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);            
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
        }   
        
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.teldelor.aghanirayah.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.teldelor.aghanirayah.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.teldelor.aghanirayah.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);            
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
            	registerAppReceiver(saverReceiver, intentFilter);	
            	saving = false;
            	savingFile = "";	
            }
        }  
        
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.teldelor.aghanirayah.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.teldelor.aghanirayah.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.teldelor.aghanirayah.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);            
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
            	registerAppReceiver(loaderReceiver, intentFilter);	
            	loading = false;
            	loadingFile = "";	
            }
        } 		
		
	}
	
	@Override
	public void onDestroy() {
		
		// Receivers are unregistered before the final save, so no result broadcast, including that
		// save's own, changes this service during teardown.
		if (downloaderReceiver != null) {        	
        	unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
		
        if (saverReceiver != null) {        	
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	saving = false;
        	savingFile = "";
        }
        
        if (loaderReceiver != null) {        	
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loading = false;
        	loadingFile = "";
        }
        
		// savingFile was just cleared, so this save is not blocked by an earlier one; it is
		// skipped when nothing was loaded. It must run before cache is set to null, because
		// saveCache requires a cache.
		saveCache(loadedFile);
		
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;		
		
	}	

	/**
	 * Dispatches on the intent action; SET_ITEM and unknown actions do nothing. SAVE_CACHE and
	 * LOAD_CACHE fall back to a default file name. LOAD_CACHE calls loadCache directly, so unlike
	 * switchCache it does not save the current file first.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		final String action = intent.getAction();
    	
    	if (action.equals("com.teldelor.aghanirayah.AudioCache.action.START")) {
    		// Nothing to do besides starting the service.
    	} else if (action.equals("com.teldelor.aghanirayah.AudioCache.action.SAVE_CACHE")) {
    		String filepath = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
    		if (filepath == null || filepath.length() == 0) {
    			filepath = "com.teldelor.aghanirayah_cache.dat";
    		}
    		saveCache(filepath);
    	} else if (action.equals("com.teldelor.aghanirayah.AudioCache.action.LOAD_CACHE")) {
    		String filepath = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");    		
    		if (filepath == null || filepath.length() == 0) {
    			filepath = "com.teldelor.aghanirayah_cache.dat";
    		}
    		loadCache(filepath);
    	} else if (action.equals("com.teldelor.aghanirayah.AudioCache.action.SET_ITEM")) {
    		// Not handled.
    	} else if (action.equals("com.teldelor.aghanirayah.AudioCache.action.DOWNLOAD")) {
    		
    		String uri_string = intent.getStringExtra("com.teldelor.aghanirayah.extra.FROM_URI");
    		boolean overwrite = intent.getBooleanExtra("com.teldelor.aghanirayah.extra.OVERWRITE", false);
    		
    		boolean autoplay = intent.getBooleanExtra("com.teldelor.aghanirayah.extra.AUTOPLAY", false);
    		
    		download(uri_string, overwrite, autoplay);
    		
    	} else if (action.equals("com.teldelor.aghanirayah.AudioCache.action.DELETE")) {
    		
    		String uri = intent.getStringExtra("com.teldelor.aghanirayah.extra.FROM_URI");
    		deleteItem(uri);
    		
    	} 
		
		// With START_NOT_STICKY, the system does not restart the service after killing it unless
		// start intents are pending.
		return Service.START_NOT_STICKY;
		
	}	

}
