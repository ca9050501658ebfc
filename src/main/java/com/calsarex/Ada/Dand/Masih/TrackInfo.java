package com.calsarex.Ada.Dand.Masih;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    /**
     * The tags of the retriever's data source; null when it has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }
}
