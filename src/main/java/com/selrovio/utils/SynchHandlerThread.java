/*
 * Wraps a HandlerThread so callers can start it and wait until it is alive, then get one cached
 * Handler on its looper; quit() drops that Handler so the next getHandler() builds a new one.
 */
package com.selrovio.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

public class SynchHandlerThread extends HandlerThread{

	private static String TAG = "SynchHandlerThread";
	
	private Handler handler;
	
	public SynchHandlerThread(String name) {
		super(name);
	}
	
	public synchronized void startAndWait(){
		start();
		while (!isAlive()) {
		    try {
				Thread.sleep(0, 100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public synchronized boolean quit() {
		handler = null;
		return super.quit();
	}
	
	public synchronized Handler getHandler() {
		if(handler == null){
			Looper looper = this.getLooper();
			if (looper == null) {
				Log.e(TAG, "Looper is null even if thread is alive!!! Use caller thread.");
			}
			// Without a looper, new Handler() binds to the calling thread's looper instead.
			handler = (looper != null) ? new Handler(looper) : new Handler();
		}
		return handler;
	}
}
