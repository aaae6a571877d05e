package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Handles applying the bitrate and FPS presets: it validates the chosen value, sends the
 * change to the camera over SSH, restarts the streamer and refreshes the snapshot.
 */
class CameraConfigViewModel : ViewModel() {

    private val cameraRepository = CameraRepository()

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun applyBitrate() {
        val currentState = _uiState.value
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de ajustar o bitrate.",
                    showDialog = true
                )
            }
            return
        }
        val bitrateValue = when (currentState.bitratePreset) {
            BitratePreset.MINIMUM -> BitratePreset.MINIMUM.valueKbps
            BitratePreset.MEDIUM -> BitratePreset.MEDIUM.valueKbps
            BitratePreset.MAXIMUM -> BitratePreset.MAXIMUM.valueKbps
            // A custom value that is blank or not an integer gives null, e.g. "1500k" or "abc",
            // and is rejected just below.
            BitratePreset.CUSTOM -> currentState.bitrateCustomValue.toIntOrNull()
        }
        // Zero and negative values are refused before any SSH work starts, so the command line
        // always carries a positive integer, e.g. 2048.
        if (bitrateValue == null || bitrateValue <= 0) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um bitrate válido em kbps.",
                    showDialog = true
                )
            }
            return
        }
        // The connection and value checks run synchronously; only the SSH sequence runs in the
        // coroutine, which is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando bitrate...",
                    errorMessage = null,
                    showDialog = true
                )
            }
            try {
                val bitrateCommand = "cli -s .video0.bitrate " + bitrateValue
                // getOrThrow turns a failed Result into an exception, and a non-zero command
                // result is thrown here too, so both failure kinds reach the same catch and end
                // with isLoading cleared.
                val applyResult = cameraRepository.applyCommands(listOf(bitrateCommand)).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: " + applyResult.stderr)
                }
                // The streamer is restarted only after the setting was written; a failed write
                // skips the restart and the snapshot refresh.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: " + reloadResult.stderr)
                }
                // The snapshot is read back after the restart, so the screen shows what the camera
                // reports rather than the value that was sent.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "Bitrate atualizado para " + bitrateValue + " kbps.")
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar bitrate: " + e.message,
                        showDialog = true
                    )
                }
            }
        }
    }

    fun applyFps() {
        val currentState = _uiState.value
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de ajustar o FPS.",
                    showDialog = true
                )
            }
            return
        }
        val fpsValue = when (currentState.fpsPreset) {
            FpsPreset.MINIMUM -> FpsPreset.MINIMUM.value
            FpsPreset.MEDIUM -> FpsPreset.MEDIUM.value
            FpsPreset.MAXIMUM -> FpsPreset.MAXIMUM.value
            // Same parsing as the custom bitrate: "30" gives 30, while "" or "30.5" give null.
            FpsPreset.CUSTOM -> currentState.fpsCustomValue.toIntOrNull()
        }
        if (fpsValue == null || fpsValue <= 0) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um FPS válido.",
                    showDialog = true
                )
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando FPS...",
                    errorMessage = null,
                    showDialog = true
                )
            }
            try {
                val fpsCommand = "cli -s .video0.fps " + fpsValue
                // Same order as for bitrate: write the setting, restart the streamer, then read
                // the snapshot back.
                val applyResult = cameraRepository.applyCommands(listOf(fpsCommand)).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: " + applyResult.stderr)
                }
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: " + reloadResult.stderr)
                }
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "FPS atualizado para " + fpsValue + ".")
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar FPS: " + e.message,
                        showDialog = true
                    )
                }
            }
        }
    }

}
