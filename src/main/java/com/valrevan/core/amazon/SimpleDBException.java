/*
 * Wraps any exception caught by the SimpleDB helpers and sorts it into service side, client side
 * or other. The sorting runs on the first query and is then cached. showErrorDialog uses that
 * sorting to pick which of three error dialogs to show on the UI thread of the given Activity.
 */
package com.valrevan.core.amazon;

import android.app.Activity;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.valrevan.ErrorDialoger;
import com.valrevan.GlobalDefinitions;

public class SimpleDBException extends Exception
{

	private static final long serialVersionUID = -9144503449021318580L;

	/**
	 * The wrapped exception; the sorting checks its type.
	 */
	private Exception awsException;

	/**
	 * Boolean objects so that null can mean not yet classified; classifyException sets both flags
	 * together.
	 */
	private Boolean isClientSideException = null;

	private Boolean isServiceSideException = null;

	public SimpleDBException(Exception e)
	{
		super(e);
		awsException = e;
	}

	public boolean isClientSideException()
	{
		if (isClientSideException == null)
		{
			classifyException();
		}
		return isClientSideException;
	}

	public boolean isServerSideException()
	{
		if (isServiceSideException == null)
		{
			classifyException();
		}
		return isServiceSideException;
	}

	public void showErrorDialog(final Activity context)
	{
		// Posted with runOnUiThread because a dialog must be shown on the UI thread, and this
		// method may be called from a worker thread.
		context.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (isClientSideException())
				{
					ErrorDialoger.createAWSErrorAlertDialog(context, GlobalDefinitions.NetworkServiceResult_ClientError).show();
				}
				else if (isServerSideException())
				{
					ErrorDialoger.createAWSErrorAlertDialog(context, GlobalDefinitions.NetworkServiceResult_ServerError).show();
				}
				else
				{

					ErrorDialoger.createAWSErrorAlertDialog(context, GlobalDefinitions.NetworkServiceResult_Error).show();
				}

			}
		});
	}

	private void classifyException()
	{
		// AmazonServiceException is a subclass of AmazonClientException, so it must be checked
		// first or service errors would be sorted as client side.
		if (awsException instanceof AmazonServiceException)
		{
			isClientSideException = false;
			isServiceSideException = true;
		}
		else if (awsException instanceof AmazonClientException)
		{
			isClientSideException = true;
			isServiceSideException = false;
		}
		else
		{
			isClientSideException = false;
			isServiceSideException = false;
		}
	}
};
