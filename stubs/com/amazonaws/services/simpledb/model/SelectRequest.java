// Replacement for the AWS SDK's SimpleDB model SelectRequest: a select expression, and the token
// where the previous page stopped.
package com.amazonaws.services.simpledb.model;

public class SelectRequest {

	private final String selectExpression;
	private String nextToken;

	public SelectRequest(String selectExpression) {
		this.selectExpression = selectExpression;
	}

	// Every read of the in-memory store is consistent, so the flag changes nothing.
	public SelectRequest withConsistentRead(Boolean consistentRead) {
		return this;
	}

	public SelectRequest withNextToken(String nextToken) {
		this.nextToken = nextToken;
		return this;
	}

	public String getSelectExpression() {
		return selectExpression;
	}

	public String getNextToken() {
		return nextToken;
	}
}
