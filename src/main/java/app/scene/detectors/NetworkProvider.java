/*
 * Pushes network connectivity changes to attached scene elements that implement ResultListener.
 * start subscribes once to ReactiveNetwork's connectivity stream for the application. Each
 * Connectivity value is handed to every attached listener element looked up by the ids in dataMap.
 * stop cancels the subscription and clears the field so that start can subscribe again.
 */
package app.scene.detectors;

import android.app.Application;
import android.content.Context;

import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;

import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class NetworkProvider extends BaseSensorListener {

	public Subscription subscription = null;

	public NetworkProvider(Context context) {
		super(context);
	}

	@Override
	public void start() {
		Application application = AppContext.getApplication();
		// The null check stops repeated start calls from opening a second subscription, and
		// nothing is subscribed while the application is unavailable.
		if ( subscription == null && application != null) {
			// Results are observed on the io scheduler and delivered on the main thread.
			subscription = ReactiveNetwork.observeNetworkConnectivity(application)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Connectivity>() {
				@Override
				public void call(Connectivity result) {
					for ( String id : dataMap.keySet() ) {
						Element element = ((ViewProxyManager) manager).getViewProxy(id);
						if ( element instanceof ResultListener ) {
							if ( element.isAttached() ) {
								((ResultListener) element).onResult(result);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void stop() {
		if ( subscription != null && ! subscription.isUnsubscribed() ) {
			subscription.unsubscribe();
			subscription = null;
		}
	}
}
