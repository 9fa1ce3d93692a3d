// Replacement for the AWS SDK's SimpleDB model GetAttributesResult: an item's attributes, one
// Attribute per value (empty for an item that doesn't exist).
package com.amazonaws.services.simpledb.model;

import java.util.List;

public class GetAttributesResult {

	private final List<Attribute> attributes;

	public GetAttributesResult(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}
}
