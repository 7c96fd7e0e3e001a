// Stand-in for Fotoapparat's CameraView (Fotoapparat is not served by the registry), written from the
// app's calls: a frame that shows the camera preview in a TextureView filling it.
package io.fotoapparat.view;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public final TextureView textureView;

    public CameraView(Context context) {
        super(context);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
