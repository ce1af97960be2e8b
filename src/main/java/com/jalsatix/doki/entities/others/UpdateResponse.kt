/*
 * Pairs message text with an integer window type taken from the companion constants. usingEnabled
 * reports whether that type still allows use.
 */
package com.jalsatix.doki.entities.others

class UpdateResponse(val text: String, val windowType: Int) {

    companion object {
        val MESSAGE_NONE = 0
        val MESSAGE_TOAST = 1
        val MESSAGE_DIALOD_BLOCK_ALL = 2
        val MESSAGE_DIALOD = 3
    }

    /**
     * Only the value 2 gives false; every other integer, including ones not listed, gives true.
     */
    fun usingEnabled(): Boolean {
        return windowType != MESSAGE_DIALOD_BLOCK_ALL
    }
}
