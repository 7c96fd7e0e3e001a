/*
 * Holds a progress value so a posted task can later apply it to the activity's progress bar; run
 * touches the view, so it belongs on the UI thread.
 */
package app.fullscreen;

public class SetProgressRunnable implements Runnable {

    public final FullscreenLoadingActivity activity;
    public final int progress;

    public SetProgressRunnable(FullscreenLoadingActivity activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        activity.progressBar.setProgress(progress);
    }
}
