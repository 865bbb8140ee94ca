package com.dratatec.mcdavomusicas;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build has none of: the ad layout stays empty and
 * takes no room.
 */
public final class AdsHelper {
    private AdsHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
