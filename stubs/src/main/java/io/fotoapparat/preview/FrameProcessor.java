// Stand-in for Fotoapparat's FrameProcessor (Fotoapparat is not served by the registry), written from
// the app's calls: receives each preview frame.
package io.fotoapparat.preview;

public interface FrameProcessor {
    void process(Frame frame);
}
