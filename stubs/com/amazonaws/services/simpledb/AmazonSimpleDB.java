// Replacement for the AWS SDK's AmazonSimpleDB interface: the SimpleDB calls the app makes,
// served by AmazonSimpleDBClient from an in-memory store.
package com.amazonaws.services.simpledb;

import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.GetAttributesRequest;
import com.amazonaws.services.simpledb.model.GetAttributesResult;
import com.amazonaws.services.simpledb.model.ListDomainsRequest;
import com.amazonaws.services.simpledb.model.ListDomainsResult;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;
import com.amazonaws.services.simpledb.model.SelectRequest;
import com.amazonaws.services.simpledb.model.SelectResult;

/**
 * Unlike the SDK interface, this one leaves out calls such as batchPutAttributes and
 * domainMetadata.
 */
public interface AmazonSimpleDB {

	void setEndpoint(String endpoint);

	ListDomainsResult listDomains();

	ListDomainsResult listDomains(ListDomainsRequest request);

	void createDomain(CreateDomainRequest request);

	void deleteDomain(DeleteDomainRequest request);

	void putAttributes(PutAttributesRequest request);

	void deleteAttributes(DeleteAttributesRequest request);

	GetAttributesResult getAttributes(GetAttributesRequest request);

	SelectResult select(SelectRequest request);
}
