/*
 * Forwards each progress value to its SyncableResourceView as the "progress" property, creating
 * the view's SynchroPropertyUpdater on first use and keeping it on the view.
 */
package app.camera.marker;

import app.animation.property.SynchroPropertyUpdater;

public class ProgressUpdater extends ModuleDownloadPager.StackProgressListener
{
  public final SyncableResourceView stackHost;

  public ProgressUpdater(SyncableResourceView stackHost)
  {
    this.stackHost = stackHost;
  }

  @Override
  public void onProgress(float progress)
  {
    if (this.stackHost.syncableCache == null)
      this.stackHost.syncableCache = new SynchroPropertyUpdater(this.stackHost);
    this.stackHost.syncableCache.applyProperty("progress", progress, false, false);
  }
}
