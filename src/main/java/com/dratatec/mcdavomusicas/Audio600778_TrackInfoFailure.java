/*
 * A Runnable bound to one Audio600778 screen; when run it removes that screen's dialog 3 and shows
 * a long toast saying track info could not be had.
 */
package com.dratatec.mcdavomusicas;

import android.widget.Toast;

final class Audio600778_TrackInfoFailure implements Runnable
{
    final Audio600778 activity;

    Audio600778_TrackInfoFailure(Audio600778 audio600778)
    {
        this.activity = audio600778;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
