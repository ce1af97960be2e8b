/*
 * A request error with errorRes -1 and no message text.
 */
package com.jalsatix.doki.ui.vm

class RestartError : RequestError(-1)
