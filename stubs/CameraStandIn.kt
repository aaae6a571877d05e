// A plain stand-in for the camera (a device): an SSH server and an HTTP server on loopback that keep the
// camera's files, U-Boot variables, majestic config and SD card recordings in memory and answer exactly the
// commands CameraRepository sends, plus /api/v1/config.json and /image.jpg. It interprets those commands
// itself and never runs anything on this machine's shell. Usage: CameraStandIn <host> <sshPort> <httpPort>
// (0 = any free port).
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

class CameraStandIn(private val host: String = "127.0.0.1", sshPort: Int = 0, httpPort: Int = 0) {

    /** Camera files by absolute path; directories exist implicitly through the paths below them. */
    val files = mutableMapOf<String, ByteArray>()
    val ubootEnv = mutableMapOf("bootdelay" to "1", "soc" to "gk7205v200", "wlanssid" to "FTR-CAM01")
    val majesticConfig: JsonObject = JsonParser.parseString(
        """{"system":{"buffer":1024},"isp":{"drc":0,"slowShutter":"disabled"},
          |"image":{"mirror":false,"flip":false},"osd":{"enabled":true,"template":"CAM01 %d/%m/%Y %H:%M:%S"},
          |"video0":{"enabled":true,"codec":"h264","bitrate":1024,"fps":15,"rcMode":"vbr"}}""".trimMargin()
    ).asJsonObject

    /** Every command line received over SSH, in order. */
    val commandLog = mutableListOf<String>()
    /** The argument lists of every sysupgrade call. */
    val sysupgradeCalls = mutableListOf<List<String>>()
    var rebootCount = 0
    var majesticReloads = 0
    var majesticRestarts = 0
    /** The time last set with `date -s`, null until then. */
    var clock: LocalDateTime? = null

    val today: LocalDate = LocalDate.now()
    val todayRecordingsPath = "$RECORDINGS_ROOT/${today.format(DAY_FOLDER)}"
    /**
     * This is always a blank 16×12 JPEG, whereas a real camera returns its current picture.
     */
    val jpeg: ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    private val ssh = SshServer.setUpDefaultServer().apply {
        this.host = this@CameraStandIn.host
        port = sshPort
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPasswordAuthenticator { user, password, _ -> user == USER && password == PASSWORD }
        setCommandFactory { _, line -> ShellCommand(line) }
    }
    private val http = HttpServer.create(InetSocketAddress(host, httpPort), 0).apply {
        createContext("/") { exchange ->
            val (type, body) = when (exchange.requestURI.path) {
                "/api/v1/config.json" -> "application/json" to synchronized(this@CameraStandIn) { majesticConfig.toString() }.toByteArray()
                "/image.jpg" -> "image/jpeg" to jpeg
                else -> null to null
            }
            exchange.responseHeaders.add("Content-Type", type ?: "text/plain")
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
    }

    val sshPort: Int get() = ssh.port
    val httpPort: Int get() = http.address.port

    init {
        files["/etc/wifi_timeout"] = "600\n".toByteArray()
        files["$todayRecordingsPath/0800.mp4"] = ByteArray(2048)
        files["$RECORDINGS_ROOT/${today.minusDays(2).format(DAY_FOLDER)}/1430.mp4"] = ByteArray(4096)
    }

    fun start(): CameraStandIn = apply {
        ssh.start()
        http.start()
    }

    fun stop() {
        http.stop(0)
        ssh.stop(true)
    }

    fun fileText(path: String): String? = synchronized(this) { files[path]?.toString(Charsets.UTF_8) }

    /** Runs one command line: words split sh-style ('…' and "…" quoting), joined by &&, ||, ; or newlines. */
    private fun runScript(script: String, stdin: InputStream, out: StringBuilder, err: StringBuilder): Int {
        var status = 0
        var skip = false
        var argv = mutableListOf<String>()
        fun runPending() {
            if (argv.isNotEmpty() && !skip) status = runCommand(argv, stdin, out, err)
            argv = mutableListOf()
        }
        val tokens = tokenize(script) ?: return 2.also { err.append("sh: syntax error: unterminated quoted string\n") }
        for ((text, isOperator) in tokens) {
            if (!isOperator) {
                argv += text
                continue
            }
            runPending()
            skip = when (text) { "&&" -> status != 0; "||" -> status == 0; else -> false }
        }
        runPending()
        return status
    }

    /**
     * Unlike sh, there are no backslash escapes, variable expansion, pipes or redirections. `>` is
     * only a word, so only the spaced `cat > path` form writes a file, and `cat >path` tries to
     * read a file named `>path`.
     */
    private fun tokenize(script: String): List<Pair<String, Boolean>>? {
        val tokens = mutableListOf<Pair<String, Boolean>>()
        val word = StringBuilder()
        var inWord = false
        fun flush() {
            if (inWord) tokens += word.toString() to false
            word.clear()
            inWord = false
        }
        var i = 0
        while (i < script.length) {
            val c = script[i]
            when {
                c == '\'' || c == '"' -> {
                    val end = script.indexOf(c, i + 1).takeIf { it >= 0 } ?: return null
                    word.append(script, i + 1, end)
                    inWord = true
                    i = end
                }
                c == ' ' || c == '\t' -> flush()
                c == '\n' || c == ';' -> { flush(); tokens += ";" to true }
                script.startsWith("&&", i) || script.startsWith("||", i) -> {
                    flush()
                    tokens += script.substring(i, i + 2) to true
                    i++
                }
                else -> { word.append(c); inWord = true }
            }
            i++
        }
        flush()
        return tokens
    }

    private fun runCommand(argv: List<String>, stdin: InputStream, out: StringBuilder, err: StringBuilder): Int {
        fun fail(message: String, status: Int = 1) = status.also { err.append(message).append('\n') }
        val args = argv.drop(1)
        // Only the exact argument shapes below are known. Any other form, such as `ls` without
        // `-l` or `cat` with two files, exits 127 as "not found", where a real shell would run the
        // command.
        return when {
            argv[0] == "sh" && args.size == 2 && args[0] == "-c" -> runScript(args[1], stdin, out, err)
            argv[0] == "cli" && args.size == 3 && args[0] == "-s" -> 0.also { setConfig(args[1], args[2]) }
            argv[0] == "cat" && args.size == 2 && args[0] == ">" -> 0.also { files[args[1]] = stdin.readBytes() }
            argv[0] == "cat" && args.size == 1 -> files[args[0]]?.let { out.append(it.toString(Charsets.UTF_8)); 0 }
                ?: fail("cat: can't open '${args[0]}': No such file or directory")
            argv[0] == "test" && args.size == 2 && args[0] == "-f" -> if (args[1] in files) 0 else 1
            argv[0] == "touch" && args.size == 1 -> 0.also { files.putIfAbsent(args[0], ByteArray(0)) }
            argv[0] == "rm" && args.size == 2 && args[0] == "-f" -> 0.also { files.remove(args[1]) }
            argv[0] == "ls" && args.size == 2 && args[0] == "-l" -> listDirectory(args[1], out)
                ?: fail("ls: ${args[1]}: No such file or directory")
            argv[0] == "date" && args.size == 2 && args[0] == "-s" ->
                runCatching { LocalDateTime.parse(args[1], DATE_INPUT) }.getOrNull()
                    ?.let { clock = it; out.append(it.format(DATE_OUTPUT)).append('\n'); 0 }
                    ?: fail("date: invalid date '${args[1]}'")
            argv[0] == "fw_printenv" && args.size == 2 && args[0] == "-n" ->
                ubootEnv[args[1]]?.let { out.append(it).append('\n'); 0 } ?: fail("## Error: \"${args[1]}\" not defined")
            argv[0] == "fw_setenv" && args.isNotEmpty() -> 0.also {
                if (args.size == 1) ubootEnv.remove(args[0]) else ubootEnv[args[0]] = args.drop(1).joinToString(" ")
            }
            argv == listOf("killall", "-HUP", "majestic") -> 0.also { majesticReloads++ }
            argv == listOf("/etc/init.d/S95majestic", "restart") -> 0.also {
                majesticRestarts++
                out.append("Stopping majestic... OK\nStarting majestic... OK\n")
            }
            argv[0] == "sysupgrade" -> sysupgrade(args, out, err)
            // This is only counted: the SSH session, files and settings all survive, whereas a
            // real reboot drops the connection.
            argv == listOf("reboot") -> 0.also { rebootCount++ }
            else -> fail("sh: ${argv[0]}: not found", 127)
        }
    }

    /** `cli -s .a.b value`: booleans and integers are stored as such, anything else as text. */
    private fun setConfig(key: String, value: String) {
        val path = key.trimStart('.').split('.')
        var node = majesticConfig
        for (name in path.dropLast(1)) {
            node = node.getAsJsonObject(name) ?: JsonObject().also { node.add(name, it) }
        }
        node.add(path.last(), value.toBooleanStrictOrNull()?.let(::JsonPrimitive)
            ?: value.toIntOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(value))
    }

    /** BusyBox-style `ls -l` lines of the direct children of [path], or null when it is not a directory. */
    private fun listDirectory(path: String, out: StringBuilder): Int? {
        val prefix = path.trimEnd('/') + "/"
        val children = files.keys.filter { it.startsWith(prefix) }
            .groupBy { it.removePrefix(prefix).substringBefore('/') }
        // A real `ls -l` lists a plain file given as its path, and prints nothing and succeeds for
        // an empty directory. Here both fail, since directories exist only through the files below
        // them.
        if (children.isEmpty()) return null
        for (name in children.keys.sorted()) {
            val file = files[prefix + name]
            val line = if (file == null) "drwxr-xr-x    2 root     root             0" else
                "-rw-r--r--    1 root     root     %8d".format(file.size)
            // The date is fixed, unlike a real listing, which shows each entry's own time.
            out.append("$line Jan  1 00:00 $name\n")
        }
        return 0
    }

    private fun sysupgrade(args: List<String>, out: StringBuilder, err: StringBuilder): Int {
        sysupgradeCalls += args
        if (args.isEmpty()) {
            out.append("OpenIPC System Updater v1.0.48\n\nBoard: gk7205v200\nFirmware: 2.4.09.12\n")
            return 0
        }
        val rootfs = args.firstOrNull { it.startsWith("--rootfs=") }?.removePrefix("--rootfs=")
        if (rootfs != null && rootfs !in files) {
            err.append("sysupgrade: $rootfs: No such file or directory\n")
            return 1
        }
        if ("-n" in args) out.append("Resetting overlay partition...\n")
        rootfs?.let { out.append("Updating rootfs from $it (${files.getValue(it).size} bytes)...\n") }
        out.append("Done. Rebooting...\n")
        return 0
    }

    /** One exec request: runs in its own thread, since `cat >` reads stdin until the client's end-of-file. */
    private inner class ShellCommand(private val line: String) : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var error: OutputStream
        private lateinit var exit: ExitCallback

        override fun setInputStream(`in`: InputStream) { input = `in` }
        override fun setOutputStream(out: OutputStream) { output = out }
        override fun setErrorStream(err: OutputStream) { error = err }
        override fun setExitCallback(callback: ExitCallback) { exit = callback }
        override fun destroy(channel: ChannelSession) {}

        override fun start(channel: ChannelSession, env: Environment) {
            thread(isDaemon = true) {
                val out = StringBuilder()
                val err = StringBuilder()
                // One lock serialises every command of every session, and output is sent only
                // after the command ends. A real shell runs sessions side by side and streams
                // output as it is produced.
                val status = synchronized(this@CameraStandIn) {
                    commandLog += line
                    runScript(line, input, out, err)
                }
                output.write(out.toString().toByteArray())
                output.flush()
                error.write(err.toString().toByteArray())
                error.flush()
                exit.onExit(status)
            }
        }
    }

    companion object {
        const val USER = "root"
        const val PASSWORD = "12345"
        const val RECORDINGS_ROOT = "/mnt/mmcblk0p1"
        private val DAY_FOLDER = DateTimeFormatter.ofPattern("yyyy/MM/dd")
        private val DATE_INPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val DATE_OUTPUT = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", java.util.Locale.US)
    }
}

fun main(args: Array<String>) {
    val camera = CameraStandIn(args.getOrElse(0) { "127.0.0.1" }, args.getOrNull(1)?.toInt() ?: 0, args.getOrNull(2)?.toInt() ?: 0)
        .start()
    println("Camera stand-in: SSH ${camera.sshPort}, HTTP ${camera.httpPort}")
    Thread.currentThread().join()
}
