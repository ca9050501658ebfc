package com.calsarex.Ada.Dand.Masih;

/**
 * The status of a live stream, from its server's Shoutcast v1 status line
 * "current,status,peak,max,unique,bitrate,title".
 */
public class StreamStats {
    private static final StreamStats EMPTY = new StreamStats();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamName = "";

    /**
     * No stream data; compared by identity.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }
}
