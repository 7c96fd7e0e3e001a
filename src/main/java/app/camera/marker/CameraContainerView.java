package app.camera.marker;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import app.scene.core.Element;
import app.scene.manager.JsCallback;
import app.scene.manager.ViewProxyManager;
import app.scene.detectors.CameraSessionManager;
import app.scene.detectors.CameraSettingsProvider;
import app.scene.detectors.FrameListenerHost;

import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.view.CameraView;

import org.jdeferred.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a full-size camera view and passes each camera frame to every proxy whose id is in
 * previewTargets.
 */
public class CameraContainerView extends TransformStackView implements CameraSettingsProvider {

    /** The camera view. */
    public CameraView cameraView = null;

    /** The camera detector id. */
    public String cameraDetectorId = null;

    /** The current lens position. */
    public String lensPosition = "back";

    /** The camera detector. */
    public CameraSessionManager cameraDetector = null;

    /** The list of proxy ids that will receive the frame. */
    public final CopyOnWriteArrayList<String> previewTargets = new CopyOnWriteArrayList<>();

    /**
     * Constructs a <code>CameraContainerView</code> with the specified context.
     *
     * @param context The current context.
     */
    public CameraContainerView(Context context) {
        super(context);

        // Without a name, "cameraDetector" is the proxy id that getCameraDetector looks up later.
        initCameraView(context, "cameraDetector");
    }

    /**
     * Constructs a <code>CameraContainerView</code> with the specified context and name.
     *
     * @param context The current context.
     * @param name The name.
     */
    public CameraContainerView(Context context, String name) {
        super(context);

        initCameraView(context, name);
    }

    /** {@inheritDoc} */
    @Override
    public Promise request(JsCallback manager, String id, HashMap data) {
        this.proxyId = id;
        this.data = data;
        this.manager = manager;

        // the preview target
        Object targets = data.get("previewTargets");
        // Only an ArrayList replaces the targets. A missing key or any other type keeps the
        // current list.
        if (targets != null && targets instanceof ArrayList) {
            setPreviewTargets((ArrayList) targets);
        }

        return null;
    }

    /**
     * Creates and init the camera view.
     *
     * @param context The current context.
     * @param cameraName The camera name.
     */
    public final void initCameraView(Context context, String cameraName) {
        cameraDetectorId = cameraName;

        // add the camera view, filling the container
        cameraView = new CameraView(context);
        cameraView.setVisibility(View.VISIBLE);
        addView(cameraView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns the camera detector, looked up on first use.
     *
     * @return The camera detector.
     */
    public CameraSessionManager getCameraDetector() {
        // The lookup needs manager to be a ViewProxyManager, so it must run after request. A null
        // result is not cached and is looked up again on the next call.
        if (cameraDetector == null)
            cameraDetector = (CameraSessionManager) ((ViewProxyManager) manager).getViewProxy(cameraDetectorId);

        return cameraDetector;
    }

    /** {@inheritDoc} */
    @Override
    public FrameProcessor getFrameProcessor() {
        // Each call builds a new processor. It reads previewTargets per frame, so later
        // setPreviewTargets calls apply to the frames that follow. The copy-on-write list lets
        // this loop run while the targets are replaced.
        return new FrameProcessor() {
            @Override
            public void process(Frame frame) {
                for (String proxyID : previewTargets) {
                    Element proxy = ((ViewProxyManager)manager).getViewProxy(proxyID);
                    // Ids that no longer resolve, and proxies that are not FrameListenerHost, are
                    // skipped without notice.
                    if (proxy != null && proxy instanceof FrameListenerHost) {
                        ((FrameListenerHost) proxy).setFrameListener(frame);
                    }
                }
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public CameraView getInternalCameraView() {
        return cameraView;
    }

    /** {@inheritDoc} */
    @Override
    public String getLensPosition() {
        return lensPosition;
    }

    /** {@inheritDoc} */
    @Override
    public void detach() {
        super.detach();
        // Runs after the superclass start, so the detector reconciles with this container already
        // started.
        if (getCameraDetector() != null) {
            getCameraDetector().reconcileSessions();
        }
    }

    /**
     * Set the current lens position to use.
     *
     * @param lensPosition Lens position to use.
     */
    public void setPosition(String lensPosition) {
        this.lensPosition = lensPosition;
    }

    /**
     * Set the list of proxy that will receive the camera frame.
     *
     * @param proxies The data.
     */
    public void setPreviewTargets(ArrayList<String> proxies) {
        // Clearing first means a null list empties the targets. Duplicates are kept, so an id
        // listed twice gets each frame twice.
        previewTargets.clear();
        if (proxies != null) {
            for (String obj : proxies) {
                previewTargets.add(obj);
            }
        }
    }

    @Override
    public void attach() {
        super.attach();
        // Reconciles only after the superclass teardown has run.
        if (getCameraDetector() != null) {
            getCameraDetector().reconcileSessions();
        }
    }
}
