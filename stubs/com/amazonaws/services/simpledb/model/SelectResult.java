// Replacement for the AWS SDK's SimpleDB model SelectResult: a page of the items a select found and
// the token of the next page (null after the last).
package com.amazonaws.services.simpledb.model;

import java.util.List;

public class SelectResult {

	private final List<Item> items;
	private final String nextToken;

	public SelectResult(List<Item> items, String nextToken) {
		this.items = items;
		this.nextToken = nextToken;
	}

	public List<Item> getItems() {
		return items;
	}

	public String getNextToken() {
		return nextToken;
	}
}
