/*
 * Supplies one pager page per world. It takes the view already registered for worldId with the
 * manager, or makes a transparent DeferredLayer, and registers it under that id. Its
 * layoutCallback evaluates createWorld, then on the result triggers creationCompleted, marks the
 * layer created and, for the first world only, settles the pager. onDestroyView sends clearWorld
 * and drops the manager so late results are ignored. worldManager must be both a ViewProxyManager
 * and a PSCV8Manager.
 */
package app.world.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dratazo.sdk.core.ui.manager.PSCV8Manager;

import app.camera.marker.DeferredLayer;
import app.camera.marker.GestureTransformLayout;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.world.WorldViewController;

public class WorldFragment extends Fragment {
    /**
     * Static, so it is shared by every fragment: only the first world to finish creation calls
     * settle.
     */
    public static boolean firstLoad = true;

    public JsCallback worldManager = null;
    public String worldId = null;
    public WorldViewController worldPager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both are set by WorldPagerAdapter.getItem; without either, no view is made.
        if (worldManager == null || worldId == null) {
            return null;
        }

        GestureTransformLayout view = (GestureTransformLayout) ((ViewProxyManager) worldManager).
                getViewProxy(worldId);
        // With no registered proxy, a transparent DeferredLayer stands in, and attach() is called
        // on it if it is the current world.
        if (view == null) {
            view = new DeferredLayer(((View) worldPager).getContext());
            view.setBackgroundColor(0);

            if (worldId.equalsIgnoreCase(worldPager.getCurrentWorldId())) {
                ((DeferredLayer)view).attach();
            }
        }

        // Store the link between view and id
        ((ViewProxyManager) worldManager).registerViewProxy(worldId, view);

        // Copied into finals so the callbacks keep this world's id.
        final String createdWorldId = worldId;
        // This cast requires the registered or fallback view to be a DeferredLayer.
        final DeferredLayer worldLayout = (DeferredLayer)view;

        // Nothing is evaluated here; the create script runs only when the layer invokes this
        // callback.
        worldLayout.layoutCallback = new Runnable() {
            @Override
            public void run() {
                // Create the world, then trigger its creationCompleted event
                ((PSCV8Manager) worldManager).
                        evaluateScript(String.format("window.core.createWorld('%s')", createdWorldId)
                        , new ViewProxyManager.ScriptCallback() {
                            @Override
                            public void onResult(String result) {
                                // onDestroyView() sets the manager to null, so a result that arrives after
                                // teardown is ignored.
                                if (worldManager == null) {
                                    return;
                                }

                                ((ViewProxyManager) worldManager).
                                        evaluateScript(String.format("window.core.triggerEvent" +
                                                "('%s', 'creationCompleted')", createdWorldId)
                                        , null);

                                worldLayout.setWorldCreated(true);

                                if (firstLoad) {
                                    firstLoad = false;
                                    worldPager.settle();
                                }
                            }
                        });
            }
        };

        return view;
    }

    @Override
    public void onDestroyView() {
        if (worldManager != null && worldId != null) {
            ((ViewProxyManager) worldManager).
                    evaluateScript(String.format("window.core.clearWorld('%s')", worldId)
                    , null);
        }

        // Cleared after clearWorld is sent so that a pending onResult returns early.
        worldManager = null;
        super.onDestroyView();
    }

}
