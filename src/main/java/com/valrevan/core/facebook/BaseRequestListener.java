package com.valrevan.core.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

/**
 * Base of the screens' Facebook request listeners: each overrides onComplete, and a request that
 * fails is only logged.
 */
public abstract class BaseRequestListener implements RequestListener {
	private static final String LOG_TAG = BaseRequestListener.class.getSimpleName();

	public void onFacebookError(FacebookError e, final Object state) {
		Log.e(LOG_TAG, "Facebook request failed: " + e.getMessage(), e);
	}
}
