// Stand-in for OpenCV's Android glue (its AAR's natives can't load in the JVM host); the
// org.opencv.core / imgproc classes are the real ones from org.openpnp:opencv.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    /**
     * OpenCV's interface also declares onPackageInstall, which this stub lacks.
     */
    void onManagerConnected(int status);
}
