// Stand-in for the Facebook Android SDK 3.x AccessToken (not served by any registry): the token of
// a signed-in Session, with its expiry and permissions.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	private final String token;
	private final Date expires;
	private final List<String> permissions;

	private AccessToken(String token, Date expires, List<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions = permissions;
	}

	/**
	 * A token kept from an earlier sign-in. A null expiry never expires; lastRefresh and source are
	 * not used here.
	 */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, String source, List<String> permissions) {
		return new AccessToken(accessToken, expirationTime, permissions);
	}

	boolean isValid() {
		return token != null && token.length() > 0 && (expires == null || expires.after(new Date()));
	}

	@Override
	public String toString() {
		return "{AccessToken expires:" + expires + ", permissions:" + permissions + "}";
	}
}
