// Replacement for the AWS SDK's SimpleDB model ListDomainsResult: a page of domain names and the
// token of the next page (null after the last).
package com.amazonaws.services.simpledb.model;

import java.util.List;

public class ListDomainsResult {

	private final List<String> domainNames;
	private final String nextToken;

	public ListDomainsResult(List<String> domainNames, String nextToken) {
		this.domainNames = domainNames;
		this.nextToken = nextToken;
	}

	public List<String> getDomainNames() {
		return domainNames;
	}

	public String getNextToken() {
		return nextToken;
	}
}
