// Stand-in for Fenster's FensterVideoView (Fenster is not served by the registry), written from the
// app's calls: a TextureView that plays a file or URL on Android's MediaPlayer and is the
// MediaPlayerControl of a MediaController.
package com.malmstein.fenster.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

/**
 * Wraps one MediaPlayer and tracks a current and a target state from the STATE_ constants.
 * setVideo releases any old player and prepares the new source asynchronously. start and seekTo
 * called before preparation only record the target state or seekWhenPrepared, and the prepared
 * listener applies them. The texture callbacks hand their surface to whichever player exists,
 * whether the surface arrives before or after setVideo. A player error puts both states to error,
 * and release puts both back to idle.
 */
public class FensterVideoView extends TextureView implements MediaController.MediaPlayerControl,
        TextureView.SurfaceTextureListener {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    public MediaPlayer mMediaPlayer = null;
    public int mCurrentState = STATE_IDLE;
    public int mTargetState = STATE_IDLE;
    public int seekWhenPrepared = 0;
    public Surface surface = null;
    public MediaPlayer.OnPreparedListener onPreparedListener = null;
    public MediaPlayer.OnCompletionListener onCompletionListener = null;

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Releases any earlier player and prepares the new source; a start or seek asked for before it
     * is prepared runs then.
     */
    public void setVideo(String path) {
        release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mCurrentState = STATE_PREPARED;
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
                if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
                if (mTargetState == STATE_PLAYING) start();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mCurrentState = STATE_PLAYBACK_COMPLETED;
                mTargetState = STATE_PLAYBACK_COMPLETED;
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mCurrentState = STATE_ERROR;
                mTargetState = STATE_ERROR;
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(path);
            if (surface != null) mMediaPlayer.setSurface(surface);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (Exception e) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        setKeepScreenOn(false);
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        seekWhenPrepared = 0;
    }

    @Override
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            setKeepScreenOn(true);
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int millis) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(millis);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = millis;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Reports 100 whenever a player exists, unlike Fenster, which reports the buffering percentage
     * the player last sent.
     */
    @Override
    public int getBufferPercentage() {
        return mMediaPlayer != null ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mMediaPlayer != null) mMediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mMediaPlayer != null) mMediaPlayer.setSurface(null);
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
