/*
 * Implemented by views that BeaconScanner matches by two identifiers and notifies with distances.
 */
package app.scene.detectors;

public interface BeaconListener {
    public boolean isNear(double distance);
    public void onRanged(double distance);
    public String getIdentifierOne();
    public String getIdentifierTwo();
}
