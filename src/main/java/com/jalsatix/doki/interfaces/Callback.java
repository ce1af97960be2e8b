/*
 * Generic callback whose call method receives a single value of type T.
 */
package com.jalsatix.doki.interfaces;

public interface Callback<T> {
    void call(T t);
}
