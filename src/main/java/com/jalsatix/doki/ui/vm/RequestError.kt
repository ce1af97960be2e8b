/*
 * Turns a throwable from a network call into a RequestError and then into display text.
 * handleError logs the throwable and picks an error by its type. HTTP errors go to
 * handleHttpException, which sorts them by status code. Timeouts, failed connections and unknown
 * hosts get fixed resources, and anything else gets a generic one. For 400 and unlisted codes, the
 * error body is parsed as a JSON ServerError. The handleRequestError overloads prefer errorMessage
 * and otherwise resolve errorRes.
 */
package com.jalsatix.doki.ui.vm

import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.google.gson.Gson
import com.jalsatix.doki.R
import com.jalsatix.doki.entities.errors.ServerError
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

/**
 * An error for the screen: a string resource id, or -1 with the text in errorMessage.
 */
open class RequestError(val errorRes: Int) {
    /**
     * When set, handleRequestError shows this text instead of looking up errorRes.
     */
    var errorMessage: String? = null

    fun hasMessage(): Boolean = errorMessage != null
}

/*-----------Error Handling-----------*/

fun AndroidViewModel.handleRequestError(throwable: Throwable, additionalMessage: Int): String {
    val error = this.handleError(throwable)
    return if (error.hasMessage()) {
        // The prefix and the error are joined by one space; for example, "Upload failed." and "Bad
        // name" give "Upload failed. Bad name".
        getContext().getString(additionalMessage) + " " + error.errorMessage!!
    } else {
        getContext().getString(additionalMessage) + " " + getContext().getString(error.errorRes)
    }
}

fun AndroidViewModel.handleRequestError(throwable: Throwable): String {
    val error = this.handleError(throwable)
    return if (error.hasMessage()) {
        error.errorMessage!!
    } else {
        getContext().getString(error.errorRes)
    }
}

fun AndroidViewModel.getContext(): Context {
    return getApplication()
}

fun AndroidViewModel.handleError(throwable: Throwable): RequestError {
    Log.d("LOG_", throwable.message, throwable)
    return if (throwable is HttpException) {
        handleHttpException(throwable)
    } else if (throwable is SocketTimeoutException) {
        NetworkError(R.string.server_timeout)
    } else if (throwable is ConnectException || throwable is UnknownHostException) {
        NetworkError(R.string.no_internet_connection)
    } else {
        NetworkError(R.string.unhandled_error)
    }
}

fun AndroidViewModel.handleHttpException(ex: HttpException): RequestError {
    // Any code not listed, such as 404 or 502, goes to handleDefaultHttpException.
    return when (ex.code()) {
        400 -> handle400Error(ex)
        503 -> PreventionError(R.string.error_temporarily_unavailable)
        500 -> NetworkError(R.string.error_500)
        401, 403 -> LoginError(R.string.error_need_auth)
        else -> handleDefaultHttpException(ex)
    }
}

fun AndroidViewModel.handle400Error(ex: HttpException): NetworkError {
    return try {
        // A missing response or body, an unreadable body or malformed JSON all throw here, and the
        // catch turns them into the code-only message.
        val errorMessage = ex.response()!!.errorBody()!!.string()
        if (errorMessage != null) {
            val errRes = Gson().fromJson(errorMessage, ServerError::class.java)
            Log.d("LOG_", "ErrorResponse $errRes")
            // The server's text is used as it is, while the default case formats it together with
            // the status code.
            NetworkError(errRes.errorText)
        } else {
            NetworkError(getContext().getString(R.string.network_error_code, ex.code()))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        NetworkError(getContext().getString(R.string.network_error_code, ex.code()))
    }
}

fun AndroidViewModel.handleDefaultHttpException(ex: HttpException): NetworkError {
    return try {
        val errorMessage = ex.response()!!.errorBody()!!.string()
        if (errorMessage != null) {
            val errRes = Gson().fromJson(errorMessage, ServerError::class.java)
            Log.d("LOG_", "ErrorResponse $errRes")
            // The message combines the status code and the server's errorText through a format
            // resource.
            NetworkError(getContext().getString(R.string.network_error_message, ex.code(), errRes.errorText))
        } else {
            NetworkError(getContext().getString(R.string.network_error_code, ex.code()))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        NetworkError(getContext().getString(R.string.network_error_code, ex.code()))
    }
}
