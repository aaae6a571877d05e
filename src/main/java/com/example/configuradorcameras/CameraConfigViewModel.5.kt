package com.example.configuradorcameras

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(private val appContext: Context) : ViewModel() {

    private val cameraRepository: CameraRepository = CameraRepositoryImpl(networkProvider = networkProvider)

    private val _uiState = MutableStateFlow(
        CameraConfigUiState(
            ipAddress = CAMERA_IP
        )
    )

    /**
     * Validates before launching, so a blank SSID only sets an error and never reaches the
     * repository or the loading state.
     */
    fun applySsid() {
        val normalized = normalizeSsidForDisplay(_uiState.value.ssid)
        if (normalized.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um SSID válido.",
                    showStatusDialog = true
                )
            }
            return
        }
        // The prefixed value is what gets written and persisted; the state shows it passed back
        // through normalizeSsidForDisplay.
        val target = ensureCameraSsidPrefix(normalized)
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando SSID...",
                    showStatusDialog = true
                )
            }
            try {
                // getOrThrow turns a failed Result into an exception, so persisting and the
                // success message run only after the camera accepted the SSID.
                cameraRepository.writeSsid(target).getOrThrow()
                persistConfig { it.copy(ssid = target) }
                _uiState.update {
                    it.copy(
                        ssid = normalizeSsidForDisplay(target),
                        isLoading = false,
                        statusMessage = "SSID atualizado com sucesso.",
                        showStatusDialog = true
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar SSID: ${error.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    fun applyMirror(enabled: Boolean) {
        // Mirroring needs a live camera connection; without one the request is refused before any
        // loading state is shown.
        if (!_uiState.value.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de ajustar o espelhamento.",
                    showStatusDialog = true
                )
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando espelhamento...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }
            try {
                // A command can run yet still fail, so a non-success result is rethrown with its
                // stderr and the catch block reports it.
                val commandResult = cameraRepository.applyCommands(listOf("cli -s .image.mirror ${enabled.toShellValue()}")).getOrThrow()
                if (!commandResult.isSuccess()) {
                    throw IllegalStateException("Comando SSH falhou: ${commandResult.stderr}")
                }
                // The reload runs only after the mirror command succeeds, and the config is
                // persisted only after both succeed.
                val reload = cameraRepository.reloadMajestic().getOrThrow()
                if (!reload.isSuccess()) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reload.stderr}")
                }
                persistConfig { it.copy(mirrorEnabled = enabled) }
                // The state is refreshed from a snapshot read back from the camera instead of
                // trusting the requested value.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(
                    snapshot = snapshot,
                    showDialog = true,
                    overrideStatusMessage = "Espelhamento atualizado com sucesso."
                )
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar espelhamento: ${error.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

}
