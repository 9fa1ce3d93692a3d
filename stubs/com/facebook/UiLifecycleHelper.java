// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper (not served by any registry): from
// its screen's onCreate to its onDestroy, the state changes of the active Session reach the
// screen's callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (callback != null) {
			Session.addActiveSessionCallback(callback);
		}
	}

	public void onDestroy() {
		Session.removeActiveSessionCallback(callback);
	}

	// Sign-in runs in-process here: there is no login activity whose result comes back, and the
	// session is kept in memory, so a pause, a resume or a saved instance state changes nothing.
	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
