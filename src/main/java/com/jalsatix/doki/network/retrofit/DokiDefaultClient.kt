/*
 * Creates the DokiIntroApi Retrofit service on the unauthenticated DefaultOkHttpClient, with
 * RxJava2 call adapters and Gson and scalar converters.
 */
package com.jalsatix.doki.network.retrofit

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class DokiDefaultClient {

    companion object Factory {

        fun create(serverUrl: String): DokiIntroApi {

            // Appending "/api/" gives the trailing slash Retrofit requires, and relative paths
            // such as "authenticate" then resolve to serverUrl/api/authenticate.
            return Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .baseUrl(serverUrl + "/api/")
                .client(DefaultOkHttpClient.create())
                .build()
                .create(DokiIntroApi::class.java)
        }
    }

}
