package com.valrevan.diary.async;

import android.os.AsyncTask;

/**
 * Customize Android AsyncTask which can notify the activity.
 * <p/>
 * Subclass should override this method {@link #doLongLifeTask}.
 * In {@link ISmartAsyncTask},
 * <li> {@link ISmartAsyncTask#onTaskStarted} is called to induce a start of this async task
 * at {@link #onPreExecute}.
 * <li> {@link ISmartAsyncTask#onTaskCompleted} is called to show the results of this async task.
 * </p>
 *
 * @param <T> Activity creating and executing {@link SmartAsyncTask}.
 */
public abstract class SmartAsyncTask<T extends ISmartAsyncTask> extends
        AsyncTask<Void, Void, Object> {

    /**
     * Must be non-null before execute(): onPreExecute calls it unchecked, while onPostExecute
     * skips a null one.
     */
    private T activity;

    public SmartAsyncTask(T activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        activity.onTaskStarted();
    }

    /**
     * Subclass should override this method to do the long time task.
     *
     * @return Results of this operation
     */
    public abstract Object doLongLifeTask(); 
    
    /**
     * Runs on a worker thread, so doLongLifeTask must not touch views; hand results back through
     * onTaskCompleted instead.
     */
    protected Object doInBackground(Void... params) {
        return doLongLifeTask();
    }

    @Override
    protected void onPostExecute(Object results) {
        notifyActivityTaskCompleted(results);
    }

    private void notifyActivityTaskCompleted(Object results) {
        if (null != activity) {
            activity.onTaskCompleted(results);
        }
    }
}
