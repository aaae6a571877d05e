package com.example.configuradorcameras

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDate

class CameraConfigViewModel(
    private val appContext: Context,
) : ViewModel() {

    private val developerLogStore = DeveloperLogStore(256)
    private val cameraRepository: CameraRepository = CameraRepository(
        appContext = appContext,
        baseUrlStore = BaseUrlStore(appContext),
        logStore = developerLogStore,
    )

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun connectToCamera() {
        val currentIp = _uiState.value.ip
        // A blank IP fails before any coroutine starts, so busy is never set and no network call
        // is made.
        if (currentIp.isBlank()) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = "Informe o IP da câmera.",
                    showStatusDialog = true,
                    operationSteps = emptyList(),
                    showWifiHint = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingDetails = null,
                )
            }
            return
        }

        viewModelScope.launch {
            var currentStepIndex = 0
            _uiState.update {
                it.copy(
                    operationCompleted = false,
                    busy = true,
                    statusMessage = "Verificando conexão com a câmera...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = emptyList(),
                    showWifiHint = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingDetails = null,
                )
            }
            // The base URL must be rebuilt from the typed IP before the ping, otherwise the ping
            // and every later call would target the previous address.
            cameraRepository.updateBaseUrlFromIp(currentIp)
            val pingResult = cameraRepository.pingCamera()
            // On ping failure no steps are shown and showWifiHint is set, since the usual cause is
            // the phone not being on the camera's network; the exception message is appended only
            // when non-blank.
            if (pingResult.isFailure) {
                val error = pingResult.exceptionOrNull()
                val baseMessage = buildString {
                    append("Não foi possível se comunicar com a câmera no endereço ")
                    append(currentIp)
                    append(".")
                    append("\nVerifique se o Wi-Fi do celular está conectado à rede da câmera (SSID começa com \"FTR-\") e tente novamente.")
                    if (!error?.message.isNullOrBlank()) {
                        append("\n\nDetalhes: ")
                        append(error?.message)
                    }
                }
                _uiState.update {
                    it.copy(
                        operationCompleted = false,
                        busy = false,
                        statusMessage = null,
                        errorMessage = baseMessage,
                        showStatusDialog = true,
                        operationSteps = emptyList(),
                        showWifiHint = true,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingDetails = null,
                    )
                }
                return@launch
            }
            val steps = listOf(
                OperationStepStatus("Configurando Always On (U-Boot)"),
                OperationStepStatus("Sincronizando hora da câmera"),
                OperationStepStatus("Aplicando ajustes iniciais do Majestic"),
                OperationStepStatus("Reiniciando serviço Majestic"),
                OperationStepStatus("Verificando versão do firmware"),
                OperationStepStatus("Buscando configurações atuais"),
                OperationStepStatus("Atualizando campos do aplicativo"),
            )
            // The full step list is published up front, before any step runs, so the user sees
            // every pending step and each one is then updated in place by index.
            _uiState.update {
                it.copy(
                    operationCompleted = false,
                    busy = true,
                    statusMessage = "Conectando à câmera...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = steps,
                    showWifiHint = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingDetails = null,
                )
            }
            var firmwareCheck: FirmwareVersionCheck? = null
            try {
                // currentStepIndex is set before each step runs so that the catch block marks the
                // step that actually threw as ERROR; moving a step without updating its index
                // would flag the wrong row.
                currentStepIndex = 0
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.ensureKeepPowerOnConfigured().getOrThrow()
                updateOperationStep(0, OperationStepResult.SUCCESS)

                currentStepIndex = 1
                updateOperationStep(1, OperationStepResult.RUNNING)
                cameraRepository.syncCameraTime().getOrThrow()
                updateOperationStep(1, OperationStepResult.SUCCESS)

                currentStepIndex = 2
                updateOperationStep(2, OperationStepResult.RUNNING)
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                // getOrThrow only covers transport failure; a command that ran but reported
                // failure is turned into an exception here so the catch block marks step 2 as
                // ERROR with its stderr.
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException(
                        "Falha ao aplicar ajustes do serviço majestic: ${reloadResult.stderr}",
                    )
                }
                updateOperationStep(2, OperationStepResult.SUCCESS)

                currentStepIndex = 3
                updateOperationStep(3, OperationStepResult.RUNNING)
                val restartResult = cameraRepository.restartMajesticService().getOrThrow()
                if (!restartResult.isSuccess) {
                    throw IllegalStateException(
                        "Falha ao reiniciar o serviço majestic: ${restartResult.stderr}",
                    )
                }
                updateOperationStep(3, OperationStepResult.SUCCESS)
                // This overwrites the status text while busy stays true, so the dialog shows the
                // wait instead of appearing frozen during the delay below.
                _uiState.update { it.copy(statusMessage = "Aguardando serviço Majestic reiniciar...") }
                // Give the restarted service time to come back up before querying it
                delay(5000L)

                currentStepIndex = 4
                updateOperationStep(4, OperationStepResult.RUNNING)
                // Firmware check is the only step that swallows failure: a failed marker read
                // passes null to evaluateFirmwareVersion and the step still reports SUCCESS, so an
                // unreadable version never aborts the connection.
                val versionMarkerResult = cameraRepository.readFirmwareVersionMarker()
                firmwareCheck = evaluateFirmwareVersion(versionMarkerResult.getOrNull())
                updateOperationStep(4, OperationStepResult.SUCCESS)

                currentStepIndex = 5
                updateOperationStep(5, OperationStepResult.RUNNING)
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                updateOperationStep(5, OperationStepResult.SUCCESS)

                currentStepIndex = 6
                updateOperationStep(6, OperationStepResult.RUNNING)
                applySnapshot(snapshot, false)
                updateOperationStep(6, OperationStepResult.SUCCESS)
                // Watchdog and recording checks run after all seven steps and have no step row;
                // their failures are absorbed (getOrNull, fold) and never reach the catch block.
                val watchdogState = cameraRepository.isWatchdogSpecialEnabled()
                _uiState.update { it.copy(watchdogEnabled = watchdogState.getOrNull()) }
                // The recording check is keyed on today's date from the phone clock; after the
                // time sync above, both clocks should agree on which day folder to look in.
                val recordingDir = LocalDate.now()
                val recordingResult = cameraRepository.checkRecordingStatus(recordingDir)
                val (recordingStatus, recordingDetails) = recordingResult.fold(
                    onSuccess = { isRecording ->
                        if (isRecording) {
                            RecordingStatus.RECORDING to null
                        } else {
                            RecordingStatus.NOT_RECORDING to "Sem gravação detectada (pasta $recordingDir)."
                        }
                    },
                    onFailure = { error ->
                        RecordingStatus.ERROR to (error.message ?: "Falha ao verificar gravação.")
                    },
                )

                _uiState.update {
                    val successMessage = buildString {
                        append("Conexão concluída com sucesso.")
                        // The firmware message is shown only when an update is recommended; when
                        // firmwareCheck is null the recommendation flag falls back to false while
                        // the version fields keep their previous values.
                        val updateMessage = firmwareCheck?.takeIf { it.isUpdateRecommended }?.message
                        if (!updateMessage.isNullOrBlank()) {
                            append("\n\n")
                            append(updateMessage)
                        }
                    }
                    it.copy(
                        busy = false,
                        statusMessage = successMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                        showWifiHint = false,
                        firmwareVersionTarget = firmwareCheck?.targetVersion ?: it.firmwareVersionTarget,
                        firmwareVersionCurrent = firmwareCheck?.currentVersion ?: it.firmwareVersionCurrent,
                        firmwareUpdateRecommended = firmwareCheck?.isUpdateRecommended ?: false,
                        firmwareMessage = firmwareCheck?.takeIf { it.isUpdateRecommended }?.message,
                        recordingStatus = recordingStatus,
                        recordingDetails = recordingDetails,
                    )
                }
                // Recordings and the preview image are loaded only after the success state is
                // published; an exception from either still lands in the catch block and replaces
                // the success message with an error.
                loadRecordings("/mnt/mmcblk0p1", force = true)
                fetchCameraImage()
            } catch (error: Exception) {
                // error.message may be null; the step then has no detail text and the dialog reads
                // "Falha ao conectar: null".
                updateOperationStep(currentStepIndex, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        operationCompleted = false,
                        busy = false,
                        statusMessage = null,
                        errorMessage = "Falha ao conectar: ${error.message}",
                        showStatusDialog = true,
                        showWifiHint = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingDetails = null,
                    )
                }
            }
        }
    }

}
