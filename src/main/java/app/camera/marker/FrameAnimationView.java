/*
 * Plays a frame-by-frame image sequence as a TimelinePlayer, mapping timeline time or the
 * animator's fraction to a frame index and loading that frame's image into a GL overlay view.
 * request() reads the frame count, data url, composition pattern and aspect ratio from the
 * resource data. showFrame() then builds the overlay lazily, fires markers between the previous
 * and new frame, reports progress and sets the image path. Setting time or frame, animation ticks,
 * synced progress, resume and attach all lead to showFrame, which does its work on the main
 * thread.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.scene.manager.JsCallback;
import app.util.AppUtils;
import app.util.AssetCache;
import app.util.DeviceInfo;

import gl.texture.BitmapGlView;
import gl.texture.EtcGlView;
import gl.texture.OverlayView;
import org.jdeferred.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FrameAnimationView extends TimelinePlayer {

    /**
     * Number of frames in the sequence; time is mapped onto indices 0..frameCount-1.
     */
    public int frameCount;
    public String dataUrl;
    public String compositionName;
    public OverlayView playerView;
    public int frameIndex;
    /**
     * Image height over width; -1 means a dimension was zero, and the overlay then fills the view
     * without letterboxing.
     */
    public float aspectRatio;

    public FrameAnimationView(Context context) {
        super(context);
        playerView = null;
        frameCount = 0;
        dataUrl = null;
        compositionName = null;
        aspectRatio = 1.0f;
        setBackgroundColor(0);
    }

    @Override
    public Promise request(JsCallback callback, String requestName, HashMap requestParams) {
        Object resourceData = requestParams.get("resourceData");
        if (resourceData instanceof HashMap) {
            HashMap resource = (HashMap) resourceData;
            HashMap metadata = (HashMap) ((HashMap) resource.get("urls")).get("metadata");
            Object multi = resource.get("multi");
            dataUrl = (String) ((HashMap) resource.get("urls")).get("data");
            frameCount = ((Number) metadata.get("size")).intValue();
            compositionName = (String) metadata.get("composition");
            if (multi instanceof ArrayList) {
                aspectRatio = ((Number) ((HashMap) ((ArrayList) resource.get("multi")).get(0)).get("ImageHeight")).floatValue() / ((Number) ((HashMap) ((ArrayList) resource.get("multi")).get(0)).get("ImageWidth")).floatValue();
            } else {
                float imageWidth = ((Number) resource.get("ImageWidth")).floatValue();
                float imageHeight = ((Number) resource.get("ImageHeight")).floatValue();
                // A zero dimension yields -1 instead of dividing by zero or storing a zero ratio.
                if (imageWidth == 0.0f || imageHeight == 0.0f) {
                    aspectRatio = -1.0f;
                } else {
                    aspectRatio = imageHeight / imageWidth;
                }
            }
        }
        super.proxyId = requestName;
        super.data = requestParams;
        super.manager = callback;
        return null;
    }

    public int getFrame() {
        return frameIndex;
    }

    /**
     * Example with limited repeats: repeatCount 2, duration 1000, iteration 1 at time 500 gives
     * (1000+500)*100/3000 = 50.
     */
    @Override
    public boolean pushProgress(boolean fastReport, boolean slowReport) {
        // Progress in percent across all repeats of the animation; with unlimited repeats, across
        // the current one.
        return getSyncable().applyProperty("frames", repeatCount == -1 ? (float) (getCurrentTime() * 100L) / duration : (float) ((iteration * duration + getCurrentTime()) * 100L) / (repeatCount * duration + duration), fastReport, slowReport);
    }

    @Override
    public void setCurrentTime(long time) {
        super.setCurrentTime(time);
        // While playing, onFrame drives the frames, so only a paused player converts time here: 11
        // frames, duration 1000, time 250 give round(2.5) = 3.
        if (!getIsPlaying()) {
            int frameIndex = this.frameIndex;
            int round = (int) Math.round((((double) (super.getCurrentTime() * (frameCount - 1))) / ((double) duration)));
            this.frameIndex = round;
            // Before the player is ready only the index is stored, for a later attach or resume to
            // show.
            if (ready) {
                showFrame(round, frameIndex, true);
            }
        }
    }

    /**
     * A time of 0 is replaced by the time of the current frame, so a frame set before playback
     * reports a matching time. A single frame stands at time 0.
     */
    @Override
    public long getCurrentTime() {
        long currentTime = super.getCurrentTime();
        if (currentTime == 0) {
            // With 11 frames and duration 1000, frame 3 reports 300.
            return frameCount > 1 ? (frameIndex * duration) / (frameCount - 1) : 0;
        }
        return currentTime;
    }

    public void setFrame(Number num) {
        // Inverse of the mapping in setCurrentTime, using integer division: frame 3 of 11 over
        // duration 1000 becomes 300, which maps back to 3. With one frame or none the time is 0.
        setCurrentTime(frameCount > 1 ? (num.intValue() * duration) / (frameCount - 1) : 0);
    }

    @Override
    public void seekForward(Number frames) {
        // Frames become duration/frameCount per frame times the count, divided by 1000 for super:
        // duration 2000 with 50 frames turns 5 frames into 0.2.
        super.seekForward(((((float) duration) / frameCount) * ((float) frames.intValue())) / 1000.0f);
    }

    @Override
    public void seekBackward(Number frames) {
        super.seekBackward(((((float) duration) / frameCount) * ((float) frames.intValue())) / 1000.0f);
    }

    public void setAutoStart(Object autoStart) {
        if (autoStart instanceof Number) {
            // Any nonzero number enables autoplay; values that are neither Number nor Boolean
            // leave autoPlay unchanged.
            autoPlay = ((Number) autoStart).intValue() != 0;
        } else if (autoStart instanceof Boolean) {
            autoPlay = ((Boolean) autoStart).booleanValue();
        }
    }

    @Override
    public void release() {
        super.release();
        // Clearing the child view touches the view hierarchy, so it runs inline on the main thread
        // and is posted from any other thread.
        ClearViewTask clearViewTask = new ClearViewTask(this);
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            clearViewTask.run();
        } else {
            post(clearViewTask);
        }
    }

    @Override
    public void resume() {
        // lastFrame -1 exempts this redraw from the blinded or transparent skip in showFrame, so
        // the image path is set again before the timeline resumes.
        if (super.running) {
            showFrame(frameIndex, -1, false);
        }
        super.resume();
    }

    @Override
    public void onFrame(ValueAnimator animation) {
        // The animated value is scaled to an index, so 0.5 with 11 frames gives 5. An unchanged
        // index skips showFrame, so the same image is not reloaded and triggerMarkers is not
        // called again.
        int animatedFrame = Math.round(((Number) animation.getAnimatedValue()).floatValue() * (frameCount - 1));
        if (animatedFrame != frameIndex) {
            int oldFrameIndex = frameIndex;
            showFrame(animatedFrame, oldFrameIndex, false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With user interaction off, touches are not passed to children and the event is reported
        // as unhandled.
        return getUserInteraction() && super.dispatchTouchEvent(ev);
    }

    @Override
    public void reportValue(String key, float progress, boolean fast) {
        getSyncable().pending = true;
        // Clamped to 0..100 for the frames key; the markers branch uses the raw progress and
        // clamps the resulting index instead.
        float value = Math.max(Math.min(progress, 100.0f), 0.0f);
        if (key.equals("frames")) {
            long frameOffset = 0;
            // With limited repeats the percentage spans all plays and the modulo folds it back
            // into one: 10 frames, repeatCount 1, value 60 give 60*19/100 = 11.4, then 11.4 % 10 =
            // 1.4, so frame 1.
            if (repeatCount != -1) {
                frameOffset = (repeatCount * frameCount);
            }
            showFrame(Math.min(Math.max(0, (int) (((value * (frameOffset + frameCount - 1)) / 100.0f) % frameCount)), frameCount - 1), frameIndex, true);
        } else if (key.equals("markers") && !markerTimes.isEmpty()) {
            // Progress picks an entry of markerTimes, whose value is used as the frame index: 3
            // markers at progress 50 pick entry round(1.0) = 1.
            showFrame(((Number) markerTimes.get(Math.min(Math.max(0, Math.round(((progress * (markerTimes.size() - 1)) / 100.0f))), markerTimes.size() - 1))).intValue(), frameIndex, true);
        }
    }

    /**
     * Overlay creation and the frame update run on the main thread, inline when already there,
     * else posted to this view. force goes to triggerMarkers and becomes the fast flag of
     * pushProgress; lastFrame -1 marks a redraw that must load the image even when hidden.
     */
    public final void showFrame(final int frame, final int lastFrame, final boolean force) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Lazily create the overlay view, letterboxed to the image aspect ratio.
                if (playerView == null && transform2 != null) {
                    float width = ((Number) transform2.get("width")).floatValue();
                    float height = ((Number) transform2.get("height")).floatValue();
                    float aspect = height / width;
                    int widthParam = -1;
                    int heightParam = -1;
                    String imagePath;
                    // OpenGL ES 3 devices get compressed .pkm frames in an EtcGlView, others get
                    // .png frames in a BitmapGlView.
                    String extension = DeviceInfo.supportsOpenGlEs3() ? ".pkm" : ".png";
                    if (dataUrl == null || compositionName == null) {
                        imagePath = null;
                    } else {
                        // compositionName serves as the format pattern, so the frame number
                        // appears in the path only if it holds a format specifier. This first
                        // image uses the stored frameIndex, not frame.
                        imagePath = AssetCache.resolveCachedPath(dataUrl) + String.format(Locale.ENGLISH, "/" + compositionName + extension, frameIndex);
                    }
                    if (DeviceInfo.supportsOpenGlEs3()) {
                        playerView = new EtcGlView(getContext(), imagePath);
                    } else {
                        playerView = new BitmapGlView(getContext(), imagePath);
                    }
                    // A relatively wider image takes the full width and is centred vertically,
                    // otherwise the full height, centred horizontally. A 1000x1000 view with ratio
                    // 0.5 gets height 500 at y 250. Sides left at -1 fill the parent.
                    if (aspectRatio != -1) {
                        if (aspectRatio < aspect) {
                            heightParam = (int) (width * aspectRatio);
                            ((View) playerView).setY((height - heightParam) / 2.0f);
                        } else {
                            widthParam = (int) (height * 1.0f / aspectRatio);
                            ((View) playerView).setX((width - widthParam) / 2.0f);
                        }
                    }
                    addView((View) playerView, new FrameLayout.LayoutParams(widthParam, heightParam));
                }
                // Without parsed resource data, or before transform2 lets the overlay be created,
                // nothing changes, not even the frame index.
                if (dataUrl == null || compositionName == null || playerView == null) {
                    return;
                }
                triggerMarkers(frame, lastFrame, force);
                frameIndex = frame;
                pushProgress(force, false);
                // A hidden player still advances the index, fires markers and reports progress,
                // but skips loading the image; lastFrame -1 bypasses this skip.
                if (lastFrame != -1 && (blinded || getAlpha() == 0.0f)) {
                    return;
                }
                String framePath = AssetCache.resolveCachedPath(dataUrl) + String.format(Locale.ENGLISH, "/" + compositionName + (DeviceInfo.supportsOpenGlEs3() ? ".pkm" : ".png"), frame);
                FrameAnimationView.this.playerView.setPath(framePath);
            }
        };
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    @Override
    public boolean isMarkerInRange(long markerTime, long from, long to) {
        // Markers are tested against the frame range 0..frameCount-1 rather than milliseconds.
        // to is the previous frame: its markers fired on the step that reached it.
        return markerTime != to && AppUtils.isInRangeLong(markerTime, from, to, 0L, frameCount - 1, repeatCount);
    }

    @Override
    public void attach() {
        // Reshows the stored frame once attached, creating the overlay if needed, with lastFrame
        // -1 so the image is loaded.
        super.attach();
        if (ready) {
            showFrame(frameIndex, -1, false);
        }
    }

    public void setResourceData(HashMap resourceData) {
    }

}
