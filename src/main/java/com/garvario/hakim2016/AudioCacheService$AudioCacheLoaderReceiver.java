package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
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
        			service.cache = (AudioCacheMap)intent.getParcelableExtra("com.garvario.hakim2016.extra.AUDIO_CACHE");
        			
        			// Clear pending
        			if (fileName.equals(service.pendingFileName)) {
        				service.pendingFileName = "";
        			}
        			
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
