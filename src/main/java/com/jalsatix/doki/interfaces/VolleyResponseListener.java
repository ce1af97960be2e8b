/*
 * Outcome listener whose onError receives the Volley error behind the failure, while onSuccess
 * carries nothing.
 */
package com.jalsatix.doki.interfaces;

import com.android.volley.VolleyError;

public interface VolleyResponseListener {
    void onError(VolleyError error);
    void onSuccess();
}
