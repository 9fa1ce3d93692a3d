// Replacement for the AWS SDK's SimpleDB model SelectResult: the items a select found.
package com.amazonaws.services.simpledb.model;

import java.util.List;

public class SelectResult {

	private final List<Item> items;

	public SelectResult(List<Item> items) {
		this.items = items;
	}

	public List<Item> getItems() {
		return items;
	}
}
