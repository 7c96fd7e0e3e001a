/*
 * Turns a JSON object whose values are arrays of entries into a sorted set of asset paths,
 * rewriting or expanding some paths according to their suffix.
 */
package app.sync.assets;

import app.util.JsonUtils;
import dratazo.sync.UrlConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class AssetListParser extends UrlConfig {

    /**
     * Returns null when the JSON cannot be parsed; otherwise returns a TreeSet, so paths come out
     * sorted and duplicates collapse into one.
     */
    public static TreeSet<String> parseAssetList(String result) {
        TreeSet<String> assets = null;
        HashMap<String, Object> data = JsonUtils.fromJson(result, HashMap.class);
        if (data != null) {
            assets = new TreeSet<>();
            Iterator iterator = data.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> o = (Map.Entry) iterator.next();
                for (HashMap<String, Object> obj : (ArrayList<HashMap>) o.getValue()) {
                    String path = (String) obj.get("data");
                    // Extract folders are listed as their archive, so "a/b-extract/" becomes
                    // "a/b.zip".
                    if (path.endsWith("-extract/")) {
                        assets.add(path.replace("-extract/", ".zip"));
                    } else if (path.endsWith("-multi/")) {
                        HashMap<String, Object> metas = (HashMap<String, Object>) obj.get("metadata");
                        int size = ((Number) metas.get("size")).intValue();
                        // Expands one entry into size frames: with composition "_%d" and size 2,
                        // "p-multi/" yields "p-multi/_0.png" and "p-multi/_1.png", and
                        // Locale.ENGLISH keeps the digits ASCII.
                        for (int i = 0; i < size; ++i) {
                            assets.add(path + String.format(Locale.ENGLISH, (String) metas.get("composition"), i) + ".png");
                        }
                    } else if (!path.endsWith("-ipad.mp4")) {
                        assets.add(path);
                    }
                }
            }
        }
        return assets;
    }

    public static class AssetListCallback {
        // No-op by default; subclasses override.
        public void onSuccess(TreeSet<String> assets) {
        }

        // No-op by default; subclasses override.
        public void onError(Exception e) {
        }
    }
}
