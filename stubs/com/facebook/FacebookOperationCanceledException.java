// Stand-in for the Facebook Android SDK 3.x FacebookOperationCanceledException (not served by any
// registry): a sign-in or permission request that the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
