/*
 * Listener reporting an outcome through onError or onSuccess, neither carrying any data.
 */
package com.jalsatix.doki.interfaces;

public interface OnResponseListener {
    void onError();
    void onSuccess();
}
