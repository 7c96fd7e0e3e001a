// Stand-in for Fotoapparat's Frame (Fotoapparat is not served by the registry), written from the
// app's calls: one preview image, NV21 bytes (the luminance plane first), and its size.
package io.fotoapparat.preview;

import io.fotoapparat.parameter.Resolution;

public class Frame {
    private final Resolution size;
    private final byte[] image;

    public Frame(Resolution size, byte[] image) {
        this.size = size;
        this.image = image;
    }

    public Resolution getSize() {
        return size;
    }

    public byte[] getImage() {
        return image;
    }
}
