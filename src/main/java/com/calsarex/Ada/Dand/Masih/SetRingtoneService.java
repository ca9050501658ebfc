package com.calsarex.Ada.Dand.Masih;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: real implementation.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
