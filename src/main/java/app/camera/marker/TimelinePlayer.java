/*
 * Runs a timeline over a ValueAnimator that goes from 0 to 1 over duration and is set to repeat
 * without end. The update listener ends it itself once repeatCount + 1 repetitions have passed,
 * unless repeatCount is -1. Subclasses receive frames through onFrame. play, pause, stop and a
 * natural end report events to script through the manager. pausedTime holds the position while the
 * animator is not running, so getCurrentTime, setCurrentTime and play read and write either the
 * animator or that field. Markers are kept as a time-to-name map plus a sorted time list, and
 * triggerMarkers fires the ones that lie between two positions.
 */
package app.camera.marker;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Looper;
import android.view.animation.LinearInterpolator;

import app.animation.property.SynchroPropertyUpdater;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;
import app.util.AppUtils;
import app.text.ScriptBuilder;
import app.collections.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TimelinePlayer extends GestureTransformLayout implements SyncableTrigger {
    public Animator.AnimatorListener animationListener;
    public ValueAnimator animator;
    public boolean cancelled;
    public long duration = 2000;
    /**
     * Set when the listener ends the animator after the last repetition, so end() is called once;
     * onAnimationEnd clears it.
     */
    public boolean ending;
    public long iteration = 0;
    /**
     * Marker times in ascending order, rebuilt by setMarkers; triggerMarkers reverses it only for
     * the length of one call.
     */
    public List markerTimes;
    /**
     * -1 while the animator's play time is current; otherwise the position to resume from.
     */
    public long pausedTime;
    /**
     * Repetitions after the first one; -1 repeats without end.
     */
    public int repeatCount;
    public boolean autoPlay = false;
    public SynchroPropertyUpdater syncableHelper;
    public ValueAnimator.AnimatorUpdateListener updateListener;

    public TimelinePlayer(Context context) {
        super(context);
        this.repeatCount = 0;
        this.duration = 2000;
        this.markerTimes = new ArrayList();
        this.syncableHelper = null;
        this.animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        this.pausedTime = -1;
        this.iteration = 0;
        this.cancelled = false;
        this.ending = false;
        this.updateListener = new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                TimelinePlayer player = TimelinePlayer.this;
                // Past the last repetition the animator is ended once
                boolean finished = player.repeatCount != -1
                        && (player.iteration > (long) player.repeatCount
                        || (player.iteration == (long) player.repeatCount
                        && valueAnimator.getCurrentPlayTime() > player.duration * (player.repeatCount + 1)));
                // With duration 2000 and repeatCount 1, the end comes once iteration is 1 and the
                // play time passes 4000.
                if (finished && !player.ending) {
                    player.ending = true;
                    valueAnimator.end();
                    return;
                }
                // Frames are ignored while paused.
                if (player.getIsPlaying() && player.pausedTime == -1) {
                    player.onFrame(valueAnimator);
                }
            }
        };
        this.animationListener = new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
                // When cancel stops a running animator, Android calls onAnimationCancel before
                // onAnimationEnd, so this flag keeps a pause, stop or detach from being reported
                // as OBJECT_END.
                TimelinePlayer.this.cancelled = true;
            }

            public void onAnimationEnd(Animator animator) {
                if (!TimelinePlayer.this.cancelled) {
                    // Only an end not caused by cancel gets here: the timeline is reset through
                    // stop, which also reports OBJECT_STOPED, and then OBJECT_END is reported.
                    TimelinePlayer.this.stop(Boolean.valueOf(false));
                    String script = ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), TimelinePlayer.this.proxyId, "', 'OBJECT_END')");
                    ((ViewProxyManager) TimelinePlayer.this.manager).evaluateScript(script, null);
                } else {
                    TimelinePlayer.this.cancelled = false;
                }
                TimelinePlayer.this.ending = false;
            }

            public void onAnimationRepeat(Animator animator) {
                // Repetitions are counted only while not paused.
                if (TimelinePlayer.this.pausedTime == -1) {
                    TimelinePlayer timelinePlayer = TimelinePlayer.this;
                    timelinePlayer.iteration = timelinePlayer.iteration + 1;
                }
            }

            public void onAnimationStart(Animator animator) {
            }
        };
        // Linear interpolation keeps the fraction proportional to play time, so frames map
        // straight to times.
        this.animator.setRepeatMode(ValueAnimator.RESTART);
        this.animator.setInterpolator(new LinearInterpolator());
        this.animator.addUpdateListener(this.updateListener);
        this.animator.addListener(this.animationListener);
        this.animator.setDuration(this.duration);
    }

    /**
     * The actual range test, including the 0..duration bounds, is done by AppUtils.isInRangeLong.
     */
    public boolean isMarkerInRange(long time, long from, long to) {
        // to is the previous position: its markers fired on the step that reached it.
        return time != to && AppUtils.isInRangeLong(time, from, to, 0, this.duration, -1);
    }

    public long toTimeValue(Number number) {
        // Marker data is taken as milliseconds here; the time-based subclass reads it as seconds.
        return number.longValue();
    }

    public void triggerMarkers(long from, long to, boolean seeking) {
        int i;
        // Here from is the new position and to the previous one, so from < to means moving
        // backward.
        if (from < to) {
            i = 1;
        } else {
            i = 0;
        }
        // Moving backwards walks the markers in reverse order
        if (i != 0) {
            Collections.reverse(this.markerTimes);
        }
        for (Number number : (List<Number>) this.markerTimes) {
            long markerTime = toTimeValue(number);
            if (isMarkerInRange(markerTime, from, to)) {
                String name = (String) this.markers.get(number);
                String script = ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), this.proxyId, "', 'MARKER', ['", name, "'])");
                ((ViewProxyManager) this.manager).evaluateScript(script, null);
                // A single marker pushes no percentage, which would divide by zero.
                if (this.markerTimes.size() > 1) {
                    int indexOf = this.markerTimes.indexOf(number);
                    if (i != 0) {
                        // Maps the index in the reversed list back to its index in ascending
                        // order, so 3 markers give 0, 50 or 100 either way.
                        indexOf = this.markerTimes.size() - 1 - indexOf;
                    }
                    getSyncable().applyProperty("markers", ((float) (indexOf * 100)) / ((float) (this.markerTimes.size() - 1)), seeking, false);
                }
            }
        }
        if (i != 0) {
            Collections.reverse(this.markerTimes);
        }
    }

    public void onFrame(ValueAnimator valueAnimator) {
    }

    @Override
    public boolean pushProgress(boolean seeking, boolean force) {
        return false;
    }

    public void pause(Boolean notify) {
        // The play time is read before cancel, which fires the cancel and end callbacks.
        this.pausedTime = this.animator.getCurrentPlayTime();
        this.animator.cancel();
        if (notify.booleanValue()) {
            String script = ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PAUSED')");
            ((ViewProxyManager) this.manager).evaluateScript(script, null);
        }
    }

    public void play() {
        if (!getIsPlaying()) {
            this.animator.start();
            // Resumes at the stored position and clears it so getCurrentTime reads the animator
            // again.
            if (this.pausedTime != -1) {
                this.animator.setCurrentPlayTime(this.pausedTime);
                this.pausedTime = -1;
            }
            String script = ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_PLAYED')");
            ((ViewProxyManager) this.manager).evaluateScript(script, null);
        }
    }

    public void seekBackward(Number number) {
        // Seconds become milliseconds and are applied within the current repetition: with duration
        // 2000, iteration 1 and time 500, seekForward(0.3) sets 2000 + 800 = 2800.
        int offset = (int) (number.floatValue() * 1000.0f);
        long currentTime = getRepetitionTime();
        setCurrentTime((this.duration * this.iteration) + (currentTime - offset));
    }

    public void seekForward(Number number) {
        int offset = (int) (number.floatValue() * 1000.0f);
        long currentTime = getRepetitionTime();
        setCurrentTime((this.duration * this.iteration) + (currentTime + offset));
    }

    public void stop(Boolean silent) {
        this.animator.cancel();
        // Clears the pause and repetition count, so the next play starts from zero.
        this.pausedTime = -1;
        this.iteration = 0;
        if (!silent.booleanValue()) {
            String script = ScriptBuilder.finish(ScriptBuilder.start("window.core.triggerEvent('"), this.proxyId, "', 'OBJECT_STOPED')");
            ((ViewProxyManager) this.manager).evaluateScript(script, null);
        }
    }

    public long getCurrentTime() {
        return this.pausedTime == -1 ? this.animator.getCurrentPlayTime() : this.pausedTime;
    }

    /**
     * The time within the current repetition: a running animator's play time spans the repetitions
     * it played, while after setCurrentTime it starts from the offset in one.
     */
    public long getRepetitionTime() {
        long currentTime = getCurrentTime();
        // With duration 2000, a play time of 4500 gives 500, while exactly 2000 stays 2000.
        return this.duration > 0 && currentTime > this.duration ? currentTime % this.duration : currentTime;
    }

    public boolean getIsPlaying() {
        // False while the animator is waiting out a start delay or has been cancelled.
        return this.animator.isStarted() && this.animator.isRunning();
    }

    public void setCurrentTime(long time) {
        // Negative times are clamped to zero.
        long max = Math.max(0, time);
        if (this.duration != 0) {
            // With duration 2000 and repeatCount 2, a time of 5000 gives iteration 2 and position
            // 1000.
            this.iteration = (int) max / this.duration;
            // The end of the last repetition stays at duration rather than wrapping to 0: with
            // repeatCount 1, a time of 2000 keeps 2000.
            if (this.iteration != ((long) this.repeatCount) || this.duration != max) {
                max %= this.duration;
            }
            // Past the last repetition the position is pinned to its end: with repeatCount 1, a
            // time of 5000 gives iteration 1 and position 2000.
            if (this.repeatCount != -1 && this.iteration > ((long) this.repeatCount)) {
                this.iteration = (long) this.repeatCount;
                max = this.duration;
            }
        }
        // A running animator is moved directly; otherwise the position waits in pausedTime for
        // play.
        if (getIsPlaying()) {
            this.animator.setCurrentPlayTime(max);
        } else {
            this.pausedTime = max;
        }
    }

    public void setDuration(Number number) {
        // Seconds to milliseconds: 1.5 becomes 1500.
        this.duration = (long) (number.doubleValue() * 1000.0d);
        this.animator.setDuration(this.duration);
    }

    public void setIsAutoPlay(Boolean autoPlay) {
        this.autoPlay = autoPlay.booleanValue();
    }

    @Override
    public void attach() {
        super.attach();
        // An autoplaying timeline starts as it opens.
        if (this.autoPlay) {
            play();
        }
    }

    @Override
    public void setMarkers(HashMap<String, Object> hashMap) {
        // A null or empty map clears all markers.
        if (hashMap == null || hashMap.size() <= 0) {
            this.markers = new HashMap();
        } else {
            for (String key : hashMap.keySet()) {
                // Each entry is stored as marker time to key name, so two markers at the same time
                // keep only one name.
                this.markers.put(((HashMap) hashMap.get(key)).get("data"), key);
            }
        }
        this.markerTimes = new ArrayList(CollectionUtils.keys(this.markers));
        // Compares by numeric value, so Integer and Double times sort together.
        Collections.sort(this.markerTimes, new Comparator() {
            public int compare(Object first, Object second) {
                return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
            }
        });
    }

    public void setRepeatCount(Number number) {
        this.repeatCount = number.intValue();
        // The animator itself never stops repeating; the update listener ends it after repeatCount
        // + 1 repetitions.
        this.animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    public SynchroPropertyUpdater getSyncable() {
        // Created on first use and reused afterwards.
        if (this.syncableHelper == null) {
            this.syncableHelper = new SynchroPropertyUpdater(this);
        }
        return this.syncableHelper;
    }

    @Override
    public void reportValue(String key, float value, boolean seeking) {
        // The base only marks the value as pending; subclasses map it to a time.
        getSyncable().pending = true;
    }

    @Override
    public void detach() {
        super.detach();
        // Clears the pause position and repetition count, as stop does.
        this.pausedTime = -1;
        this.iteration = 0;
        Runnable cancelTask = new Runnable() {
            public void run() {
                TimelinePlayer.this.animator.cancel();
            }
        };
        // The cancel runs on the main thread, posted when detach is called from elsewhere.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            cancelTask.run();
        } else {
            post(cancelTask);
        }
    }
}
