// Stand-in for the Facebook Android SDK 3.x SessionState (not served by any registry): the states
// a sign-in Session goes through.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
