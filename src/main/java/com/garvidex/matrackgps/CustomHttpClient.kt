package com.garvidex.matrackgps

import java.net.HttpURLConnection
import java.net.URL

object CustomHttpClient {

    /** Posts a form body and returns the reply's body; a failure throws. */
    fun executeHttpPost(url: String, data: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.outputStream.use { it.write(data.toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
