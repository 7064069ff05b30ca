/*
 * Reports whether the active network is connected, looking up the running application itself so
 * callers need no Context.
 */
package com.dordalio.songs.ikhits;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network connection is up.
 */
final class NetworkUtil
{
    private NetworkUtil()
    {
    }

    static boolean isNetworkAvailable()
    {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            // With no application object there is no way to ask, so the answer is no network.
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
