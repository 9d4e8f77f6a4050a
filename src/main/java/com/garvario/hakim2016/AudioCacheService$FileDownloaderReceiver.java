package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Download receiver
	public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;
		
	    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
