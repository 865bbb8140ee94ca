package com.dratatec.mcdavomusicas;

import android.widget.Toast;

/** final class com.dratatec.mcdavomusicas.Audio600774$19 extends java.lang.Object implements java.lang.Runnable */
final class Audio600774$19 implements Runnable
{
    final Audio600774 activity;

    Audio600774$19(Audio600774 audio600774)
    {
        this.activity = audio600774;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
