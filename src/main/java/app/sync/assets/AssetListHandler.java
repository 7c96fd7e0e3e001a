/*
 * Receives a script result string, parses it into a sorted asset set with AssetListParser, and
 * passes that set to the callback's onSuccess when a callback is set.
 */
package app.sync.assets;

import app.scene.manager.ViewProxyManager;

public final class AssetListHandler extends ViewProxyManager.ScriptCallback {

    public final AssetListParser.AssetListCallback callback;

    public AssetListHandler(AssetListParser.AssetListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(String result) {
        if (this.callback != null) {
            this.callback.onSuccess(AssetListParser.parseAssetList(result));
        }
    }
}
