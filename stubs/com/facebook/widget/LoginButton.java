// Stand-in for the Facebook Android SDK 3.x LoginButton (not served by any registry): a button,
// usable in a layout, that signs the active Session in (or out when it is open) and hands the
// signed-in user to its UserInfoChangedCallback.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

public class LoginButton extends Button {
	private static final String TEXT_LOG_IN = "以 Facebook 登入";
	private static final String TEXT_LOG_OUT = "登出 Facebook";

	private UserInfoChangedCallback userInfoChangedCallback;

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateText();
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback userInfoChangedCallback) {
		this.userInfoChangedCallback = userInfoChangedCallback;
	}

	@Override
	public boolean performClick() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.close();
			updateText();
			if (userInfoChangedCallback != null) {
				userInfoChangedCallback.onUserInfoFetched(null);
			}
		} else {
			// A closed session is not opened again: a new one becomes the active session.
			if (session == null || session.getState() != SessionState.CREATED) {
				session = new Session(getContext().getApplicationContext());
				Session.setActiveSession(session);
			}
			session.logIn();
			updateText();
			if (session.isOpened() && userInfoChangedCallback != null) {
				userInfoChangedCallback.onUserInfoFetched(session.getUser());
			}
		}
		return super.performClick();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateText();
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? TEXT_LOG_OUT : TEXT_LOG_IN);
	}
}
