/*
 * Holds the callback that ShoutcastMetadataTask reports to: onTrackInfo with a parsed status page,
 * or onError after a failure.
 */
package com.dratatec.mcdavomusicas;

/**
 * The live-stream lookup (ShoutcastMetadataTask) and what it tells.
 */
public interface TrackLookup {
    /**
     * onError gets the stream URI and a code: -1 for a status page in another form, -3 for no
     * such page, -2 for a failed connection.
     */
    interface TrackLookupCallback {
        void onTrackInfo(ShoutcastInfo trackInfo);

        void onError(String lastBadHtml, int error);
    }
}
