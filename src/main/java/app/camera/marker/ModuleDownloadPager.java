/*
 * Script-backed component proxy that reports which modules of the bound publication are already
 * downloaded. request stores the proxy id, data and manager, then finds the PublicationLoader
 * bound to that manager. It sends that loader's cached module ids to the script side as a JSON
 * array, followed by a call asking the script to update units by status. removeDownloadedModules
 * filters a caller's ids against the same cache, and refreshView re-attaches a registered element
 * once its destroy has completed.
 */
package app.camera.marker;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.jdeferred.Promise;
import app.publication.download.PublicationCache;
import app.publication.download.PublicationLoader;
import app.scene.core.Element;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.util.JsonUtils;

public class ModuleDownloadPager extends ComponentProxy
{
  public ModuleDownloadPager(Context context)
  {
    super(context);
  }

  @Override
  public Promise request(JsCallback manager, String id, HashMap data)
  {
    // These are stored first because findBinding compares the loader's manager against
    // this.manager.
    this.proxyId = id;
    this.data = data;
    this.manager = manager;
    PublicationLoader loader = findBinding();
    if (loader != null)
    {
      TreeSet idsSet = PublicationCache.getInstance().getModuleIds(loader.publicationId, loader.publicationTime);
      // If the id set is absent or empty, no script is sent at all.
      if ((idsSet != null) && (idsSet.size() > 0))
      {
        ArrayList ids = new ArrayList(idsSet);
        String collectionStr = joinIds(ids);
        if (collectionStr != null)
        {
          String script = new StringBuilder().append("window.core.triggerFunction('").append(id).append("', 'addDownloadedModuleIds', [").append(collectionStr).append("])").toString();
          ((ViewProxyManager)manager).evaluateScript(script, null);

          ((ViewProxyManager)manager).evaluateScript(new StringBuilder().append("window.core.triggerFunction('").append(id).append("', 'changeUnitsPropertiesByStatus')").toString(), null);
        }
      }

    }

    return null;
  }

  /**
   * Serializes the ids with JsonUtils and returns null, not an empty array, for a null or empty
   * list, so callers can test for null to mean no ids.
   */
  public final String joinIds(ArrayList<String> ids)
  {
    String result = null;
    if ((ids != null) && (ids.size() > 0))
    {
      result = JsonUtils.toJson(ids);
    }
    return result;
  }

  /**
   * Prefers the cache's current loader when its v8Manager is this same manager, compared by
   * reference. Otherwise it falls back to the folderState of the manager's activity, or returns
   * null when there is no manager or no activity.
   */
  public final PublicationLoader findBinding()
  {
    PublicationLoader loader = PublicationCache.getInstance().getCurrentLoader();

    if ((loader != null) && (loader.v8Manager == this.manager)) {
      return loader;
    }
    return (this.manager == null) || (((ViewProxyManager)this.manager).activity == null) ? null : ((ViewProxyManager)this.manager).activity.folderState;
  }

  /**
   * Returns, as a JSON array, the given ids whose modules are downloaded for the bound
   * publication, or null when there are none.
   */
  public String removeDownloadedModules(ArrayList<String> ids)
  {
    ArrayList<String> removed = new ArrayList<>();
    PublicationLoader loader = findBinding();
    if ((loader != null) && (ids != null))
    {
      TreeSet<String> downloaded = PublicationCache.getInstance().getModuleIds(loader.publicationId, loader.publicationTime);
      for (String id : ids)
      {
        if ((downloaded != null) && downloaded.contains(id))
          removed.add(id);
      }
    }
    return joinIds(removed);
  }

  /**
   * Only after a completed destroy does it re-attach the element registered under viewId; an
   * unknown id is ignored.
   */
  public void refreshView(String viewId, boolean completedDestroy)
  {
    if (completedDestroy)
    {
      Element element = ((ViewProxyManager)this.manager).viewProxies.get(viewId);
      if (element != null)
        element.attach();
    }
  }

  public static class StackProgressListener
  {
    public void onProgress(float progress)
    {
      throw null;
    }
  }
}
