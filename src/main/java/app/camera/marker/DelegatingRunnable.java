package app.camera.marker;

/**
 * Runs the detector's task where it is posted.
 */
public class DelegatingRunnable implements Runnable {
    public final MarkerDetector detector;
    public final Runnable task;

    public DelegatingRunnable(MarkerDetector detector, Runnable task) {
        this.detector = detector;
        this.task = task;
    }

    @Override
    public void run() {
        this.task.run();
    }
}
