/*
 * Checks for, downloads and prepares installation of a newer APK over HttpURLConnection.
 * checkForUpdate reads the JSON manifest and compares its versionCode with this build's.
 * enqueueDownload does no I/O: it only names the target file and numbers the handle, so
 * awaitDownload must then be called with that handle to transfer the bytes. buildInstallIntent
 * exposes the finished file to the installer through a FileProvider. Both network calls run on the
 * IO dispatcher and share connect, which applies the timeouts and rejects any answer other than
 * 200.
 */
package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * App self-update: reads the update server's JSON manifest, downloads the APK into the cache
 * folder and builds the intent that hands it to the package installer. The repository streams the
 * file itself, so no system download service is involved.
 */
class ApkUpdateRepository(
    private val context: Context,
    private val manifestUrl: String = BuildConfig.APK_MANIFEST_URL
) {
    /**
     * Handle ids start at 1 and are unique only within this repository instance; they refer to no
     * system download.
     */
    private val nextDownloadId = AtomicLong()

    /** Throws when the manifest cannot be fetched or read. */
    suspend fun checkForUpdate(): ApkUpdateCheckResult = withContext(Dispatchers.IO) {
        val connection = connect(manifestUrl)
        val body = try {
            // The whole body is read into memory as UTF-8 before parsing; disconnect runs even
            // when reading throws.
            connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
        // asJsonObject throws when the body is not a JSON object, and asInt throws on a
        // versionCode like "abc" before the null check is reached.
        val json = JsonParser.parseString(body).asJsonObject
        val versionCode = json.get("versionCode")?.asInt
        val versionName = json.get("versionName")?.asString
        val apkUrl = json.get("apkUrl")?.asString
        if (versionCode == null || versionName.isNullOrBlank() || apkUrl.isNullOrBlank()) {
            throw IOException("Manifesto de atualização inválido.")
        }
        // A relative apkUrl is relative to the manifest's own address.
        val manifest = ApkUpdateManifest(versionCode, versionName, URL(URL(manifestUrl), apkUrl).toString())
        // Only a strictly higher versionCode counts, e.g. 12 against a build of 12 gives false;
        // the manifest is returned either way.
        ApkUpdateCheckResult(versionCode > BuildConfig.VERSION_CODE, manifest)
    }

    /**
     * The file name comes from versionName, e.g. "1.4" gives cacheDir/updates/app-1.4.apk, so
     * downloading the same version again writes over that same file.
     */
    fun enqueueDownload(manifest: ApkUpdateManifest): ApkDownloadHandle =
        ApkDownloadHandle(
            id = nextDownloadId.incrementAndGet(),
            url = manifest.apkUrl,
            file = File(File(context.cacheDir, UPDATES_DIR_NAME), "app-${manifest.versionName}.apk")
        )

    /**
     * Streams the APK into the handle's file. Progress is reported when the percentage changes
     * or, with no length known, every [PROGRESS_STEP_BYTES], and always for the last byte.
     */
    suspend fun awaitDownload(
        handle: ApkDownloadHandle,
        onProgress: (ApkDownloadProgress) -> Unit
    ): File = withContext(Dispatchers.IO) {
        val connection = connect(handle.url)
        try {
            // -1 when the server sends no Content-Length.
            val totalBytes = connection.contentLengthLong
            fun progress(bytes: Long): ApkDownloadProgress {
                // Integer percent, e.g. 300 of 1200 bytes gives 25; with no known length it stays
                // null.
                val percent = if (totalBytes > 0) (bytes * 100 / totalBytes).toInt() else null
                return ApkDownloadProgress(percent, bytes, totalBytes)
            }
            // Creates the updates folder on first use, before the output stream opens the file
            // inside it.
            handle.file.parentFile?.mkdirs()
            var downloaded = 0L
            // Percent -1 and bytes -1 match no real progress, so the first chunk is always
            // reported, with or without a known length.
            var last = ApkDownloadProgress(-1, -1, totalBytes)
            connection.inputStream.use { input ->
                handle.file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read = input.read(buffer)
                    while (read >= 0) {
                        output.write(buffer, 0, read)
                        downloaded += read
                        val current = progress(downloaded)
                        // Reports when the percent changes or 256 KiB have passed since the last
                        // report. With no length the percent stays null after the first report, so
                        // only the byte step triggers.
                        if (current.percent != last.percent ||
                            downloaded - last.bytesDownloaded >= PROGRESS_STEP_BYTES
                        ) {
                            onProgress(current)
                            last = current
                        }
                        read = input.read(buffer)
                    }
                }
            }
            // Reports the tail after the last report. E.g. 600 KiB with no length and full 8 KiB
            // reads: reports at 8, 264 and 520 KiB in the loop, then 600 KiB here. An empty body
            // gets a single report of 0 bytes.
            if (last.bytesDownloaded != downloaded) onProgress(progress(downloaded))
            handle.file
        } finally {
            connection.disconnect()
        }
    }

    fun buildInstallIntent(file: File): Intent {
        // The authority is the package name plus ".fileprovider", so a matching provider whose
        // paths cover the cache updates folder must be declared; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            // The read grant lets the installer open the content URI; NEW_TASK allows starting it
            // from a context that is not an activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /** Opens [url] and throws unless the server answers 200. */
    private fun connect(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MILLIS
        connection.readTimeout = TIMEOUT_MILLIS
        // Reading responseCode sends the request and waits for the headers, so timeouts and
        // connection errors throw here.
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IOException("Servidor de atualização respondeu HTTP $code ($url).")
        }
        return connection
    }

    companion object {
        private const val UPDATES_DIR_NAME = "updates"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val TIMEOUT_MILLIS = 30_000
        /**
         * 256 KiB between progress reports when the percent does not change.
         */
        private const val PROGRESS_STEP_BYTES = 256 * 1024L
    }
}
