/*
 * Adds nothing to the fullscreen base activity, and its static prepare() is empty.
 */
package app.base.ui;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class BaseActivity extends app.fullscreen.BaseActivity {

    public static void prepare() {
    }

}
