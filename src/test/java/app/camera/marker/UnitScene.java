package app.camera.marker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.dratazo.sdk.external.PSCViewer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.scene.manager.ViewProxyManager;
import app.sdk.events.ActivityTracker;
import app.util.AppContext;
import app.util.AssetCache;
import viewer.core.ViewerImpl;

/**
 * Builds a world of units through ViewProxyManager as the script core's bridge calls reach it
 * (createProxy, setProperty, addProxy, load, callMethod), shows it in an activity and keeps the
 * scripts the units send back to the core. Values are JSON, with single quotes and bare names.
 */
public class UnitScene {
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    public final List<String> scripts = new ArrayList<>();
    public final List<String> unitIds = new ArrayList<>();
    public final List<String> parentIds = new ArrayList<>();
    public final ViewProxyManager manager;
    public final Activity activity;

    public UnitScene() {
        AppContext.application = RuntimeEnvironment.getApplication();
        AssetCache.initCache();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The launcher's tracker names the foreground activity.
        ((ViewerImpl) PSCViewer.getInstance()).activityTracker = new ActivityTracker(activity.getApplication(), activity);
        manager = new ViewProxyManager("f", "[{\"folders\": []}]", null) {
            @Override
            public void evaluateScript(String script, ScriptCallback callback) {
                scripts.add(script);
            }
        };
    }

    static Object parse(String json) {
        try {
            return JSON.readValue(json, Object.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** createProxy of a unit of the world "w" (its info is {stype: ..., ...}). */
    public <T> T unit(String id, String info) {
        return unit("w", id, info);
    }

    /** createProxy of a unit that addProxy puts into parent (the world "w" or a unit). */
    @SuppressWarnings("unchecked")
    public <T> T unit(String parent, String id, String info) {
        HashMap<String, Object> map = (HashMap<String, Object>) parse(info);
        map.put("type", map.containsKey("type") ? map.get("type") : "unit");
        ArrayList<String> parents = new ArrayList<>();
        parents.add(parent);
        map.put("parent_ids", parents);
        if (manager.getViewProxy("w") == null) {
            manager.createViewProxy("w", (HashMap<String, Object>) parse("{stype: 'TMWorld', type: 'unit', flat_child_ids: []}"));
        }
        manager.createViewProxy(id, map);
        unitIds.add(id);
        parentIds.add(parent);
        ArrayList<String> children = (ArrayList<String>) manager.getViewProxy(parent).getData().get("flat_child_ids");
        if (children != null) {
            children.add(id);
        }
        return (T) manager.getViewProxy(id);
    }

    public void set(String id, String name, String json) {
        manager.setProperty(id, name, parse(json));
    }

    @SuppressWarnings("unchecked")
    public void call(String id, String method, String jsonArgs) {
        manager.invokeMethod(id, method, (ArrayList<Object>) parse(jsonArgs));
    }

    /** addProxy and load of every unit, then the world is shown and opened. */
    public void open() {
        GestureTransformLayout world = (GestureTransformLayout) manager.getViewProxy("w");
        for (int i = 0; i < unitIds.size(); i++) {
            manager.reparentView(parentIds.get(i), unitIds.get(i), i);
            manager.getViewProxy(unitIds.get(i)).resume();
        }
        activity.setContentView(world, new FrameLayout.LayoutParams(800, 800));
        world.resume();
        world.attach();
        idle(0);
    }

    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The events sent for a unit, as "NAME" or "NAME arg", in order. */
    public List<String> events(String id) {
        List<String> result = new ArrayList<>();
        String prefix = "window.core.triggerEvent('" + id + "', '";
        for (String script : scripts) {
            if (script.startsWith(prefix)) {
                String rest = script.substring(prefix.length());
                String name = rest.substring(0, rest.indexOf('\''));
                int arg = rest.indexOf("['");
                result.add(arg < 0 ? name : name + " " + rest.substring(arg + 2, rest.indexOf("'", arg + 2)));
            }
        }
        return result;
    }

    /** The functions called for a unit (triggerFunction), as "name arg". */
    public List<String> functions(String id) {
        List<String> result = new ArrayList<>();
        String prefix = "window.core.triggerFunction('" + id + "', '";
        for (String script : scripts) {
            if (script.startsWith(prefix)) {
                String rest = script.substring(prefix.length());
                int arg = rest.indexOf("['");
                result.add(rest.substring(0, rest.indexOf('\'')) + (arg < 0 ? "" : " " + rest.substring(arg + 2, rest.indexOf("'", arg + 2))));
            }
        }
        return result;
    }
}
