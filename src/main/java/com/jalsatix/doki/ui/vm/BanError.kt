/*
 * A network error whose message text is the ban reason.
 */
package com.jalsatix.doki.ui.vm

class BanError(banReason: String) : NetworkError(banReason)
