// Replacement for the AWS SDK's BasicAWSCredentials: an access key id and secret key, taken and
// used for nothing by the in-memory SimpleDB replacement.
package com.amazonaws.auth;

public class BasicAWSCredentials {

	private final String accessKey;
	private final String secretKey;

	public BasicAWSCredentials(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}
}
