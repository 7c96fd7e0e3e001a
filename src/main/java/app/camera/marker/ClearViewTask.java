/*
 * Removes the view held in the host's playerView field from that host and clears the field; with
 * no view held it does nothing.
 */
package app.camera.marker;

import android.view.View;

public class ClearViewTask
  implements Runnable
{
  public final FrameAnimationView playerView;

  public ClearViewTask(FrameAnimationView playerView)
  {
    this.playerView = playerView;
  }

  @Override
  public void run()
  {
    if (this.playerView.playerView != null)
    {
      this.playerView.removeView((View)this.playerView.playerView);
      this.playerView.playerView = null;
    }
  }
}
