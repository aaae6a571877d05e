package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun rebootCamera() {
        // The blank-IP and connection checks read this snapshot, and the coroutine later uses
        // snapshot.ip, so the IP sent to the repository is the one present when the call was made,
        // not any later edit.
        val snapshot = _uiState.value

        if (snapshot.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showErrorDialog = true,
                    showRebootDialog = false
                )
            }
            return
        }

        if (!snapshot.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                    showErrorDialog = true,
                    showRebootDialog = false
                )
            }
            return
        }

        // A second call while an operation is running returns here without touching the dialogs,
        // so the earlier launch keeps sole ownership of isLoading and operationSteps.
        if (_uiState.value.isLoading) return

        // The dialog is closed before the coroutine starts, so it disappears even though the
        // loading state is only published once the launched block runs.
        _uiState.update { it.copy(showRebootDialog = false) }

        viewModelScope.launch {
            val steps = listOf(OperationStepStatus("Executando reboot"))
            _uiState.update {
                it.copy(
                    status = null,
                    isLoading = true,
                    loadingMessage = "Reiniciando câmera...",
                    errorMessage = null,
                    showErrorDialog = true,
                    operationSteps = steps,
                    showRebootDialog = false
                )
            }

            try {
                // The step list holds a single entry, so index 0 is the only valid position for
                // the step updates.
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(snapshot.ip)
                // getOrThrow turns a failed Result into an exception, so transport failures and a
                // non-zero exit code both end in the same catch block below.
                val rebootResult = cameraRepository.rebootCamera().getOrThrow()
                val formatted = formatCommandOutput(rebootResult)

                // A command that ran but returned non-zero counts as a failure; the formatted
                // output goes into the message so the error dialog shows what the device printed.
                if (rebootResult.exitStatus != 0) {
                    throw IllegalStateException(
                        "reboot retornou código ${rebootResult.exitStatus}. Saída:\n$formatted"
                    )
                }

                updateOperationStep(0, OperationStepResult.SUCCESS)

                val statusMessage = buildString {
                    appendLine("Comando de reinicialização enviado com sucesso. A câmera será reiniciada em seguida.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(formatted)
                    appendLine("Se a câmera não possuir interruptor, mantenha o botão de ligar pressionado por 8 segundos após o desligamento.")
                    append("Após o reinício, conecte-se novamente ao Wi-Fi da câmera e toque em \"Reconectar\" no aplicativo.")
                }
                // isCameraConnected becomes false because the device is about to restart, which
                // makes reboot and clear refuse to run until the user connects again. The success
                // text is carried in loadingMessage with isLoading false, so the dialog shows the
                // result instead of a spinner.
                _uiState.update {
                    it.copy(
                        status = null,
                        isCameraConnected = false,
                        isLoading = false,
                        loadingMessage = statusMessage,
                        errorMessage = null,
                        showErrorDialog = true,
                        showRebootDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (e: Exception) {
                // e.message may be null, in which case the error text ends in "null".
                updateOperationStep(0, OperationStepResult.ERROR, e.message)
                _uiState.update {
                    it.copy(
                        status = null,
                        isLoading = false,
                        loadingMessage = null,
                        errorMessage = "Falha ao reiniciar câmera: ${e.message}",
                        showErrorDialog = true,
                        showRebootDialog = false
                    )
                }
            }
        }
    }

    /**
     * Only hides the confirmation dialog; no other state changes.
     */
    fun dismissClearCameraConfirmation() {
        _uiState.update { it.copy(showClearDialog = false) }
    }

    /**
     * Uses the same guards and flow as rebootCamera, but runs sysupgrade with "-n".
     */
    fun clearCameraConfiguration() {
        val snapshot = _uiState.value

        if (snapshot.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showErrorDialog = true,
                    showClearDialog = false
                )
            }
            return
        }

        if (!snapshot.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    showErrorDialog = true,
                    showClearDialog = false
                )
            }
            return
        }

        if (_uiState.value.isLoading) return

        _uiState.update { it.copy(showClearDialog = false) }

        viewModelScope.launch {
            val steps = listOf(OperationStepStatus("Executando sysupgrade -n"))
            _uiState.update {
                it.copy(
                    status = null,
                    isLoading = true,
                    loadingMessage = "Limpando configurações da câmera...",
                    errorMessage = null,
                    showErrorDialog = true,
                    operationSteps = steps,
                    showClearDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(snapshot.ip)
                // The "-n" flag is passed to the repository as is; the success text below tells
                // the user the camera will restart with its original settings.
                val upgradeResult = cameraRepository.runSysupgrade("-n").getOrThrow()
                val formatted = formatCommandOutput(upgradeResult)

                if (upgradeResult.exitStatus != 0) {
                    throw IllegalStateException(
                        "sysupgrade -n retornou código ${upgradeResult.exitStatus}. Saída:\n$formatted"
                    )
                }

                updateOperationStep(0, OperationStepResult.SUCCESS)

                val statusMessage = buildString {
                    appendLine("Comando sysupgrade -n enviado com sucesso. A câmera será reiniciada e restaurará as configurações originais.")
                    appendLine()
                    appendLine("Saída do comando:")
                    appendLine(formatted)
                    append("Aguarde a câmera reiniciar antes de tentar uma nova conexão.")
                }

                // Unlike the reboot path, isCameraConnected is left as it was here, so until the
                // user reconnects, the state can still report a connection to a camera that is
                // restarting.
                _uiState.update {
                    it.copy(
                        status = null,
                        isLoading = false,
                        loadingMessage = statusMessage,
                        errorMessage = null,
                        showErrorDialog = true,
                        showClearDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (e: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, e.message)
                _uiState.update {
                    it.copy(
                        status = null,
                        isLoading = false,
                        loadingMessage = null,
                        errorMessage = "Falha ao limpar configurações: ${e.message}",
                        showErrorDialog = true,
                        showClearDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            }
        }
    }

    // ------------ IMAGEM -------------
    fun fetchCameraImage() {
        // There is no isLoadingImage guard, so repeated calls start parallel requests and the last
        // one to finish decides imageBytes.
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingImage = true) }

            val result = cameraRepository.getImage()

            result.onSuccess { bytes ->
                _uiState.update { it.copy(imageBytes = bytes, isLoadingImage = false) }
            }
            // On failure the previous imageBytes are kept; only the error dialog and the loading
            // flag change.
            result.onFailure { error ->
                _uiState.update {
                    it.copy(
                        status = null,
                        errorMessage = "Falha ao obter imagem: ${error.message}",
                        showErrorDialog = true,
                        isLoadingImage = false
                    )
                }
            }
        }
    }

}
