/*
 * Animator update callback that drives a StackPager between two page indices as the animation
 * runs.
 */
package app.camera.marker;

import android.animation.ValueAnimator;

import app.animation.AnimationTarget;

public class LayerAnimationListener extends AnimationTarget.AnimationUpdater
{
  public final StackPager pager;
  public final int startValue;
  public final int endValue;

  public LayerAnimationListener(StackPager pager, int startValue, int endValue)
  {
    super();
    this.pager = pager;
    this.startValue = startValue;
    this.endValue = endValue;
  }

  @Override
  public boolean update(ValueAnimator animation)
  {
    // Interpolates linearly and rounds, so each frame moves the pager to the nearest whole index
    // with animation: from 0 to 4 at fraction 0.6 this gives round(2.4) = 2.
    int newValue = Math.round(animation.getAnimatedFraction() * (this.endValue - this.startValue) + this.startValue);
    this.pager.selectIndex(Integer.valueOf(newValue), true);
    return false;
  }
}
