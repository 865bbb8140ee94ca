/*
 * Receives a track lookup's outcome for one AudioItem of an Audio600774 screen: found info goes to
 * the screen's showTrackInfo, and for two error codes the HTML that came back is kept in the
 * screen's lastBadHtml field.
 */
package com.dratatec.mcdavomusicas;

final class Audio600774_TrackLookupCallback implements TrackLookup.TrackLookupCallback
{
    /**
     * Track lookup callback bound to one item. It shows the item's info on success.
     */
    final Audio600774 activity;
    final AudioItem item;

    Audio600774_TrackLookupCallback(Audio600774 audio600774, AudioItem audioItem)
    {
        this.activity = audio600774;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo)
    {
        // The item fixed at construction pairs the info with the track that was asked about.
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String lastBadHtml, int error)
    {
        // Only error codes -3 and -1 keep the returned HTML on the activity. Other codes are
        // ignored.
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
