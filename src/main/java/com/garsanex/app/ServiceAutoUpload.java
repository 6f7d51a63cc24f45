/*
 * Runs one background loop that wakes every 10 seconds and uploads new media for the saved user
 * once five minutes have passed since the last upload, with that time shared through
 * ActivityBrowser.
 */
package com.garsanex.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garsanex.api.UserInfo;

// Service, which checks if it's time to initiate auto upload.
public class ServiceAutoUpload extends Service {

	// Auto-upload interval in milliseconds (5 minutes)
	static int uploadIntervalMillis = 300000;
	/**
	 * Static guard so repeated start commands in the same process spawn the polling thread once.
	 */
	static boolean autoUploadStarted = false;
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void checkAutoUpload () {
    	long millis = System.currentTimeMillis();
		// For example, a last upload at 0 and now at 300000 ms meets the threshold.
		if (millis - ActivityBrowser.lastAutoUploadTime >= uploadIntervalMillis) {
			AppUtils.writeLog("  (svc)check auto upload: initiate auto upload");
			// Stamped before uploading so the next poll does not start a second upload.
			ActivityBrowser.lastAutoUploadTime = millis;
			UserInfo u = AppUtils.getSavedUser();
			AppUtils.autoUploadNewMedia(getApplicationContext(), u);
		}
    }
    
    @Override
    public void onDestroy() {
        AppUtils.writeLog("auto upload service onDestroy");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	AppUtils.writeLog("auto upload service starting...");

    	if (!autoUploadStarted) {
    	    new Thread() {
    	        public void run() {
    	        	while (true) {
    	        		checkAutoUpload();
	    	        	try { Thread.sleep(10000); } // 10 sec
	    	        	catch (InterruptedException e) { e.printStackTrace(); }
    	        	}
    	        } 
    	    }.start();
    	    autoUploadStarted = true;
    	}
        // Asks Android to recreate the service if it is killed.
        return START_STICKY;
    }
        
}
