package com.garvario.hakim2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

	final AudioCacheService service;
	
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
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
