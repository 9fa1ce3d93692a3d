// Stand-in for the Facebook Android SDK 3.x Session (not served by any registry): a sign-in session
// with no Facebook service behind it. Signing in (logIn, from LoginButton) takes the account that
// the run gives in the system properties facebook.user.id (required), facebook.user.name,
// facebook.user.first_name, facebook.user.last_name, facebook.user.birthday, facebook.user.link
// and facebook.user.email; with no id set it fails with CLOSED_LOGIN_FAILED.
package com.facebook;

import android.content.Context;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Session {
	private static final String LOG_TAG = Session.class.getSimpleName();
	private static final String ACCOUNT_PROPERTY_PREFIX = "facebook.user.";
	private static final String[] ACCOUNT_FIELDS = { "id", "name", "first_name", "last_name", "birthday", "link", "email" };

	private static Session activeSession;
	// Callbacks of the screens that follow whichever session is active (UiLifecycleHelper).
	private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private AccessToken accessToken;
	private GraphUser user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** No token cache is kept here, so the context is not needed. */
	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	static void addActiveSessionCallback(StatusCallback callback) {
		if (!activeSessionCallbacks.contains(callback)) {
			activeSessionCallbacks.add(callback);
		}
	}

	static void removeActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.remove(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public SessionState getState() {
		return state;
	}

	/** The signed-in account, or null when none is known. */
	public GraphUser getUser() {
		return user;
	}

	/**
	 * Opens with a token kept from an earlier sign-in; on an open session it replaces the token.
	 * The account is the one the run gives, if any.
	 */
	public void open(AccessToken accessToken, StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
		if (accessToken == null || !accessToken.isValid()) {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("access token missing or expired"));
			return;
		}
		boolean wasOpened = isOpened();
		this.accessToken = accessToken;
		user = signedInAccount();
		changeState(wasOpened ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
	}

	/** Signs in the account that the run gives in the facebook.user.* system properties. */
	public void logIn() {
		GraphUser account = signedInAccount();
		if (account == null) {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException(
					"no signed-in account: system property " + ACCOUNT_PROPERTY_PREFIX + "id is not set"));
			return;
		}
		user = account;
		accessToken = AccessToken.createFromExistingAccessToken(UUID.randomUUID().toString(), null, null, null, null);
		changeState(SessionState.OPENED, null);
	}

	public void close() {
		accessToken = null;
		user = null;
		changeState(SessionState.CLOSED, null);
	}

	private static GraphUser signedInAccount() {
		String id = System.getProperty(ACCOUNT_PROPERTY_PREFIX + "id");
		if (id == null || id.length() == 0) {
			return null;
		}
		Map<String, String> properties = new HashMap<String, String>();
		for (String field : ACCOUNT_FIELDS) {
			String value = System.getProperty(ACCOUNT_PROPERTY_PREFIX + field);
			if (value != null) {
				properties.put(field, value);
			}
		}
		return new GraphUser(properties);
	}

	private void changeState(SessionState newState, Exception exception) {
		state = newState;
		Log.d(LOG_TAG, "state " + newState + (exception == null ? "" : ": " + exception.getMessage()));
		Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>(callbacks);
		if (this == activeSession) {
			targets.addAll(activeSessionCallbacks);
		}
		for (StatusCallback callback : targets) {
			callback.call(this, newState, exception);
		}
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", user:" + (user == null ? null : user.getId()) + ", token:" + accessToken + "}";
	}
}
