package app.camera.marker;

    /**
     * Releases the owner's player and removes its video view. Both owner fields end null even if
     * the view was already gone, so a later destroy() builds a new view.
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
                        if (owner.videoView.s != null)
                        {
                                owner.videoView.s.stop();
                                owner.videoView.s.release();
                                owner.videoView.s = null;
                                owner.videoView.setKeepScreenOn(false);
                                owner.videoView.l = 0;
                                owner.videoView.m = 0;
                        }
                        owner.removeView(owner.videoView);
                }
                owner.videoView = null;
                owner.mediaPlayer = null;
        }
    }
