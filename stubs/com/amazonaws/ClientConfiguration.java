// Replacement for the AWS SDK's ClientConfiguration: holds the retry count and timeouts the app
// sets; the in-memory SimpleDB replacement reaches no network, so nothing reads them.
package com.amazonaws;

public class ClientConfiguration {

	private int maxErrorRetry = -1;
	private int socketTimeout;
	private int connectionTimeout;

	public void setMaxErrorRetry(int maxErrorRetry) {
		this.maxErrorRetry = maxErrorRetry;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
}
