package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: real implementation.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
