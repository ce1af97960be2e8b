/*
 * A request error for a resource id, returned by handleHttpException for 401 and 403.
 */
package com.jalsatix.doki.ui.vm

class LoginError(errorRes: Int) : RequestError(errorRes)
