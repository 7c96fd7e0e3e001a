// Stand-in for ReactiveNetwork (not served by the registry), written from the app's calls: an RxJava 1
// Observable of the connectivity, on Android's ConnectivityManager. A subscriber gets the current
// state, then a new one each time a network comes or goes, until it unsubscribes.
package com.github.pwittchen.reactivenetwork.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class ReactiveNetwork {

    public static Observable<Connectivity> observeNetworkConnectivity(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Connectivity>() {
            @Override
            public void call(final Subscriber<? super Connectivity> subscriber) {
                final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        subscriber.onNext(Connectivity.create(context));
                    }

                    @Override
                    public void onLost(Network network) {
                        subscriber.onNext(Connectivity.create(context));
                    }
                };
                subscriber.onNext(Connectivity.create(context));
                manager.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.unregisterNetworkCallback(callback);
                    }
                }));
            }
        }).distinctUntilChanged(new rx.functions.Func1<Connectivity, Object>() {
            @Override
            public Object call(Connectivity connectivity) {
                return connectivity.state;
            }
        });
    }
}
