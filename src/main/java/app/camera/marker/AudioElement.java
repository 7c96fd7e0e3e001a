package app.camera.marker;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.animation.property.SynchroPropertyUpdater;
import app.scene.manager.ViewProxyManager;
import app.trigger.api.SyncableTrigger;
import app.util.AssetCache;

/**
 * Audio element of a scene, without a view. retrieveSource names its cached file, which a
 * MediaPlayer prepares; play, stop, pause and relaunch come from the script. It reports play,
 * pause, stop, end and marker events through triggerEvent, and exposes time, volume and rate as
 * 0–100 syncable values. Positions are kept in ms, the script's in seconds.
 */
public class AudioElement extends ComponentProxy implements SyncableTrigger {

    public MediaPlayer player = null;
    public boolean prepared = false;
    public HashMap source = null;

    public Boolean isLoop = Boolean.FALSE;
    public float volume = 1.0f;
    public float rate = 1.0f;
    public float minVolume;
    public float maxVolume;
    public float minRate;
    public float maxRate;

    public int positionMillis = 0;
    public float startPosition = 0f;
    /**
     * 0 stopped, 3 playing (or asked to play before the player is prepared), 4 paused, 5 ended.
     */
    public int state = 0;
    public Timer progressTimer = null;
    public SynchroPropertyUpdater syncable = null;

    public AudioElement(Context context) {
        super(context);
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    /**
     * Takes a resource entry whose "data" is the file's path in the cache, and prepares a new
     * player for it. A play asked for before then starts once prepared.
     */
    public void retrieveSource(HashMap source) {
        this.source = source;
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                mp.setLooping(isLoop);
                mp.setVolume(volume, volume);
                mp.seekTo(positionMillis);
                if (state == 3) play();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A natural end keeps the position, as the video does: OBJECT_END follows
                // OBJECT_STOPED.
                cancelTimer();
                state = 5;
                triggerEvent("'OBJECT_STOPED'");
                triggerEvent("'OBJECT_END'");
            }
        });
        try {
            player.setDataSource(AssetCache.resolveCachedPath((String) source.get("data")));
            player.prepareAsync();
        } catch (Exception e) {
            release();
        }
    }

    public void release() {
        cancelTimer();
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void cancelTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public void triggerEvent(String args) {
        ((ViewProxyManager) manager).evaluateScript("window.core.triggerEvent('" + proxyId + "', " + args + ")", null);
    }

    /**
     * Starts from the stored position. Until prepared it only records the wish.
     */
    public void play() {
        state = 3;
        if (!isPrepared()) return;
        player.setLooping(isLoop);
        player.start();
        applyRate(rate);
        triggerEvent("'OBJECT_PLAYED'");

        cancelTimer();
        progressTimer = new Timer();
        // Polls every 100 ms on the Timer thread. A marker fires when its ms falls in (previous,
        // current]; time is sent as an integer percent of the duration.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MediaPlayer mp = player;
                try {
                    int currentMillis;
                    int previousMillis;
                    synchronized (AudioElement.this) {
                        currentMillis = mp.getCurrentPosition();
                        previousMillis = positionMillis;
                        if (currentMillis == previousMillis || !mp.isPlaying()) return;
                        positionMillis = currentMillis;
                    }
                    for (Map.Entry<Object, Object> marker : values.entrySet()) {
                        int markMillis = (int) (((Number) marker.getValue()).floatValue() * 1000);
                        if (previousMillis < markMillis && markMillis <= currentMillis) {
                            triggerEvent("'MARKER', ['" + marker.getKey() + "']");
                        }
                    }
                    getSyncable().applyProperty("time", currentMillis * 100 / mp.getDuration(), false, false);
                } catch (Exception e) {
                }
            }
        }, 100L, 100L);
    }

    /**
     * Back to the start position, with OBJECT_STOPED when it was playing or paused. Also the
     * script's unload.
     */
    @Override
    public void stop() {
        super.stop();
        if (isPrepared() && (player.isPlaying() || state == 4)) {
            synchronized (this) {
                player.pause();
                positionMillis = (int) (startPosition * 1000f);
                player.seekTo(positionMillis);
            }
            triggerEvent("'OBJECT_STOPED'");
            getSyncable().applyProperty("time", 0f, true, false);
        }
        state = 0;
        cancelTimer();
        getSyncable().pending = false;
    }

    public void applyVolume(Number value) {
        volume = value.floatValue();
        if (isPrepared()) player.setVolume(volume, volume);
    }

    /**
     * Always stored. It reaches the player only while playing and above 0.01, where a speed
     * change does not start a paused player; play applies it again.
     */
    public void applyRate(Number value) {
        rate = value.floatValue();
        if (isPrepared() && rate > 1e-2 && player.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Seconds: 1.5 becomes 1500 ms.
     */
    public synchronized void applyPosition(Number seconds) {
        positionMillis = (int) (seconds.floatValue() * 1000f);
        if (isPrepared()) player.seekTo(positionMillis);
    }

    /**
     * Opens: a source named before a close is prepared again.
     */
    @Override
    public void attach() {
        super.attach();
        if (player == null && source != null) retrieveSource(source);
    }

    /**
     * Closes: the player is released, the position kept.
     */
    @Override
    public void detach() {
        if (isPrepared()) positionMillis = player.getCurrentPosition();
        release();
        state = 0;
        super.detach();
    }

    @Override
    public SynchroPropertyUpdater getSyncable() {
        if (syncable == null) {
            syncable = new SynchroPropertyUpdater(this);
        }
        return syncable;
    }

    @Override
    public void reportValue(String prop, float value, boolean isFinal) {
        getSyncable().pending = true;
        float clamped = Math.max(Math.min(value, 100f), 0f);
        if (prop.equals("time") && isPrepared()) {
            applyPosition(clamped * player.getDuration() / 100000f);
        } else if (prop.equals("volume")) {
            applyVolume(minVolume + clamped * (maxVolume - minVolume) / 100f);
        } else if (prop.equals("rate")) {
            applyRate(minRate + clamped * (maxRate - minRate) / 100f);
        }
    }

    @Override
    public boolean pushProgress(boolean isFinal, boolean useCallback) {
        return false;
    }
}
