/*
 * A full-screen loading activity that hides the system bars and loads either a logo or a
 * background image for the current orientation with Picasso. It themes itself through
 * ApplyThemeRunnable once that load succeeds or fails. ApplyThemeRunnable sets ready and onStart
 * sets started, and onReady is called by whichever of the two runs second. In dynamic loading mode
 * the activity listens on the notification bus, so that appearance changes animate the background
 * and retint the progress bar; onDestroy unregisters it. The progress setters skip unchanged
 * values and post real changes to the UI thread.
 */
package app.fullscreen;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.gospelurbain.radio.R;
import com.dratazo.sdk.external.PSCHelper;

import java.util.Objects;

import app.appearance2.AppearanceManager;
import app.notify.AppearanceListener;
import app.notify.NotificationBus;
import app.util.AppUtils;
import app.util.ThreadUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

@SuppressLint("Registered")
public class FullscreenLoadingActivity extends BaseActivity implements AppearanceListener {

    public ViewGroup loadingLayout;
    public ViewGroup progressContainer;
    public ProgressBar progressBar;
    public TextView progressLabel;

    /**
     * Once set to true, neither flag is reset; both must be true before onReady is called.
     */
    public boolean started = false;
    public boolean ready = false;

    // Animators
    public ObjectAnimator colorAnimator;

    /**
     * The comparison runs on the calling thread; only a real change is posted to the UI thread.
     */
    public void setProgressIndeterminate(final boolean indeterminate) {
        if (progressBar.isIndeterminate() == indeterminate) {
            return;
        }

        Objects.requireNonNull(PSCHelper.THREAD());
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FullscreenLoadingActivity.this.progressBar.setIndeterminate(indeterminate);
            }
        });
    }

    /**
     * A null text is ignored, as is text whose characters match the current label.
     */
    public void setProgressText(final String text) {
        if (text != null && !text.contentEquals(progressLabel.getText())) {
            Objects.requireNonNull(PSCHelper.THREAD());
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FullscreenLoadingActivity.this.progressLabel.setText(text);
                }
            });
        }
    }

    /**
     * false maps to INVISIBLE, so the container keeps its layout space; a null Boolean throws on
     * unboxing.
     */
    public void setProgressVisible(Boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        if (progressContainer.getVisibility() == visibility) {
            return;
        }

        Objects.requireNonNull(PSCHelper.THREAD());
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FullscreenLoadingActivity.this.progressContainer.setVisibility(visibility);
            }
        });
    }

    // Appearance
    @Override
    public void onAppearanceChanged(final AppearanceListener.AppearanceNotification notification) {
        // Acts only in dynamic mode, and only for ALL or COLOR notifications; any other
        // notification leaves the screen as it is.
        if (AppearanceManager.getInstance().dynamicLoading &&
                (notification == AppearanceListener.AppearanceNotification.APPEARANCE_NOTIFICATION_ALL ||
                        notification == AppearanceListener.AppearanceNotification.APPEARANCE_NOTIFICATION_COLOR)) {


            // Before onCreate assigns the layout there is nothing to animate.
            if (loadingLayout == null) return;

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ColorDrawable currentDrawer = (ColorDrawable) loadingLayout.getBackground();
                    int targetColor = AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.PRIMARY);
                    // With no background set yet, the animation starts from black.
                    int preColor = Color.BLACK;

                    if (currentDrawer != null) {
                        preColor = currentDrawer.getColor();
                    }

                    int targetColor2 = AppearanceManager.getInstance().colors.get(AppearanceManager.ColorSlot.SECONDARY);

                    // Cancelling first stops two animators from writing the background at once;
                    // the new one starts from the color on screen, which may be partway through a
                    // transition.
                    if (colorAnimator != null) {
                        colorAnimator.cancel();
                    }

                    // ArgbEvaluator interpolates each channel separately: halfway from 0xFF000000
                    // to 0xFF2040A0 the background is 0xFF102050.
                    colorAnimator = ObjectAnimator.ofObject(loadingLayout,
                            "backgroundColor",
                            new ArgbEvaluator(),
                            preColor,
                            targetColor);

                    colorAnimator.setDuration(600);
                    colorAnimator.start();

                    // Progress bar
                    if (progressBar != null) {
                        progressBar.getIndeterminateDrawable().setColorFilter(targetColor2, android.graphics.PorterDuff.Mode.SRC_IN);
                        progressBar.getProgressDrawable().setColorFilter(targetColor2, android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                }
            });
        }
    }


    // Activity events
    @Override
    public void finish() {
        // A second call made while the activity is already finishing is ignored.
        if(!this.isFinishing())
            super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the static background depends on orientation; in dynamic mode nothing is reloaded
        // here.
        if (!AppearanceManager.getInstance().dynamicLoading) {
            AppCompatImageView imageView = findViewById(R.id.fullscreen_bg_image);

            if (imageView != null) {
                int resId = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.background_image_landscape : R.drawable.background_image_portrait;
                // Same request setup as in onCreate(), except that noFade is left unset. The
                // callback themes the screen if it is not ready yet.
                RequestCreator request = Picasso.get().load(resId);

                request.fit();
                request.centerCrop();

                Callback callback = new Callback() {
                    @Override
                    public void onSuccess() {
                        // Theming runs here only if the first load has not already done it, so a
                        // rotation does not repeat it.
                        if (!ready) {
                            ThreadUtils.runOnUiThread(new ApplyThemeRunnable(FullscreenLoadingActivity.this));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (!ready) {
                            ThreadUtils.runOnUiThread(new ApplyThemeRunnable(FullscreenLoadingActivity.this));
                        }
                    }
                };

                request.into(imageView, callback);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen
        Objects.requireNonNull(PSCHelper.ACTIVITY());
        AppUtils.setImmersiveMode(this);

        // A launch with FLAG_ACTIVITY_NO_ANIMATION also suppresses this activity's enter
        // transition.
        if ((this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
            overridePendingTransition(0, 0);
        }

        setContentView(R.layout.layout_fullscreen_loading_activity);

        // These lookups must come before the image requests below, because ApplyThemeRunnable
        // reads these views when a request completes.
        loadingLayout = findViewById(R.id.fullscreen_loading_layout);

        // Progress
        progressContainer = findViewById(R.id.fullscreen_loading_progress_container);
        progressBar = findViewById(R.id.fullscreen_loading_progress_bar);
        progressLabel = findViewById(R.id.fullscreen_loading_progress_label);

        // A single instance, passed to whichever image request below runs. Once the image is
        // shown, or has failed, the screen is themed and marked ready.
        final ApplyThemeRunnable applyTheme = new ApplyThemeRunnable(this);
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                ThreadUtils.runOnUiThread(applyTheme);
            }

            @Override
            public void onError(Exception e) {
                ThreadUtils.runOnUiThread(applyTheme);
            }
        };

        if (AppearanceManager.getInstance().dynamicLoading) {
            AppCompatImageView imageView = findViewById(R.id.fullscreen_loading_image);

            NotificationBus bus = NotificationBus.getInstance();
            // The contains check stops a second registration, so each notification reaches this
            // activity once.
            if (!bus.listeners.contains(this)) {
                bus.listeners.add(this);
            }

            if (imageView != null) {
                RequestCreator request = Picasso.get().load(R.drawable.image_logo_custom);

                request.noFade();
                request.fit();
                request.centerCrop();

                request.into(imageView, callback);
            } else {
                // Without an image view there is no load to wait for, so theming is posted at
                // once.
                ThreadUtils.runOnUiThread(applyTheme);
            }

        } else {
            AppCompatImageView imageView = findViewById(R.id.fullscreen_bg_image);

            if (imageView != null) {
                // Chooses the landscape or portrait image from the current orientation;
                // onConfigurationChanged makes the same choice after a rotation.
                int imageBackgroundResId = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.background_image_landscape : R.drawable.background_image_portrait;
                RequestCreator request = Picasso.get().load(imageBackgroundResId);

                request.noFade();
                request.fit();
                request.centerCrop();

                request.into(imageView, callback);
            } else {
                ThreadUtils.runOnUiThread(applyTheme);
            }
        }
    }

    /**
     * Left empty so that the back button does not leave the loading screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onDestroy() {

        // Cancelling stops a running animation from writing to the layout after it is destroyed.
        if (colorAnimator != null) {
            if (colorAnimator.isRunning()) {
                colorAnimator.cancel();
            }
            colorAnimator = null;
        }

        // Unregisters only in dynamic mode, the only mode in which onCreate registers.
        if (AppearanceManager.getInstance().dynamicLoading) {
            NotificationBus.getInstance().listeners.remove(this);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Because started is set once and never cleared, this branch runs only on the first
        // onStart; if theming is still pending, ApplyThemeRunnable calls onReady later.
        if (!started) {
            started = true;

            if (ready) {
                this.onReady();
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Re-apply full screen mode once the window has focus
            Objects.requireNonNull(PSCHelper.ACTIVITY());
            AppUtils.setImmersiveMode(this);
        }
    }

    /**
     * Empty here; it is called once both started and ready are true.
     */
    public void onReady() {}
}
