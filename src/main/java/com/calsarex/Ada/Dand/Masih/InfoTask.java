package com.calsarex.Ada.Dand.Masih;

import android.os.AsyncTask;

/**
 * A background query for a track's info. On the main thread, the result goes to the subclass's
 * listener, or, when the query failed, the Runnable given to onFailure runs instead. A cancelled
 * task calls neither.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private Runnable failure;
    private volatile boolean failed;

    /**
     * Runs on the main thread when the query fails.
     */
    public void onFailure(Runnable failure) {
        this.failure = failure;
    }

    /**
     * Called by doInBackground when the query failed: its result is not delivered.
     */
    protected void setFailed() {
        failed = true;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (!failed) {
            deliver(result);
        } else if (failure != null) {
            failure.run();
        }
    }

    /**
     * Hands the result of a query that did not fail to the listener.
     */
    protected abstract void deliver(Result result);
}
