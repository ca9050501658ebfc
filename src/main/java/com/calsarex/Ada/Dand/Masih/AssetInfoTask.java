package com.calsarex.Ada.Dand.Masih;

import android.content.res.AssetFileDescriptor;

/**
 * Reads an asset's tags. TODO(track info): real implementation.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        throw new UnsupportedOperationException("TODO");
    }
}
