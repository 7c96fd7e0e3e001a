/*
 * Builds the MediaView's PDFView player and adds it to that view as a child; it is run or posted
 * on the main thread by MediaView.attach.
 */
package app.camera.marker;

import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.PDFView;

public class CreatePlayerTask implements Runnable {
    public final MediaView owner;

    public CreatePlayerTask(MediaView mediaView) {
        this.owner = mediaView;
    }

    @Override
    public void run() {
        // Stored on the owner, where loadSource and attach look for it; attach only creates a
        // player while this field is null.
        this.owner.player = new PDFView(this.owner.getContext(), null);
        // Sized from the transform when one is set, otherwise fills the parent
        FrameLayout.LayoutParams layoutParams = this.owner.transform2 != null ? new FrameLayout.LayoutParams(((Number) this.owner.transform2.get("width")).intValue(), ((Number) this.owner.transform2.get("height")).intValue()) : new FrameLayout.LayoutParams(-1, -1);
        this.owner.addView(this.owner.player, layoutParams);
    }
}
