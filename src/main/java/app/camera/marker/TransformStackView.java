/*
 * A ChildGroupLayer whose transforms also reset its clip rectangle to the transformed size, and
 * which skips animation before it has been laid out.
 */
package app.camera.marker;

import android.content.Context;

import androidx.core.view.ViewCompat;

import java.util.HashMap;

import app.animation.AnimationTarget;

public class TransformStackView extends ChildGroupLayer
{
  public TransformStackView(Context context)
  {
    super(context);
  }

  @Override
  public AnimationTarget applyTransform(HashMap data)
  {
    AnimationTarget result = null;

    // Before any layout, with zero width and height, the transform is set directly and null is
    // returned instead of an AnimationTarget.
    if ((!ViewCompat.isLaidOut(this)) && (getWidth() + getHeight() == 0))
      setTransform(data);
    else {
      result = buildScaleAnimation(data);
    }
    return result;
  }

  @Override
  public void setTransform(HashMap data)
  {
    super.setTransform(data);
    // The clip is only resized when the data holds both width and height.
    if ((data != null) && (data.containsKey("width")) && (data.containsKey("height")))
    {
      this.clipRect.set(0, 0, getTransformWidth(), getTransformHeight());
    }
  }

  /**
   * Applies the stored transform again (a scroll container's children as it resumes).
   */
  public void refresh()
  {
    setTransform(getTransform());
    invalidate();
  }
}
