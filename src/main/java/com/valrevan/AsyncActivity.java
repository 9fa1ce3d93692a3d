/*
 * Lets callers show a loading or message progress dialog and dismiss it.
 */
package com.valrevan;

public interface AsyncActivity
{
	public void showLoadingProgressDialog();
	public void showProgressDialog(final CharSequence message);
	public void dismissProgressDialog();	
}
