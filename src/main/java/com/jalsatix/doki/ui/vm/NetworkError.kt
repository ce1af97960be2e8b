/*
 * A network error holding either a resource id, or -1 with text in errorMessage.
 */
package com.jalsatix.doki.ui.vm

open class NetworkError : RequestError {

    constructor(errorRes: Int) : super(errorRes)

    constructor(errorMessage: String) : this(-1) {
        this.errorMessage = errorMessage
    }
}
