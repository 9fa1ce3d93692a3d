// Replacement for the AWS SDK's SimpleDB model DeleteDomainRequest: the domain to delete, with
// all its items.
package com.amazonaws.services.simpledb.model;

public class DeleteDomainRequest {

	private final String domainName;

	public DeleteDomainRequest(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainName() {
		return domainName;
	}
}
