// Stand-in for Fotoapparat (not served by the registry), written from the app's calls: a camera
// session on android.hardware.Camera. start opens the selected camera, shows its preview in the
// CameraView once the view's surface is there, and hands every preview frame to the frame processor.
package io.fotoapparat;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

public class Fotoapparat {
    private final FotoapparatBuilder settings;
    private volatile FrameProcessor frameProcessor;
    private Camera camera;

    Fotoapparat(FotoapparatBuilder settings) {
        this.settings = settings;
    }

    public static FotoapparatBuilder with(android.content.Context context) {
        return new FotoapparatBuilder(context);
    }

    /**
     * Opens the camera that the lens selector picks; without one, the session stays closed.
     */
    public synchronized void start() {
        if (camera != null) {
            return;
        }
        List<LensPosition> lenses = new ArrayList<>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            lenses.add(new LensPosition(i, info.facing));
        }
        LensPosition lens = settings.lensPosition.invoke(lenses);
        if (lens == null) {
            return;
        }
        // The camera is opened on the thread that called start, which waits until it is open, and
        // Android sends the preview frames to that thread's looper, or to the main looper if it
        // has none; Fotoapparat itself does its camera work and frame processing on threads of its
        // own.
        final Camera opened = Camera.open(lens.cameraId);
        camera = opened;
        opened.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                FrameProcessor processor = frameProcessor;
                if (processor != null && data != null) {
                    Camera.Size size = c.getParameters().getPreviewSize();
                    processor.process(new Frame(new Resolution(size.width, size.height), data));
                }
            }
        });
        CameraView view = settings.view;
        if (view != null) {
            TextureView texture = view.textureView;
            if (texture.isAvailable()) {
                startPreview(opened, texture.getSurfaceTexture());
            } else {
                texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        startPreview(opened, surface);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                    }
                });
            }
        }
    }

    synchronized void startPreview(Camera opened, SurfaceTexture surface) {
        if (camera != opened) {
            return;
        }
        try {
            opened.setPreviewTexture(surface);
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void updateConfiguration(UpdateConfiguration configuration) {
        if (configuration.frameProcessor != null) {
            frameProcessor = configuration.frameProcessor;
        }
    }
}
