// Stand-in for OpenCV's Android glue: the callback the loader reports to.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected final Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        // OpenCV's class shows an error dialog and finishes the activity on a failed status, while
        // this stub only logs.
        if (status != SUCCESS) {
            Log.e("OpenCV", "OpenCV could not be loaded, status " + status);
        }
    }
}
