// Replacement for the AWS SDK's SimpleDB model ListDomainsRequest: how many domain names to list,
// and the token where the previous page stopped.
package com.amazonaws.services.simpledb.model;

public class ListDomainsRequest {

	private Integer maxNumberOfDomains;
	private String nextToken;

	public void setMaxNumberOfDomains(Integer maxNumberOfDomains) {
		this.maxNumberOfDomains = maxNumberOfDomains;
	}

	public void setNextToken(String nextToken) {
		this.nextToken = nextToken;
	}

	public Integer getMaxNumberOfDomains() {
		return maxNumberOfDomains;
	}

	public String getNextToken() {
		return nextToken;
	}
}
