/*
 * Defers a layout's setContentSize call with a fixed list of sizes, so it can be posted and run
 * later.
 */
package app.camera.marker;

import java.util.ArrayList;

public class ContentSizeTask implements Runnable {

    public final SnapScrollLayout target;

    public final ArrayList sizes;

    public ContentSizeTask(SnapScrollLayout target_, ArrayList sizes_) {
        target = target_;
        sizes = sizes_;
    }

    @Override
    public void run() {
        target.setContentSize(sizes);
    }
}
