package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel : ViewModel() {

    private val cameraRepository = CameraRepository()
    /**
     * Starts in loading state with the hostname search message.
     */
    private val _uiState = MutableStateFlow(
        CameraConfigUiState(
            isLoading = true,
            statusMessage = "Buscando câmera pelo hostname..."
        )
    )

    /**
     * Aplica o perfil de vídeo avançado na câmera por meio de comandos `cli`.
     * Exige os Ajustes FratarIPC desbloqueados e a câmera conectada.
     *
     * Após aplicar: recarrega o majestic e atualiza o snapshot da câmera.
     */
    fun applyAdvancedVideoProfile() {
        val state = _uiState.value
        // The unlock check comes before the connection check, so a locked, disconnected camera
        // reports the unlock message.
        if (!state.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    statusMessage = "Desbloqueie os Ajustes FratarIPC antes de aplicar os ajustes avançados.",
                    isError = true,
                )
            }
            return
        }
        if (!state.isCameraConnected) {
            _uiState.update {
                it.copy(
                    statusMessage = "Conecte-se à câmera antes de aplicar os ajustes avançados.",
                    isError = true,
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    loadingMessage = "Aplicando ajustes avançados...",
                    statusMessage = null,
                    isError = true,
                )
            }

            try {
                // Commands are passed in this list order. Changing a value here changes what every
                // camera receives.
                val commands = buildList {
                    add("cli -s .system.buffer 2048")
                    add("cli -s .isp.slowShutter medium")
                    add("cli -s .isp.drc 300")
                    add("cli -s .video0.fps 15")
                    add("cli -s .video0.bitrate 512")
                    add("cli -s .video0.rcMode avbr")
                    add("cli -s .video0.gopSize 2")
                    add("cli -s .video0.gopMode normal")
                    add("cli -s .isp.blkCnt 5")
                }

                // getOrThrow turns a repository failure into an exception. A completed call with a
                // failing result is checked separately below. Both paths end in the same catch.
                val commandResult = cameraRepository.applyCommands(commands).getOrThrow()
                if (!commandResult.isSuccess) {
                    throw IllegalStateException("Comandos SSH falharam: ${commandResult.stderr}")
                }

                // Reached only when every command succeeded, so majestic is never reloaded after a
                // partial failure.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }

                // Collected after the reload so the snapshot reflects the camera state following
                // the new settings.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(
                    snapshot = snapshot,
                    showDialog = true,
                    overrideStatusMessage = "Ajustes avançados aplicados com sucesso."
                )
            } catch (error: Exception) {
                // Catches both repository exceptions and the IllegalStateExceptions thrown above.
                // The user sees the exception message.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Falha ao aplicar ajustes avançados: ${error.message}",
                        isError = true,
                    )
                }
            }
        }
    }

    fun requestFirmwareUpdateInfo() {
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    statusMessage = "Informe o IP da câmera antes de prosseguir.",
                    isError = true,
                )
            }
            return
        }

        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    statusMessage = "Conecte-se à câmera antes de verificar a atualização de firmware.",
                    isError = true,
                )
            }
            return
        }

        // Checked after the IP and connection checks, so those messages still appear while another
        // operation is loading. A second request while loading is silently ignored.
        if (_uiState.value.isLoading) {
            return
        }

        viewModelScope.launch {
            try {
                // Clears any previous dialog text and steps before starting, so stale output from
                // an earlier run is not shown.
                _uiState.update {
                    it.copy(
                        isLoading = true,
                        loadingMessage = "Obtendo informações atuais do firmware...",
                        statusMessage = null,
                        isError = true,
                        loadingSteps = emptyList(),
                        firmwareInfoDialogText = null,
                        showFirmwareInfoDialog = false,
                    )
                }

                // Uses the IP captured before launch, so editing the field during the request does
                // not affect this run.
                cameraRepository.updateBaseUrlFromIp(currentState.ip)
                // Runs with an empty argument array; the resulting output is what the dialog
                // displays as firmware information.
                val commandResult = cameraRepository.runSysupgrade(arrayOf()).getOrThrow()
                val rawOutput = formatCommandOutput(commandResult)
                // A nonzero exit status is not treated as an error, because the output is still
                // shown. The code is appended instead, e.g. exit 1 gives "<output>\n\nCódigo de
                // saída: 1".
                val outputWithExit = if (commandResult.exitStatus != 0) {
                    "$rawOutput\n\nCódigo de saída: ${commandResult.exitStatus}"
                } else {
                    rawOutput
                }

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        loadingMessage = null,
                        statusMessage = null,
                        isError = false,
                        firmwareInfoDialogText = outputWithExit,
                        showFirmwareInfoDialog = true,
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        loadingMessage = null,
                        statusMessage = "Falha ao ler informações de firmware: ${error.message}",
                        isError = true,
                    )
                }
            }
        }
    }

    fun dismissFirmwareInfoDialog() {
        // Clears the text together with the flag so a reopened dialog never shows old output.
        _uiState.update {
            it.copy(
                showFirmwareInfoDialog = false,
                firmwareInfoDialogText = null
            )
        }
    }

}
