package com.example.configuradorcameras

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CameraStandIn
import stubs.PushoverStandIn
import stubs.UpdateServerStandIn

/** Field reports (Room + Pushover) and the app self-update, each through the ViewModel as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class FieldReportsAndUpdateTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val camera = CameraStandIn().start()
    private val pushover = PushoverStandIn(0).start()
    /**
     * lateinit because the served folder exists only once the TemporaryFolder rule has run, which
     * happens before setUp.
     */
    private lateinit var updateServer: UpdateServerStandIn
    private lateinit var vm: CameraConfigViewModel

    @Before
    fun setUp() {
        // Cleared before any FileProvider use in this test's data directory.
        clearFileProviderCache()
        updateServer = UpdateServerStandIn(folder.root, 0).start()
        vm = CameraConfigViewModel(
            CameraRepository(camera.sshPort, camera.httpPort),
            PushoverRepository(context, pushover.baseUrl),
            ApkUpdateRepository(context, updateServer.baseUrl + "app-manifest.json"),
            "2.10.2"
        )
        vm.updateIp("127.0.0.1")
    }

    @After
    fun tearDown() {
        updateServer.stop()
        pushover.stop()
        camera.stop()
    }

    @Test
    fun storedConfigurationKeepsCameraImageAndLocation() {
        // Connecting points the camera repository at 127.0.0.1, where the stored image comes from.
        vm.connectToCamera()
        vm.awaitState { it.isCameraConnected }
        // The location and heading go into the stored report's row and message.
        vm.updateLocation(-23.5, -46.625)
        vm.updateCompass(271f)
        vm.storeConfigurationResult("Configuração aplicada.", """{"osd":"CAM01"}""")

        // One stored report; the message says it was kept on the phone.
        val state = vm.awaitState { it.storedNotificationCount == 1 }
        assertEquals("Configuração armazenada localmente.", state.statusMessage)
        val row = storedRows().single()
        assertEquals("127.0.0.1", row.cameraIp)
        assertEquals("""{"osd":"CAM01"}""", row.rawSettingsJson)
        assertEquals(-23.5, row.latitude!!, 0.0)
        assertEquals(-46.625, row.longitude!!, 0.0)
        assertEquals(271f, row.azimuth!!, 0f)
        // Coordinates appear in the message with six decimals: -23.5 becomes -23.500000.
        assertTrue(row.message, row.message.contains("Localização: -23.500000, -46.625000"))
        // single() means exactly one file under filesDir carries the row's image name.
        val image = context.filesDir.walk().single { it.name == row.imageFileName }
        // The stored copy is the snapshot fetched from the camera.
        assertArrayEquals(camera.jpeg, image.readBytes())
    }

    @Test
    fun sendDeliversStoredReportsAndDeletesThem() {
        // Stores one report from a photo, so there is something to send.
        storePhoto()
        vm.sendStoredNotifications()

        val state = vm.awaitState { it.storedNotificationCount == 0 && !it.isSendingStoredNotifications }
        assertEquals("1 notificação enviada.", state.statusMessage)
        assertNull(state.errorMessage)
        assertTrue(storedRows().isEmpty())
        val sent = pushover.messages.single()
        listOf("token", "user", "title", "message").forEach { assertFalse(it, sent.fields[it].isNullOrBlank()) }
        assertTrue(sent.fields["message"]!!.contains("Câmera: 127.0.0.1"))
        assertArrayEquals(camera.jpeg, sent.attachment)
        // The stored image copy goes with its row.
        assertTrue(context.filesDir.walk().none { it.isFile && it.extension == "jpg" })
    }

    @Test
    fun refusedSendKeepsReportsAndShowsServerError() {
        pushover.expectedToken = "other"
        storePhoto()
        vm.sendStoredNotifications()

        val state = vm.awaitState { it.errorMessage != null && !it.isSendingStoredNotifications }
        // The server's error text and the count of sent reports, here 0, make up the message.
        assertEquals(
            "Falha ao enviar notificações: application token is invalid. 0 notificações enviadas.",
            state.errorMessage
        )
        // A refused send deletes nothing, in the state or in the database.
        assertEquals(1, state.storedNotificationCount)
        assertEquals(1, storedRows().size)
        assertTrue(pushover.messages.isEmpty())
    }

    @Test
    fun newerVersionPromptsUntilDismissed() {
        // One version code above the running build, so an update is offered.
        writeUpdate(BuildConfig.VERSION_CODE + 1)
        vm.checkForAppUpdates(true)

        val state = vm.awaitState { it.apkUpdateState.status == ApkUpdateStatusType.AVAILABLE }
        assertTrue(state.showUpdatePromptDialog)
        // The relative apkUrl "app.apk" is resolved against the manifest's URL.
        assertEquals(
            ApkUpdateManifest(BuildConfig.VERSION_CODE + 1, "9.9.9", updateServer.baseUrl + "app.apk"),
            state.apkUpdateState.manifest
        )
        vm.dismissUpdatePrompt()
        assertFalse(vm.uiState.value.showUpdatePromptDialog)
    }

    @Test
    fun sameVersionIsUpToDateAndUnreachableServerIsAnError() {
        // The same version code as the build counts as up to date.
        writeUpdate(BuildConfig.VERSION_CODE)
        vm.checkForAppUpdates(true)
        var state = vm.awaitState { it.apkUpdateState.status == ApkUpdateStatusType.UP_TO_DATE }
        assertEquals("Aplicativo já está na versão mais recente.", state.statusMessage)
        assertFalse(state.showUpdatePromptDialog)

        updateServer.stop() // its port is now closed
        vm.checkForAppUpdates(true)
        state = vm.awaitState { it.apkUpdateState.status == ApkUpdateStatusType.ERROR }
        assertTrue(state.errorMessage, state.errorMessage!!.startsWith("Falha ao verificar atualização"))
        // An error clears the earlier status message.
        assertNull(state.statusMessage)
    }

    @Test
    fun downloadedUpdateIsHandedToTheInstaller() {
        // The APK bytes are kept to compare with the downloaded file.
        val apk = writeUpdate(BuildConfig.VERSION_CODE + 1)
        vm.checkForAppUpdates(true)
        vm.awaitState { it.apkUpdateState.status == ApkUpdateStatusType.AVAILABLE }
        vm.downloadAndInstallUpdate(context)

        val state = vm.awaitState { it.apkUpdateState.status == ApkUpdateStatusType.INSTALLING }
        assertEquals("Instalação em andamento.", state.statusMessage)
        // Set when READY_TO_INSTALL was reached, kept by INSTALLING.
        val update = state.apkUpdateState
        // The downloaded file, kept into INSTALLING, equals what was served, with progress at 100
        // and the total matching the served size.
        assertArrayEquals(apk, update.downloadedFile!!.readBytes())
        assertEquals(100, update.downloadProgressPercent)
        assertEquals(apk.size.toLong(), update.totalBytes)

        // Robolectric's package manager answers that installs may not be requested, so the settings
        // screen is started first; nextStartedActivity hands out the most recent start first.
        val started = shadowOf(context)
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("${context.packageName}.fileprovider", install.data!!.authority)
        // The installer gets read access to the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The content URI ends with the downloaded file's name.
        assertEquals(update.downloadedFile!!.name, install.data!!.lastPathSegment)
        val settings = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${context.packageName}", settings.dataString)
        // No third activity was started.
        assertNull(started.nextStartedActivity)
    }

    private fun capturedPhoto(): File = folder.newFile().apply { writeBytes(camera.jpeg) }

    private fun storePhoto() {
        vm.uploadPhoto(capturedPhoto())
        // Waits until the photo has become one stored report.
        vm.awaitState { it.storedNotificationCount == 1 }
    }

    private fun storedRows(): List<Notification> =
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(context).notificationDao().getAll() }

    /** Writes the manifest and a relative-URL APK into the served folder; returns the APK bytes. */
    private fun writeUpdate(versionCode: Int): ByteArray {
        // Patterned bytes, so a truncated or reordered download would not compare equal.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        File(folder.root, "app.apk").writeBytes(apk)
        File(folder.root, "app-manifest.json")
            .writeText("""{"versionCode":$versionCode,"versionName":"9.9.9","apkUrl":"app.apk"}""")
        return apk
    }
}
