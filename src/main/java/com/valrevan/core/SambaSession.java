/*
 * Holds an access token and its expiry; isSessionValid depends only on the token being non-null,
 * never on the stored expiry.
 */
package com.valrevan.core;

public class SambaSession {


	private String mAccessToken = null;
	private long mAccessExpires = 0;

	boolean isSessionValid;

	public boolean isSessionValid() {
		return getAccessToken() != null;
	}

	public String getAccessToken(){
		return mAccessToken;
	}

	public void setAccessToken(String token){
		mAccessToken = token;
	}


	public long getAccessExpires() {
		return mAccessExpires;
	}


	public void setAccessExpires(long accessExpires) {
		mAccessExpires = accessExpires;
	}

}
