// Replacement for org.kroz.activerecord's ActiveRecordException (the library is served by no
// registry): a database step of the active-record layer that failed.
package org.kroz.activerecord;

public class ActiveRecordException extends Exception {
	private static final long serialVersionUID = 1L;

	public ActiveRecordException(String message) {
		super(message);
	}

	public ActiveRecordException(String message, Throwable cause) {
		super(message, cause);
	}
}
