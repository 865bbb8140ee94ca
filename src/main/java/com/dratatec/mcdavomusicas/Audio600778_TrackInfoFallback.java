/*
 * A Runnable bound to one Audio600778 screen and one AudioItem; when run it fills the screen's
 * track-info fields from the item alone and opens dialog 2.
 */
package com.dratatec.mcdavomusicas;

final class Audio600778_TrackInfoFallback implements Runnable
{
    final Audio600778 activity;
    final AudioItem item;

    Audio600778_TrackInfoFallback(Audio600778 audio600778, AudioItem audioItem)
    {
        this.activity = audio600778;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. The other fields are cleared so
     * nothing from an earlier track remains.
     */
    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // The title scroller is stopped before any field changes and started again only after all
        // of them are set.
        this.activity.stopTitleScroller();
        // Here the auto-hide timer starts before the fields are filled, unlike in the result
        // listener; the dialog still opens last.
        this.activity.startAutoHideDialogTimer();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.startTitleScroller();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
