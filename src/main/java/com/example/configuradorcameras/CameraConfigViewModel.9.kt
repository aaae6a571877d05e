package com.example.configuradorcameras

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * firmwareVersionTargetValue may be null or blank; in that case no version marker is written and
 * the stored target is left as it is.
 */
class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val firmwareVersionTargetValue: String?,
) : ViewModel() {
    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun executeFirmwareUpdate(context: Context) {
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showLogDialog = true,
                )
            }
            return
        }
        if (!currentState.isCameraConnected()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de iniciar a atualização de firmware.",
                    showLogDialog = true,
                )
            }
            return
        }
        // This check runs only after validation, so a blank IP or a disconnected camera still
        // produces an error message while an operation is in progress.
        if (_uiState.value.isLoading) return

        // isLoading is only set inside the coroutine, so two quick calls can both get past the
        // guard above before either one sets it.
        viewModelScope.launch {
            val baseSteps =
                listOf(
                    OperationStepStatus(label = "Enviando pacote rootfs para a câmera"),
                    OperationStepStatus(label = "Registrando versão recomendada"),
                    OperationStepStatus(label = "Executando sysupgrade com rootfs enviado"),
                )
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando firmware FratarIPC...",
                    errorMessage = null,
                    showLogDialog = true,
                    operationSteps = baseSteps,
                    logDialogText = null,
                    isLogDialogLoading = false,
                )
            }
            // Tracks which step is running so the catch block can mark that same step as ERROR; it
            // must be reassigned before each step starts.
            var currentStepIndex = 0
            try {
                currentStepIndex = 0
                updateOperationStep(currentStepIndex, OperationStepResult.RUNNING)
                // Reading the package runs on the IO dispatcher so the main thread is not blocked;
                // a failure here is caught below and reported against step 0.
                val rootfsBytes = withContext(Dispatchers.IO) { loadRootfsBytes(context) }
                // The base URL is set from the IP captured when the call began, not from whatever
                // the state holds by the time the coroutine runs.
                cameraRepository.updateBaseUrlFromIp(currentState.ip)
                // This path must match the --rootfs argument given to sysupgrade below, or
                // sysupgrade will not find the uploaded image.
                cameraRepository.uploadFile("/tmp/rootfs.squashfs.gk7205v200", rootfsBytes).getOrThrow()
                updateOperationStep(currentStepIndex, OperationStepResult.SUCCESS)

                currentStepIndex = 1
                updateOperationStep(currentStepIndex, OperationStepResult.RUNNING)
                val recommendedVersion = firmwareVersionTargetValue
                val markerResult =
                    if (recommendedVersion.isNullOrBlank()) {
                        // With no target version configured, step 1 is reported as SUCCESS without
                        // contacting the camera.
                        Result.success(Unit)
                    } else {
                        // A failed marker write does not abort the update: its error is kept and
                        // reported, and sysupgrade still runs.
                        cameraRepository.writeFirmwareVersionMarker(recommendedVersion)
                    }
                val markerError =
                    markerResult.exceptionOrNull()?.let {
                        it.message ?: "falha desconhecida ao escrever marcador de versão."
                    }
                val markerStatus = if (markerError == null) OperationStepResult.SUCCESS else OperationStepResult.ERROR
                updateOperationStep(currentStepIndex, markerStatus, markerError)
                currentStepIndex = 2
                updateOperationStep(currentStepIndex, OperationStepResult.RUNNING)
                val sysupgradeResult =
                    cameraRepository.runSysupgrade(
                        arrayOf("--rootfs=/tmp/rootfs.squashfs.gk7205v200", "-z", "-f"),
                    ).getOrThrow()
                val sysupgradeOutput = formatCommandOutput(sysupgradeResult)
                val sysupgradeExit = sysupgradeResult.exitStatus
                // A missing S49ntpd init script makes sysupgrade exit non-zero without breaking the update.
                val allowedExitMessage = sysupgradeOutput.contains("S49ntpd", ignoreCase = true)
                if (sysupgradeExit != 0 && !allowedExitMessage) {
                    throw IllegalStateException(
                        "sysupgrade retornou código $sysupgradeExit. Saída:\n$sysupgradeOutput",
                    )
                }
                updateOperationStep(currentStepIndex, OperationStepResult.SUCCESS)
                val successMessage =
                    buildString {
                        append("Atualização enviada com sucesso. A câmera irá reiniciar automaticamente ao finalizar o processo.")
                        append('\n')
                        append('\n')
                        append("Saída do comando sysupgrade:")
                        append('\n')
                        append(sysupgradeOutput)
                        append('\n')
                        append('\n')
                        append("Código de saída do sysupgrade: $sysupgradeExit")
                        append('\n')
                        if (sysupgradeExit != 0 && allowedExitMessage) {
                            append(
                                "Aviso: o comando reportou códigos de saída/chamadas ausentes esperadas (ex.: S49ntpd). Isso não impede a atualização.",
                            )
                            append('\n')
                            append('\n')
                        }
                        append("Aguarde a câmera reiniciar e, em seguida, reconecte-se pelo aplicativo.")
                        append('\n')
                        append(
                            "Se a câmera não possuir interruptor físico, religue-a manualmente mantendo o botão de ligar pressionado por 8 segundos.",
                        )
                    }.let { base ->
                        if (markerError != null) {
                            buildString {
                                append(base)
                                append('\n')
                                append('\n')
                                append("Aviso: não foi possível registrar a versão do firmware na câmera: $markerError")
                            }
                        } else {
                            base
                        }
                    }
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = successMessage,
                        errorMessage = null,
                        showLogDialog = true,
                    firmwareVersionTarget = recommendedVersion ?: it.firmwareVersionTarget,
                    firmwareVersionCurrent =
                        if (markerError == null) {
                            recommendedVersion ?: it.firmwareVersionCurrent
                        } else {
                            it.firmwareVersionCurrent
                        },
                        firmwareVersionReadFailed = markerError != null,
                        firmwareVersionReadError =
                            if (markerError != null) {
                                "Não foi possível registrar a versão do firmware na câmera: $markerError"
                            } else {
                                null
                            },
                    )
                }
            } catch (error: Exception) {
                // Only the step that was running is marked ERROR; any later steps keep their
                // initial status.
                updateOperationStep(currentStepIndex, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao atualizar firmware: ${error.message}",
                        showLogDialog = true,
                    )
                }
            }
        }
    }

    /**
     * Shows a confirmation instead of clearing right away; the same checks for IP, connection and
     * loading apply as for the other operations.
     */
    fun requestClearCameraConfiguration() {
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showLogDialog = true,
                )
            }
            return
        }
        if (!currentState.isCameraConnected()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    showLogDialog = true,
                )
            }
            return
        }
        if (_uiState.value.isLoading) return

        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = null,
                showLogDialog = false,
                showClearConfigConfirmation = true,
            )
        }
    }

    /**
     * Only asks for confirmation; this method never sends a reboot command itself.
     */
    fun requestCameraReboot() {
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showLogDialog = true,
                )
            }
            return
        }
        if (!currentState.isCameraConnected()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                    showLogDialog = true,
                )
            }
            return
        }
        if (_uiState.value.isLoading) return

        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = null,
                showLogDialog = false,
                showCameraRebootConfirmation = true,
            )
        }
    }

    /**
     * Only hides the dialog; no error or status text is changed.
     */
    fun dismissCameraRebootConfirmation() {
        _uiState.update { it.copy(showCameraRebootConfirmation = false) }
    }

}
