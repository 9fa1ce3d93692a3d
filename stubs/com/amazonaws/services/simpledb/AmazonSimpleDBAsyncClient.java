// Replacement for the AWS SDK's AmazonSimpleDBAsyncClient: the same in-memory store as
// AmazonSimpleDBClient. Each call's work is done before it returns, and its Future holds the end
// or the error (an ExecutionException around the AmazonServiceException), so nothing is thrown
// at the caller, as with the SDK's async calls.
package com.amazonaws.services.simpledb;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.simpledb.model.CreateDomainRequest;
import com.amazonaws.services.simpledb.model.DeleteAttributesRequest;
import com.amazonaws.services.simpledb.model.DeleteDomainRequest;
import com.amazonaws.services.simpledb.model.PutAttributesRequest;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class AmazonSimpleDBAsyncClient extends AmazonSimpleDBClient implements AmazonSimpleDBAsync {

	public AmazonSimpleDBAsyncClient(BasicAWSCredentials credentials) {
		super(credentials);
	}

	public Future<Void> createDomainAsync(final CreateDomainRequest request) {
		return run(new Callable<Void>() {
			public Void call() {
				createDomain(request);
				return null;
			}
		});
	}

	public Future<Void> deleteDomainAsync(final DeleteDomainRequest request) {
		return run(new Callable<Void>() {
			public Void call() {
				deleteDomain(request);
				return null;
			}
		});
	}

	public Future<Void> putAttributesAsync(final PutAttributesRequest request) {
		return run(new Callable<Void>() {
			public Void call() {
				putAttributes(request);
				return null;
			}
		});
	}

	public Future<Void> deleteAttributesAsync(final DeleteAttributesRequest request) {
		return run(new Callable<Void>() {
			public Void call() {
				deleteAttributes(request);
				return null;
			}
		});
	}

	private static Future<Void> run(Callable<Void> work) {
		FutureTask<Void> task = new FutureTask<Void>(work);
		task.run();
		return task;
	}
}
