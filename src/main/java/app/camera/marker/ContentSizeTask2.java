/*
 * Hands a SnapScrollLayout a two-element content size, width first and height second, each the
 * larger of its two candidate values.
 */
package app.camera.marker;

import java.util.ArrayList;

public class ContentSizeTask2
  implements Runnable
{
  public final SnapScrollLayout stack;
  public final int widthA;
  public final int widthB;
  public final int heightA;
  public final int heightB;

  public ContentSizeTask2(SnapScrollLayout stack, int widthA, int widthB, int heightA, int heightB)
  {
    this.stack = stack;
    this.widthA = widthA;
    this.widthB = widthB;
    this.heightA = heightA;
    this.heightB = heightB;
  }

  @Override
  public void run()
  {
    ArrayList result = new ArrayList();
    // For example, widths 300 and 480 with heights 200 and 150 give the list [480, 200].
    result.add(Integer.valueOf(Math.max(this.widthA, this.widthB)));
    result.add(Integer.valueOf(Math.max(this.heightA, this.heightB)));
    this.stack.setContentSize(result);
  }
}
