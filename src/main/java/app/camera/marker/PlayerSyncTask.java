package app.camera.marker;

/**
 * Recycles the owner's player and removes it, so a later open builds a new one. Runs on the main
 * thread.
 */
public class PlayerSyncTask implements Runnable {
    public final MediaView owner;

    public PlayerSyncTask(MediaView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.player != null) {
            owner.player.recycle();
            owner.removeView(owner.player);
            owner.player = null;
        }
    }
}
