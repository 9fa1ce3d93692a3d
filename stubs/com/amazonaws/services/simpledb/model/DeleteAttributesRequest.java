// Replacement for the AWS SDK's SimpleDB model DeleteAttributesRequest: with no attributes it
// deletes the whole item; an Attribute with a name only deletes that attribute, with a value too
// only that value.
package com.amazonaws.services.simpledb.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeleteAttributesRequest {

	private final String domainName;
	private final String itemName;
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	public DeleteAttributesRequest(String domainName, String itemName) {
		this.domainName = domainName;
		this.itemName = itemName;
	}

	public DeleteAttributesRequest withAttributes(Attribute... attributes) {
		this.attributes.addAll(Arrays.asList(attributes));
		return this;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getItemName() {
		return itemName;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}
}
