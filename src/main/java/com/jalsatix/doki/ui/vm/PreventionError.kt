/*
 * A request error with a resource id, produced for HTTP 503 responses.
 */
package com.jalsatix.doki.ui.vm

class PreventionError(errorRes: Int) : RequestError(errorRes)
