package app.camera.marker;

    /**
     * Releases the owner's player and removes its video view. Both owner fields end null even if
     * the view was already gone, so a later attach() builds a new view.
     */
    public class VideoViewReleaser implements Runnable
    {
        public final VideoWidget owner;

        public VideoViewReleaser(VideoWidget owner)
        {
                this.owner = owner;
        }
        @Override
        public void run()
        {
                if (owner.videoView != null)
                {
                        if (owner.videoView.mMediaPlayer != null)
                        {
                                owner.videoView.mMediaPlayer.stop();
                                owner.videoView.mMediaPlayer.release();
                                owner.videoView.mMediaPlayer = null;
                                owner.videoView.setKeepScreenOn(false);
                                owner.videoView.mCurrentState = 0;
                                owner.videoView.mTargetState = 0;
                        }
                        owner.removeView(owner.videoView);
                }
                owner.videoView = null;
                owner.mediaPlayer = null;
        }
    }
