/*
 * Runs an Android service that owns an in-memory audio cache map, answers CacheManager queries by
 * forwarding them to it, and drives three helper services: FileDownloader fetches tracks,
 * AudioCacheSaver writes the map to a file and AudioCacheLoader reads one back. Requests arrive as
 * start intents handled in onStartCommand or as direct method calls. Each helper reports back by
 * broadcast to one of three receivers registered in onCreate. Those receivers update item states
 * and the service's saving and loading fields, then re-announce the outcome as AudioCache
 * broadcasts. Switching cache files happens in order: the loaded file is saved first, the
 * requested name waits in pendingFileName, and the saver receiver starts its load once the save
 * ends in any way.
 */
package com.garvario.hakim2016;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheManager itself so callers can query the cache through the service; every such
 * call forwards to the field cache and returns an empty or false value while it is null, as after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheManager {

	/**
	 * Starts as a fresh map, but onCreate replaces it when null or the EMPTY map, and each
	 * successful load swaps in the map carried by the loader's broadcast; onDestroy sets it to
	 * null.
	 */
	CacheManager cache = new AudioCacheMap();

	/**
	 * The service while it runs, for the screens' rows to show their tracks' states.
	 */
	static AudioCacheService running;

	private final Handler handler = new Handler();

	/**
	 * Each receiver is created and registered in onCreate only while its field is null, and
	 * unregistered and cleared in onDestroy, so a receiver is never registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Names the file whose contents are in cache; empty means nothing has been loaded, which makes
	 * switchCache load directly instead of saving first, and makes the save in onDestroy do
	 * nothing.
	 */
	String loadedFileName = "";
	/**
	 * Name of the file a load or save is running for, or empty (null until onCreate runs);
	 * startLoad and startSave skip a request whose name matches, and the receivers ignore
	 * completion broadcasts for any other name.
	 */
	String loadingFileName;
	String savingFileName;
	boolean loading;
	boolean saving;
	/**
	 * File name waiting to be loaded once the current save finishes; empty when nothing waits.
	 * Only one name is held, so a later switchCache call replaces an earlier waiting one.
	 */
	String pendingFileName = "";

	CacheListener callback;

	// Service stuff
	private void startSave(String cacheFile) {
		// Hands the map to AudioCacheSaver inside the intent together with the target file name; a
		// null or empty name does nothing, and the cast requires cache to be an AudioCacheMap at
		// this point.
		if (cacheFile != null && cacheFile.length() > 0) {
			
			if (cache != null && !cacheFile.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra("com.garvario.hakim2016.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				intent.putExtra("com.garvario.hakim2016.extra.FILENAME", cacheFile);
				// saving and savingFileName are set before the service starts, so a second call
				// for the same name is skipped and the saver receiver can match the reply.
				saving = true;
				savingFileName = cacheFile;
				startService(intent);
			}
		}
	}
	
	/**
	 * Asks AudioCacheLoader to read the named file; the loaded map arrives later in the LOADED
	 * broadcast handled by AudioCacheLoaderReceiver, and only then do loadedFileName and cache
	 * change.
	 */
	void startLoad(String cacheFile) {
		if (cacheFile != null && cacheFile.length() > 0) {
			
			if (cache != null && !cacheFile.equals(loadingFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.garvario.hakim2016.extra.FILENAME", cacheFile);
				loading = true;
				loadingFileName = cacheFile;
				
				startService(intent);
				
				// The load now running covers the waiting request, so it is cleared to keep the
				// saver receiver from loading the same file a second time.
				if (cacheFile.equals(pendingFileName)) {
					pendingFileName = "";
				}
			}
		}
	}
	
	
	
	// Handle async operations
	public void switchCache(String cacheFile) {
		// Example: with a.dat loaded, switchCache("b.dat") stores b.dat as pending and saves
		// a.dat; when the saver reports SAVED, CANCELLED or ERROR for a.dat, the receiver calls
		// startLoad("b.dat"). Calling switchCache("a.dat") before then clears pending, so the save
		// still runs but no load follows.
		if (cacheFile != null && cacheFile.length() > 0) {
			
			if (loadedFileName == null || loadedFileName.length() == 0)
			{
				// Simply load
				startLoad(cacheFile);
			}
			else if (!cacheFile.equals(loadedFileName))
			{
				pendingFileName = cacheFile;
				// First save then set a load
				startSave(loadedFileName);
			} else {
				// Already loaded, drop any pending request
				pendingFileName = "";
			}
		}
	}
	
	// Cache interface implementation
	
	@Override
	public String getCacheDirPath() {
		// Each query below forwards to cache, returning an empty string, false, CacheItem.empty()
		// or NONE while it is null.
		return (cache != null) ? cache.getCacheDirPath() : "";
	}

	@Override
	public CacheItem getItem(String identifier) {
		return (cache != null) ? cache.getItem(identifier) : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String identifier) {
		return (cache != null) ? cache.hasItem(identifier) : false;
	}

	@Override
	public boolean isCached(String identifier) {
		return (cache != null) ? cache.isCached(identifier) : false;
	}

	@Override
	public String getFilePath(String identifier) {
		return (cache != null) ? cache.getFilePath(identifier) : "";
	}

	@Override
	public String getFileName(String identifier) {
		return (cache != null) ? cache.getFileName(identifier) : "";
	}

	@Override
	public String generatePath(String identifier) {
		return (cache != null) ? cache.generatePath(identifier) : "";
	}
	
	/**
	 * The broadcast helpers below re-announce helper-service outcomes under AudioCache actions in
	 * the default category, with the file name, URI or path as extras.
	 */
	void broadcastLoaded(String fileName) {
		
		final Intent intent = new Intent();
	    intent.setAction("com.garvario.hakim2016.AudioCache.broadcast.LOADED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.garvario.hakim2016.extra.FILENAME", fileName);
	    sendBroadcast(intent);
	}
	
	void broadcastSaved(String fileName) {
		
		final Intent intent = new Intent();
	    intent.setAction("com.garvario.hakim2016.AudioCache.broadcast.SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.garvario.hakim2016.extra.FILENAME", fileName);
	    sendBroadcast(intent);
	}
	
	void broadcastCancelled(String fileName) {
		
		final Intent intent = new Intent();
	    intent.setAction("com.garvario.hakim2016.AudioCache.broadcast.CANCELLED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.garvario.hakim2016.extra.FILENAME", fileName);
	    sendBroadcast(intent);
	}
	
	/**
	 * Reports an error with an empty FILE extra, for replies that carry no message.
	 */
	void broadcastError() {
		
		final Intent intent = new Intent();
	    intent.setAction("com.garvario.hakim2016.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.garvario.hakim2016.extra.FILE", "");
	    sendBroadcast(intent);
	}
	
	/**
	 * Carries the helper's message text in the FILE extra, not under ERROR_MESSAGE.
	 */
	void broadcastFileError(String error) {
		
		final Intent intent = new Intent();
	    intent.setAction("com.garvario.hakim2016.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.garvario.hakim2016.extra.FILE", error);
	    sendBroadcast(intent);
	}
	
	/**
	 * Only this variant fills ERROR_MESSAGE, with the file name under FILE.
	 */
	void broadcastErrorMessage(String file, String message) {
		
		final Intent intent = new Intent();
	    intent.setAction("com.garvario.hakim2016.AudioCache.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE", message);
	    intent.putExtra("com.garvario.hakim2016.extra.FILE", file);
	    sendBroadcast(intent);
	}
	
	
	void broadcastDownloading(String uri, String toPath) {
    	
    	final Intent intent1 = new Intent();
        intent1.setAction("com.garvario.hakim2016.AudioCache.broadcast.DOWNLOADING");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.garvario.hakim2016.extra.FROM_URI", uri);
        intent1.putExtra("com.garvario.hakim2016.extra.TO_PATH", toPath);
        sendBroadcast(intent1);
    }
	
	void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
    	
    	final Intent intent1 = new Intent();
        intent1.setAction("com.garvario.hakim2016.AudioCache.broadcast.DOWNLOADED");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.garvario.hakim2016.extra.FROM_URI", uri);
        intent1.putExtra("com.garvario.hakim2016.extra.TO_PATH", toPath);
        intent1.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent1);
    }
	
	/**
	 * Sends the state as its enum name, so a receiver can turn it back into a CacheState with
	 * valueOf.
	 */
	void broadcastStatus(String item, CacheState status) {
		
		final Intent intent1 = new Intent();
        intent1.setAction("com.garvario.hakim2016.AudioCache.broadcast.STATUS_CHANGE");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.garvario.hakim2016.extra.STATUS", status.name());
        intent1.putExtra("com.garvario.hakim2016.extra.FILE", item);
        sendBroadcast(intent1);
    }
	
	void broadcastDeleted(String uri, String toPath) {
    	final Intent intent1 = new Intent();
        intent1.setAction("com.garvario.hakim2016.AudioCache.broadcast.DELETED");
        intent1.addCategory(Intent.CATEGORY_DEFAULT);
        intent1.putExtra("com.garvario.hakim2016.extra.FROM_URI", uri);
        intent1.putExtra("com.garvario.hakim2016.extra.TO_PATH", toPath);
        sendBroadcast(intent1);
    }
	
	/**
	 * Returns true when the track is already on disk or a download was started, and false when
	 * cache is null, the URI is null or empty, or the cache storage is not writable.
	 */
	public boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay) {
		
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			
			// Skips the download only if the item is recorded as cached and its file still exists;
			// a recorded path whose file is gone falls through to a fresh download.
			if (!overwrite && cache.isCached(fromUri)) {
				String path = cache.getFilePath(fromUri);
				
				File f = new File(path);
				if (f.exists()) {
					// The state becomes READY and ALREADY_IN_CACHE is broadcast directly with the
					// stored path, with no downloader run; the autoplay flag passes through
					// unchanged.
					cache.setStatus(fromUri, CacheState.READY);
					final Intent intent1 = new Intent();
			        intent1.setAction("com.garvario.hakim2016.AudioCache.broadcast.ALREADY_IN_CACHE");
			        intent1.addCategory(Intent.CATEGORY_DEFAULT);
			        intent1.putExtra("com.garvario.hakim2016.extra.FROM_URI", fromUri);
			        intent1.putExtra("com.garvario.hakim2016.extra.TO_PATH", path);
			        intent1.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", autoplay);
			        sendBroadcast(intent1);
			        
			        
					return true;
				}
			}
			
			//check the cache's storage can be written
    	  	if (!NetworkUtil.isCacheWritable()) {
    	  		//can't download
    	  		return false;
    	  	}
			
			// QUEUED is set before the downloader starts; the downloader's DOWNLOADING broadcast
			// moves it on, and cancelDownload acts only once it has reached DOWNLOADING.
			cache.setStatus(fromUri, CacheState.QUEUED);
			
			// Make sure the cache directory exists
	    	File cacheDirectory = new File(cache.getCacheDirPath());
	    	// The result of mkdirs is ignored; it also returns false when the directory already
	    	// exists.
	    	cacheDirectory.mkdirs();
	    	
	    	// The generated path is stored on the item first and then read back for the intent, so
	    	// the downloader writes where later getFilePath calls look.
	    	String toPath = cache.generatePath(fromUri);
	    	cache.setFilePath(fromUri, toPath);
	    	
	    	final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", fromUri);
			intent.putExtra("com.garvario.hakim2016.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("com.garvario.hakim2016.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.garvario.hakim2016.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.garvario.hakim2016.extra.OVERWRITE", overwrite);
			ArrayList<String> blocked = new ArrayList<String>();
			blocked.add("text/html");
			intent.putStringArrayListExtra("com.garvario.hakim2016.extra.UNACCEPTABLE_MIME_TYPES", blocked); 
			startService(intent);
					
			return true;
		}
		return false;
	}
	
	/**
	 * The setters below forward to cache and do nothing while it is null.
	 */
	@Override
	public void setAvailable(String fromUri, boolean available) {
		if (cache != null) {
			cache.setAvailable(fromUri, available);
		}
	}
	
	
	@Override
	public void setStatus(String fromUri, CacheState status) {
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public CacheState getStatus(String fromUri) {
		return (cache != null) ? cache.getStatus(fromUri) : CacheState.NONE;
	}
	
	@Override
	public void setProgressStatus(String fromUri, int progress, CacheState status) {
		if (cache != null) {
			cache.setProgressStatus(fromUri, progress, status);
		}
	}
	
	@Override
	public void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}
	
	@Override
	public void setFilePath(String fromUri, String filePath) {
		if (cache != null) {
			cache.setFilePath(fromUri, filePath);
		}
	}
	
	/**
	 * Sends a CANCEL action to FileDownloader only when the item is DOWNLOADING; queued items and
	 * any other state send nothing. The state becomes CANCELLED later, when FileDownloaderReceiver
	 * gets the CANCELLED broadcast.
	 */
	public void cancelDownload(String fromUri) {
    	if (cache != null && fromUri != null && fromUri.length() > 0) {			
			CacheState status = cache.getStatus(fromUri);
			if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING)
			{
				// Ask the FileDownloader service to cancel the running download
		        Intent intent = new Intent("com.garvario.hakim2016.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.garvario.hakim2016.extra.FROM_URI", fromUri);
		        startService(intent);
			}
    	}
    }
	
	/**
	 * Returns false when cache is null, the URI is empty, storage is not writable or the item is
	 * not cached; otherwise true, even when the recorded path is empty and nothing is done.
	 */
	public boolean deleteItem(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			
			//check the cache's storage can be written
    	  	if (!NetworkUtil.isCacheWritable()) {
    	  		return false;
    	  	}
			
			if (cache.isCached(fromUri)) {
				
				String path = cache.getFilePath(fromUri);
				
				if (path != null && path.length() > 0)
				{
					File f = new File(path);
					if (f.exists()) {
						// An existing file is handed to FileDeleteTask together with a
						// FileExistsCallback that carries this service, the URI and the path.
						FileExistsCallback callback = new FileExistsCallback(this, fromUri, path);
						FileDeleteTask asyncTask = new FileDeleteTask(callback);
						asyncTask.execute(new String[]{path});
					} else {
						// File is already gone, just mark the item as not available
						cache.setAvailable(fromUri, false);
						// The item stays in the map but is marked unavailable, and its state
						// becomes READY.
						cache.setStatus(fromUri, CacheState.READY);
					}
				}

				return true;
			}
		}
				
		return false;
	}
	
	
	
	
	@Override
	public void setCallback(CacheListener callback) {
		this.callback = callback;
	}
	
	
	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	/**
	 * Attaches a ServiceCacheListener built on this service to the map and publishes the service
	 * in running. It then registers the three receivers and resets the matching saving and loading
	 * fields.
	 */
	@Override
	public void onCreate() {
		
		// Init cache if necessary
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		
		cache.setCallback(new ServiceCacheListener(this));
		running = this;
		
		// Create the download receiver
				
		if (downloaderReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.garvario.hakim2016.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.garvario.hakim2016.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.garvario.hakim2016.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				// Helper broadcasts are heard only between this registration and the
				// unregistration in onDestroy; replies sent outside that window are not seen by
				// this service.
				registerReceiver(downloaderReceiver, filter);
			}
		}
		
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.garvario.hakim2016.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.garvario.hakim2016.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, filter);
				// Clearing the name lets the next startSave go ahead for any file; the loader
				// fields below are reset the same way for startLoad.
				saving = false;
				savingFileName = "";
			}
		}
		
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.hakim2016.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.garvario.hakim2016.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.garvario.hakim2016.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
		

	}
	
	
	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to a default cache file
	 * name when none is given, DOWNLOAD and DELETE read the URI and flags and call requestDownload
	 * or deleteItem, and START and SET_ITEM do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = intent.getAction();
		if (action.equals("com.garvario.hakim2016.AudioCache.action.START")) {
			// Nothing to do besides starting the service
		} else if (action.equals("com.garvario.hakim2016.AudioCache.action.SAVE_CACHE")) {
			
			String cacheFile = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
			if (cacheFile == null || cacheFile.length() == 0)
			{
				cacheFile = "com.garvario.hakim2016_cache.dat";
			}
			startSave(cacheFile);
		} else if (action.equals("com.garvario.hakim2016.AudioCache.action.LOAD_CACHE")) {

			String cacheFile = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
			if (cacheFile == null || cacheFile.length() == 0)
			{
				cacheFile = "com.garvario.hakim2016_cache.dat";
			}
			startLoad(cacheFile);
		} else if (action.equals("com.garvario.hakim2016.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.garvario.hakim2016.AudioCache.action.DOWNLOAD")) {
			
			String link = intent.getStringExtra("com.garvario.hakim2016.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.garvario.hakim2016.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
			requestDownload(link, overwrite, autoplay);
		} else if (action.equals("com.garvario.hakim2016.AudioCache.action.DELETE")) {
			
			String link = intent.getStringExtra("com.garvario.hakim2016.extra.FROM_URI");
			deleteItem(link);
		}
		
		
		
	    return Service.START_NOT_STICKY; // Don't restart the service unless explicitly started.
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind rather than onBind when clients bind again
		// after all have unbound.
		return true;
	}
	
	
	/**
	 * Unregisters the receivers, saves the loaded map one last time, then detaches the listener
	 * and drops the map.
	 */
	@Override
    public void onDestroy() {
		
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// This save must come after savingFileName is cleared, or a save already running for the
		// loaded file would make startSave skip it, and before cache is set to null, since
		// startSave does nothing without a map. Its reply is not received, because the saver
		// receiver is already unregistered.
		startSave(loadedFileName);

		if (cache != null)
		{
			cache.setCallback(null);
		}
		cache = null;
		// Rows that read running now get null.
		running = null;
    }

	// Download receiver
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
		
	    public FileDownloaderReceiver(AudioCacheService service) {
	        this.service = service;
	    }
	    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        if ("com.garvario.hakim2016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
	        	String fromUri = intent.getStringExtra("com.garvario.hakim2016.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0)
	        	{
	        		if (service.cache.hasItem(fromUri))
	        		{
	        			String toPath = intent.getStringExtra("com.garvario.hakim2016.extra.TO_PATH");
	        			service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
	        			service.broadcastDownloading(fromUri, toPath);
	        		}
	        	}
	        }
            
            if ("com.garvario.hakim2016.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.garvario.hakim2016.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0)
	        	{
	        		if (service.cache.hasItem(fromUri))
	        		{
	        			String toPath = intent.getStringExtra("com.garvario.hakim2016.extra.TO_PATH");
	        			// A finished download marks the item available and DOWNLOADED, then passes
	        			// the target path and autoplay flag on.
	        			service.cache.setAvailable(fromUri, true);
	        			service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
	        			boolean autoplay = intent.getBooleanExtra("com.garvario.hakim2016.extra.AUTOPLAY", false);
	        			service.broadcastDownloaded(fromUri, toPath, autoplay);
	        		}
            	}
            }
            else if("com.garvario.hakim2016.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.garvario.hakim2016.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0)
	        	{
	        		if (service.cache.hasItem(fromUri))
	        		{
	        			// A cancel only changes the item's state; no AudioCache broadcast follows.
	        			service.cache.setStatus(fromUri, CacheState.CANCELLED);
	        		}
	        	}
            }
            else if ("com.garvario.hakim2016.FileDownloader.broadcast.ERROR".equals(action))
            {
            	String fromUri = intent.getStringExtra("com.garvario.hakim2016.extra.FROM_URI");
	        	if (fromUri != null && fromUri.length() > 0)
	        	{
	        		if (service.cache.hasItem(fromUri))
	        		{
	        			// With a message, the text goes out through broadcastFileError; otherwise
	        			// a plain error with an empty FILE extra is sent. Neither broadcast
	        			// carries the URI.
	        			service.cache.setStatus(fromUri, CacheState.ERROR);
	        			String error = intent.getStringExtra("com.garvario.hakim2016.extra.ERROR_MESSAGE");
	        			if (error != null && error.length() > 0) {
	        				service.broadcastFileError(error);
	        			} else {
	        				service.broadcastError();
	        			}
	        		}
            	}
            }
	    }
	}

	/**
	 * Ends a save started by startSave, matching the reply's file name against savingFileName so
	 * that replies for other files are ignored. Saved, cancelled and failed saves all clear the
	 * saving state and then start any pending load, so a switch goes ahead even if the old file
	 * was not written.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
	    public AudioCacheSaverReceiver(AudioCacheService service) {
	        this.service = service;
	    }
    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.garvario.hakim2016.AudioCacheSaver.broadcast.SAVED".equals(action)) {
	        	String savedFileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
	        	if (savedFileName != null) {
	        		if (savedFileName.equals(service.savingFileName)) {
        			
	        			service.broadcastSaved(savedFileName);
        			
	        			service.saving = false;
	        			service.savingFileName = "";
        			
	        			// See if there is any pending loading operation
	        			if (service.pendingFileName != null && service.pendingFileName.length() > 0)
	        			{
	        				service.startLoad(service.pendingFileName);
	        				// Cleared here as well for the case where startLoad skipped the
	        				// request because that file is already loading.
	        				service.pendingFileName = "";
	        			}
	        		}
	        	}
	        } else if ("com.garvario.hakim2016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	        	String savedFileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
	        	if (savedFileName != null) {
	        		if (savedFileName.equals(service.savingFileName)) {
        			
	        			service.broadcastCancelled(savedFileName);
        			
	        			service.saving = false;
	        			service.savingFileName = "";

	        			// See if there is any pending loading operation
	        			if (service.pendingFileName != null && service.pendingFileName.length() > 0)
	        			{
	        				service.startLoad(service.pendingFileName);
	        				service.pendingFileName = "";
	        			}
	        		}
	        	}
	        } else if ("com.garvario.hakim2016.AudioCacheSaver.broadcast.ERROR".equals(action)) {
	        	String savedFileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
	        	if (savedFileName != null) {
	        		if (savedFileName.equals(service.savingFileName)) {
        			
	        			service.broadcastError();
        			
	        			service.saving = false;
	        			service.savingFileName = "";

	        			// See if there is any pending loading operation
	        			if (service.pendingFileName != null && service.pendingFileName.length() > 0)
	        			{
	        				service.startLoad(service.pendingFileName);
	        				service.pendingFileName = "";
	        			}
	        		}
	        	}
	        }
	    }
	}

	/**
	 * Ends a load started by startLoad, matching the reply's file name against loadingFileName so
	 * that replies for other files are ignored.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
	
	    public AudioCacheLoaderReceiver(AudioCacheService service) {
	        this.service = service;
	    }
    
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.garvario.hakim2016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
	        	if (fileName != null) {
	        		if (fileName.equals(service.loadingFileName)) {
        			
	        			service.loadedFileName = fileName;
	        			// The whole map is replaced by the one in the broadcast, so items and
	        			// states held before are no longer in the service.
	        			service.cache = (AudioCacheMap)intent.getParcelableExtra("com.garvario.hakim2016.extra.AUDIO_CACHE");
        			
	        			// Clear pending
	        			if (fileName.equals(service.pendingFileName)) {
	        				service.pendingFileName = "";
	        			}
        			
	        			// The new map gets its own ServiceCacheListener, just as onCreate gives
	        			// the first one.
	        			service.cache.setCallback(new ServiceCacheListener(service));
        			
        			
	        			service.broadcastLoaded(fileName);
        			
	        			service.loading = false;
	        			service.loadingFileName = "";
	        		}
	        	}
	        }
	        else if ("com.garvario.hakim2016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	        	String fileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
	        	if (fileName != null) {
	        		if (fileName.equals(service.loadingFileName)) {
        			
	        			// A cancelled or failed load leaves loadedFileName and cache as they were,
	        			// so queries keep answering from the previous map.
	        			service.broadcastCancelled(fileName);
        			
	        			service.loading = false;
	        			service.loadingFileName = "";
	        		}
	        	}
	        }
	        else if ("com.garvario.hakim2016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
	        	String fileName = intent.getStringExtra("com.garvario.hakim2016.extra.FILENAME");
	        	if (fileName != null) {
	        		if (fileName.equals(service.loadingFileName)) {
        			
	        			service.broadcastError();
        			
	        			service.loading = false;
	        			service.loadingFileName = "";
	        		}
	        	}
	        }
	    }
	}
}
