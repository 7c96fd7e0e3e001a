/*
 * Acts as the scene proxy for a video. request stores the proxy's identity and resolves the video
 * file from the data's resources, close finishes any open full-screen video activity on the UI
 * thread, and an activity result is reported to the script as OBJECT_CLOSED.
 */
package app.camera.marker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdeferred.Promise;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.Releasable2;
import app.util.AssetCache;
import app.util.ThreadUtils;

public class VideoObject extends ComponentProxy implements Releasable2 {

    public File videoFile = null;

    public VideoObject(Context context) {
        super(context);
    }

    @Override
    public Promise request(JsCallback manager_, String proxyId_, HashMap data_) {
        proxyId = proxyId_;
        data = data_;
        manager = manager_;

        HashMap rc = (HashMap) data.get("resources");
        if (rc != null) {
            ArrayList videos = (ArrayList) rc.get("ressourceVideo");
            if (videos != null) {
                // Each entry overwrites videoFile, so the last listed video wins.
                for (Object entry : videos) {
                    videoFile = AssetCache.getCacheFile((String) ((HashMap) entry).get("data"));
                }
            }
        }

        // No promise is returned.
        return null;
    }

    @Override
    public void close() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the video activity's static instance, which is null when none is showing.
                Activity activity = PSCVideoViewActivity.instance;
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_CLOSED')", null);
    }
}
