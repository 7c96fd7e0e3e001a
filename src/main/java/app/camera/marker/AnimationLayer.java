/*
 * Plays a Lottie animation frame by frame under a timeline, keeping the shown frame, marker events
 * and a synced progress value in step. Each frame change goes through updateFrame, which runs a
 * FrameUpdate on the main thread. That FrameUpdate loads the composition on first use via
 * loadAnimation, then lets FrameUpdateTask set the view's progress, fire markers crossed between
 * the old and new frame, and push progress. Times and frames convert through duration and
 * frameCount, with frame 0 at time 0 and frame frameCount - 1 at duration. setMarkers builds the
 * sorted markerTimes list that triggerMarkers walks.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieCompositionFactory;

import app.collections.CollectionUtils;
import app.text.ScriptBuilder;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.util.AppUtils;
import app.util.AssetCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AnimationLayer extends TimelinePlayer  {

    /**
     * Set by loadAnimation before the composition is parsed; while it is non-null, later
     * loadAnimation calls go straight to their callback.
     */
    public LottieAnimationView animationView = null;
    /**
     * Frame last applied by FrameUpdateTask or derived in setCurrentTime, expected within
     * 0..frameCount - 1.
     */
    public int currentFrame = 0;
    public int frameCount = 0;
    /**
     * Speed last accepted by setSpeed, already clamped between the minSpeed and maxSpeed
     * properties.
     */
    public float playbackSpeed = 1;

    public AnimationLayer(Context context) {
        super(context);

        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Finds the resource with id "animationFolder". If its path ends in "-extract/", that suffix
     * is swapped for ".zip" and the cached file's path from AssetCache is returned, but only when
     * that file exists. No resources, no match, another suffix or a missing cache file all give
     * null.
     */
    private String getAnimationFolderPath() {
        Object resources = data.get("resources");

        if (resources instanceof ArrayList == false || ((ArrayList)resources).size() <= 0) {
            return null;
        }

        for (HashMap resource : (ArrayList<HashMap>)resources)
        {
            if (resource.get("id").equals("animationFolder"))
            {
                String animationFolderPath = (String)resource.get("path");

                if(animationFolderPath.endsWith("-extract/")) {
                    animationFolderPath = animationFolderPath.replace("-extract/", ".zip");
                    File animationFile = AssetCache.getCacheFile(animationFolderPath);

                    if(animationFile.exists()) {
                        return animationFile.getPath();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Runs callback at once and returns false when the view already exists, the layer has no
     * parent, or properties is not a map. Otherwise it creates the view first, so repeat calls
     * take the early exit. It then parses the JSON at the folder path plus
     * properties.animationPath, keyed by the proxy id, and hands callback to
     * CompositionLoadListener. If the file cannot be opened, callback runs immediately. The view
     * is added filling the layer in both cases and true is returned.
     */
    public static boolean loadAnimation(final AnimationLayer layer, Runnable callback) {
        Object properties = layer.data.get("properties");

        if(layer.animationView != null || layer.getParent() == null || properties instanceof HashMap == false) {
            callback.run();
            return false;
        }

        layer.animationView = new LottieAnimationView(layer.getContext());
        String animationFolderPath = layer.getAnimationFolderPath();
        layer.animationView.setImageAssetDelegate(new ActionBinding(layer, animationFolderPath));

        try{
            String animationFile = animationFolderPath + "/" + ((HashMap)properties).get("animationPath");

            File file = new File(animationFile);
            FileInputStream fis = new FileInputStream(file);

            String cacheKey = layer.getProxyId();

            LottieCompositionFactory.fromJsonInputStream(fis, cacheKey).addListener(new CompositionLoadListener(layer, properties, callback));
        } catch (IOException e) {
            callback.run();
        }

        layer.addView(layer.animationView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    public void triggerMarkers(final long fromTime, final long toTime, boolean updateProgress){

        // Frame updates pass the new frame as fromTime and the previous one as toTime, so this is
        // true when moving toward lower frames. The ascending list is then reversed so markers
        // fire in the order they are crossed, and it is restored at the end.
        boolean up = fromTime < toTime;
        if(up) {
            Collections.reverse(markerTimes);
        }

        Number time;

        for(Object marker : markerTimes) {

            if(marker instanceof String) {
                // String entries are parsed as numbers; entries of any other type are skipped.
                time = Double.parseDouble((String)marker);
            } else if(marker instanceof Number){
                time = (Number) marker;
            } else {
                continue;
            }

            if (this.isMarkerInRange(time.longValue(), fromTime, toTime) == true) {
                String id = (String) markers.get(marker);
                JsCallback scene = manager;
                // Raises a MARKER event for this proxy on the script side, passing the id stored
                // in markers for this entry.
                String script = ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), proxyId, "', 'MARKER', ['", id, "'])");
                ((ViewProxyManager) scene).evaluateScript(script, null);

                // With a single marker the percentage below would divide by zero, so it is only
                // reported for two or more.
                if(markerTimes.size() > 1) {
                    // index is turned back into the marker's ascending position even while the
                    // list is reversed, so per is its share of the marker range: with 3 markers
                    // the middle one gives 1 * 100 / 2 = 50.
                    int index = markerTimes.indexOf(marker);

                    if(up) {
                        index = markerTimes.size() - 1 - index;
                    }

                    float per = ((float)(index * 100))/(markerTimes.size() - 1);
                    getSyncable().applyProperty("markers", per, updateProgress, false);
                }
            }
        }

        if(up) {
            Collections.reverse(markerTimes);
        }
    }

    @Override
    public boolean isMarkerInRange(long markerTime,final long fromTime, final long toTime) {
        // toTime is the previous frame: its markers fired on the step that reached it.
        return markerTime != toTime && AppUtils.isInRangeLong(markerTime, fromTime, toTime, 0, frameCount - 1, repeatCount);
    }

    @Override
    public void onFrame(ValueAnimator animation) {

        // The animated value is scaled by frameCount - 1 and rounded: with 61 frames, 0.5 gives
        // frame 30. Nothing is applied until the rounded frame changes.
        Object value = animation.getAnimatedValue();
        float per = ((Number)value).floatValue();
        int newFrame = Math.round(per * (frameCount - 1));

        if (newFrame != currentFrame) {
            updateFrame(newFrame, currentFrame, false);
        }
    }

    /**
     * Applies a frame on the main thread, directly when already there, otherwise posted to this
     * view's queue. The FrameUpdate loads the animation first if needed, so the frame lands once
     * the composition is ready.
     */
    public final void updateFrame(final int newFrame, final int currentFrame, final boolean updateProgress) {

        Runnable task = new FrameUpdate(this, newFrame, currentFrame, updateProgress);

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            task.run();
        } else {
            this.post(task);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // With user interaction off the event is refused, and children do not receive it.
        if(!this.getUserInteraction()) {
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void resume() {

        if(running == true) {
            // Re-applies the current frame with -1 as the previous frame before the timeline
            // resumes, redrawing the view and re-pushing progress.
            updateFrame(currentFrame, -1, false);
        }

        super.resume();
    }

    @Override
    public long getCurrentTime() {
        long time = super.getCurrentTime();

        // When the timeline reports 0, time is derived from the frame instead: frame 30 of 61 with
        // a duration of 2000 gives 30 * 2000 / 60 = 1000, using integer division.
        if(time == 0) {
            time = (currentFrame * duration)/(frameCount - 1);
        }

        return time;
    }

    public int getFrame() {
        return currentFrame;
    }

    @Override
    public boolean pushProgress(boolean updateProgress, boolean remote) {

        float progress;

        // With repeatCount -1 progress covers one pass: frame 30 of 61 gives 50. Otherwise it
        // spans all passes: with 10 frames, repeatCount 1, iteration 1 and frame 4, it is 14 * 100
        // / 19, about 73.7.
        if(repeatCount == -1) {
            progress = ((float)(currentFrame * 100))/(frameCount - 1);
        } else {

            long totalFrames = iteration * frameCount + currentFrame;
            long allFrames = repeatCount * frameCount + frameCount;
            progress = (float)(totalFrames * 100)/(allFrames - 1);
        }

        return getSyncable().applyProperty("frame", progress, updateProgress, remote);
    }

    @Override
    public void detach() {
        super.detach();

        // Like updateFrame, view removal runs on the main thread, directly or posted; the frame
        // fields are reset right away either way.
        Runnable removeAnim = new ViewRemover(this);

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            removeAnim.run();
        } else {
            this.post(removeAnim);
        }

        currentFrame = 0;
        frameCount = 0;
        playbackSpeed = 1;
    }

    @Override
    public void setCurrentTime(long time) {
        super.setCurrentTime(time);

        // Only when not playing is the new time converted to a frame: 1000 of 2000 with 61 frames
        // gives round(1000 * 60 / 2000) = 30. currentFrame changes even before ready, but the view
        // is only updated once ready.
        if(!getIsPlaying()) {
            int oldFrame = currentFrame;
            currentFrame = (int)Math.round((super.getCurrentTime() * (frameCount - 1))/((double)duration));

            if(ready) {
                updateFrame(currentFrame, oldFrame, true);
            }
        }
    }

    @Override
    public void setMarkers(HashMap<String, Object> value) {
        // Each entry whose ps_type is "marker" adds its data id as a key in markers with the entry
        // key as value; existing entries are kept. A null or empty map replaces markers with an
        // empty one instead.
        if(value != null && value.size() > 0) {
            for(String key : value.keySet()) {
                if(((HashMap)value.get(key)).get("ps_type").equals("marker")) {
                    markers.put(((HashMap)((HashMap)value.get(key)).get("data")).get("id"), key);
                }
            }
        } else {
            markers = new HashMap<>();
        }

        ArrayList list = new ArrayList<>();
        if(value != null) {
            for(String key : value.keySet()) {
                ArrayList entry = new ArrayList<>();
                entry.add(key);
                entry.add(value.get(key));
                list.add(entry);
            }
        }

        // order the marker times numerically; non-numeric entries go first
        Collections.sort(markerTimes = new ArrayList(CollectionUtils.keys(markers)), new Comparator<Object>() {
            @Override
            public int compare(Object first, Object second) {
                Number firstTime;
                if(first instanceof String) {
                    firstTime = Double.parseDouble((String)first);
                } else if(first instanceof Number) {
                    firstTime = (Number) first;
                } else {
                    return -1;
                }

                Number secondTime;
                if(second instanceof String) {
                    secondTime = Double.parseDouble((String)second);
                } else if(second instanceof Number) {
                    secondTime = (Number) second;
                } else {
                    return 1;
                }

                return Double.compare(firstTime.doubleValue(), secondTime.doubleValue());
            }
        });
    }

    public void setFrame(Number frame) {
        // Clamps the frame to 0..frameCount - 1 and converts it to a time: with 61 frames and
        // duration 2000, frame 90 clamps to 60 and gives 2000.
        setCurrentTime((Math.min(Math.max(0, frame.intValue()), frameCount - 1) * duration)/(frameCount - 1));
    }

    public void setSpeed(float speed) {
        if(animationView == null) {
            return;
        }

        final float playbackRate = speed;
        int newFrame = currentFrame;

        HashMap properties = ((HashMap)data.get("properties"));

        // The requested speed is clamped to the minSpeed..maxSpeed properties. The view's
        // duration, in milliseconds, divided by that speed and by 1000 becomes the new duration: a
        // 3000 ms animation at speed 2 gives 1.5. The frame captured earlier is then set again, so
        // the same frame stays shown under the new duration.
        float minSpeed = Math.min(Math.max(playbackRate, ((Number)properties.get("minSpeed")).floatValue()), ((Number)properties.get("maxSpeed")).floatValue());

        setDuration((float)animationView.getDuration()/minSpeed/1000);

        setFrame(newFrame);
        playbackSpeed = minSpeed;
    }

    @Override
    public void attach() {
        super.attach();

        // Once ready, attaching re-applies the current frame, which also loads the animation now
        // that the layer may have a parent.
        if(ready) {
            updateFrame(currentFrame, -1, false);
        }
    }

    @Override
    public void reportValue(String state, float value, boolean start) {
        getSyncable().pending = true;
        float clamped = Math.max(Math.min(value, 100), 0);

        if(state.equals("frame")) {
            long total = 0;

            // With repeats the percentage spans every pass and the modulo picks the frame within
            // one pass: 10 frames, repeatCount 1 and value 50 give 50 * 19 / 100 = 9.5, and 9.5 %
            // 10 truncates to frame 9. With repeatCount -1, total stays 0 and the value spans one
            // pass.
            if(repeatCount != -1) {
                total = frameCount * repeatCount;
            }

            int frame = (int)((clamped * (total + frameCount - 1))/100 % frameCount);
            frame = Math.max(0, frame);

            updateFrame(Math.min(frame, frameCount - 1), this.currentFrame, true);

        } else if(state.equals("speed")) {
            HashMap properties = ((HashMap)data.get("properties"));
            float minSpeed = ((Number)properties.get("minSpeed")).floatValue();
            // Speed maps the raw, unclamped value linearly from minSpeed at 0 to maxSpeed at 100:
            // with 0.5 and 2, value 50 gives 1.25, and setSpeed clamps the result.
            setSpeed(minSpeed + (((((Number)properties.get("maxSpeed")).floatValue() - minSpeed) * value)/100));
        }
    }
}
