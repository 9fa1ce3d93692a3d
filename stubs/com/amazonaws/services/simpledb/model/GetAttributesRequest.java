// Replacement for the AWS SDK's SimpleDB model GetAttributesRequest: reads all attributes of one
// item, or only the named ones.
package com.amazonaws.services.simpledb.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetAttributesRequest {

	private final String domainName;
	private final String itemName;
	private final List<String> attributeNames = new ArrayList<String>();

	public GetAttributesRequest(String domainName, String itemName) {
		this.domainName = domainName;
		this.itemName = itemName;
	}

	public GetAttributesRequest withAttributeNames(String... attributeNames) {
		this.attributeNames.addAll(Arrays.asList(attributeNames));
		return this;
	}

	// Every read of the in-memory store is consistent, so the flag changes nothing.
	public GetAttributesRequest withConsistentRead(Boolean consistentRead) {
		return this;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getItemName() {
		return itemName;
	}

	public List<String> getAttributeNames() {
		return attributeNames;
	}
}
