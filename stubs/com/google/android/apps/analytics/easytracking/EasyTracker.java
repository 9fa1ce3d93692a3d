// Stand-in for Google Analytics' old EasyTracker (not served by any registry): one shared tracker
// that logs the page views, events and activity starts and stops it is told of.
package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final String LOG_TAG = EasyTracker.class.getSimpleName();
	private static final EasyTracker tracker = new EasyTracker();

	private int activitiesStarted;

	private EasyTracker() {
	}

	public static EasyTracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
		Log.i(LOG_TAG, "tracking " + context.getPackageName());
	}

	public void trackActivityStart(Activity activity) {
		activitiesStarted++;
		Log.i(LOG_TAG, "activity start: " + activity.getClass().getSimpleName() + " (" + activitiesStarted + " started)");
	}

	public void trackActivityStop(Activity activity) {
		activitiesStarted--;
		Log.i(LOG_TAG, "activity stop: " + activity.getClass().getSimpleName() + " (" + activitiesStarted + " started)");
	}

	public void trackActivityRetainNonConfigurationInstance() {
		Log.i(LOG_TAG, "activity retains its instance across a configuration change");
	}

	public void trackPageView(String page) {
		Log.i(LOG_TAG, "page view: " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(LOG_TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
	}
}
