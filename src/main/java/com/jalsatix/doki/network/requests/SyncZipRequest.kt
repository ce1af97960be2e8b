/*
 * Sends a hand-built multipart/form-data body through Volley: subclasses supply the parts and get
 * the raw response bytes back unparsed. Volley calls getHeaders, getBodyContentType and getBody
 * while sending. It then calls parseNetworkResponse on a worker thread and deliverResponse on the
 * main thread.
 */
package com.jalsatix.doki.network.requests

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * Multipart POST of the files returned by getByteData, each under its map key as the part name.
 * The token goes out as "Authorization: Bearer <token>", and the raw response bytes are handed to
 * the listener.
 */
abstract class SyncZipRequest(
    method: Int,
    private val accessToken: String,
    url: String,
    private val listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener
) : Request<ByteArray>(method, url, errorListener) {

    /**
     * Fixed for the life of the request, so the header and the body use the same boundary. Part
     * contents must not contain this boundary text.
     */
    private val boundary = "doki-" + System.currentTimeMillis()

    abstract fun getByteData(): MutableMap<String, FileDataPart>

    override fun getHeaders(): MutableMap<String, String> {
        return hashMapOf("Authorization" to "Bearer $accessToken")
    }

    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$boundary"
    }

    /**
     * getByteData is called every time the body is built. Each part is: boundary line, headers,
     * blank line, bytes, CRLF. With no parts the body is only the closing boundary.
     */
    override fun getBody(): ByteArray {
        val output = ByteArrayOutputStream()
        for ((name, part) in getByteData()) {
            output.write(("--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$name\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: ${part.type}\r\n" +
                    "\r\n").toByteArray())
            output.write(part.content)
            output.write("\r\n".toByteArray())
        }
        output.write("--$boundary--\r\n".toByteArray())
        return output.toByteArray()
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        // The body is passed through as bytes, and the cache headers are parsed so Volley may
        // cache the response.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: ByteArray) {
        listener.onResponse(response)
    }
}
