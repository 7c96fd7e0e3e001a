// Stand-in for OpenCV's Android loader (Android-only, not in the desktop bindings), written from the
// app's call: loads the OpenCV native library that the desktop artifact ships for this machine.
package org.opencv.android;

public class OpenCVLoader {

    /**
     * @return true once the native library is loaded, false when this machine has none
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
