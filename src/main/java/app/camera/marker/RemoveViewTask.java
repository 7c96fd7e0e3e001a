/*
 * Runnable that removes the host's image view from its layout and drops the reference.
 */
package app.camera.marker;

public class RemoveViewTask implements Runnable {
    public final ClippedImageView host;

    public RemoveViewTask(ClippedImageView host) {
        this.host = host;
    }

    @Override
    public void run() {
        this.host.removeView(this.host.imageView);
        this.host.imageView = null;
    }
}
