package com.example.configuradorcameras

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CameraStandIn
import stubs.UpdateServerStandIn

/** The screen's controls and dialogs, with the real ViewModel and repositories, against the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class CameraConfigScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val folder = TemporaryFolder()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Started as each test instance is built, so every test gets its own camera server; tearDown
     * stops it.
     */
    private val camera = CameraStandIn().start()
    private lateinit var updates: UpdateServerStandIn
    private lateinit var vm: CameraConfigViewModel

    @Before
    fun setUp() {
        // Created in setUp because folder.root exists only once the TemporaryFolder rule has run.
        updates = UpdateServerStandIn(folder.root).start()
        // Notifications go to loopback port 9, so nothing here reaches Pushover, and "2.10.2" is
        // the firmware target.
        vm = CameraConfigViewModel(
            CameraRepository(camera.sshPort, camera.httpPort),
            PushoverRepository(context, "http://127.0.0.1:9/"),
            ApkUpdateRepository(context, updates.baseUrl + "m.json"),
            "2.10.2"
        )
        rule.setContent { MaterialTheme { CameraConfigScreen(vm) } }
    }

    @After
    fun tearDown() {
        updates.stop()
        camera.stop()
    }

    /**
     * Scrolls first, because controls below the visible part of the scrolling screen cannot be
     * clicked.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun connect() {
        rule.onNodeWithTag("ipField").performTextReplacement("127.0.0.1")
        click("Conectar")
        // Waits for every load that connect starts, so later assertions see final values.
        vm.awaitState({ rule.waitForIdle() }) {
            it.isCameraConnected && !it.isLoading && it.imageBytes != null &&
                !it.recordingsState.isLoading && it.recordingsState.entries.isNotEmpty()
        }
    }

    @Test
    fun connectShowsTheStepsAndCameraValuesThenPlaysARecording() {
        connect()
        val steps = vm.uiState.value.operationSteps
        // The connect operation must report exactly seven steps, each shown by its label.
        assertEquals(7, steps.size)
        steps.forEach { rule.onNodeWithText(it.label).assertExists() }
        rule.onNodeWithText("OSD atual na câmera: CAM01 %d/%m/%Y %H:%M:%S").assertExists()
        rule.onNodeWithText("CAM01").assertExists() // the SSID field, without "FTR-"
        // Closes the result dialog; afterwards the step labels are gone.
        rule.onNodeWithText("Entendi").performClick()
        rule.onNodeWithText("Buscando configurações atuais").assertDoesNotExist()
        rule.onNodeWithText("Reconectar").assertExists()

        // Year, month and day folders, each entered by its row.
        var path = CameraStandIn.RECORDINGS_ROOT
        // Example: with a root path R and a recordings path R/a/b/c, the rows a, b and c are
        // clicked in turn, each followed by a wait for that folder to load.
        for (name in camera.todayRecordingsPath.removePrefix("$path/").split('/')) {
            click(name)
            path += "/$name"
            vm.awaitState({ rule.waitForIdle() }) { it.recordingsState.currentPath == path && !it.recordingsState.isLoading }
        }
        rule.onNodeWithContentDescription("Abrir gravação").performScrollTo().performClick()
        // Robolectric keeps the intent the play button sent, so its action, URI and type can be
        // checked.
        val started = shadowOf(context).nextStartedActivity
        val entry = vm.uiState.value.recordingsState.entries.single()
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(vm.buildRecordingStreamUrl(entry)), started.data)
        assertEquals("video/*", started.type)

        click("Voltar")
        // Back goes up one folder, where the folder just left shows as a row again.
        vm.awaitState({ rule.waitForIdle() }) { it.recordingsState.currentPath == path.substringBeforeLast('/') && !it.recordingsState.isLoading }
        rule.onNodeWithText(path.substringAfterLast('/')).assertExists()
    }

    @Test
    fun confirmationDialogsRunOrCancelTheirCommands() {
        connect()
        rule.onNodeWithText("Entendi").performClick()
        rule.onNodeWithTag("adminPasswordField").performScrollTo()
            .performTextReplacement("ADMIN_PASSWORD_PLACEHOLDER")
        click("Desbloquear")
        // Unlocking is needed before the firmware and cleanup actions below.
        vm.awaitState({ rule.waitForIdle() }) { it.isOpenIpcUnlocked && !it.isLoading }

        click("Iniciar atualização de firmware")
        vm.awaitState({ rule.waitForIdle() }) { it.showFirmwareInfoDialog }
        rule.onNodeWithText("Atualizar firmware ExemploCam").assertExists()
        // The dialog shows the camera's current firmware version.
        rule.onNodeWithText("Firmware: 2.4.09.12", substring = true).assertExists()
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText("Atualizar firmware ExemploCam").assertDoesNotExist()

        click("Limpar configurações da câmera")
        rule.onNodeWithText("sysupgrade -n via SSH", substring = true).assertExists()
        rule.onNodeWithText("Sim, limpar").performClick()
        // Confirming "Sim, limpar" must run sysupgrade with exactly "-n".
        vm.awaitState({ rule.waitForIdle() }) { !it.isLoading && camera.sysupgradeCalls.lastOrNull() == listOf("-n") }
        rule.onNodeWithText("Entendi").performClick()

        val rebootText = "comando reboot via SSH"
        click("Reiniciar câmera")
        rule.onNodeWithText(rebootText, substring = true).assertExists()
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText(rebootText, substring = true).assertDoesNotExist()
        // Cancel first and then confirm, so a reboot count of exactly 1 shows that Cancel sent
        // nothing.
        click("Reiniciar câmera")
        rule.onNodeWithText("Sim, reiniciar").performClick()
        vm.awaitState({ rule.waitForIdle() }) { !it.isLoading && !it.isCameraConnected }
        assertEquals(1, camera.rebootCount)

        // A manifest one versionCode above the app's makes the check report an update.
        File(folder.root, "m.json").writeText(
            """{"versionCode":${BuildConfig.VERSION_CODE + 1},"versionName":"9.9.9","apkUrl":"a.apk"}"""
        )
        click("Verificar atualizações")
        vm.awaitState({ rule.waitForIdle() }) { it.showUpdatePromptDialog }
        rule.onNodeWithText("A versão 9.9.9 do aplicativo", substring = true).assertExists()
        // "Depois" only dismisses the prompt.
        rule.onNodeWithText("Depois").performClick()
        rule.onNodeWithText("Nova versão disponível").assertDoesNotExist()
    }
}
