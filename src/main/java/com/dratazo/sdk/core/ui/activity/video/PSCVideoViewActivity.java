/*
 * Plays one video from the URL passed as an intent extra, attaches an overlay media controller
 * once the player is prepared, and closes the activity when playback completes. A static field
 * points at the live activity so other code can reach it.
 */
package com.dratazo.sdk.core.ui.activity.video;

import android.media.MediaPlayer;
import android.os.Bundle;

import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.media.overlay.OverlayMediaController;
import com.gospelurbain.radio.R;

public class PSCVideoViewActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so
     * destroying an older activity does not clear a newer one.
     */
    public static PSCVideoViewActivity instance;
    public PSCPandaVideoView videoView = null;
    public OverlayMediaController mediaController = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.psc_video_activity);
        String url = getIntent().getStringExtra("EXTRA_VideoViewActivityUrl");
        videoView = findViewById(R.id.psc_video_view);
        // Without the URL extra no video, listeners or controller are set up, and the view stays
        // empty.
        if (url != null) {
            videoView.setVideo(url);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PSCVideoViewActivity.this.finish();
                }
            });
            // The controller is created only after preparation, so mediaController can still be
            // null at destroy time, which the check in onDestroy covers.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaController = new OverlayMediaController(videoView.getContext());
                    mediaController.setMediaPlayer(videoView);
                    mediaController.setAnchorView(videoView);
                    mediaController.setEnabled(true);
                    videoView.start();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        if(instance == this) instance = null;
        // Detaching the anchor first drops the controller's link to the video view before both
        // references are released.
        if(mediaController!=null) mediaController.setAnchorView(null);
        videoView = null;
        mediaController = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The canPause check skips pausing when the view reports that pausing is not possible.
        if(videoView != null && videoView.canPause()) videoView.pause();
    }
}
