/*
 * A request error that holds only a string resource id.
 */
package com.jalsatix.doki.ui.vm

class OldAppError(errorRes: Int) : RequestError(errorRes)
