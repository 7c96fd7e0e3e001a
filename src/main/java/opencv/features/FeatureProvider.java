/*
 * Marker interface with no members; FeatureExtractor implements it.
 */
package opencv.features;

public interface FeatureProvider {

}
