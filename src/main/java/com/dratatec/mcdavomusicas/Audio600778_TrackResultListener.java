/*
 * Takes the metadata result read for one AudioItem and shows it in dialog 2 of its Audio600778
 * screen. The title and description come from the item, and artist, album and year come from the
 * result. The showingTrackInfo flag is set before the dialog opens.
 */
package com.dratatec.mcdavomusicas;

final class Audio600778_TrackResultListener implements ResultListener
{
    final Audio600778 activity;
    final AudioItem item;

    Audio600778_TrackResultListener(Audio600778 audio600778, AudioItem audioItem)
    {
        this.activity = audio600778;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens with the new fields.
     */
    @Override
    public final void onResult(TrackResult trackResult)
    {
        this.activity.removeDialog(3);
        this.activity.stopTitleScroller();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier track are never
        // shown.
        if (trackResult != null) {
            this.activity.trackInfoArtist = trackResult.artist;
            this.activity.trackInfoAlbum = trackResult.album;
            this.activity.trackInfoYear = trackResult.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.startTitleScroller();
        this.activity.showingTrackInfo = true;
        // The auto-hide timer starts only after the fields and flag are set, just before the
        // dialog opens.
        this.activity.startAutoHideDialogTimer();
        this.activity.showDialog(2);
    }
}
