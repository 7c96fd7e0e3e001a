/*
 * Runnable that applies its stored color as a color filter to the activity's overflow-menu button
 * when it runs.
 */
package app.util;

import android.app.Activity;
import android.widget.ImageButton;

public final class ButtonTintTask implements Runnable {

    public final Activity activity;
    public final int color;

    public ButtonTintTask(Activity activity, int color) {
        this.activity = activity;
        this.color = color;
    }

    public void run() {
        int color = ButtonTintTask.this.color;
        ImageButton button = AppUtils.findOverflowMenuButton(activity);
        // A null lookup result leaves the activity untouched.
        if (button != null) {
            button.setColorFilter(color);
        }
    }
}
