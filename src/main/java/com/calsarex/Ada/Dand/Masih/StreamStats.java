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

    /**
     * The status in a Shoutcast v1 status line, e.g. "1,1,4,32,2,128,Radio One" (the title may
     * hold commas); null when the line is no such status.
     */
    static StreamStats fromStatusLine(String line) {
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamStats stats = new StreamStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.streamName = fields[6];
        return stats;
    }

    public String getStreamName() {
        return streamName;
    }
}
