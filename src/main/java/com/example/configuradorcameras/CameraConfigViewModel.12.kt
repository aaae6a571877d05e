package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val pushoverRepository: PushoverRepository,
    private val firmwareVersionTargetValue: String,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    fun uploadPhoto(file: File) {
        // The metadata and state are snapshotted here, before the coroutine starts, so location,
        // azimuth and camera fields reflect the moment of capture even if the UI state changes
        // while storing.
        val state = _uiState.value
        val metadata = PhotoMetadata(
            latitude = state.latitude,
            longitude = state.longitude,
            compassAzimuth = state.compassAzimuth,
            capturedAtMillis = System.currentTimeMillis(),
        )
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, photoUploadState = PhotoUploadState.Saving) }
            try {
                val result = pushoverRepository.storePhotoRecord(
                    state.ip,
                    state.osd1,
                    state.osd2,
                    metadata,
                    file,
                )
                result.onSuccess {
                    refreshStoredNotificationCount()
                    val completedAt = System.currentTimeMillis()
                    _uiState.update {
                        it.copy(
                            notificationStatus = "Foto armazenada para envio posterior.",
                            error = null,
                            showErrorDialog = true,
                            photoUploadState = PhotoUploadState.Success("Foto registrada e armazenada localmente."),
                            photoLastCompletedAtMillis = completedAt,
                        )
                    }
                }.onFailure {
                    val message = it.message ?: "Erro ao armazenar foto."
                    _uiState.update {
                        it.copy(
                            error = "Erro ao armazenar foto: $message",
                            showErrorDialog = true,
                            photoUploadState = PhotoUploadState.Failure(message),
                        )
                    }
                }
            } catch (e: Exception) {
                val message = e.message ?: "Erro ao processar foto."
                _uiState.update {
                    it.copy(
                        error = "Erro ao processar foto: $message",
                        showErrorDialog = true,
                        photoUploadState = PhotoUploadState.Failure(message),
                    )
                }
            } finally {
                // The captured file is only needed until it has been processed.
                if (file.exists()) file.delete()
            }
        }
    }

    fun markPhotoCaptureRequested() {
        _uiState.update { it.copy(photoUploadState = PhotoUploadState.Capturing) }
    }

    private suspend fun refreshOpenIpcSettingsFromCamera() {
        _uiState.update { it.copy(isFirmwareBusy = true) }
        try {
            val snapshot = cameraRepository.collectSnapshot().getOrThrow()
            applySnapshot(snapshot, false)
            // A failed watchdog query yields null rather than an error, so the settings load still
            // counts as successful.
            val enabled = cameraRepository.isWatchdogSpecialEnabled().getOrNull()
            _uiState.update { it.copy(sshWatchdogEnabled = enabled) }
        } catch (error: Exception) {
            _uiState.update {
                it.copy(
                    isFirmwareBusy = false,
                    error = "Falha ao carregar ajustes: ${error.message}",
                    showErrorDialog = true,
                )
            }
        }
    }

    private suspend fun persistConfig(transform: (CameraPersistentConfig) -> CameraPersistentConfig) {
        // With no loaded config, the transform is applied to defaults, so a write can replace
        // unread settings on the camera.
        val base = _uiState.value.persistentConfig ?: CameraPersistentConfig()
        val updated = transform(base)
        // The camera write must succeed before the UI state changes; getOrThrow propagates the
        // failure to the caller and the state keeps the old config.
        cameraRepository.writePersistentConfig(updated).getOrThrow()
        _uiState.update { it.copy(persistentConfig = updated) }
    }

    private fun formatCommandOutput(result: SshResult): String {
        val stdout = stripAnsi(result.stdout).trimEnd()
        val stderr = stripAnsi(result.stderr).trimEnd()
        return buildString {
            if (stdout.isNotBlank()) {
                append(stdout)
            }
            if (stderr.isNotBlank()) {
                // The blank line separates stderr from stdout only when stdout was written, e.g.
                // stdout "ok" and stderr "warn" give "ok\n\nstderr:\nwarn".
                if (isNotEmpty()) append("\n\n")
                append("stderr:\n")
                append(stderr)
            }
        }.ifBlank { "Nenhuma saída retornada." }
    }

    private fun stripAnsi(value: String): String {
        return value.replace(ANSI_ESCAPE_REGEX, "")
    }

    private fun normalizeSsidForDisplay(raw: String): String = extractSsidSuffix(raw)

    private fun updateOperationStep(index: Int, status: OperationStepResult, message: String? = null) {
        _uiState.update { current ->
            if (index !in current.operationSteps.indices) return@update current
            val updatedSteps = current.operationSteps.toMutableList()
            val previous = updatedSteps[index]
            updatedSteps[index] = previous.copy(
                status = status,
                message = if (status == OperationStepResult.ERROR) message else null,
            )
            current.copy(operationSteps = updatedSteps)
        }
    }

    private fun evaluateFirmwareVersion(remoteVersionRaw: String): FirmwareVersionCheck? {
        // Without a usable target version, no check is made and null is returned instead of a
        // FirmwareVersionCheck.
        val target = normalizeFirmwareVersionValue(firmwareVersionTargetValue) ?: return null
        val installed = normalizeFirmwareVersionValue(remoteVersionRaw)
        // An unparseable installed version counts as outdated, so a device whose version string
        // cannot be read is always told to update.
        val requiresUpdate = installed == null || compareFirmwareVersions(installed, target) < 0
        val message = if (requiresUpdate) {
            "Firmware desatualizado (instalado: ${installed ?: "desconhecida"}, recomendado: $target). " +
                "Abra Ajustes ExemploIPC e execute a atualização de firmware com a senha de administrador."
        } else {
            null
        }
        return FirmwareVersionCheck(
            installedVersion = installed,
            targetVersion = target,
            requiresUpdate = requiresUpdate,
            warningMessage = message,
        )
    }
}
