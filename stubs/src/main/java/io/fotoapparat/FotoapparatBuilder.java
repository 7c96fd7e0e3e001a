// Stand-in for Fotoapparat's builder (Fotoapparat is not served by the registry), written from the
// app's calls.
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;
import kotlin.jvm.functions.Function1;

/**
 * Holds the preview view and a lens selector, which defaults to the back camera, and build passes
 * this builder to a new Fotoapparat.
 */
public class FotoapparatBuilder {
    final Context context;
    CameraView view;
    Function1<Iterable<? extends LensPosition>, LensPosition> lensPosition = LensPositionSelectorsKt.back();

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView view) {
        this.view = view;
        return this;
    }

    public FotoapparatBuilder lensPosition(Function1<Iterable<? extends LensPosition>, LensPosition> selector) {
        this.lensPosition = selector;
        return this;
    }

    public Fotoapparat build() {
        return new Fotoapparat(this);
    }
}
