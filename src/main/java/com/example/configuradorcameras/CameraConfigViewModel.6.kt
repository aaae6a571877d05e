package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    /**
     * Precondition: the camera must be connected; otherwise the method only sets an error dialog
     * and starts no coroutine.
     */
    fun applyFlip(enabled: Boolean) {
        if (!_uiState.value.isCameraConnected) {
            _uiState.update { it.copy(dialogMessage = "Conecte-se à câmera antes de ajustar o flip.", isError = true) }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isBusy = true, statusMessage = "Atualizando flip...", dialogMessage = null, isError = true)
            }

            try {
                val applyResult = cameraRepository.applyCommands(
                    listOf("cli -s .image.flip ${toShellValue(enabled)}")
                ).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${applyResult.stderr}")
                }

                // The reload runs only after the flip command succeeds, and any failure in either
                // step reaches the catch block.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }

                // The saved config changes only after the camera has accepted the command and
                // reloaded, so a failure never records a flip the camera does not have.
                persistConfig { it.copy(flip = enabled) }

                // The snapshot is read back after the change, so the UI shows the camera's state
                // rather than the requested value.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "Flip atualizado com sucesso.")
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        dialogMessage = "Falha ao atualizar flip: ${exception.message}",
                        isError = true
                    )
                }
            }
        }
    }

    /**
     * Both guards run before any coroutine starts; the unlock check comes first, so a locked state
     * reports that message even when the camera is also disconnected.
     */
    fun applyWatchdogSpecialMode(enabled: Boolean) {
        val currentState = _uiState.value
        if (!currentState.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    dialogMessage = "Desbloqueie os Ajustes Camvero antes de alterar o watchdog especial.",
                    isError = true
                )
            }
            return
        }
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    dialogMessage = "Conecte-se à câmera antes de alterar o watchdog especial.",
                    isError = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    statusMessage = "Atualizando modo de watchdog especial...",
                    dialogMessage = null,
                    isError = true
                )
            }

            try {
                // A false isSuccess is turned into an exception, so the shell's stderr ends up in
                // the error dialog through the catch block.
                val applyResult = cameraRepository.setWatchdogSpecialEnabled(enabled).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${applyResult.stderr}")
                }

                // If the state can't be read back, assume the requested value took effect.
                val persisted = cameraRepository.isWatchdogSpecialEnabled().getOrElse { enabled }
                // The status text follows the value read back, not the requested one, when the
                // read succeeds.
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        statusMessage = if (persisted) {
                            "Modo de watchdog especial ativado."
                        } else {
                            "Modo de watchdog especial desativado."
                        },
                        dialogMessage = null,
                        isError = true,
                        watchdogSpecialEnabled = persisted
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        dialogMessage = "Falha ao atualizar watchdog especial: ${exception.message}",
                        isError = true
                    )
                }
            }
        }
    }

}
