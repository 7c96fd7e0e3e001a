/*
 * Drives a timeline measured in milliseconds and keeps the current position in timeMillis.
 * Animator frames, seeks and synced values all go through updateTime, which fires the markers
 * crossed between the old and new time, stores the new time and then pushes progress as a
 * percentage. reportValue maps such a percentage, or a marker index, back to a time.
 */
package app.camera.marker;

import android.animation.ValueAnimator;
import android.content.Context;

import java.util.List;

public class TimeBasedTimelinePlayer extends TimelinePlayer {
    public long timeMillis = 0;

    public TimeBasedTimelinePlayer(Context context) {
        super(context);
    }

    @Override
    public long toTimeValue(Number number) {
        // Seconds to milliseconds: 1.5 becomes 1500.
        return (long) (number.doubleValue() * 1000.0d);
    }

    @Override
    public void onFrame(ValueAnimator valueAnimator) {
        float floatValue = ((Number) valueAnimator.getAnimatedValue()).floatValue();
        // The animator's fraction in 0..1 is scaled to the duration: 0.25 of 2000 gives 500, and
        // unchanged times are skipped.
        long time = Math.round(floatValue * this.duration);
        long previousTime = this.timeMillis;
        if (time != previousTime) {
            updateTime(time, previousTime, false);
        }
    }

    public final void updateTime(long time, long previousTime, boolean seeking) {
        triggerMarkers(time, previousTime, seeking);
        this.timeMillis = time;
        pushProgress(seeking, false);
    }

    @Override
    public void resume() {
        if (this.running) {
            triggerMarkers(this.timeMillis, -1, false);
        }
        super.resume();
    }

    @Override
    public long getCurrentTime() {
        // Falls back to the stored time when the base reports zero, as before the animator has
        // run.
        long currentTime = super.getCurrentTime();
        if (currentTime == 0) {
            currentTime = this.timeMillis;
        }
        return currentTime;
    }

    @Override
    public boolean pushProgress(boolean seeking, boolean force) {
        // With repeatCount -1 the percent covers one repetition; otherwise it covers all of them:
        // with duration 2000, repeatCount 1, iteration 1 and time 1000, it is 3000 * 100 / 4000 =
        // 75.
        return getSyncable().applyProperty("time", this.repeatCount == -1 ? ((float) (this.timeMillis * 100)) / ((float) this.duration) : ((float) (((this.iteration * this.duration) + this.timeMillis) * 100)) / ((float) ((((long) this.repeatCount) * this.duration) + this.duration)), seeking, force);
    }

    public double getTime() {
        return ((double) this.timeMillis) / 1000.0d;
    }

    @Override
    public void setCurrentTime(long time) {
        super.setCurrentTime(time);
        // While playing, the animator carries the new position, and setTime applies it afterwards.
        if (getIsPlaying()) {
            return;
        }
        long previousTime = this.timeMillis;
        // Reads back the position as normalized by the base, which is kept in pausedTime while not
        // playing.
        this.timeMillis = super.getCurrentTime();
        if (this.ready) {
            updateTime(this.timeMillis, previousTime, true);
        }
    }

    public void setTime(Number d) {
        // timeMillis still holds the previous time here, which setCurrentTime fires markers from.
        long time = (long) (d.doubleValue() * 1000.0d);
        setCurrentTime(time);
        if (getIsPlaying()) {
            updateTime(time, -1, false);
        }
    }

    @Override
    public void attach() {
        super.attach();
        if (this.ready) {
            triggerMarkers(this.timeMillis, -1, false);
        }
    }

    @Override
    public void reportValue(String key, float value, boolean seeking) {
        long round;
        getSyncable().pending = true;
        // Values outside 0..100 are clamped first.
        float max = Math.max(Math.min(value, 100.0f), 0.0f);
        if (key.equals("time")) {
            // The inverse of pushProgress: the percent spans every repetition (one with -1).
            round = Math.round(max * (this.repeatCount == -1 ? this.duration : (this.repeatCount + 1) * this.duration) / 100.0f);
            updateTime(round, this.timeMillis, true);
        } else if (key.equals("markers") && !this.markerTimes.isEmpty()) {
            List list = this.markerTimes;
            // The percent picks a marker by index: with 3 markers, 50 gives round(50 * 2 / 100) =
            // 1, the second marker.
            round = toTimeValue((Number) list.get(Math.min(Math.max(0, Math.round(value * (list.size() - 1) / 100.0f)), this.markerTimes.size() - 1)));
            updateTime(round, this.timeMillis, true);
        }
    }
}
