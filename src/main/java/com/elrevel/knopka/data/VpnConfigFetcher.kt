/*
 * Downloads a config body with an HTTP GET on the IO dispatcher and returns it as a Result. A
 * blank URL, a network error or a non-2xx status becomes a failure instead of a thrown exception.
 * The optional app id and channel travel as request headers, together with the build's version
 * code.
 */
package com.elrevel.knopka.data

import com.elrevel.knopka.BuildConfig
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VpnConfigFetcher {
    const val APP_ID_HEADER = "ai"
    const val CHANNEL_HEADER = "channel"
    const val VERSION_HEADER = "ver"

    suspend fun fetch(
        url: String,
        appId: String? = null,
        channel: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            require(url.isNotBlank()) { "URL не задан" }
            val endpoint = URL(url.trim())
            val connection = endpoint.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.setRequestProperty("Accept", "application/json, text/plain, */*")

                // A null or blank app id sends no header at all.
                val appIdValue = appId?.trim().orEmpty()
                if (appIdValue.isNotEmpty()) {
                    connection.setRequestProperty(APP_ID_HEADER, appIdValue)
                }

                val channelValue = channel?.trim().orEmpty()
                // Only these two channel names are forwarded. Any other value, including empty,
                // leaves the header out.
                if (channelValue == "primary" ||
                    channelValue == "secondary"
                ) {
                    connection.setRequestProperty(CHANNEL_HEADER, channelValue)
                }
                connection.setRequestProperty(VERSION_HEADER, BuildConfig.VERSION_CODE.toString())

                val code = connection.responseCode
                // A code such as 404 becomes a failure with the message "HTTP 404", and the body
                // is not read.
                if (code !in 200..299) {
                    error("HTTP $code")
                }
                BufferedReader(connection.inputStream.reader()).use { it.readText() }
            } finally {
                connection.disconnect()
            }
        }
    }
}
