package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: real implementation.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
