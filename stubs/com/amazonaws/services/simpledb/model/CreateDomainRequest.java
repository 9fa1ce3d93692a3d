// Replacement for the AWS SDK's SimpleDB model CreateDomainRequest: the domain to create.
package com.amazonaws.services.simpledb.model;

public class CreateDomainRequest {

	private final String domainName;

	public CreateDomainRequest(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainName() {
		return domainName;
	}
}
