// A stand-in for the Pushover messages API (POST /1/messages.json) on 127.0.0.1: it checks the
// token, user and message as Pushover does, answers in Pushover's JSON form and keeps every
// accepted message for tests to read. Run: PushoverStandInKt [port] (0 = any free port).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class PushoverStandIn(private val requestedPort: Int = 0) {
    /** One accepted message: its text fields and, when sent, the attachment. */
    class Message(val fields: Map<String, String>, val attachment: ByteArray?)

    val messages: MutableList<Message> = CopyOnWriteArrayList()

    /** When set, any other token is refused. */
    @Volatile
    var expectedToken: String? = null

    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): PushoverStandIn {
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        created.createContext("/1/messages.json") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        created.start()
        server = created
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            return reply(exchange, 405, """{"status":0,"errors":["method not allowed"]}""")
        }
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = exchange.requestBody.readBytes()
        val fields = mutableMapOf<String, String>()
        var attachment: ByteArray? = null
        val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1)
        // Only multipart bodies are parsed. Pushover also takes URL-encoded forms, which here
        // yield no fields and are refused as an invalid token.
        if (contentType.startsWith("multipart/form-data") && boundary != null) {
            // ISO-8859-1 maps every byte to one char, so binary parts survive the split.
            val text = String(body, Charsets.ISO_8859_1)
            for (part in text.split("--$boundary").drop(1)) {
                if (part.startsWith("--")) break
                val headerEnd = part.indexOf("\r\n\r\n")
                if (headerEnd < 0) continue
                val headers = part.substring(0, headerEnd)
                val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
                    .toByteArray(Charsets.ISO_8859_1)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
                val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                if (fileName != null) {
                    attachment = content
                } else {
                    fields[name] = String(content, Charsets.UTF_8)
                }
            }
        }
        val request = UUID.randomUUID().toString()
        val expected = expectedToken
        // Only blankness and the optional expected token are checked. Real Pushover also rejects
        // unknown tokens and user keys and limits message length.
        val error = when {
            fields["token"].isNullOrBlank() || (expected != null && fields["token"] != expected) ->
                "application token is invalid"
            fields["user"].isNullOrBlank() -> "user identifier is invalid"
            fields["message"].isNullOrBlank() -> "message cannot be blank"
            else -> null
        }
        if (error != null) {
            return reply(exchange, 400, """{"status":0,"errors":["$error"],"request":"$request"}""")
        }
        messages += Message(fields, attachment)
        reply(exchange, 200, """{"status":1,"request":"$request"}""")
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val standIn = PushoverStandIn(args.firstOrNull()?.toInt() ?: 0).start()
    println("Pushover stand-in: ${standIn.baseUrl}1/messages.json")
}
