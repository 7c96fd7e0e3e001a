/*
 * Turns microphone loudness into a level for views. start obtains the record-audio permission,
 * then startRecording runs a MediaRecorder into /dev/null together with an endlessly repeating
 * ValueAnimator whose per-frame callback polls the peak amplitude. Loud frames push level 20, and
 * once loudness ends the level ramps down to zero over later frames. dispatchLevel sends each
 * value to the attached AudioLevelListener views found through dataMap. The fields are the shared
 * state of that loop, and stop tears down the animator before releasing the recorder.
 */
package app.scene.detectors;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.animation.LinearInterpolator;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import app.scene.manager.ViewProxyManager;
import app.util.AppContext;
import app.util.AppUtils;
import app.util.ThreadUtils;
import app.scene.core.Element;

import androidx.core.content.ContextCompat;

public class AudioLevelMonitor extends BaseSensorListener {

    public MediaRecorder recorder = null;
    public ValueAnimator animator = null;
    /**
     * Time of the last loud frame; a loud frame only counts when it comes within 30 ms of the
     * previous one.
     */
    public long lastSampleTime = 0;
    /**
     * Previous nonzero amplitude, averaged with the current one; -1 marks no reading since the
     * last reset.
     */
    public int peakAmplitude = -1;
    /**
     * rampPercent, startTime and rampDuration hold the ramp-down state; a nonzero startTime means
     * a loud period has been seen and not yet ramped out.
     */
    public int rampPercent = 0;
    public long startTime = 0;
    public long rampDuration = 0;
    /**
     * Cleared by stop, so a permission grant that arrives later does not start recording.
     */
    public boolean recording = false;

    public AudioLevelMonitor(Context context) {
        super(context);
    }

    public ValueAnimator.AnimatorUpdateListener amplitudeListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (recorder != null) {
                int amp = recorder.getMaxAmplitude();
                long currentTime = System.currentTimeMillis();
                // Loud when the average with the previous reading tops 20000, or when a zero
                // reading arrives within 30 ms of the last loud frame, which keeps the loud period
                // going.
                if ((peakAmplitude + amp) / 2 > 20000 || (amp == 0 && currentTime - lastSampleTime < 30)) {
                    // The first loud frame after a gap only sets lastSampleTime; a level is sent
                    // from the second close frame on.
                    if (currentTime - lastSampleTime < 30) {
                        if (startTime == 0) {
                            startTime = currentTime;
                        }
                        dispatchLevel(AudioLevelMonitor.this, 20, false);
                    }
                    lastSampleTime = currentTime;
                } else if (startTime != 0) {
                    if (rampDuration == 0) {
                        // Computed once per ramp: the loud period is capped at 1000 ms, so
                        // rampPercent = 100 - duration/10; for example 400 ms gives 60.
                        rampDuration = Math.min(currentTime - startTime, 1000);
                        rampPercent = (int) (100 - (rampDuration * 100L / 1000f) * 100 / 100f);
                    }
                    // The level falls as rampPercent climbs: at 60 it is (1 - 0.6) * 20 = 8 and at
                    // 100 it is 0, so a longer loud period starts the ramp higher.
                    long diff = (long) ((1 - (rampPercent / 100f)) * 20);
                    dispatchLevel(AudioLevelMonitor.this, diff, true);
                    rampPercent++;
                    // Past 100 the ramp state is reset, so the next loud period starts a fresh
                    // ramp.
                    if (rampPercent > 100) {
                        peakAmplitude = -1;
                        rampPercent = 0;
                        startTime = 0;
                        rampDuration = 0;
                    }
                }
                // Zero readings leave the previous peak in place for the next average.
                if (amp != 0) {
                    peakAmplitude = amp;
                }
            }
        }
    };

    /**
     * Sends the level to each event key's view that implements AudioLevelListener and is attached;
     * null or other views fail the instanceof check and are skipped.
     */
    public static void dispatchLevel(AudioLevelMonitor audioLevelMonitor, long level, boolean running) {
        for (String eventKey : audioLevelMonitor.dataMap.keySet()) {
            Element v = ((ViewProxyManager) audioLevelMonitor.manager).getViewProxy(eventKey);
            if (!(v instanceof AudioLevelListener)) {
                continue;
            }

            if (!v.isAttached()) {
                continue;
            }

            AudioLevelListener proxy = (AudioLevelListener) v;
            proxy.onAudioLevel(level, running);
        }
    }

    @Override
    public void start() {
        listening = true;

        Application application = AppContext.getApplication();
        recording = true;

        // With the permission already held, recording starts at once; otherwise it is requested,
        // and a denial leaves the monitor silent.
        if (ContextCompat.checkSelfPermission(application, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)  {
            startRecording();
        } else {
            Dexter.withActivity(AppUtils.getForegroundActivity()).withPermission(Manifest.permission.RECORD_AUDIO).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    startRecording();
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
        recording = false;
        if (animator != null) {
            // Listeners are removed at once so no further frame reads the recorder released below;
            // the cancel is posted to the UI thread on a local copy, which lets the field be
            // cleared now.
            animator.removeAllUpdateListeners();

            final ValueAnimator a = animator;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    a.cancel();
                }
            });

            animator = null;
        }

        if (recorder != null) {
            // stop can throw if the recorder never started; such errors are ignored and release
            // still runs.
            try {
                recorder.stop();
            } catch (Exception e) {
                // ignore
            } finally {
                recorder.release();
            }
            recorder = null;
        }
    }

    /**
     * Returns early when stop ran after start, for example while the permission dialog was open.
     * If any setup step fails, the animator is not started and the unstarted recorder stays in the
     * field for stop to release.
     */
    public final void startRecording() {
        if (!recording) {
            return;
        }

        recorder = new MediaRecorder();

        boolean success = false;
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // Audio is discarded; only getMaxAmplitude is read.
            recorder.setOutputFile("/dev/null");
            recorder.prepare();
            recorder.start();
            success = true;
        } catch (Exception e) {
            // ignore
            success = false;
        }

        if (success) {
            if (animator == null) {
                // The animator serves only as a per-frame tick; its 0-to-1 value is never read.
                animator = ValueAnimator.ofFloat(0, 1);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(amplitudeListener);
            }
            if (animator != null) {
                animator.start();
            }
        }
    }

}
