/*
 * Sizes a RichTextView once its plain TextView has laid out its text. With hasLines set, it turns
 * on horizontal scrolling when the line count differs from the owner's expected count, then
 * matches the owner's height to the text. Otherwise it checks whether the text runs past the view,
 * and then either grows the views or switches to justified mode and rebuilds them.
 */
package app.camera.marker;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TextLayoutUpdater implements Runnable {

    public final RichTextView owner;

    public TextLayoutUpdater(RichTextView owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.plainView != null) {
            int currentLines = owner.plainView.getLineCount();
            if (owner.hasLines) {
                if (currentLines != owner.lineCount) {
                    owner.plainView.setHorizontallyScrolling(true);
                }
                owner.setViewHeight(owner, owner.plainView.getHeight(), (FrameLayout.LayoutParams) owner.getLayoutParams());
                owner.plainView.setVisibility(View.VISIBLE);
            } else {
                int height = owner.plainView.getHeight();
                int line = currentLines < 2 ? 0 : currentLines - 2;
                Rect rect = new Rect();
                int bottom = owner.plainView.getLineBounds(line, rect);
                // The text overflows when that line's baseline lies below the view's current
                // height.
                if (height < bottom) {
                    if (owner.isScaleMode()) {
                        owner.setViewHeight(owner.plainView, bottom, (FrameLayout.LayoutParams) owner.plainView.getLayoutParams());
                        RichTextView.setHeight(owner, bottom);
                        owner.plainView.setVisibility(View.VISIBLE);
                    } else {
                        // Outside scale mode the overflow is handled by rebuilding the views in
                        // justified mode rather than resizing them.
                        owner.justified = true;
                        owner.releaseViews();
                        owner.updateViews();
                    }
                } else {
                    owner.setViewHeight(owner, owner.plainView.getHeight(), (FrameLayout.LayoutParams) owner.getLayoutParams());
                    owner.plainView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
