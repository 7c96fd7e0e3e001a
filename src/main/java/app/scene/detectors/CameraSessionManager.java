/*
 * Opens and closes one camera session per camera view, so that sessions follow dataMap, view
 * attachment, lens position and the listening flag. start obtains the camera permission, and
 * setDataMap, start and stop all funnel into reconcileSessions. That method first stops the
 * sessions no longer wanted and then creates the missing ones. sessions and sessionKeys share the
 * session id, which is the event key joined with the lens position.
 */
package app.scene.detectors;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.util.AppUtils;
import app.scene.core.Element;

import androidx.core.content.ContextCompat;

public class CameraSessionManager extends BaseSensorListener {

    /**
     * Open sessions by id; for example key "cam1" with lens "back" gives "cam1back".
     */
    public HashMap<String, Fotoapparat> sessions = new HashMap<>();
    /** The event key of each session, by session id. */
    public HashMap<String, String> sessionKeys = new HashMap<>();

    public CameraSessionManager(Context context) {
        super(context);
    }

    @Override
    public void setDataMap(HashMap dataMap) {
        this.dataMap = dataMap;
        reconcileSessions();
    }

    @Override
    public void start() {
        listening = true;

        Application application = AppContext.getApplication();

        if (ContextCompat.checkSelfPermission(application, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)  {
            reconcileSessions();
        } else {
            Dexter.withActivity(AppUtils.getForegroundActivity()).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    reconcileSessions();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).onSameThread().check();
        }
    }

    @Override
    public void stop() {
        // listening is cleared first so that reconcileSessions closes every session.
        listening = false;
        reconcileSessions();
    }

    public void reconcileSessions() {
        // Removal goes through the iterator so the map can shrink during the loop.
        Iterator<String> iterator = sessions.keySet().iterator();
        while (iterator.hasNext()) {
            String sessionUID = iterator.next();
            // The view must exist while its key is still in dataMap.
            String eventKey = sessionKeys.get(sessionUID);
            Element v = ((ViewProxyManager) manager).getViewProxy(eventKey);

            // Order matters: the view is dereferenced only while listening and while its key is
            // still present. A changed lens position fails the id match, so switching from back to
            // front stops the old session here and the loop below opens a new one.
            if (!listening || dataMap.get(eventKey) == null || !v.isAttached()
                    || !sessionUID.equals(eventKey + ((CameraSettingsProvider) v).getLensPosition())) {
                // Stop the session: its camera is closed
                sessions.get(sessionUID).stop();
                iterator.remove();
            }
        }

        if (!listening) {
            return;
        }

        // Only attached views implementing CameraSettingsProvider get sessions, and an id that
        // already has a session is left as it is.
        for (String eventKey : dataMap.keySet()) {
            Element v = ((ViewProxyManager) manager).getViewProxy(eventKey);

            if (!(v instanceof CameraSettingsProvider)) {
                continue;
            }

            if (!v.isAttached()) {
                continue;
            }

            CameraSettingsProvider provider = (CameraSettingsProvider) v;
            String lensPosition = provider.getLensPosition();
            // Sessions are per lens; a view holds one session, for its current lens position.
            String sessionUID = eventKey + lensPosition;

            Fotoapparat session = sessions.get(sessionUID);

            if (session != null) {
                continue;
            }

            // Only the frame processor is set; every other parameter keeps its default value.
            // Without a processor it stays null.
            FrameProcessor frameProcessor = provider.getFrameProcessor();

            // Create the camera session
            CameraView cameraView = provider.getInternalCameraView();
            session = Fotoapparat.with(getContext())
                    .into(cameraView)
                    .lensPosition(provider.getLensPosition().equals("back") ? LensPositionSelectorsKt.back() : LensPositionSelectorsKt.front())
                    .build();

            sessions.put(sessionUID, session);
            sessionKeys.put(sessionUID, eventKey);
            // The camera is opened before the settings are applied.
            session.start();
            session.updateConfiguration(UpdateConfiguration.builder().frameProcessor(frameProcessor).build());
        }
    }
}
