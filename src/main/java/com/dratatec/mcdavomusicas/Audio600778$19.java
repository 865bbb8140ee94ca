package com.dratatec.mcdavomusicas;

import android.widget.Toast;

/** final class com.dratatec.mcdavomusicas.Audio600778$19 extends java.lang.Object implements java.lang.Runnable */
final class Audio600778$19 implements Runnable
{
    final Audio600778 activity;

    Audio600778$19(Audio600778 audio600778)
    {
        this.activity = audio600778;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
