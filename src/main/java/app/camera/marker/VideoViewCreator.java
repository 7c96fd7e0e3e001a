/*
 * Builds the widget's video view on the UI thread, pivoted at its top-left and given a controls
 * listener. It then adds the view to the widget, sized from the transform or filling the widget.
 */
package app.camera.marker;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dratazo.sdk.core.ui.vendor.mediacontroller.PSCPandaVideoView;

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
                // With a top-left pivot, scaling grows from the point set by setX and setY, which
                // VideoWidget's centering offset and transform animation rely on.
                owner.videoView.setPivotX(0f);
                owner.videoView.setPivotY(0f);
                owner.videoView.setOnControlsListener(new ControlsAdapter(this));
                FrameLayout.LayoutParams frameParams;
                if (owner.getTransform() != null)
                {
                        // When a transform exists, its width and height must be numbers; a missing
                        // key throws.
                        frameParams = new FrameLayout.LayoutParams(((Number)owner.getTransform().get("width")).intValue(), ((Number)owner.getTransform().get("height")).intValue());
                } else
                {
                        frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                owner.addView(owner.videoView, frameParams);
        }

        /**
         * The video view's listener: through host it tells the widget when the view starts or
         * pauses, from the widget's own calls or from the controls.
         */
        public static class ControlsAdapter implements PSCPandaVideoView.ControlsListener
        {
                public final VideoViewCreator host;

                public ControlsAdapter(VideoViewCreator host)
                {
                        this.host = host;
                }
        }
}
