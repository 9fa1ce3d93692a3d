// Replacement for the AWS SDK's SimpleDB model PutAttributesRequest: the attributes to put on one
// item of a domain, with an optional UpdateCondition.
package com.amazonaws.services.simpledb.model;

import java.util.List;

public class PutAttributesRequest {

	private final String domainName;
	private final String itemName;
	private final List<ReplaceableAttribute> attributes;
	private final UpdateCondition expected;

	public PutAttributesRequest(String domainName, String itemName, List<ReplaceableAttribute> attributes) {
		this(domainName, itemName, attributes, null);
	}

	public PutAttributesRequest(String domainName, String itemName, List<ReplaceableAttribute> attributes,
			UpdateCondition expected) {
		this.domainName = domainName;
		this.itemName = itemName;
		this.attributes = attributes;
		this.expected = expected;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getItemName() {
		return itemName;
	}

	public List<ReplaceableAttribute> getAttributes() {
		return attributes;
	}

	public UpdateCondition getExpected() {
		return expected;
	}
}
