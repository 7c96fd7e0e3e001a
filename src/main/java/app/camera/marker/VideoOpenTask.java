/*
 * Opens the full-screen video activity for a VideoObject's file from the foreground activity and
 * fires OBJECT_OPENED. It does nothing when there is no foreground activity or a video activity is
 * already showing.
 */
package app.camera.marker;

import android.app.Activity;
import android.content.Intent;

import com.dratazo.sdk.core.ui.activity.video.PSCVideoViewActivity;

import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;

public class VideoOpenTask implements Runnable {

    public final VideoObject video;

    public VideoOpenTask(VideoObject video_) {
        video = video_;
    }

    @Override
    public void run() {
        Activity activity = AppUtils.getForegroundActivity();
        if (activity == null) {
            return;
        }

        // This check keeps a second video screen from opening over an existing one.
        if (PSCVideoViewActivity.instance != null) {
            return;
        }

        // Stays null when the video has no resolved file, and is passed to the activity as is.
        String absolutePath = null;
        if (video.videoFile != null) {
            absolutePath = video.videoFile.getPath();
        }

        Intent intent = new Intent(activity, PSCVideoViewActivity.class);
        intent.putExtra("EXTRA_VideoViewActivityUrl", absolutePath);
        activity.startActivityForResult(intent, 0);

        ((ViewProxyManager) video.manager).evaluateScript("window.core.triggerEvent('" + video.proxyId + "', 'OBJECT_OPENED')", null);
    }
}
