package com.mivorio.dev800077.app920601;

/**
 * A live stream's state, as its stream server's status page gives it.
 */
public class ItemResult {
    private static final ItemResult EMPTY = new ItemResult();

    /** 1 while the stream is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String streamName = "";

    /** The result of a stream whose page is not read. */
    static ItemResult empty() {
        return EMPTY;
    }

    String getStreamName() {
        return streamName;
    }

    /**
     * Reads a status page, "current,status,peak,max,unique,bitrate,name" in its body; null for
     * any other page.
     */
    static ItemResult fromHtml(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ItemResult result = new ItemResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        result.streamName = fields[6].trim();
        return result;
    }
}
