package app.camera.marker;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

/**
 * Builds the video view and adds it to the owner. It touches views, so callers run it on the UI
 * thread.
 */
public class VideoViewCreator implements Runnable
{
        public final VideoWidget owner;

        public VideoViewCreator(VideoWidget owner)
        {
                this.owner = owner;
        }
        @Override
        public void run()
        {
                owner.videoView = new PSCPandaVideoView(owner.getContext(), null);
                // Top-left pivot keeps the scaling in applyTransform anchored at the position set
                // by setX and setY.
                owner.videoView.setPivotX(0f);
                owner.videoView.setPivotY(0f);
                owner.videoView.setOnControlsListener(new PSCPandaVideoView.ControlsListener()
                        {
                        });
                FrameLayout.LayoutParams frameParams;
                // Sized from the owner's frame when known, else fills the owner.
                if (owner.frame != null)
                {
                        frameParams = new FrameLayout.LayoutParams(((Number)owner.frame.get("width")).intValue(), ((Number)owner.frame.get("height")).intValue());
                } else
                {
                        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                owner.addView(owner.videoView, frameParams);
        }
}
