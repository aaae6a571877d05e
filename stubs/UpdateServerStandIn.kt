// A stand-in for the app's update server on 127.0.0.1: it serves the files of one folder (the
// manifest JSON and the APK) with their Content-Length, and 404 for anything else.
// Run: UpdateServerStandInKt <folder> [port] (0 = any free port).
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServerStandIn(folder: File, private val requestedPort: Int = 0) {
    private val root = folder.canonicalFile
    private var server: HttpServer? = null

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): UpdateServerStandIn {
        val created = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        created.createContext("/") { exchange ->
            try {
                val file = File(root, exchange.requestURI.path.trimStart('/')).canonicalFile
                val inside = file.path.startsWith(root.path + File.separator)
                if (exchange.requestMethod != "GET" || !inside || !file.isFile) {
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    val type = when (file.extension) {
                        "json" -> "application/json"
                        "apk" -> "application/vnd.android.package-archive"
                        else -> "application/octet-stream"
                    }
                    exchange.responseHeaders.set("Content-Type", type)
                    // A length of 0 would mean chunked to HttpServer; -1 is its "no body".
                    exchange.sendResponseHeaders(200, file.length().takeIf { it > 0 } ?: -1)
                    file.inputStream().use { it.copyTo(exchange.responseBody) }
                }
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
}

fun main(args: Array<String>) {
    val folder = File(args.getOrNull(0) ?: ".")
    val standIn = UpdateServerStandIn(folder, args.getOrNull(1)?.toInt() ?: 0).start()
    println("Update server stand-in: ${standIn.baseUrl} serving ${folder.canonicalPath}")
}
