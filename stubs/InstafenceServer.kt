/*
 * Stand-in for the instafence server, which can't be had here: a small HTTP server on this machine
 * for the tests and the README's start. It takes "payload=" + URL-encoded JSON on the two endpoint
 * paths, records an addInstafence for its driver and answers {"message": URL-encoded text}, in
 * English on instafence and in Spanish on instafence_esp.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class InstafenceServer(port: Int) {
    /** The drivers whose instafences were added, in order. */
    val instafences: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        answer("/instafence", "Instafence added for driver %s", "Invalid instafence request")
        answer("/instafence_esp", "Geocerca instantánea agregada para el conductor %s", "Solicitud de geocerca no válida")
        server.start()
    }

    private fun answer(path: String, added: String, invalid: String) = server.createContext(path) { exchange ->
        val body = exchange.requestBody.bufferedReader().readText()
        val payload = runCatching { JSONObject(URLDecoder.decode(body.removePrefix("payload="), "UTF-8")) }.getOrElse { JSONObject() }
        val driver = payload.optString("driver")
        val message = if (payload.optString("operation") == "addInstafence" && driver != "" && payload.optString("authcode") != "") {
            instafences.add(driver)
            added.format(driver)
        } else invalid
        val reply = JSONObject().put("message", URLEncoder.encode(message, "UTF-8")).toString().toByteArray()
        exchange.sendResponseHeaders(200, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    fun stop() = server.stop(0)
}
