/*
 * Tells the script side that a SyncableResourceView finished downloading by evaluating a
 * triggerEvent call with the view's proxy id and OBJECT_DOWNLOAD_COMPLETE, ignoring any result.
 */
package app.camera.marker;

import app.scene.manager.ViewProxyManager;
import app.text.ScriptBuilder;

public class DownloadCompleteTask
  implements Runnable
{
  public final SyncableResourceView stackHost;

  public DownloadCompleteTask(SyncableResourceView stackHost)
  {
    this.stackHost = stackHost;
  }

  @Override
  public void run()
  {
    ((ViewProxyManager)this.stackHost.manager).evaluateScript(ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), this.stackHost.proxyId, "', 'OBJECT_DOWNLOAD_COMPLETE')"), null);
  }
}
