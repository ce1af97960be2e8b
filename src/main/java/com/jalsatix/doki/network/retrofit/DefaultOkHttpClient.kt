/*
 * Builds plain OkHttp clients with one-minute read, connect and write timeouts and no
 * interceptors, so no Authorization header is added.
 */
package com.jalsatix.doki.network.retrofit

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Клиент без авторизации
 */
class DefaultOkHttpClient {

    companion object {
        var defaultTimeOut: Long = 1
            private set

        /**
         * Each call builds a new, separate client.
         */
        fun create(): OkHttpClient {
            return OkHttpClient.Builder()
                .readTimeout(defaultTimeOut, TimeUnit.MINUTES)
                .connectTimeout(defaultTimeOut, TimeUnit.MINUTES)
                .writeTimeout(defaultTimeOut, TimeUnit.MINUTES)
                .build()
        }
    }

}
