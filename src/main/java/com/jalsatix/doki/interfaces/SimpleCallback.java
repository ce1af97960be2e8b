/*
 * Callback with no arguments and no result, used only to signal that something happened.
 */
package com.jalsatix.doki.interfaces;

public interface SimpleCallback {
    void call();
}
