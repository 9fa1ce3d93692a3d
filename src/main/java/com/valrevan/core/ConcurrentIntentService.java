package com.valrevan.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Like IntentService, but each start intent's onHandleIntent runs on a new thread of its own, so a
 * slow request does not hold up the next. The service stops itself when the last running request
 * ends. Nothing here depends on onCreate, which subclasses may override without calling super.
 */
public abstract class ConcurrentIntentService extends Service {

	private int running = 0;

	private int lastStartId;

	protected abstract void onHandleIntent(Intent intent);

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		synchronized (this) {
			running++;
			lastStartId = startId;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					onHandleIntent(intent);
				} finally {
					synchronized (ConcurrentIntentService.this) {
						// stopSelf(int) does nothing if a later start came in meanwhile
						if (--running == 0) {
							stopSelf(lastStartId);
						}
					}
				}
			}
		}, getClass().getSimpleName() + "[" + startId + "]").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
