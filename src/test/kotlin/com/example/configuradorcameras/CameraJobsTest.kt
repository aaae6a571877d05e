package com.example.configuradorcameras

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CameraStandIn

/**
 * Each camera job through CameraConfigViewModel as MainActivity builds it, against the camera
 * stand-in on loopback. viewModelScope runs on the paused main looper, the repository on real IO
 * threads, so every job is followed by awaitState.
 */
@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
    private lateinit var context: Context
    private lateinit var cam: CameraStandIn
    /**
     * Replaced in unreachableCameraOffersWifiSettings with one built on other ports; every
     * instance comes from newVm.
     */
    private lateinit var vm: CameraConfigViewModel

    @Before
    fun setUp() {
        // The Robolectric application; the Pushover and update repositories need it, and so does
        // executeFirmwareUpdate, which reads the rootfs from its assets.
        context = ApplicationProvider.getApplicationContext()
        cam = CameraStandIn().start()
        vm = newVm(cam.sshPort, cam.httpPort)
    }

    @After
    fun tearDown() = cam.stop()

    private fun newVm(sshPort: Int, httpPort: Int) = CameraConfigViewModel(
        CameraRepository(sshPort, httpPort),
        PushoverRepository(context, "http://127.0.0.1:9/"),
        ApkUpdateRepository(context, "http://127.0.0.1:9/m.json"),
        "2.10.2"
    ).apply { updateIp("127.0.0.1") }

    private fun connected(): CameraConfigUiState {
        // Starts a connect, then waits for all of its parts to settle.
        vm.connectToCamera()
        return vm.awaitState {
            // Waiting on isCameraConnected alone is not enough: the snapshot fetch and the
            // recordings listing have their own flags and could still be running, and a later job
            // would race them.
            it.isCameraConnected && !it.isLoading && it.imageBytes != null && !it.isFetchingImage &&
                !it.recordingsState.isLoading && it.recordingsState.entries.isNotEmpty()
        }
    }

    /** The job is refused with [message] and sends nothing to the camera. */
    private fun assertRefused(message: String, action: () -> Unit) {
        // Counted before the action, so only commands sent by the refused job are compared.
        val commands = cam.commandLog.size
        action()
        // A refusal needs only the main looper, so one idle is enough before reading the state; no
        // IO work is waited for.
        shadowOf(Looper.getMainLooper()).idle()
        val state = vm.uiState.value
        // Depending on the job, the refusal text lands in errorMessage or in statusMessage, so
        // both are accepted; the state's text is the failure message.
        assertTrue(state.toString(), state.showStatusDialog && message in listOf(state.errorMessage, state.statusMessage))
        assertEquals(commands, cam.commandLog.size)
    }

    /**
     * Parses the config file the app wrote on the camera with the app's own type, so saved fields
     * can be compared directly.
     */
    private fun savedConfig() =
        Gson().fromJson(cam.fileText("/etc/camera_config.json"), CameraPersistentConfig::class.java)

    /**
     * Reads one integer field of majestic's video0 section, where bitrate and fps are written.
     */
    private fun video0(key: String) = cam.majesticConfig.getAsJsonObject("video0")[key].asInt

    @Test
    fun connectRunsEveryStepAndLoadsTheCamera() {
        val s = connected()
        // Connect reports seven steps, and each must have succeeded.
        assertEquals(List(7) { OperationStepResult.SUCCESS }, s.operationSteps.map { it.status })
        assertTrue(s.statusMessage!!.startsWith("Conexão concluída com sucesso."))
        // No marker on the camera: an update is recommended. The hidden literal in
        // normalizeFirmwareVersionValue keeps only the first character of "2.10.2".
        assertTrue(s.isFirmwareUpdateRecommended)
        assertEquals("2", s.firmwareVersionTarget)
        assertTrue(s.firmwareUpdatePromptMessage!!.contains("instalado: desconhecida, recomendado: 2"))
        assertEquals(false, s.watchdogSpecialEnabled)
        // RECORDING because today's folder holds 0800.mp4; removing that file gives NOT_RECORDING
        // in the marker test.
        assertEquals(RecordingStatus.RECORDING, s.recordingStatus)
        assertEquals("/mnt/mmcblk0p1", s.recordingsState.currentPath)
        // The root listing ends with the current year's folder, which the browser test enters.
        assertEquals("/mnt/mmcblk0p1/${cam.today.year}", s.recordingsState.entries.last().path)
        assertTrue(s.recordingsState.entries.all { it.isDirectory })
        assertArrayEquals(cam.jpeg, s.imageBytes)
        assertEquals("CAM01", s.ssid)
        assertEquals("600", s.wifiTimeoutSeconds)
        // Connect writes alwayson=1 into the U-Boot environment.
        assertEquals("1", cam.ubootEnv["alwayson"])
        // One majestic reload and one restart per connect; the reconnect test sees the restarts
        // reach 2.
        assertEquals(1 to 1, cam.majesticReloads to cam.majesticRestarts)
        assertNotNull(cam.clock)
    }

    @Test
    fun unreachableCameraOffersWifiSettings() {
        // Binds an ephemeral port and closes it at once, giving a port number with nothing
        // listening; both SSH and HTTP point there.
        val closed = ServerSocket(0).use { it.localPort }
        vm = newVm(closed, closed)
        vm.connectToCamera()
        val s = vm.awaitState { it.showOpenWifiSettingsButton }
        assertFalse(s.isLoading || s.isCameraConnected)
        // The unreachable case is reported without a step list; contrast the next test, where a
        // later failure fills one.
        assertTrue(s.operationSteps.isEmpty())
        assertTrue(s.errorMessage!!.contains("no endereço 127.0.0.1."))
    }

    @Test
    fun connectReportsTheStepThatFailed() {
        // A lone "{" is not valid JSON, so reading the saved config fails at the sixth step.
        cam.files["/etc/camera_config.json"] = "{".toByteArray()
        vm.connectToCamera()
        val s = vm.awaitState { !it.isLoading && it.errorMessage != null }
        val ok = OperationStepResult.SUCCESS
        // Steps stop at the first failure: five SUCCESS, the sixth ERROR, the seventh still
        // PENDING.
        assertEquals(
            listOf(ok, ok, ok, ok, ok, OperationStepResult.ERROR, OperationStepResult.PENDING),
            s.operationSteps.map { it.status }
        )
        assertTrue(s.errorMessage!!.startsWith("Falha ao conectar: "))
        assertFalse(s.isCameraConnected)
    }

    @Test
    fun connectReadsTheFirmwareMarkerAndADayWithoutRecording() {
        // With the marker present, "2.10.2\n" normalizes to "2", the same as the target, so no
        // update is recommended.
        cam.files["/etc/openipc_fw_version"] = "2.10.2\n".toByteArray()
        // Removes the only recording in today's folder.
        cam.files.remove("${cam.todayRecordingsPath}/0800.mp4")
        val s = connected()
        assertFalse(s.isFirmwareUpdateRecommended)
        assertEquals("2", s.firmwareVersionCurrent)
        assertEquals(RecordingStatus.NOT_RECORDING, s.recordingStatus)
        // The message names the day folder that was checked.
        assertEquals("Sem gravação detectada (pasta ${cam.today}).", s.recordingStatusMessage)
    }

    @Test
    fun reconnectDoesNotRewriteTheKeepPowerOnVariable() {
        connected()
        connected()
        // Two connects but a single "sh -c " command: the second connect leaves the variable
        // alone, while majestic is still restarted each time.
        assertEquals(1, cam.commandLog.count { it.startsWith("sh -c ") })
        assertEquals(2, cam.majesticRestarts)
    }

    @Test
    fun applyOsdWritesTheTemplateAndSavesTheLabels() {
        connected()
        // A label of only a space counts as empty, so two blank labels are refused.
        assertRefused("Informe pelo menos um valor para OSD 1 ou OSD 2.") {
            vm.updateOsd1(" ")
            vm.updateOsd2("")
            vm.applyAppDefaults()
        }
        vm.updateOsd1("Ponto 1")
        vm.updateOsd2("Cam 2")
        vm.applyAppDefaults()
        val s = vm.awaitState { it.statusMessage == "OSD atualizado com sucesso." && !it.isLoading }
        // Both labels are joined with one space into majestic's OSD template.
        assertEquals("Ponto 1 Cam 2", cam.majesticConfig.getAsJsonObject("osd")["template"].asString)
        // The labels are also saved in the camera's config file and kept in the UI state.
        assertEquals("Ponto 1" to "Cam 2", savedConfig().let { it.osd1 to it.osd2 })
        assertEquals("Ponto 1" to "Cam 2", s.osd1 to s.osd2)
    }

    @Test
    fun wifiTimeoutIsWrittenFromSixtySeconds() {
        connected()
        // 59 is one below the 60-second minimum.
        assertRefused("O tempo Wi-Fi deve ser de, no mínimo, 60 segundos.") {
            vm.updateWifiTimeoutInput("59")
            vm.applyWifiTimeout()
        }
        // An empty input is not a number and gets its own message.
        assertRefused("Informe um tempo válido em segundos.") {
            vm.updateWifiTimeoutInput("")
            vm.applyWifiTimeout()
        }
        vm.updateWifiTimeoutInput("900")
        vm.applyWifiTimeout()
        vm.awaitState { it.statusMessage == "Tempo de desconexão atualizado para 900 segundos." }
        // Written with a trailing newline and also saved in the config file.
        assertEquals("900\n", cam.fileText("/etc/wifi_timeout"))
        assertEquals(900, savedConfig().wifiTimeoutSeconds)
    }

    @Test
    fun ssidIsWrittenWithTheCameraPrefix() {
        connected()
        // An input made of the prefix alone is refused as invalid.
        assertRefused("Informe um SSID válido.") {
            vm.updateSsidInput("FTR-")
            vm.applySsid()
        }
        vm.updateSsidInput("NOVO")
        vm.applySsid()
        val s = vm.awaitState { it.statusMessage == "SSID atualizado com sucesso." }
        // The state holds the SSID without the prefix, while U-Boot and the saved config hold it
        // with the prefix.
        assertEquals("NOVO", s.ssid)
        assertEquals("FTR-NOVO", cam.ubootEnv["wlanssid"])
        assertEquals("FTR-NOVO", savedConfig().ssid)
        // Another camera at the same address, with no saved config: saving there keeps the SSID out.
        cam.files.remove("/etc/camera_config.json")
        connected()
        // Applying the unchanged 600-second timeout is just a way to make the app save its config
        // again on this camera.
        vm.applyWifiTimeout()
        vm.awaitState { it.statusMessage == "Tempo de desconexão atualizado para 600 segundos." }
        assertEquals(null, savedConfig().ssid)
    }

    @Test
    fun mirrorAndFlipNeedAConnectionAndAreReadBack() {
        // Both jobs are refused before any connect.
        assertRefused("Conecte-se à câmera antes de ajustar o espelhamento.") { vm.applyMirror(true) }
        assertRefused("Conecte-se à câmera antes de ajustar o flip.") { vm.applyFlip(true) }
        connected()
        vm.applyMirror(true)
        vm.awaitState { it.statusMessage == "Espelhamento atualizado com sucesso." && it.mirror == true }
        vm.applyFlip(true)
        vm.awaitState { it.statusMessage == "Flip atualizado com sucesso." && it.flip == true }
        // Written by two separate jobs: the flip write keeps the mirror written before it.
        assertEquals("""{"mirror":true,"flip":true}""", cam.majesticConfig["image"].toString())
        assertEquals(true to true, savedConfig().let { it.mirrorEnabled to it.flip })
    }

    @Test
    fun bitrateFromACustomValueOrAPreset() {
        connected()
        // With CUSTOM selected, applyBitrate takes the number from the custom input.
        vm.selectBitratePreset(BitratePreset.CUSTOM)
        assertRefused("Informe um bitrate válido em kbps.") {
            // 0 kbps is refused as invalid.
            vm.updateBitrateCustomInput("0")
            vm.applyBitrate()
        }
        vm.updateBitrateCustomInput("1500")
        vm.applyBitrate()
        var s = vm.awaitState { it.statusMessage == "Bitrate atualizado para 1500 kbps." }
        assertEquals(1500, video0("bitrate"))
        assertEquals(BitratePreset.CUSTOM to "1500", s.bitratePreset to s.bitrateCustomValue)
        vm.selectBitratePreset(BitratePreset.MAXIMUM)
        vm.applyBitrate()
        // The MAXIMUM preset writes 2048 kbps; the state keeps the preset and the number.
        s = vm.awaitState { it.statusMessage == "Bitrate atualizado para 2048 kbps." }
        assertEquals(2048, video0("bitrate"))
        assertEquals(BitratePreset.MAXIMUM to 2048, s.bitratePreset to s.videoBitrateKbps)
    }

    @Test
    fun fpsFromACustomValueOrAPreset() {
        connected()
        // With CUSTOM selected, applyFps takes the custom input; 0 is refused.
        vm.selectFpsPreset(FpsPreset.CUSTOM)
        assertRefused("Informe um FPS válido.") {
            vm.updateFpsCustomInput("0")
            vm.applyFps()
        }
        vm.updateFpsCustomInput("20")
        vm.applyFps()
        var s = vm.awaitState { it.statusMessage == "FPS atualizado para 20." }
        assertEquals(20, video0("fps"))
        assertEquals(FpsPreset.CUSTOM to "20", s.fpsPreset to s.fpsCustomValue)
        vm.selectFpsPreset(FpsPreset.MAXIMUM)
        vm.applyFps()
        // The MAXIMUM preset writes 25 fps.
        s = vm.awaitState { it.statusMessage == "FPS atualizado para 25." }
        assertEquals(25, video0("fps"))
        assertEquals(FpsPreset.MAXIMUM to 25, s.fpsPreset to s.videoFps)
    }

    @Test
    fun adminPasswordUnlocksAndReloadsTheCameraSettings() {
        connected()
        vm.unlockOpenIpcSettings("errada")
        // A wrong password is refused synchronously, so the state is read without waiting.
        assertEquals("Senha incorreta.", vm.uiState.value.errorMessage)
        assertFalse(vm.uiState.value.isOpenIpcUnlocked)
        // Camera-side values are changed after connect, so only the reload that unlock triggers
        // can bring them into the state.
        cam.majesticConfig.getAsJsonObject("video0").addProperty("bitrate", 2048)
        cam.files["/etc/watchdogenabled"] = ByteArray(0)
        // The surrounding spaces are trimmed before the comparison.
        vm.unlockOpenIpcSettings(" ADMIN_PASSWORD_PLACEHOLDER ")
        val s = vm.awaitState { it.watchdogSpecialEnabled == true && !it.isLoading }
        assertTrue(s.isOpenIpcUnlocked)
        assertEquals(2048, s.videoBitrateKbps)
        // Locking is synchronous as well.
        vm.lockOpenIpcSettings()
        assertFalse(vm.uiState.value.isOpenIpcUnlocked)
    }

    @Test
    fun watchdogSpecialModeNeedsTheUnlock() {
        // Refused before the unlock, with no command sent.
        assertRefused("Desbloqueie os Ajustes Camvero antes de alterar o watchdog especial.") {
            vm.applyWatchdogSpecialMode(true)
        }
        // Unlocking before connecting is accepted, and the unlock stays in effect through the
        // connect that follows.
        vm.unlockOpenIpcSettings("ADMIN_PASSWORD_PLACEHOLDER")
        connected()
        vm.applyWatchdogSpecialMode(true)
        vm.awaitState { it.statusMessage == "Modo de watchdog especial ativado." && it.watchdogSpecialEnabled == true }
        // Enabling creates the flag file and disabling deletes it.
        assertTrue("/etc/watchdogenabled" in cam.files)
        vm.applyWatchdogSpecialMode(false)
        vm.awaitState { it.statusMessage == "Modo de watchdog especial desativado." && it.watchdogSpecialEnabled == false }
        assertFalse("/etc/watchdogenabled" in cam.files)
    }

    @Test
    fun advancedProfileNeedsTheUnlock() {
        // Refused while locked.
        assertRefused("Desbloqueie os Ajustes FratarIPC antes de aplicar os ajustes avançados.") {
            vm.applyAdvancedVideoProfile()
        }
        vm.unlockOpenIpcSettings("ADMIN_PASSWORD_PLACEHOLDER")
        connected()
        vm.applyAdvancedVideoProfile()
        val s = vm.awaitState { it.statusMessage == "Ajustes avançados aplicados com sucesso." }
        // The whole config, minus the image and osd sections that other jobs write, is compared,
        // so any extra or missing key fails.
        assertEquals(
            """{"system":{"buffer":2048},"isp":{"drc":300,"slowShutter":"medium","blkCnt":5},""" +
                """"video0":{"enabled":true,"codec":"h264","bitrate":512,"fps":15,"rcMode":"avbr",""" +
                """"gopSize":2,"gopMode":"normal"}}""",
            cam.majesticConfig.deepCopy().apply { remove("image"); remove("osd") }.toString()
        )
        // 512 kbps maps back to the MINIMUM preset.
        assertEquals(BitratePreset.MINIMUM to 512, s.bitratePreset to s.videoBitrateKbps)
    }

    @Test
    fun firmwareInfoShowsTheSysupgradeOutput() {
        connected()
        vm.requestFirmwareUpdateInfo()
        val s = vm.awaitState { it.showFirmwareInfoDialog }
        assertEquals("OpenIPC System Updater v1.0.48\n\nBoard: gk7205v200\nFirmware: 2.4.09.12", s.firmwareInfoText)
        // The info request runs sysupgrade with no arguments and shows its output.
        assertEquals(emptyList<String>(), cam.sysupgradeCalls.last())
    }

    @Test
    fun firmwareUpdateUploadsTheRootfsMarksTheVersionAndRunsSysupgrade() {
        connected()
        vm.executeFirmwareUpdate(context)
        // The firmware update reports three steps.
        val s = vm.awaitState { it.operationSteps.size == 3 && !it.isLoading }
        assertEquals(List(3) { OperationStepResult.SUCCESS }, s.operationSteps.map { it.status })
        // The uploaded file must equal the rootfs bundled in the app's assets, byte for byte.
        val rootfs = context.assets.open("rootfs.squashfs.gk7205v200").use { it.readBytes() }
        assertArrayEquals(rootfs, cam.files["/tmp/rootfs.squashfs.gk7205v200"])
        // The marker is the target as the code normalizes it (see connectRunsEveryStep...).
        assertEquals("2\n", cam.fileText("/etc/openipc_fw_version"))
        // sysupgrade is run with the uploaded rootfs path plus -z and -f.
        assertEquals(listOf("--rootfs=/tmp/rootfs.squashfs.gk7205v200", "-z", "-f"), cam.sysupgradeCalls.last())
        // After the update the state takes the target as current, so no update is recommended.
        assertEquals("2", s.firmwareVersionCurrent)
        assertFalse(s.isFirmwareUpdateRecommended)
    }

    @Test
    fun clearAndRebootAskForConfirmation() {
        connected()
        // Requesting only opens the dialog; clearing runs sysupgrade -n and closes it.
        vm.requestClearCameraConfiguration()
        assertTrue(vm.uiState.value.showClearConfigDialog)
        vm.clearCameraConfiguration()
        var s = vm.awaitState { it.statusMessage?.startsWith("Comando sysupgrade -n enviado") == true }
        assertFalse(s.showClearConfigDialog)
        // The command's output is appended to the status message.
        assertTrue(s.statusMessage!!.contains("Saída do comando:\nResetting overlay partition...\nDone. Rebooting..."))
        assertEquals(listOf("-n"), cam.sysupgradeCalls.last())

        vm.requestCameraReboot()
        assertTrue(vm.uiState.value.showRebootDialog)
        // Dismissing sends nothing, so the reboot count stays 0.
        vm.dismissCameraRebootConfirmation()
        assertFalse(vm.uiState.value.showRebootDialog)
        assertEquals(0, cam.rebootCount)
        vm.rebootCamera()
        // After a reboot the app drops the connection.
        s = vm.awaitState { !it.isCameraConnected && !it.isLoading }
        assertEquals(1, cam.rebootCount)
        // reboot prints nothing, which the output rule turns into its own text
        assertTrue(s.statusMessage!!.contains("Saída do comando:\nNenhuma saída retornada."))
        // Once disconnected, even the reboot request is refused.
        assertRefused("Conecte-se à câmera antes de reiniciá-la.") { vm.requestCameraReboot() }
    }

    @Test
    fun recordingsBrowserEntersListsAndGoesUp() {
        connected()
        val root = "/mnt/mmcblk0p1"
        // The current year's folder, last in the root listing.
        val year = vm.uiState.value.recordingsState.entries.last()
        vm.enterRecordingDirectory(year)
        var s = vm.awaitState { it.recordingsState.currentPath == year.path && !it.recordingsState.isLoading }
        // The year listing contains the month folder, which is the parent of today's path.
        assertTrue(s.recordingsState.entries.any { it.path == cam.todayRecordingsPath.substringBeforeLast('/') })
        vm.navigateUpRecordings()
        s = vm.awaitState { it.recordingsState.currentPath == root && !it.recordingsState.isLoading }
        // Going up lists the root again, with an equal year entry at the end.
        assertEquals(year, s.recordingsState.entries.last())

        // The entry is built by hand; entering works from its path, and the name "dd" is not
        // checked.
        val day = CameraRecordingEntry("dd", cam.todayRecordingsPath, true, null)
        vm.enterRecordingDirectory(day)
        s = vm.awaitState { it.recordingsState.currentPath == day.path && it.recordingsState.entries.isNotEmpty() }
        val file = CameraRecordingEntry("0800.mp4", "${day.path}/0800.mp4", false, 2048)
        assertEquals(listOf(file), s.recordingsState.entries)
        assertEquals("https://127.0.0.1:${cam.httpPort}${day.path}/0800.mp4", vm.buildRecordingStreamUrl(file))
        cam.files["${day.path}/0900.mp4"] = ByteArray(8)
        // Refreshing lists the current folder again and picks up the file added after the first
        // listing, after 0800.mp4.
        vm.refreshRecordings()
        s = vm.awaitState { it.recordingsState.entries.size == 2 }
        assertEquals("0900.mp4", s.recordingsState.entries.last().name)
    }
}
