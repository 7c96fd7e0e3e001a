/*
 * Turns a MediaController into an overlay over the anchor's parent. setAnchorView moves the
 * controller's parent frame into the anchor view's parent, pinned to the bottom. show and hide
 * fade that frame in and out, and touches on the anchor's parent toggle it. setAnchorView must run
 * with a non-null view before show or hide, because that is where controlsContainer is set.
 */
package app.media.overlay;

import android.animation.Animator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;

public class OverlayMediaController extends MediaController {

    public FrameLayout controlsContainer = null;
    public View anchorView = null;

    public OverlayMediaController(Context context) {
        super(context);
    }

    @Override
    public void setAnchorView(View view) {
        // When re-anchoring, the frame is detached from the parent it was added to, and that
        // parent's touch listener is cleared.
        if(this.anchorView != null) {
            ViewGroup old = (ViewGroup)this.controlsContainer.getParent();
            old.removeView(this.controlsContainer);
            old.setOnTouchListener(null);
        }

        this.anchorView = view;
        if(view != null) {
            // The controller's own parent, which must be a FrameLayout, becomes the moved
            // container.
            this.controlsContainer = (FrameLayout) this.getParent();
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            frameParams.gravity = Gravity.BOTTOM;

            ViewGroup parent = (ViewGroup) this.anchorView.getParent();
            parent.setOnTouchListener(touchListener);

            // A view can have only one parent, so the frame is removed from its current
            // LinearLayout before it is added to the anchor's parent.
            LinearLayout oldLayout = (LinearLayout) this.controlsContainer.getParent();
            if(oldLayout != null)
                oldLayout.removeView(this.controlsContainer);

            // The starting alpha matches the showing state, so the frame does not flash on attach.
            this.controlsContainer.setAlpha(this.isShowing() ? 1 : 0);
            parent.addView(this.controlsContainer, frameParams);
        }

        super.setAnchorView(view);
    }

    @Override
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        super.setMediaPlayer(player);
    }

    // fade in
    @Override
    public void show(int timeout) {
        // The fade listener set by hide stays on the frame's property animator, so fading in from
        // alpha 0 also makes a GONE frame visible again.
        super.show(timeout);

        this.controlsContainer.animate()
                .alpha(1f)
                .start();
    }

    // fade out
    @Override
    public void hide() {
        super.hide();
        this.controlsContainer.animate()
                .setListener(this.fadeListener)
                .alpha(0f)
                .start();
    }
    
    /**
     * The visibility changes only when alpha is 0: VISIBLE when a fade starts from 0, and GONE
     * once a fade has ended at 0.
     */
    public final Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {
            if(OverlayMediaController.this.controlsContainer.getAlpha() == 0f)
                OverlayMediaController.this.controlsContainer.setVisibility(View.VISIBLE);
        }
        @Override public void onAnimationEnd(Animator animation) {
            if(OverlayMediaController.this.controlsContainer.getAlpha() == 0f)
                OverlayMediaController.this.controlsContainer.setVisibility(View.GONE);
        }
        @Override public void onAnimationCancel(Animator animation) {}
        @Override public void onAnimationRepeat(Animator animation) {}
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A down press toggles the controls, showing them with a 3000 ms auto-hide; a
            // cancelled gesture hides them.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(OverlayMediaController.this.isShowing())
                        OverlayMediaController.this.hide();
                    else
                        OverlayMediaController.this.show(3000);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    OverlayMediaController.this.hide();
                    break;
            }

            // Consumes every event so the parent keeps receiving the rest of the gesture.
            return true;
        }
    };
}
