/*
 * Runs blocking HTTP requests on the IO dispatcher and returns a response value instead of
 * throwing on I/O failure. The value holds the status code, body text and content type, or code 0
 * with the exception text. A POST sends its body as JSON; a GET may stream a 2xx body into a file.
 */
package com.hyprmx.android.sdk.network

import com.hyprmx.android.sdk.utility.HyprMXLog
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A response: the code is 0 when no answer came.
 */
class NetworkResponse(val code: Int, val body: String, val contentType: String? = null) {
    /**
     * Any 2xx code counts, so the 0 of a failed request is unsuccessful.
     */
    val isResponseCodeSuccessful get() = code in 200..299
}

class NetworkController {

    /** GETs the URL; with a [file], a successful body is written there instead of returned. */
    suspend fun getRequest(url: String, file: File? = null) = request(url, null, file)

    suspend fun postRequest(url: String, body: String) = request(url, body, null)

    private suspend fun request(url: String, body: String?, file: File?) = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = connection.responseCode
                // Non-2xx replies carry their body on the error stream, which can be null, hence
                // the empty-text branch.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = when {
                    stream == null -> ""
                    // A body written to the file is not also returned, so the response text is
                    // empty.
                    file != null && code in 200..299 -> { file.outputStream().use { stream.copyTo(it) }; "" }
                    else -> stream.bufferedReader().use { it.readText() }
                }
                NetworkResponse(code, text, connection.contentType)
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            HyprMXLog.e("Request to $url failed", e)
            NetworkResponse(0, e.toString())
        }
    }
}
