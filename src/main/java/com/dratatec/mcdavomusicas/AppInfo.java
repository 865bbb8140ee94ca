/*
 * Gives the string resource id of the app's label as its app id and turns such an id back into a
 * name, falling back to the package name when the id is 0 or -1.
 */
package com.dratatec.mcdavomusicas;

import android.content.Context;

/**
 * The app's identity: its id is the resource of its name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appId) {
        return appId != 0 && appId != -1 ? context.getString(appId) : context.getPackageName();
    }
}
