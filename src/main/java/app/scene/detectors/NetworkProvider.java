package app.scene.detectors;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.scene.core.Element;
import app.scene.manager.ViewProxyManager;
import app.util.AppContext;

import o.k.a.q;
import o.k.a.s;

/**
 * Streams connectivity results to the attached elements that implement ResultListener.
 */
public class NetworkProvider extends BaseSensorListener {

	public o.g_2 subscription = null;

	public NetworkProvider(Context context) {
		super(context);
	}

	@Override
	public void start() {
		Application application = AppContext.getApplication();
		// If a subscription already exists, start does nothing, so repeated starts do not stack
		// subscriptions. Without an Application, nothing is observed.
		if ( subscription == null && application != null) {
			f.g.b.a.a.b.a.a_2 strategy;
			// The strategy is chosen by API level: Marshmallow and up, then Lollipop, then older
			// releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				strategy = new f.g.b.a.a.b.a.b.c_2();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				strategy = new f.g.b.a.a.b.a.b.a_2();
			} else {
				strategy = new f.g.b.a.a.b.a.b.h_2();
			}
			c.a.b.a.a_2.o(application, "context == null");
			c.a.b.a.a_2.o(strategy, "strategy == null");
			o.b_2 observable = strategy.a(application);
			o.e_2 subscribeScheduler = o.n.a_2.a().b;
			if ( observable == null ) {
				throw new NullPointerException();
			}
			// Move the subscription onto the first scheduler
			o.b_2 subscribed;
			// The type's own j method is used when available. Otherwise the observable is wrapped
			// in a subscribe-on operator.
			if ( observable instanceof o.k.e.h_2 ) {
				subscribed = ((o.k.e.h_2) observable).j(subscribeScheduler);
			} else {
				subscribed = o.b_2.h(new s<>(observable, subscribeScheduler, true));
			}
			// Deliver the results on the second scheduler
			o.e_2 observeScheduler = o.h.b.a_2.a();
			int bufferSize = o.k.e.f_2.k;
			o.b_2 observed;
			if ( subscribed instanceof o.k.e.h_2 ) {
				observed = ((o.k.e.h_2) subscribed).j(observeScheduler);
			} else {
				q observeOperator = new q<>(observeScheduler, false, bufferSize);
				observed = o.b_2.h(new o.k.a.f_2<>(subscribed.k, observeOperator));
			}
			o.j.b_2 onResult = new o.j.b_2() {
				@Override
				public void f(Object value) {
					// Results are sent to the elements in dataMap at delivery time, and only to
					// attached ones.
					f.g.b.a.a.a_2 result = (f.g.b.a.a.a_2) value;
					for ( String id : dataMap.keySet() ) {
						Element element = ((ViewProxyManager) manager).getViewProxy(id);
						if ( element instanceof ResultListener ) {
							if ( element.isAttached() ) {
								((ResultListener) element).onResult(result);
							}
						}
					}
				}
			};
			o.j.b_2 onError = o.k.e.c_2.k;
			o.j.c_2.a_2 onCompleted = o.j.c_2.a;
			subscription = observed.g(new o.k.e.a_2<>(onResult, onError, onCompleted));
		}
	}

	@Override
	public void stop() {
		// Unsubscribes only while still subscribed, then clears the field so a later start can
		// subscribe again.
		if ( subscription != null && ! subscription.f() ) {
			subscription.g();
			subscription = null;
		}
	}
}
