// Stand-in for the Facebook Android SDK 3.x FacebookAuthorizationException (not served by any
// registry): a sign-in that was refused.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
