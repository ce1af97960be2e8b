package com.jalsatix.doki.ui.activity.intro.login

import android.app.Activity
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.logd
import com.jalsatix.doki.helpers.toast

/**
 * Turns a Google sign-in status code into a user message; the ex argument, not the receiver, is
 * inspected.
 */
fun ApiException.handleApiException(activity: Activity, ex: ApiException){
    when (ex.statusCode) {
        CommonStatusCodes.NETWORK_ERROR -> {
            activity.applicationContext.toast(activity.getString(R.string.google_network_error))
        }
        // A user cancellation is only logged, with no toast.
        GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> {
            logd("SIGN_IN_CANCELLED")
        }
        else -> {
            // Unlisted codes show a generic error that includes the numeric code.
            activity.applicationContext.toast(
                activity.getString(R.string.google_auth_error_d, ex.statusCode)
            )
        }
    }
}
