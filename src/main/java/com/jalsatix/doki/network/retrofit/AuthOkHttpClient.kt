/*
 * Builds OkHttp clients that add a bearer token to each request. Both create overloads set equal
 * read, connect and write timeouts in minutes and register TokenInterceptor as a network
 * interceptor. The interceptor reads the token from UserConfig on every request, so a token saved
 * after the client is built is still sent.
 */
package com.jalsatix.doki.network.retrofit

import com.jalsatix.doki.helpers.UserConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Клиент с авторизацией
 */
class AuthOkHttpClient {

    companion object {
        /**
         * Only the companion can change it, and nothing in this class does, so create() always
         * gives one-minute timeouts.
         */
        var defaultTimeOut: Long = 1
            private set

        fun create(): OkHttpClient {
            return OkHttpClient.Builder()
                    .readTimeout(defaultTimeOut, TimeUnit.MINUTES)
                    .connectTimeout(defaultTimeOut, TimeUnit.MINUTES)
                    .writeTimeout(defaultTimeOut, TimeUnit.MINUTES)
                    .apply {
                        this.addNetworkInterceptor(authInterceptor())
                    }
                    .build()
        }

        /**
         * For example, 3 gives three-minute limits; in OkHttp a value of 0 means no timeout.
         */
        fun create(timeOutInMinutes: Long): OkHttpClient {
            return OkHttpClient.Builder()
                    .readTimeout(timeOutInMinutes, TimeUnit.MINUTES)
                    .connectTimeout(timeOutInMinutes, TimeUnit.MINUTES)
                    .writeTimeout(timeOutInMinutes, TimeUnit.MINUTES)
                    .apply {
                        this.addNetworkInterceptor(authInterceptor())
                    }
                    .build()
        }

        fun authInterceptor(): Interceptor = TokenInterceptor()
    }

    class TokenInterceptor : Interceptor {
        private val HEADER_AUTH = "Authorization"
        private val BEARER = "Bearer"

        /**
         * header() replaces any Authorization header already on the request, and the response is
         * passed back unchanged.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
                    .header(HEADER_AUTH, "$BEARER ${UserConfig.getAuthToken()}")
                    .build()
            val response = chain.proceed(request)

            return response
        }
    }
}
