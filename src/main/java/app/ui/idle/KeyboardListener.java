/*
 * A global layout listener that infers whether the soft keyboard is shown from how much height the
 * visible window frame leaves out of the root view. On each layout it compares that gap with a dp
 * threshold and records only changes of state. On a change to hidden it calls
 * AppUtils.onKeyboardHidden with the callback cast to PSCProjectFolderActivity.
 */
package app.ui.idle;

import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import app.util.AppUtils;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

public class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View rootView;
    public final Rect visibleFrame;

    public final int threshold;
    public final PSCProjectFolderActivity activity;
    public final IdleCallback callback;
    public boolean keyboardVisible;

    public KeyboardListener(PSCProjectFolderActivity activity, View contentView, IdleCallback callback) {
        this.activity = activity;
        this.rootView = contentView;
        this.callback = callback;

        float dp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The threshold is 148 dp on API 21 and above, and 100 dp below.
            dp = 3*16;
        } else {
            dp = 0;
        }
        dp += 100;
        threshold = (int)dp;

        visibleFrame = new Rect();
    }

    @Override
    public void onGlobalLayout() {
        // Example: at density 2.0, 148 dp is 296 px. A root of 1920 px with a visible frame 1200
        // px tall gives a gap of 720, so the keyboard counts as visible.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, threshold, rootView.getResources().getDisplayMetrics());
        rootView.getWindowVisibleDisplayFrame(visibleFrame);

        int heightDiff = rootView.getRootView().getHeight() - (visibleFrame.bottom - visibleFrame.top);

        final boolean isVisible = (heightDiff >= px);

        // keyboardVisible starts false, so a first layout with no keyboard does nothing.
        if (isVisible == keyboardVisible) {
            return;
        }
        keyboardVisible = isVisible;

        // The callback must be a PSCProjectFolderActivity, or this cast throws a
        // ClassCastException.
        PSCProjectFolderActivity folderActivity = (PSCProjectFolderActivity)callback;
        if (!isVisible) {
            AppUtils.onKeyboardHidden(folderActivity);
        }
    }
}
