package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val pushoverRepository: PushoverRepository,
    private val apkUpdateRepository: ApkUpdateRepository,
    firmwareVersionTarget: String?
) : ViewModel() {

    /**
     * Normalized once here, so the state only ever holds the normalized target.
     */
    private val firmwareVersionTargetValue = normalizeFirmwareVersionValue(firmwareVersionTarget)

    private val _uiState = MutableStateFlow(
        CameraConfigUiState(firmwareVersionTarget = firmwareVersionTargetValue)
    )
    val uiState: StateFlow<CameraConfigUiState> = _uiState.asStateFlow()

    init {
        // The stored count loads asynchronously, so the first emitted state carries the default
        // count.
        viewModelScope.launch {
            refreshStoredNotificationCount()
        }
    }

    // A new address drops the current connection and any recording state tied to it.
    fun updateIp(ip: String) {
        // Every call resets the connection and recording state, even when the trimmed address
        // equals the old one.
        val normalizedIp = ip.trim()
        _uiState.update {
            it.copy(
                ip = normalizedIp,
                isCameraConnected = false,
                recordingStatus = RecordingStatus.UNKNOWN,
                recordingTargetFile = null,
                recordingsBrowser = RecordingsBrowserState(),
                selectedRecording = null
            )
        }
    }

    fun updateOsd1(value: String) {
        _uiState.update { it.copy(osd1 = value) }
    }

    fun updateOsd2(value: String) {
        _uiState.update { it.copy(osd2 = value) }
    }

    fun updateWifiTimeoutInput(value: String) {
        // Keeps only digits, so "1a2 s" becomes "12". An empty result is kept as empty, and no
        // range check or leading-zero trimming happens here.
        val sanitizedValue = buildString {
            value.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }
        _uiState.update { it.copy(wifiTimeoutInput = sanitizedValue) }
    }

    fun updateSsidInput(value: String) {
        _uiState.update { current ->
            current.copy(ssidInput = normalizeSsidForDisplay(value))
        }
    }

    fun updateLocation(latitude: Double?, longitude: Double?) {
        _uiState.update { current ->
            current.copy(
                currentLatitude = latitude,
                currentLongitude = longitude
            )
        }
    }

    fun updateCompass(azimuth: Float?) {
        _uiState.update { current ->
            current.copy(
                currentAzimuthDegrees = azimuth
            )
        }
    }

    fun updateBitrateCustomInput(value: String) {
        val sanitizedValue = buildString {
            value.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }
        _uiState.update { it.copy(bitrateCustomValue = sanitizedValue) }
    }

    fun selectBitratePreset(preset: BitratePreset) {
        _uiState.update { current ->
            val nextValue = when (preset) {
                // Switching to CUSTOM with a blank custom field seeds it from the camera's current
                // bitrate, so a blank field and 2048 kbps gives "2048". If the bitrate is also
                // unknown, the field stays empty. Other presets leave the custom text untouched,
                // so returning to CUSTOM restores it.
                BitratePreset.CUSTOM -> current.bitrateCustomValue.ifBlank {
                    current.videoBitrateKbps?.toString().orEmpty()
                }

                else -> current.bitrateCustomValue
            }
            current.copy(
                bitratePreset = preset,
                bitrateCustomValue = nextValue
            )
        }
    }

    fun updateFpsCustomInput(value: String) {
        val sanitizedValue = buildString {
            value.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }
        _uiState.update { it.copy(fpsCustomValue = sanitizedValue) }
    }

    fun selectFpsPreset(preset: FpsPreset) {
        _uiState.update { current ->
            val nextValue = when (preset) {
                // Same seeding as the bitrate preset: a blank custom field takes the camera's
                // current FPS, for example 25 gives "25", or stays empty when the FPS is unknown.
                FpsPreset.CUSTOM -> current.fpsCustomValue.ifBlank {
                    current.videoFps?.toString().orEmpty()
                }

                else -> current.fpsCustomValue
            }
            current.copy(
                fpsPreset = preset,
                fpsCustomValue = nextValue
            )
        }
    }

    fun unlockOpenIpcSettings(password: String) {
        // Surrounding whitespace in the typed password is ignored.
        if (password.trim() == ADMIN_PASSWORD) {
            _uiState.update {
                it.copy(
                    statusDialogMessage = null,
                    showStatusDialog = false,
                    isOpenIpcSettingsUnlocked = true
                )
            }
            // Reads the state after the unlock update. Settings are fetched from the camera only
            // when already connected.
            if (_uiState.value.isCameraConnected) {
                viewModelScope.launch {
                    refreshOpenIpcSettingsFromCamera()
                }
            }
        } else {
            // A wrong password only opens the dialog and leaves the unlock flag as it was.
            _uiState.update {
                it.copy(
                    statusDialogTitle = null,
                    statusDialogMessage = "Senha incorreta.",
                    showStatusDialog = true
                )
            }
        }
    }

    /**
     * Only hides the settings. Values already loaded into the state are kept.
     */
    fun lockOpenIpcSettings() {
        _uiState.update {
            it.copy(
                isOpenIpcSettingsUnlocked = false
            )
        }
    }

    fun dismissStatusDialog() {
        // Clears every dialog field together, so a later dialog cannot show stale entries or a
        // leftover progress indicator.
        _uiState.update {
            it.copy(
                statusDialogTitle = null,
                statusDialogMessage = null,
                showStatusDialog = false,
                statusDialogEntries = emptyList(),
                statusDialogShowProgress = false
            )
        }
    }

    companion object {
        private const val ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER"
        private const val ROOTFS_ASSET_NAME = "rootfs.squashfs.gk7205v200"
        private const val ROOTFS_REMOTE_PATH = "/tmp/rootfs.squashfs.gk7205v200"
        /**
         * Matches terminal escape sequences such as ESC[0;32m so they can be stripped from command
         * output.
         */
        private val ANSI_ESCAPE_REGEX = Regex("\u001B\\[[;\\d]*[ -/]*[@-~]")
    }

}
