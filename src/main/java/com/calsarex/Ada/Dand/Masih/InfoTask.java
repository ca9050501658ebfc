package com.calsarex.Ada.Dand.Masih;

import android.os.AsyncTask;

/**
 * A background query for a track's info. TODO(track info): real implementation.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private Runnable failure;

    /**
     * Runs on the main thread when the query fails.
     */
    public void onFailure(Runnable failure) {
        this.failure = failure;
    }
}
