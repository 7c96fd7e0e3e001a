/*
 * Receives audio levels from AudioLevelMonitor; the flag is true while the level ramps down.
 */
package app.scene.detectors;

public interface AudioLevelListener {
    public void onAudioLevel(long level, boolean animating);
}
