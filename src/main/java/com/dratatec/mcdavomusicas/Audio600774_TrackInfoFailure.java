/*
 * A Runnable bound to one Audio600774 screen; when run it removes that screen's dialog 3 and shows
 * a long toast saying track info could not be had.
 */
package com.dratatec.mcdavomusicas;

import android.widget.Toast;

final class Audio600774_TrackInfoFailure implements Runnable
{
    final Audio600774 activity;

    Audio600774_TrackInfoFailure(Audio600774 audio600774)
    {
        this.activity = audio600774;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
