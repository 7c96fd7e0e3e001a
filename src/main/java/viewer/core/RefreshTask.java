package viewer.core;

import androidx.core.app.ActivityCompat;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCPublication;

import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.manager.ViewProxyManager;

/**
 * Follows the same chain as ReloadTask but clears firstLaunch and never dispatches an event.
 */
public class RefreshTask
        implements Runnable {
	public final boolean silent;
	
	
	public RefreshTask(ViewerImpl viewer, boolean silent) {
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
					// Does nothing if the publication, loader, manager or activity is missing.
					if (a != null) {
						a.firstLaunch= false;
						a.resumed= this.silent;
						ActivityCompat.recreate(a);
					}
				}
			}
		}
	}
}
