/*
 * Callback that takes six float motion readings in one call.
 */
package app.scene.detectors;

public interface MotionListener {
    public void onMotion(float data1, float data2, float data3, float data4, float data5, float data6);
}
