/*
 * Static checks for callers without a Context. Connectivity finds the running application through
 * ActivityThread and asks its ConnectivityManager for the active network; storage is judged by the
 * external storage state. canDownloadQueued needs both.
 */
package com.dratatec.mcdavomusicas;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for callers that have no Context: the platform's own record of the
 * running application stands in for one.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isConnected() {
        Context context = ActivityThread.currentApplication();
        // Before an application object exists, the answer is "not connected" rather than an
        // exception.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Downloads live on external storage, see AudioCacheMap.getDirectory.
     */
    public static boolean hasCacheDir() {
        // Any state other than mounted, such as read-only or removed, counts as having no cache
        // dir.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads may go on only where they can be fetched and stored.
     */
    public static boolean canDownloadQueued() {
        return isConnected() && hasCacheDir();
    }
}
