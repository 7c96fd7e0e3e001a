/*
 * Plays one video for a scene object and reports its playback to script. request() keeps the scene
 * data and picks the URL, attach() builds the video view on the UI thread, and loadVideo() sets
 * its source; when the player is prepared, the stored position, volume, rate and any pending play
 * are applied. Playing, pausing, stopping, ending and markers reach script as triggerEvent calls
 * through the manager, and while markers exist a timer polls the position to fire them and to push
 * time and markers progress. reportValue maps 0 to 100 inputs back onto the player.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;

import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

import app.animation.AnimationTarget;
import app.animation.property.SynchroPropertyUpdater;
import app.media.overlay.OverlayMediaController;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;
import app.util.AssetCache;
import app.collections.CollectionUtils;
import app.collections.KeyMapper;
import org.jdeferred.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideoWidget extends TransformStackView implements SyncableTrigger {

    /**
     * Null until getSyncable() creates it, so code reads it through that getter.
     */
    public SynchroPropertyUpdater syncable = null;

    public VideoWidget(Context context) {
        super(context);
    }

    /**
     * Keeps the proxy id, scene map and callback for later events and properties. It then resolves
     * each resources.ressourceVideo entry's data through the asset cache; the last entry that
     * resolves wins. With none, videoUrl stays null and attach() builds no view.
     */
    @Override
    public Promise request(JsCallback callback, String proxyId, HashMap sceneObj) {
        this.proxyId = proxyId;
        this.data = sceneObj;
        this.manager = callback;
        HashMap resources = (HashMap) sceneObj.get("resources");
        if (resources != null) {
            java.util.ArrayList videos = (java.util.ArrayList) resources.get("ressourceVideo");
            if (videos != null) {
                for (Object video: videos) {
                    HashMap videoData = (HashMap) video;
                    String urlStr = AssetCache.resolveCachedPath((String) videoData.get("data"));
                    if (urlStr != null) videoUrl = urlStr;
                }
            }
        }
        return null;
    }

    /**
     * The view comes from VideoViewCreator and the player only from onPrepared; VideoViewReleaser
     * clears both. Without a player, play() defers and setRate/setVolume only store their values.
     */
    public PSCPandaVideoView videoView = null;
    public MediaPlayer mediaPlayer = null;

    /**
     * Made in onPrepared only when properties.isControls is true; hidden when a transform
     * animation starts.
     */
    public OverlayMediaController controls = null;

    /**
     * Set when play() comes before preparation; onPrepared then plays, and play with a player or
     * stopPlayback clears it.
     */
    public boolean pendingPlay = false;

    // Offset that centers the video inside the view while keeping its aspect ratio
    public final Point computeVideoOffset(float videoWidth, float videoHeight, float viewWidth, float viewHeight) {
        // Example: a 1920 by 1080 video in a 1000 by 1000 view fits the width at a height of
        // 562.5, so y = (int) 437.5 / 2 = 218 and x stays 0; the cast truncates before the integer
        // halving.
        Point out = new Point(0, 0);

        float s1 = viewHeight / videoHeight;
        float s2 = viewWidth / videoWidth;

        // Spare height after fitting the width puts bars above and below; otherwise the video fits
        // the height and is centered across.
        if (s2 * videoHeight < viewHeight) {
            out.y = (int) (viewHeight - s2 * videoHeight) / 2;
        } else {
            out.x = (int) (viewWidth - s1 * videoWidth) / 2;
        }

        return out;
    }

    /**
     * Does nothing when the view or url is null, so a call made before the view exists has no
     * effect.
     */
    public final void loadVideo(final String url) {
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                if (videoView != null && url != null) {
                    videoView.setVideo(url);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mediaPlayer = mp;
                            // Centering uses the widget's current size; because the view's pivot
                            // is at its top-left, setX and setY place its corner.
                            Point offset = computeVideoOffset(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), getWidth(), getHeight());
                            videoView.setX((float) offset.x);
                            videoView.setY((float) offset.y);
                            // -1 means no position has been set yet. setPosition takes seconds, so
                            // 2500 ms restores as 2.5 s.
                            setPosition(positionMillis != -1 ? positionMillis / 1000f : 0);
                            // Values set before preparation only reached the fields, so they are
                            // applied to the player now.
                            setVolume(volume);
                            setRate(rate);
                            if (pendingPlay) {
                                play(false);
                            }

                            // data must hold a properties map here. Looping videos get no
                            // completion handler, so they report no natural end.
                            Object isLoop = ((HashMap) VideoWidget.this.data.get("properties")).get("isLoop");
                            if (isLoop != null && (Boolean) isLoop) {
                                mp.setLooping(true);
                            } else {
                                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        // Natural end: stops with the ended flag, so the position
                                        // is kept and OBJECT_END follows OBJECT_STOPED. The view
                                        // has stopped by itself, so it is not paused.
                                        stopPlayback(true, true, true);
                                    }
                                });
                            }

                            Object isControls = ((HashMap) VideoWidget.this.data.get("properties")).get("isControls");
                            if (isControls != null && (Boolean) isControls) {
                                controls = new OverlayMediaController(getContext());
                                controls.setMediaPlayer(videoView);
                                controls.setAnchorView(videoView);
                                controls.setEnabled(true);
                            }
                        }
                    });
                }
            }
        };

        // View calls must run on the UI thread: run now when already there, otherwise post to this
        // view.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            callback.run();
        } else {
            post(callback);
        }
    }

    /**
     * attach() loads at once only when firstLayout is false; otherwise this call loads the video,
     * provided the view exists and running is set.
     */
    @Override
    public void onFirstLayout() {
        if (videoView != null && running) {
            loadVideo(videoUrl);
        }
    }

    /**
     * On the UI thread, pauses with reset, which seeks to 0 and reports OBJECT_STOPED, then
     * releases the player and view through VideoViewReleaser.
     */
    @Override
    public void detach() {
        super.detach();

        Runnable callback = new Runnable() {
            @Override
            public void run() {
                pause(true);
                if (videoView != null) {
                    VideoViewReleaser c = new VideoViewReleaser(VideoWidget.this);
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        c.run();
                    } else {
                        VideoWidget.this.post(c);
                    }
                }
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            callback.run();
        } else {
            post(callback);
        }
    }

    /**
     * Bounds that reportValue maps its 0 to 100 input onto; they stay 0 until the setters run.
     * Example: minVolume 0.2, maxVolume 1 and input 50 give 0.6.
     */
    public float minVolume;
    public float maxVolume;
    public float minRate;
    public float maxRate;

    /**
     * Kept so onPrepared can apply them to a new player.
     */
    public float volume = 1.0f;
    public float rate = 1.0f;
    /**
     * Shared by the UI side and the marker timer thread, guarded by the widget's lock.
     */
    public int positionMillis = -1;

    /**
     * Names ordered by time; a name's index sets the 0 to 100 markers value.
     */
    public List markerNames = new ArrayList();

    public void setMaxRate(Number value) {
        maxRate = value.floatValue();
    }

    public void setMaxVolume(Number value) {
        maxVolume = value.floatValue();
    }

    public void setMinRate(Number value) {
        minRate = value.floatValue();
    }

    public void setMinVolume(Number value) {
        minVolume = value.floatValue();
    }

    /**
     * Works on this.markers as left by super.setMarkers and orders the names by time: intro 0, end
     * 12.5 and mid "4" give intro, mid, end.
     */
    @Override
    public void setMarkers(HashMap<String, Object> markers) {
        super.setMarkers(markers);

        ArrayList sorted = new ArrayList();
        for (Object k: this.markers.keySet()) {
            // A time given as a string is kept as its number, which the position polling and
            // the seeks read.
            if (this.markers.get(k) instanceof String) {
                this.markers.put(k, Float.parseFloat((String) this.markers.get(k)));
            }
            ArrayList pair = new ArrayList();
            pair.add(k);
            pair.add(this.markers.get(k));
            sorted.add(pair);
        }

        Collections.sort(sorted, new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                ArrayList pair0 = (ArrayList) arg0;
                ArrayList pair1 = (ArrayList) arg1;

                Object left = pair0.get(1);
                Object right = pair1.get(1);

                float leftValue = (left instanceof String ? Float.parseFloat((String) left) :
                        (left instanceof Number ? ((Number) left).floatValue() : 0f));
                float rightValue = (right instanceof String ? Float.parseFloat((String) right) :
                        (right instanceof Number ? ((Number) right).floatValue() : 0f));

                return leftValue < rightValue ? -1 : (leftValue > rightValue ? 1 : 0);
            }
        });

        markerNames = CollectionUtils.map(sorted, new KeyMapper() {
            @Override
            public Object apply(Object pair) {
                return (String) ((ArrayList) pair).get(0);
            }
        });
    }

    /**
     * A null flag counts as false. pause(false) pauses the view and stops the timer but reports
     * nothing itself.
     */
    public void pause(Boolean must_reset) {
        stopPlayback(must_reset != null ? must_reset : false, false, false);
    }

    /**
     * must_reset is unboxed, and so is ended when resetting, so neither may be null then. A reset
     * at a natural end keeps the position and adds OBJECT_END; any other reset seeks to 0 and
     * zeros time and markers. Without reset, skipPause reports OBJECT_PAUSED for a pause the view
     * already made.
     */
    public void stopPlayback(Boolean must_reset, Boolean ended, boolean skipPause) {
        if (videoView != null) {
            if (!skipPause) videoView.pause();
            if (must_reset) {
                if (!ended) {
                    // This runs under the lock the timer reads with, so the timer sees the reset
                    // as a seek and does not overwrite it.
                    synchronized (VideoWidget.this) {
                        videoView.seekTo(0);
                        positionMillis = 0;
                    }
                }
                JsCallback callback = VideoWidget.this.manager;
                String s = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_STOPED')";
                ((ViewProxyManager) callback).evaluateScript(s, null);
                if (ended) {
                    s = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_END')";
                    ((ViewProxyManager) callback).evaluateScript(s, null);
                } else {
                    VideoWidget.this.getSyncable().applyProperty("time", 0f, true, false);
                    VideoWidget.this.getSyncable().applyProperty("markers", 0f, true, false);
                }

            } else if (skipPause) {
                // A pause through the view reports here again, from its ControlsAdapter.
                JsCallback callback = VideoWidget.this.manager;
                String s = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_PAUSED')";
                ((ViewProxyManager) callback).evaluateScript(s, null);
            }
        }

        // Runs even without a view: the timer stops, a pending play is dropped, and reportValue's
        // pending flag is cleared.
        if (markerTimer != null) {
            markerTimer.cancel();
            markerTimer = null;
        }

        pendingPlay = false;
        VideoWidget.this.getSyncable().pending = false;
    }

    /**
     * Takes seconds and truncates to ms: 2.5 gives 2500. Marker values must be Numbers, as
     * setMarkers leaves them, for the loop below.
     */
    public void setPosition(Number timeArg) {
        synchronized (this) {
            positionMillis = (int) (timeArg.floatValue() * 1000f);
            if (videoView != null) videoView.seekTo(positionMillis);
        }

        if (videoView != null) {
            String marker_to_call = null;
            for (Object ent: markers.entrySet()) {
                Map.Entry<String, Number> entry = (Map.Entry<String, Number>) ent;
                // Exact match only: setPosition(4) fires a marker at 4, and the first match in map
                // order is the one reported.
                if (entry.getValue().floatValue() * 1000 == positionMillis) {
                    marker_to_call = entry.getKey();
                    break;
                }
            }

            if (marker_to_call != null) {
                JsCallback callback = VideoWidget.this.manager;
                String s = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + marker_to_call + "'])";
                ((ViewProxyManager) callback).evaluateScript(s, null);
            }
        }
    }

    public Timer markerTimer = null;

    /**
     * Seconds: 2500 ms gives 2.5; 0 before any position is known.
     */
    public float getPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() / 1000f : Math.max(positionMillis, 0) / 1000f;
    }

    /**
     * Without a player this only marks a pending play, yet the timer still starts; its ticks do
     * nothing until the view plays.
     */
    public void play(boolean skipStart) {
        if (mediaPlayer != null) {
            pendingPlay = false;
            // Runs on both passes; only the second, after start, finds the player playing, which
            // setRate needs in order to change the speed.
            setRate(rate);
            // The view's start tells this widget again through its ControlsAdapter, as play(true),
            // which reports OBJECT_PLAYED and starts the marker timer.
            if (!skipStart) {
                videoView.start();
                return;
            }

            JsCallback callback = VideoWidget.this.manager;
            String s = "window.core.triggerEvent('" + proxyId + "', 'OBJECT_PLAYED')";
            ((ViewProxyManager) callback).evaluateScript(s, null);

        } else pendingPlay = true;

        // Only one poller runs: the previous timer is cancelled.
        if (markerTimer != null) {
            markerTimer.cancel();
            markerTimer = null;
        }

        // Without markers there is no timer, so time progress is not pushed either. Ticks run on
        // the timer's own thread every 100 ms.
        if (markers.size() > 0) {
            markerTimer = new Timer();
            markerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (videoView != null) {
                        int currentMillis;
                        int previousMillis;
                        synchronized (VideoWidget.this) {
                            // Player time and last known position are read together under the
                            // lock.
                            currentMillis = videoView.getCurrentPosition();
                            previousMillis = positionMillis;
                        }
                        // A failing tick is swallowed, so the timer keeps running.
                        try {
                            if (currentMillis != previousMillis && videoView != null && videoView.isPlaying()) {
                                for (Object ent0: markers.entrySet()) {
                                    Map.Entry<String, Number> ent = (Map.Entry<String, Number>) ent0;
                                    float mark = ent.getValue().floatValue();
                                    int markMillis = (int) (mark * 1000);
                                    String name = null;
                                    // The window excludes the previous position and includes the
                                    // current one: 3950 then 4050 fires a marker at 4, and from
                                    // the initial -1 a marker at 0 fires on the first tick that
                                    // moves.
                                    if (previousMillis < markMillis && markMillis <= currentMillis) {
                                        name = ent.getKey();
                                        JsCallback callback = VideoWidget.this.manager;
                                        String s = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['"
                                                + name + "'])";
                                        ((ViewProxyManager) callback).evaluateScript(s, null);

                                        // Integer index*100/(n-1): the middle of 3 markers gives
                                        // 50. A single marker pushes nothing, which keeps the
                                        // divisor nonzero.
                                        if (markerNames.size() > 1) {
                                            VideoWidget.this.getSyncable().applyProperty("markers", markerNames.indexOf(name) * 100 / (markerNames.size() - 1), false, false);
                                        }
                                    }
                                }
                                // Integer percentage: 4050 ms of 10000 gives 40; a zero duration
                                // throws into the catch.
                                VideoWidget.this.getSyncable().applyProperty("time", currentMillis * 100 / videoView.getDuration(), false, false);
                                synchronized (VideoWidget.this) {
                                    // Advances only if no seek changed the field since the
                                    // snapshot.
                                    if (positionMillis == previousMillis) positionMillis = currentMillis;
                                }
                            }
                        } catch(Exception exc) {

                        }
                    }
                }
            }, 100L, 100L);
        }
    }

    /**
     * Always stored; applied only when prepared, playing, above 0.01 and on API 23 or later.
     * Failures are ignored, and play() applies the stored rate again.
     */
    public void setRate(Number rateArg) {
        rate = rateArg.floatValue();
        if (mediaPlayer != null && rate > 1e-2  && mediaPlayer.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(rate));
            } catch(Exception exc) {

            }
        }
    }

    /**
     * Same level on both channels; stored for onPrepared.
     */
    public void setVolume(Number volumArg) {
        volume = volumArg.floatValue();

        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * The creator runs or is posted before loadVideo, and posted runnables run in order, so the
     * view exists when loadVideo's runnable checks it.
     */
    @Override
    public void attach() {
        super.attach();

        if (videoView == null && videoUrl != null) {
            VideoViewCreator c = new VideoViewCreator(this);
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                c.run();
            } else {
                post(c);
            }
        }

        if (!firstLayout) loadVideo(videoUrl);
    }

    public String videoUrl = null;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false here means neither this view nor its children handle the touch.
        if (!getUserInteraction()) {
            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean pushProgress(boolean isFinal, boolean useCallback) {
        return false;
    }

    @Override
    public SynchroPropertyUpdater getSyncable() {
        if (syncable == null) {
            syncable = new SynchroPropertyUpdater(this);
        }
        return syncable;
    }

    /**
     * Input is a 0 to 100 progress, clamped. time seeks to that share of the duration (25 of 10000
     * ms gives 2500) without touching positionMillis; volume and rate map between their min and
     * max.
     */
    @Override
    public void reportValue(String prop, float value, boolean isFinal) {
        getSyncable().pending = true;
        float clamped = Math.max(Math.min(value, 100f), 0f);
        if (prop.equals("time") && this.videoView != null) {
            this.videoView.seekTo(Math.round(clamped * (float) this.videoView.getDuration() / 100f));
        } else if (prop.equals("markers") && !this.markerNames.isEmpty()) {
            List markerList = this.markerNames;
            // Uses the unclamped value, but the index is clamped: with 3 markers, 50 gives index
            // 1, whose time setPosition seeks to and may fire.
            setPosition((Number) this.markers.get(markerList.get(Math.min(Math.max(0, Math.round(value * (markerList.size() - 1) / 100f)), this.markerNames.size() - 1))));
        } else if (prop.equals("volume")) {
            setVolume(this.minVolume + (clamped * (this.maxVolume - this.minVolume) / 100f));
        } else if (prop.equals("rate")) {
            setRate(this.minRate + (clamped * (this.maxRate - this.minRate) / 100f));
        }
    }

    /**
     * When the parent built an animation and the player is prepared, the video's scale and
     * centering offset are animated to the new size alongside it; nothing is added if they already
     * match.
     */
    @Override
    public AnimationTarget applyTransform(HashMap transform) {
        AnimationTarget coreResult = super.applyTransform(transform);
        if (coreResult != null) {
            if (this.videoView != null && this.mediaPlayer != null) {
                float prevScale = this.videoView.getScaleX();
                // Uniform scale: the smaller of the new width and height, each over the view's
                // size divided by its scale. 800 by 600 over a 400 by 400 view at scale 1 gives
                // min(2, 1.5) = 1.5.
                float newScale = Math.min(((Number) transform.get("width")).floatValue() / (this.videoView.getWidth() / prevScale), ((Number) transform.get("height")).floatValue() / (this.videoView.getHeight() / prevScale));
                Point newOffset = computeVideoOffset((float) this.mediaPlayer.getVideoWidth(), (float) this.mediaPlayer.getVideoHeight(), ((Number) transform.get("width")).floatValue(), ((Number) transform.get("height")).floatValue());
                float prevX = this.videoView.getX();
                float destX = (float) newOffset.x;
                float prevY = this.videoView.getY();
                float destY = (float) newOffset.y;
                if (prevScale != newScale || prevX != destX || prevY != destY) {
                    coreResult.startCallbacks.add(new Runnable() {
                        @Override
                        public void run() {
                            if (controls != null) controls.hide();
                        }
                    });
                    coreResult.updaters.add(new AnimationTarget.AnimationUpdater() {
                        @Override
                        public boolean update(ValueAnimator animator) {
                            if (videoView != null) {
                                float value = animator.getAnimatedFraction();
                                // Each frame interpolates from the captured start values by the
                                // fraction.
                                videoView.setX(prevX + value * (destX - prevX));
                                videoView.setY(prevY + value * (destY - prevY));
                                videoView.setScaleX(prevScale + value * (newScale - prevScale));
                                videoView.setScaleY(prevScale + value * (newScale - prevScale));
                            }
                            return false;
                        }
                    });
                }
            }
        }

        return coreResult;
    }
}
