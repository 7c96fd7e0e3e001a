// Stand-in for ReactiveNetwork's Connectivity (ReactiveNetwork is not served by the registry),
// written from the app's calls: the state of the active network when it was read.
package com.github.pwittchen.reactivenetwork.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
    public final NetworkInfo.State state;

    Connectivity(NetworkInfo.State state) {
        this.state = state;
    }

    /**
     * DISCONNECTED when no network is active.
     */
    static Connectivity create(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return new Connectivity(info != null ? info.getState() : NetworkInfo.State.DISCONNECTED);
    }
}
