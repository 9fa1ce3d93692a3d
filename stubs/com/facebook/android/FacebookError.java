// Stand-in for the Facebook SDK's com.facebook.android.FacebookError (not served by any registry):
// an error that a Facebook request answered with.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
