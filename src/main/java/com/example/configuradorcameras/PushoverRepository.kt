/*
 * Keeps field reports in Room and sends them to the Pushover messages API on request. Each store
 * call builds a text message from the camera IP, OSD labels, location, azimuth and capture time.
 * It copies any image into a folder under filesDir and inserts a Notification row that names the
 * file. sendPendingNotifications posts each row as multipart form data and deletes the row and its
 * image only when Pushover answers with status 1. Public calls run on Dispatchers.IO, and the
 * store and send calls return failures as Result.
 */
package com.example.configuradorcameras

import android.content.Context
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Field reports: each configuration result or photo is first stored in Room (with its image under
 * filesDir), then sent later to the Pushover messages API when the user asks for it.
 */
class PushoverRepository(
    context: Context,
    private val apiBaseUrl: String = BuildConfig.PUSHOVER_API_URL
) {
    /**
     * Rows hold only a file name; imagesDir resolves it through imageOf, so rows and image files
     * must stay in the same folder.
     */
    private val notificationDao = AppDatabase.getInstance(context).notificationDao()
    private val imagesDir = File(context.filesDir, IMAGES_DIR_NAME)

    suspend fun storeCameraConfigurationNotification(
        cameraIp: String,
        osd1: String,
        osd2: String,
        message: String,
        imageFile: ByteArray?,
        rawSettingsJson: String?,
        latitude: Double?,
        longitude: Double?,
        compassAzimuth: Float?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // A null imageFile writes nothing and leaves imageFileName null, which is stored as
            // "".
            val imageFileName = imageFile?.let { bytes ->
                newImageFile("config_").apply { writeBytes(bytes) }.name
            }
            storeNotification(
                title = "Configuração da câmera ${cameraLabel(cameraIp, osd1, osd2)}",
                header = message,
                cameraIp = cameraIp,
                osd1 = osd1,
                osd2 = osd2,
                imageFileName = imageFileName,
                rawSettingsJson = rawSettingsJson,
                latitude = latitude,
                longitude = longitude,
                azimuth = compassAzimuth,
                capturedAtMillis = System.currentTimeMillis()
            )
        }
    }

    suspend fun storePhotoRecord(
        ip: String,
        osd1: String,
        osd2: String,
        metadata: PhotoMetadata,
        file: File
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // A copy is kept: the caller deletes the captured file once this returns.
            val copy = file.copyTo(newImageFile("photo_"), overwrite = true)
            storeNotification(
                title = "Foto da câmera ${cameraLabel(ip, osd1, osd2)}",
                header = "Foto registrada em campo.",
                cameraIp = ip,
                osd1 = osd1,
                osd2 = osd2,
                imageFileName = copy.name,
                rawSettingsJson = null,
                latitude = metadata.latitude,
                longitude = metadata.longitude,
                azimuth = metadata.compassAzimuth,
                capturedAtMillis = metadata.capturedAtMillis
            )
        }
    }

    /**
     * Not wrapped in runCatching, so a database error reaches the caller as an exception.
     */
    suspend fun getStoredNotificationCount(): Int = withContext(Dispatchers.IO) {
        notificationDao.getCount()
    }

    /**
     * Posts every stored report; the ones Pushover accepts are deleted with their images, the
     * refused ones stay for a later try. Fails when any was refused or the server could not be
     * reached, with the server's error text and how many went.
     */
    suspend fun sendPendingNotifications(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val pending = notificationDao.getAll()
            // With nothing stored this succeeds with a message and makes no network call.
            if (pending.isEmpty()) {
                return@runCatching "Nenhuma notificação armazenada para enviar."
            }
            var sent = 0
            val errors = mutableListOf<String>()
            try {
                // Reports are posted one by one in the order getAll returns them.
                for (notification in pending) {
                    val error = post(notification)
                    if (error == null) {
                        // The row and its image are removed only after acceptance; a refused
                        // report keeps both for the next try.
                        notificationDao.deleteById(notification.id)
                        imageOf(notification)?.delete()
                        sent++
                    } else {
                        errors += error
                    }
                }
            } catch (e: IOException) {
                // An unreachable server fails the rest the same way, so sending stops here.
                errors += e.message ?: e.javaClass.simpleName
            }
            // distinct merges repeated reasons. Example: three reports with two refused as "HTTP
            // 500" and one sent fail as "... HTTP 500. 1 notificação enviada."
            if (errors.isNotEmpty()) {
                val reasons = errors.distinct().joinToString("; ")
                throw IOException("Falha ao enviar notificações: $reasons. ${sentReport(sent)}")
            }
            // Reached only when every report was accepted.
            sentReport(sent)
        }
    }

    private suspend fun storeNotification(
        title: String,
        header: String,
        cameraIp: String,
        osd1: String,
        osd2: String,
        imageFileName: String?,
        rawSettingsJson: String?,
        latitude: Double?,
        longitude: Double?,
        azimuth: Float?,
        capturedAtMillis: Long
    ) {
        // The message has one line per field. OSD lines are skipped when blank, and the last line
        // has no trailing newline.
        val message = buildString {
            appendLine(header)
            appendLine("Câmera: $cameraIp")
            if (osd1.isNotBlank()) appendLine("OSD 1: $osd1")
            if (osd2.isNotBlank()) appendLine("OSD 2: $osd2")
            if (latitude != null && longitude != null) {
                // Both coordinates are needed, or the location shows as unavailable. Locale.US
                // keeps a dot: 1.5, -2.25 gives "1.500000, -2.250000".
                appendLine(String.format(Locale.US, "Localização: %.6f, %.6f", latitude, longitude))
            } else {
                appendLine("Localização: indisponível")
            }
            // Rounded to whole degrees: 271.6 prints as "272°".
            if (azimuth != null) appendLine(String.format(Locale.US, "Azimute: %.0f°", azimuth))
            // The date is formatted in the phone's default time zone.
            val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.forLanguageTag("pt-BR"))
            append("Capturado em: ${format.format(Date(capturedAtMillis))}")
        }
        notificationDao.insert(
            Notification(
                token = PUSHOVER_TOKEN,
                user = PUSHOVER_USER,
                title = title,
                message = message,
                priority = 0,
                imageFileName = imageFileName ?: "",
                timestamp = (capturedAtMillis / 1000).toString(),
                cameraIp = cameraIp,
                rawSettingsJson = rawSettingsJson,
                latitude = latitude,
                longitude = longitude,
                azimuth = azimuth
            )
        )
    }

    /** Returns null when Pushover accepted the message, else its error text. */
    private fun post(notification: Notification): String? {
        // A random boundary keeps it from appearing inside the field or image bytes.
        val boundary = "----ConfiguradorCameras${UUID.randomUUID()}"
        val connection = URL("${apiBaseUrl}1/messages.json").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // use closes the body stream, which ends the request before responseCode is read.
            connection.outputStream.use { out ->
                fun part(disposition: String, contentType: String?, body: ByteArray) {
                    // Each part has a boundary line, its disposition, an optional content type, a
                    // blank line, the body, then CRLF.
                    out.write("--$boundary\r\nContent-Disposition: form-data; $disposition\r\n".toByteArray())
                    if (contentType != null) out.write("Content-Type: $contentType\r\n".toByteArray())
                    out.write("\r\n".toByteArray())
                    out.write(body)
                    out.write("\r\n".toByteArray())
                }
                // Text fields carry no content type and are encoded with the platform default
                // charset.
                listOf(
                    "token" to notification.token,
                    "user" to notification.user,
                    "title" to notification.title,
                    "message" to notification.message,
                    "priority" to notification.priority.toString(),
                    "timestamp" to notification.timestamp
                ).forEach { (name, value) -> part("name=\"$name\"", null, value.toByteArray()) }
                // If the image file is gone, the report is still sent, just without an attachment.
                imageOf(notification)?.takeIf { it.isFile }?.let { image ->
                    part("name=\"attachment\"; filename=\"${image.name}\"", "image/jpeg", image.readBytes())
                }
                // The closing boundary has the extra "--" that ends the multipart body.
                out.write("--$boundary--\r\n".toByteArray())
            }
            val code = connection.responseCode
            // Codes of 400 and up are read from errorStream, which can be null; the body then
            // becomes "".
            val body = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object gives null, so the result falls back to the HTTP
            // code.
            val json = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull()
            // Acceptance needs both HTTP 200 and status 1 in the JSON.
            if (code == HttpURLConnection.HTTP_OK && json?.get("status")?.asInt == 1) {
                return null
            }
            // Joins the server's errors array. Without one, or when it is blank, the text is "HTTP
            // <code>", e.g. "HTTP 400".
            return json?.getAsJsonArray("errors")?.joinToString(", ") { it.asString }
                ?.takeIf { it.isNotBlank() }
                ?: "HTTP $code"
        } finally {
            // Runs on success, refusal and IOException alike.
            connection.disconnect()
        }
    }

    private fun newImageFile(prefix: String): File {
        imagesDir.mkdirs()
        // createTempFile makes a new empty file with a unique name, so reports never share an
        // image.
        return File.createTempFile(prefix, ".jpg", imagesDir)
    }

    /**
     * An empty name means the report has no image.
     */
    private fun imageOf(notification: Notification): File? =
        notification.imageFileName.takeIf { it.isNotEmpty() }?.let { File(imagesDir, it) }

    private fun cameraLabel(ip: String, osd1: String, osd2: String): String {
        val labels = listOf(osd1, osd2).filter { it.isNotBlank() }.joinToString(" / ")
        return if (labels.isEmpty()) ip else "$ip ($labels)"
    }

    private fun sentReport(sent: Int): String =
        if (sent == 1) "1 notificação enviada." else "$sent notificações enviadas."

    companion object {
        private const val PUSHOVER_TOKEN = "PUSHOVER_TOKEN_PLACEHOLDER"
        private const val PUSHOVER_USER = "PUSHOVER_USER_PLACEHOLDER"
        private const val IMAGES_DIR_NAME = "notification_images"
        /**
         * Applied to connect and read separately, so one post can wait up to about 60 s.
         */
        private const val TIMEOUT_MILLIS = 30_000
    }
}
