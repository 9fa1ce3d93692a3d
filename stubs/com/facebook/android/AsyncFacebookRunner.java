// Stand-in for the Facebook SDK's com.facebook.android.AsyncFacebookRunner (not served by any
// registry): publishes a post (parameter "method" = "stream.publish") for the active Session's
// signed-in user. Nothing leaves the device: the post is recorded here, and the listener is answered
// later on the main thread with {"id": "<user id>_<post number>"}, or with onFacebookError.
package com.facebook.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AsyncFacebookRunner {
	private static final String LOG_TAG = AsyncFacebookRunner.class.getSimpleName();
	private static final Map<String, List<Bundle>> postsByUser = new HashMap<String, List<Bundle>>();

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public void request(final Bundle parameters, final RequestListener listener) {
		final Bundle post = new Bundle(parameters);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				if (session == null || !session.isOpened() || session.getUser() == null) {
					listener.onFacebookError(new FacebookError("not signed in"), null);
				} else if (!"stream.publish".equals(post.getString("method"))) {
					listener.onFacebookError(new FacebookError("unsupported method: " + post.getString("method")), null);
				} else {
					listener.onComplete("{\"id\":" + JSONObject.quote(record(session.getUser().getId(), post)) + "}", null);
				}
			}
		});
	}

	private static synchronized String record(String userId, Bundle post) {
		List<Bundle> posts = postsByUser.get(userId);
		if (posts == null) {
			posts = new ArrayList<Bundle>();
			postsByUser.put(userId, posts);
		}
		posts.add(post);
		Log.i(LOG_TAG, "post " + posts.size() + " of " + userId + ": " + post.getString("message"));
		return userId + "_" + posts.size();
	}
}
