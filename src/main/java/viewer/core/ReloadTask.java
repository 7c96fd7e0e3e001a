/*
 * Restarts the activity of the displayed publication. It goes from the registry's current
 * publication to the cache's current loader, then to that loader's view manager and its activity,
 * and stops quietly at the first null. When an activity is found it announces Reloading unless
 * silent, sets firstLaunch true and resumed to the silent flag, then recreates the activity.
 */
package viewer.core;

import androidx.core.app.ActivityCompat;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCPublication;

import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.manager.ViewProxyManager;
import app.sdk.events.CallbackDispatcher;
import app.sdk.events.CallbackDispatcher.PublicationEvent;

public class ReloadTask
        implements Runnable {
	public final boolean silent;
	
	
	public ReloadTask(ViewerImpl viewer, boolean silent) {
		this.silent= silent;
	}
	
	
	@Override
	public void run() {
		PSCPublication currPublication= PublicationRegistry.getInstance()
			.currentPublication;
		if (currPublication != null) {
			PublicationLoader task= PublicationCache.getInstance()
				.getCurrentLoader();
			if (task != null) {
				ViewProxyManager mgr= (ViewProxyManager) task.v8Manager;
				if (mgr != null) {
					PSCProjectFolderActivity a= mgr.activity;
					if (a != null) {
						if (!this.silent) {
							CallbackDispatcher.getInstance()
								.dispatchPublicationEvent(
									PublicationEvent.Reloading,
									currPublication, null);
						}
						// firstLaunch is set true before recreate, the opposite of RefreshTask,
						// which clears it before finishing.
						a.firstLaunch= true;
						a.resumed= this.silent;
						ActivityCompat.recreate(a);
					}
				}
			}
		}
	}
}
