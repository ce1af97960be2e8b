// Stand-in for OpenCV's Android loader: loads the native library that org.openpnp:opencv ships
// for this machine (Linux x86_64 or ARMv8).
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }
}
