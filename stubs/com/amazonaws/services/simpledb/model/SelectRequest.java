// Replacement for the AWS SDK's SimpleDB model SelectRequest: a select expression.
package com.amazonaws.services.simpledb.model;

public class SelectRequest {

	private final String selectExpression;

	public SelectRequest(String selectExpression) {
		this.selectExpression = selectExpression;
	}

	// Every read of the in-memory store is consistent, so the flag changes nothing.
	public SelectRequest withConsistentRead(Boolean consistentRead) {
		return this;
	}

	public String getSelectExpression() {
		return selectExpression;
	}
}
