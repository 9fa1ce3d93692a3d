// Replacement for the AWS SDK's AmazonSimpleDBAsync interface: the calls the app makes without
// waiting, each giving a Future that holds the call's end or its error.
package com.amazonaws.services.simpledb;

import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;

import java.util.concurrent.Future;

public interface AmazonSimpleDBAsync extends AmazonSimpleDB {

	Future<Void> createDomainAsync(CreateDomainRequest request);

	Future<Void> deleteDomainAsync(DeleteDomainRequest request);

	Future<Void> putAttributesAsync(PutAttributesRequest request);

	Future<Void> deleteAttributesAsync(DeleteAttributesRequest request);
}
