// Replacement for the AWS SDK's AmazonClientException: an error on the client's side of a call.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AmazonClientException(String message) {
		super(message);
	}
}
