/*
 * Holds the six counters and the title read from a live stream server's status page. parse strips
 * the HTML tags, splits what remains into seven comma-separated fields and converts the first six
 * to ints. EMPTY is a single shared instance with zero counters and an empty title.
 */
package com.dratatec.mcdavomusicas;

/**
 * A live stream server's status page, /7.html, whose body reads
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Throws IllegalArgumentException for a page in another form.
     */
    static ShoutcastInfo parse(String page) {
        // Tags go first, so "<html><body>3,1,5,50,2,96,Morning show</body></html>" becomes bare
        // fields. The limit of 7 keeps any later commas in the title: "...,96,Show, live" gives
        // the title "Show, live". A counter that isn't a number throws NumberFormatException,
        // which is a subclass of IllegalArgumentException.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            throw new IllegalArgumentException(page);
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.streamTitle = fields[6].trim();
        return info;
    }
}
