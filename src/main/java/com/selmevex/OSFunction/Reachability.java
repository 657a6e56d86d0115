/*
 * Watches for networks that offer internet access and runs a stored Runnable when such a network
 * becomes available. The Runnable can be set before or after startNetworkMonitoring, because the
 * platform callback reads the field only when it fires. stopNetworkMonitoring unregisters the one
 * callback held in networkCallback. The ConnectivityManager comes from the Activity given to the
 * constructor.
 */
package com.selmevex.OSFunction;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class Reachability
{
    private Runnable onNetworkConnectedCallback;
    private ConnectivityManager.NetworkCallback networkCallback;
    private ConnectivityManager connectivityManager;
    private static final String TAG = "Cocos2dx_" + Reachability.class.getSimpleName();

    public Reachability(Activity _activity)
    {
        connectivityManager = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setOnNetworkConnectedCallback(Runnable onNetworkConnected)
    {
        onNetworkConnectedCallback = onNetworkConnected;
    }

    public void startNetworkMonitoring()
    {
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        NetworkRequest networkRequest = networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();

        // A callback still registered by an earlier start is unregistered first, so one runs.
        stopNetworkMonitoring();

        networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(Network network)
            {
                // onAvailable can fire again for each matching network that appears, so the
                // Runnable may run more than once per start. A null Runnable is skipped.
                if (onNetworkConnectedCallback != null)
                {
                    onNetworkConnectedCallback.run();
                }
            }
        };

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    public void stopNetworkMonitoring()
    {
        // Does nothing if monitoring was never started or is already stopped.
        if (networkCallback != null)
        {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}
