// Replacement for the AWS SDK's AmazonServiceException: an error the service answered with (here
// the in-memory SimpleDB replacement: a missing domain, a failed update condition, a select it
// can't read). A kind of AmazonClientException, as in the SDK.
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {

	private static final long serialVersionUID = 1L;

	public AmazonServiceException(String message) {
		super(message);
	}
}
