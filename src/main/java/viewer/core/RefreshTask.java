package viewer.core;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCPublication;

import app.publication.cache.PublicationRegistry;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.manager.ViewProxyManager;

/**
 * Closes the displayed publication: clears firstLaunch and finishes its activity, whose onDestroy
 * hands the close to CloseTask. It never dispatches an event itself.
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
						a.finish();
					}
				}
			}
		}
	}
}
