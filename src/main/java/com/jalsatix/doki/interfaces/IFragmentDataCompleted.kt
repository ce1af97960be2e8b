/*
 * Signals that a fragment's data has changed, and isComplete returns true unless an implementation
 * overrides it.
 */
package com.jalsatix.doki.interfaces

interface IFragmentDataCompleted {
    fun dataUpdated()
    fun isComplete(): Boolean = true
}
