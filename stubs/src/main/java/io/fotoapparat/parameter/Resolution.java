// Stand-in for Fotoapparat's Resolution (Fotoapparat is not served by the registry), written from the
// app's calls: a size in pixels.
package io.fotoapparat.parameter;

public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
