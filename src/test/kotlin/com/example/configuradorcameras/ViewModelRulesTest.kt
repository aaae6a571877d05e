/*
 * Exercises CameraConfigViewModel rules that settle without any network answer. Numeric inputs
 * keep only their digits, and the CUSTOM bitrate preset keeps a typed value across preset
 * switches. A blank IP or a missing connection refuses work with a Portuguese error, and an update
 * download with no checked manifest does nothing. JUnit makes a new instance per test, so each
 * test starts from a fresh view model, and every read goes through state(), which drains the main
 * looper first.
 */
package com.example.configuradorcameras

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Input and guard rules of CameraConfigViewModel that decide before any camera is reached; every
 * repository points at a closed loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val vm = CameraConfigViewModel(
        CameraRepository(9, 9),
        PushoverRepository(context, "http://127.0.0.1:9/"),
        ApkUpdateRepository(context, "http://127.0.0.1:9/m.json"),
        "2.10.2"
    )

    private fun state(): CameraConfigUiState {
        // Runs the tasks queued on the Robolectric main looper, so updates the view model posted
        // there are in uiState before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return vm.uiState.value
    }

    @Test
    fun numericFieldsKeepOnlyDigits() {
        // Digits keep their order and everything else is dropped: "1a2 s" gives "12" and "2x0"
        // gives "20".
        vm.updateWifiTimeoutInput("1a2 s")
        vm.updateBitrateCustomInput("1500k")
        vm.updateFpsCustomInput("2x0")
        val state = state()
        assertEquals("12", state.wifiTimeoutSeconds)
        assertEquals("1500", state.bitrateCustomValue)
        assertEquals("20", state.fpsCustomValue)
    }

    @Test
    fun customPresetKeepsTheTypedValueAndOtherPresetsLeaveIt() {
        vm.updateBitrateCustomInput("800")
        vm.selectBitratePreset(BitratePreset.MAXIMUM)
        vm.selectBitratePreset(BitratePreset.CUSTOM)
        vm.selectFpsPreset(FpsPreset.CUSTOM)
        val state = state()
        assertEquals(BitratePreset.CUSTOM, state.bitratePreset)
        assertEquals("800", state.bitrateCustomValue)
        // No camera value is known yet, so the blank FPS field stays blank.
        assertEquals("", state.fpsCustomValue)
    }

    @Test
    fun blankAddressAndMissingConnectionAreRefusedBeforeAnyCall() {
        vm.updateIp("   ")
        vm.connectToCamera()
        var state = state()
        assertEquals("Informe o IP da câmera.", state.errorMessage)
        assertFalse(state.isLoading)
        assertTrue(state.operationSteps.isEmpty())

        // A valid IP alone is not enough: both calls below still refuse because no connection was
        // ever made, and the recordings path stays at the card root.
        vm.updateIp("127.0.0.1")
        vm.ensureRecordingsLoaded(force = true)
        vm.applyBitrate()
        state = state()
        assertEquals("Conecte-se à câmera para listar as gravações.", state.recordingsState.errorMessage)
        assertEquals("/mnt/mmcblk0p1", state.recordingsState.currentPath)
        assertEquals("Conecte-se à câmera antes de ajustar o bitrate.", state.errorMessage)
        assertFalse(state.isLoading)
    }

    @Test
    fun updateDownloadNeedsAManifestFromACheck() {
        vm.downloadAndInstallUpdate(context)
        val state = state()
        assertEquals(ApkUpdateStatusType.IDLE, state.apkUpdateState.status)
        assertEquals(null, state.statusMessage)
    }
}
