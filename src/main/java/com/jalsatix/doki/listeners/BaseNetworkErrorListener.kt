/*
 * Handles failed Volley requests for an optional context. onErrorResponse passes each error,
 * together with the listener itself, to the caller's callback, which can handle particular cases
 * itself and pass the rest to processCommonErrors. processCommonErrors shows a toast, or on 401
 * and 403 deletes the stored auth token and logs out. handleSyncError returns a message string for
 * sync failures instead of showing one, and also logs out on 401 and 403, but it does not call
 * deleteAuthToken.
 */
package com.jalsatix.doki.listeners

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.ui.activity.base.BaseActivity

class BaseNetworkErrorListener(val context: Context?,
                               val processAnotherNetworkErrors :(VolleyError, BaseNetworkErrorListener)-> Unit)
    : Response.ErrorListener {


    companion object{
        val TAG = "NETWORK_ERROR_TAG"
    }

    override fun onErrorResponse(error: VolleyError?) {
        // error!! throws if Volley passes null, so the callback always gets a non-null error.
        processAnotherNetworkErrors(error!!,this)
    }

    fun processCommonErrors(error: VolleyError?) {
        // The checks run in order: timeout first, then no network response at all, then the
        // specific status codes.
        if (error!! is TimeoutError) {
            Toast.makeText(context, "Сервер не отвечает", Toast.LENGTH_LONG).show()
        } else if (error.networkResponse == null) {
            Log.e(TAG, error.message, error)
            Toast.makeText(context, "Не удаётся связаться с сервером", Toast.LENGTH_LONG).show()
        } else if (error.networkResponse?.statusCode == 403) {
            // Logout happens only when the context is a BaseActivity, but the token is deleted in
            // every case.
            UserConfig.deleteAuthToken()
            (context as? BaseActivity)?.logOut()
        } else if (error.networkResponse?.statusCode == 401) {
            UserConfig.deleteAuthToken()
            (context as? BaseActivity)?.logOut()
        } else {
            Log.e(TAG, "Ошибка сервера "+error.networkResponse?.statusCode, error)
            Toast.makeText(context, "Ошибка сервера "+error.networkResponse?.statusCode, Toast.LENGTH_LONG).show()
        }
    }

    fun handleSyncError(error:VolleyError?) : String
    {
        // A null error is handled here, unlike processCommonErrors, which throws on null.
        return if(error==null){
            "Произошла непредвиденная ошибка"
        }
        else if (error is TimeoutError) {
            "Упс. Не удалось совершить загрузку профиля. Таймаут загрузки базы документов."
        } else if (error.networkResponse == null) {
            "Не удаётся связаться с сервером. Синхронизация не выполнена"
        } else if (error.networkResponse?.statusCode == 403) {
            (context as? BaseActivity)?.logOut()
            "Произошла ошибка. Необходима повторная авторизация."
        } else if (error.networkResponse?.statusCode == 401) {
            (context as? BaseActivity)?.logOut()
            "Произошла ошибка. Необходима повторная авторизация."
        } else {
            // The elvis binds before the comparison, so a missing code counts as 0. A code of 500
            // produces the server-error message with 500 in it.
            if (error.networkResponse?.statusCode?:0 > 0)
                "Ошибка сервера "+error.networkResponse?.statusCode+". Синхронизация не выполнена"
            else
                "Произошла непредвиденная ошибка. Синхронизация не выполнена"
        }
    }
}
