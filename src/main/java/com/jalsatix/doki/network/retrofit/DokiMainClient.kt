/*
 * Builds DokiMainApi services on the bearer-token OkHttp client and prepares multipart parts for
 * its uploads. createForUpload differs from create only in its three-minute timeouts. Both use a
 * lenient Gson, and the helpers wrap strings, byte arrays or files as request bodies.
 */
package com.jalsatix.doki.network.retrofit

import com.google.gson.GsonBuilder
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class DokiMainClient {

    companion object Factory {

        fun create(serverUrl: String): DokiMainApi {

            // Lenient mode lets Gson read bodies that are not strict JSON, such as ones with
            // unquoted keys or single-quoted strings.
            val gson = GsonBuilder()
                    .setLenient()
                    .create()

            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(serverUrl + "/api/")
                    .client(AuthOkHttpClient.create())
                    .build()
                    .create(DokiMainApi::class.java)
        }

        fun createForUpload(serverUrl: String): DokiMainApi {

            val gson = GsonBuilder()
                    .setLenient()
                    .create()

            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .baseUrl(serverUrl + "/api/")
                    .client(AuthOkHttpClient.create(3))
                    .build()
                    .create(DokiMainApi::class.java)
        }

        /**
         * Создание тела с дополнительной информацией для отправки на сервер
         */
        fun createPartFromString(descriptionString: String): RequestBody {
            // The part is typed with MultipartBody.FORM, which is multipart/form-data.
            return RequestBody.create(MultipartBody.FORM, descriptionString)
        }

        /**
         * MediaType.parse returns null for an unparsable mimeType, which leaves the part without a
         * content type.
         */
        fun prepareFilePart(partName: String, mimeType: String, fileName: String, data: ByteArray): MultipartBody.Part {
            val requestFile = RequestBody.create(MediaType.parse(mimeType), data)

            // URL-encodes the file name before it goes into the Content-Disposition header, so "my
            // file.pdf" becomes "my+file.pdf".
            return MultipartBody.Part.createFormData(partName, URLEncoder.encode(fileName, "utf-8"), requestFile)
        }

        @Throws(UnsupportedEncodingException::class)
        fun prepareFilePart(partName: String, mimeType: String, file: File): MultipartBody.Part {
            // This body reads from the file when the request is written, so the file must still
            // exist at send time.
            val requestFile = RequestBody.create(MediaType.parse(mimeType), file)
            return MultipartBody.Part.createFormData(partName, URLEncoder.encode(file.name, "utf-8"), requestFile)
        }
    }
}
