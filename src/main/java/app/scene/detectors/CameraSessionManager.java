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
import java.util.concurrent.Future;

import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.util.AppUtils;
import app.player.core.engine.view.ViewProxy;

import d.h.f.a_2;

/**
 * Keeps camera sessions keyed by event key followed by lens position, e.g. the key plus "back".
 */
public class CameraSessionManager extends BaseSensorListener {

    public HashMap<String, a.a.c_2> sessions = new HashMap<>();

    public CameraSessionManager(Context context) {
        super(context);
    }

    @Override
    public void setDataMap(HashMap dataMap) {
        this.dataMap = dataMap;
        // Changing the map at once closes sessions whose key left it and, while listening, opens
        // new ones.
        reconcileSessions();
    }

    @Override
    public void start() {
        listening = true;

        Application application = AppContext.getApplication();

        if (a_2.a(application, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)  {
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
        listening = false;
        // With listening false, only the close pass runs; no session is opened.
        reconcileSessions();
    }

    public void reconcileSessions() {
        Iterator<String> iterator = sessions.keySet().iterator();
        while (iterator.hasNext()) {
            String sessionUID = iterator.next();
            // Event keys are taken to be exactly 24 characters. The view must exist while its key
            // is still in dataMap.
            String eventKey = sessionUID.substring(0, 24);
            ViewProxy v = ((ViewProxyManager) manager).getViewProxy(eventKey);

            if (dataMap.get(eventKey) == null || !v.isAttached()) {
                a.a.c_2 session = sessions.get(sessionUID);
                // Stop the session: cancel its pending tasks, then queue the closing task
                session.f_4.b();
                a.a.k.a_2 executor = session.e;
                ArrayList<Future> pending = new ArrayList<>();
                // Live futures are collected first and cancelled afterwards, then the task
                // collection is cleared.
                for (Object task : executor.a) {
                    Future future = (Future) task;
                    if (!future.isCancelled() && !future.isDone()) {
                        pending.add(future);
                    }
                }
                for (Future future : pending) {
                    future.cancel(true);
                }
                executor.a.clear();
                // Queued after the clear so the closing task is not itself cancelled.
                session.e.a(new a.a.k.a_2.a_3<>(false, new a.a.f_2(session)));
                iterator.remove();
            }
        }

        if (!listening) {
            return;
        }

        for (String eventKey : dataMap.keySet()) {
            ViewProxy v = ((ViewProxyManager) manager).getViewProxy(eventKey);

            if (!(v instanceof CameraSettingsProvider)) {
                continue;
            }

            if (!v.isAttached()) {
                continue;
            }

            CameraSettingsProvider provider = (CameraSettingsProvider) v;
            String lensPosition = provider.getLensPosition();
            // Sessions are per lens, so one view may hold a session for each lens position.
            String sessionUID = eventKey + lensPosition;

            a.a.c_2 session = sessions.get(sessionUID);

            if (session != null) {
                continue;
            }

            // The mask 1023 lets every parameter take its default value
            a.a.l.b_2 settings = new a.a.l.b_2(null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                1023);

            a.a.r.b_2 frameProcessor = provider.getFrameProcessor();
            a.a.l.a_2 frameProcessorWrapper = null;

            if (frameProcessor != null) {
                frameProcessorWrapper = new a.a.l.a_2(frameProcessor);
            }

            // Rebuilt from the defaults with only the frame processor replaced; without a
            // processor it stays null.
            settings = new a.a.l.b_2(settings.a_5,
                settings.b,
                settings.c,
                settings.d,
                frameProcessorWrapper,
                settings.f_4,
                settings.g,
                settings.h,
                settings.i,
                settings.j);

            // Create the camera session
            a.a.h_2 builder = new a.a.h_2(getContext());
            builder.a_5 = provider.getLensPosition().equals("back") ? AppUtils.getBackCameraSelector() : AppUtils.getFrontCameraSelector();
            a.a.w.b_2 cameraView = provider.getInternalCameraView();
            builder.c = cameraView;
            session = new a.a.c_2(builder.g, cameraView, null, builder.a_5, builder.d, builder.f_4, builder.b, null, builder.e, 128);

            sessions.put(sessionUID, session);
            // Same first step as the close path; the open task is queued before the settings task.
            session.f_4.b();
            session.e.a(new a.a.k.a_2.a_3<>(false, new a.a.e_2(session)));
            session.e.a(new a.a.k.a_2.a_3<>(true, new a.a.g_2(session, settings)));
        }
    }
}
