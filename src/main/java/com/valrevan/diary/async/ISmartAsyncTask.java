package com.valrevan.diary.async;

/**
 * Callback contract for the activity that owns a SmartAsyncTask; both methods run on the UI
 * thread.
 */
public interface ISmartAsyncTask {
	public static final int LOADING_DIALOG = -123;

	/**
	 * This method will be called from onPreExecute method of a SmartAsyncTask.
	 */
	void onTaskStarted();
	
	/**
	 * This method will be called from onPostExecute method of a SmartAsyncTask.
	 * @param results  the results of doInBackground method of a SmartAsyncTask.
	 */
	void onTaskCompleted(Object results);
}
