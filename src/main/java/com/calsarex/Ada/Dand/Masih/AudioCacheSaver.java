package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: real implementation.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
