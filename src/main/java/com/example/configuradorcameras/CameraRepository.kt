package com.example.configuradorcameras

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * One camera: its majestic HTTP API and its shell over SSH, both at the host set by
 * [updateBaseUrlFromIp]. Every SSH call opens its own session and closes it when done.
 */
class CameraRepository(private val sshPort: Int = 22, private val httpPort: Int = 80) {

    /** The host whose U-Boot keep-power-on setting was last confirmed; set by its Block. */
    @Volatile
    var keepPowerOnEnsuredForHost: String? = null

    /**
     * Volatile because updateBaseUrlFromIp may run on another thread than the IO calls, and each
     * call reads the host when it starts.
     */
    @Volatile
    private var host: String = URI(BuildConfig.CAMERA_API_URL).host

    private val gson = Gson()

    /**
     * Port 80 is left out of the URL; with httpPort 8080 the authority reads "<host>:8080".
     */
    private val authority: String
        get() = if (httpPort == DEFAULT_HTTP_PORT) host else "$host:$httpPort"

    private val baseUrl: String
        get() = "http://$authority/"

    fun updateBaseUrlFromIp(ip: String) {
        // The value is only trimmed, not checked; the next call uses it as the host.
        host = ip.trim()
    }

    /** Sets the U-Boot variable only when it is not defined yet, so the flash is not rewritten on every connect. */
    fun keepPowerOnScript(): String =
        "fw_printenv -n $KEEP_POWER_ON_VARIABLE || fw_setenv $KEEP_POWER_ON_VARIABLE 1"

    /**
     * Values built at run time go through this before they are placed in a remote shell command.
     */
    fun singleQuote(value: String): String = shellSingleQuote(value)

    /** Any HTTP answer, whatever its status, means the camera is reachable. */
    suspend fun pingCamera(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Reading responseCode sends the request; an unreachable host throws within the
            // timeouts, which runCatching turns into a failure.
            val connection = openHttp("")
            try {
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            Unit
        }
    }

    suspend fun ensureKeepPowerOnConfigured(): Result<Unit> {
        val currentHost = host
        // A match skips the SSH session entirely, so repeated connects to a confirmed camera cost
        // nothing.
        if (keepPowerOnEnsuredForHost == currentHost) return Result.success(Unit)
        return ssh { it.ensureKeepPowerOnConfiguredBlock(this, currentHost).getOrThrow() }
    }

    /** Sets the camera clock to the phone's local time. */
    suspend fun syncCameraTime(): Result<Unit> = ssh {
        // Phone's default time zone; the value holds a space, so it is quoted to reach date -s as
        // one argument.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_FORMAT))
        it.executeChecked("date -s ${singleQuote(now)}")
    }

    /** SIGHUP makes majestic re-read its configuration without a restart. */
    suspend fun reloadMajestic(): Result<SshResult> = ssh { it.execute("killall -HUP majestic") }

    /**
     * Unlike reloadMajestic, this stops and starts the service; the exit status is returned
     * unchecked for the caller to read.
     */
    suspend fun restartMajesticService(): Result<SshResult> = ssh { it.execute("/etc/init.d/S95majestic restart") }

    suspend fun readFirmwareVersionMarker(): Result<String?> =
        ssh { it.readFirmwareVersionMarkerBlock().getOrThrow() }

    suspend fun writeFirmwareVersionMarker(version: String): Result<Unit> =
        ssh { it.writeFirmwareVersionMarkerBlock(version).getOrThrow() }

    /**
     * The majestic config over HTTP, plus the SSID, Wi-Fi timeout and persistent config over SSH.
     * A missing Wi-Fi timeout or persistent config file, or an undefined SSID, reads as null.
     */
    suspend fun collectSnapshot(): Result<CameraSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            // A status other than 200 throws before any parsing.
            val config = parseJsonObjectLenient(gson, String(httpGetBytes(CONFIG_PATH), Charsets.UTF_8))
            // One session serves all three SSH reads instead of opening one per read through
            // ssh().
            SshClient(host, sshPort, SSH_USER, SSH_PASSWORD).use { client ->
                val ssid = client.execute("fw_printenv -n $SSID_VARIABLE")
                    .takeIf { it.isSuccess }?.stdout?.trim()?.ifBlank { null }
                // Kept raw beside the parsed value: "300\n" gives "300" and 300, while "5m" gives
                // "5m" and a null timeout.
                val rawWifiTimeout = client.readOptionalFile(WIFI_TIMEOUT_FILE)?.trim()
                // Keys missing from the file stay null, the data class defaults.
                val persistentConfig = client.readOptionalFile(PERSISTENT_CONFIG_FILE)
                    ?.let { gson.fromJson(it, CameraPersistentConfig::class.java) }
                CameraSnapshot(
                    config = config,
                    wifiTimeoutSeconds = rawWifiTimeout?.toIntOrNull(),
                    rawWifiTimeout = rawWifiTimeout,
                    ssid = ssid,
                    osdTemplate = config.findPath("osd", "template")?.asStringOrNull(),
                    mirror = config.findPath("image", "mirror")?.asBooleanOrNull(),
                    flip = config.findPath("image", "flip")?.asBooleanOrNull(),
                    videoBitrate = config.findPath("video0", "bitrate")?.asIntOrNull(),
                    videoFps = config.findPath("video0", "fps")?.asIntOrNull(),
                    persistentConfig = persistentConfig
                )
            }
        }
    }

    /** The special watchdog mode is on while its flag file exists. */
    suspend fun isWatchdogSpecialEnabled(): Result<Boolean> = ssh {
        val result = it.execute("test -f ${singleQuote(WATCHDOG_FLAG_FILE)}")
        // test -f exits 0 when the file exists and 1 when not; any other status is a shell
        // failure, not "off".
        when (result.exitStatus) {
            0 -> true
            1 -> false
            else -> throw IOException(result.errorText())
        }
    }

    suspend fun setWatchdogSpecialEnabled(enabled: Boolean): Result<SshResult> =
        ssh { it.setWatchdogSpecialEnabledBlock(enabled, this).getOrThrow() }

    /** Recording is on when the day's folder (<root>/yyyy/MM/dd) holds at least one file; no folder means no. */
    suspend fun checkRecordingStatus(date: LocalDate): Result<Boolean> = ssh { client ->
        val folder = "$RECORDINGS_ROOT/${date.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))}"
        // ls reports a missing folder as "No such file or directory"; that means no recordings,
        // while any other failure propagates.
        val entries = runCatching { client.listDirectory(folder) }.getOrElse { error ->
            if (error.message.orEmpty().contains("No such file", ignoreCase = true)) emptyList() else throw error
        }
        // Subfolders alone do not count as recording.
        entries.any { !it.isDirectory }
    }

    /** Runs the commands in one shell, chained with &&, so the first failure stops the rest. */
    suspend fun applyCommands(commands: List<String>): Result<SshResult> =
        ssh { it.execute(commands.joinToString(" && ")) }

    suspend fun writeWifiTimeout(seconds: Int): Result<Unit> =
        ssh { it.writeFile(WIFI_TIMEOUT_FILE, seconds.toString(), true).getOrThrow() }

    suspend fun writeSsid(ssid: String): Result<Unit> =
        ssh { it.executeChecked("fw_setenv $SSID_VARIABLE ${singleQuote(ssid)}") }

    suspend fun writePersistentConfig(config: CameraPersistentConfig): Result<Unit> =
        ssh { it.writeFile(PERSISTENT_CONFIG_FILE, gson.toJson(config), true).getOrThrow() }

    /** Each argument is quoted as one word; with no arguments sysupgrade prints its version information. */
    suspend fun runSysupgrade(args: Array<String>): Result<SshResult> = ssh { client ->
        client.execute((listOf("sysupgrade") + args.map { singleQuote(it) }).joinToString(" "))
    }

    suspend fun rebootCamera(): Result<SshResult> = ssh { it.execute("reboot") }

    suspend fun getImage(): Result<ByteArray> = withContext(Dispatchers.IO) {
        runCatching { httpGetBytes(IMAGE_PATH) }
    }

    suspend fun uploadFile(path: String, bytes: ByteArray): Result<Unit> = ssh { it.writeBytes(path, bytes) }

    /** Directories first, then files, each group by name. */
    suspend fun listRecordings(path: String): Result<List<CameraRecordingEntry>> = ssh { it.listDirectory(path) }

    /** The camera's web server serves the SD card paths as they are. */
    fun buildRecordingStreamUrl(path: String, useHttps: Boolean): String {
        val scheme = if (useHttps) "https" else "http"
        // Leading slashes are dropped so the URL has a single one; the HTTP port is kept even for
        // https.
        return "$scheme://$authority/${path.trimStart('/')}"
    }

    private suspend fun <T> ssh(block: suspend (SshClient) -> T): Result<T> = withContext(Dispatchers.IO) {
        // use closes the session even when the block throws; runCatching turns the error into a
        // failure.
        runCatching { SshClient(host, sshPort, SSH_USER, SSH_PASSWORD).use { block(it) } }
    }

    /**
     * Throws on any nonzero exit status, carrying the command's error text.
     */
    private fun SshClient.executeChecked(command: String): SshResult {
        val result = execute(command)
        if (!result.isSuccess) throw IOException(result.errorText())
        return result
    }

    /**
     * Only a missing file reads as null; other read errors propagate.
     */
    private fun SshClient.readOptionalFile(path: String): String? = readFile(path).getOrElse { error ->
        if (error.message.orEmpty().contains("No such file", ignoreCase = true)) null else throw error
    }

    /**
     * Parses BusyBox `ls -l` lines: permissions, links, owner, group, size, three date fields, then
     * the name. Other lines (such as "total") are skipped.
     */
    private fun SshClient.listDirectory(path: String): List<CameraRecordingEntry> {
        // compareBy puts false before true, so !isDirectory sorts folders ahead of files.
        return executeChecked("ls -l ${singleQuote(path)}").stdout.lines().mapNotNull { line ->
            val fields = line.trim().split(Regex("\\s+"), limit = 9)
            // The limit of 9 keeps a name with spaces whole in fields[8]; "total" lines and blank
            // lines have fewer fields.
            if (fields.size < 9) return@mapNotNull null
            // A symlink ('l') is listed as a file even when it points to a folder.
            val isDirectory = fields[0].startsWith("d")
            CameraRecordingEntry(
                name = fields[8],
                path = "${path.trimEnd('/')}/${fields[8]}",
                isDirectory = isDirectory,
                sizeBytes = if (isDirectory) null else fields[4].toLongOrNull()
            )
        }.sortedWith(compareBy({ !it.isDirectory }, { it.name }))
    }

    private fun openHttp(path: String): HttpURLConnection =
        (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            // Short timeouts so pingCamera and snapshot reads fail fast when the camera is off the
            // network.
            connectTimeout = HTTP_CONNECT_TIMEOUT_MS
            readTimeout = HTTP_READ_TIMEOUT_MS
        }

    private fun httpGetBytes(path: String): ByteArray {
        val connection = openHttp(path)
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("Resposta HTTP $code para /$path")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val SSH_USER = "root"
        // The camera firmware's default root password.
        const val SSH_PASSWORD = "12345"
        const val DEFAULT_HTTP_PORT = 80
        const val HTTP_CONNECT_TIMEOUT_MS = 3_000
        const val HTTP_READ_TIMEOUT_MS = 5_000
        const val CONFIG_PATH = "api/v1/config.json"
        const val IMAGE_PATH = "image.jpg"
        const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
        const val KEEP_POWER_ON_VARIABLE = "alwayson"
        const val SSID_VARIABLE = "wlanssid"
        const val WIFI_TIMEOUT_FILE = "/etc/wifi_timeout"
        const val PERSISTENT_CONFIG_FILE = "/etc/camera_config.json"
        const val WATCHDOG_FLAG_FILE = "/etc/watchdogenabled"
        const val RECORDINGS_ROOT = "/mnt/mmcblk0p1"
    }
}
