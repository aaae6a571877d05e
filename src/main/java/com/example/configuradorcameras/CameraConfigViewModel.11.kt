package com.example.configuradorcameras

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(application: Application) : ViewModel() {

    private val cameraRepository = CameraRepository { message, showOffline, highlight ->
        val previousState = _uiState.value
        val previousConnectionState = previousState.connectionState
        if (message != null) {
            _uiState.update { it.copy(statusMessage = message) }
        }
        if (showOffline) {
            updateConnectionState(
                ConnectionState.OFFLINE,
                previousConnectionState.isConnected,
                highlight
            )
        } else if (highlight) {
            updateConnectionState(
                previousConnectionState,
                previousConnectionState.isConnected,
                forceHighlight = true
            )
        }
    }

    private val pushoverRepository = PushoverRepository(application)

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    private fun loadRecordings(path: String, force: Boolean) {
        val currentState = _uiState.value
        if (!currentState.isCameraConnected) {
            if (force) {
                _uiState.update {
                    it.copy(
                        recordingsState = RecordingsBrowserState(
                            currentPath = "",
                            entries = emptyList(),
                            isLoading = false,
                            error = "Conecte-se à câmera para listar as gravações."
                        )
                    )
                }
            }
            return
        }

        val targetPath = normalizeRecordingsPath(path)
        val currentRecordingsState = currentState.recordingsState
        val shouldLoad = if (force) {
            !currentRecordingsState.isLoading || currentRecordingsState.currentPath != targetPath
        } else {
            !currentRecordingsState.isLoading &&
                (currentRecordingsState.currentPath != targetPath ||
                    currentRecordingsState.entries.isEmpty())
        }

        if (!shouldLoad) {
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    recordingsState = it.recordingsState.copy(
                        currentPath = targetPath,
                        isLoading = true,
                        error = null,
                        entries = if (it.recordingsState.currentPath == targetPath) {
                            it.recordingsState.entries
                        } else {
                            emptyList()
                        }
                    )
                )
            }

            val result = cameraRepository.listRecordings(targetPath)
            result.onSuccess { entries ->
                _uiState.update {
                    val state = it.recordingsState
                    // Ignora respostas de um caminho que já não está aberto.
                    if (state.currentPath != targetPath) {
                        return@update it
                    }
                    it.copy(
                        recordingsState = state.copy(
                            entries = entries,
                            isLoading = false,
                            error = null
                        )
                    )
                }
            }
            result.onFailure { throwable ->
                _uiState.update {
                    val state = it.recordingsState
                    if (state.currentPath != targetPath) {
                        return@update it
                    }
                    it.copy(
                        recordingsState = state.copy(
                            isLoading = false,
                            error = throwable.message ?: "Falha ao listar gravações."
                        )
                    )
                }
            }
        }
    }

    private fun normalizeRecordingsPath(path: String): String {
        val trimmed = path.trim().ifBlank { "" }
        val normalized = trimmed.replace("/+".toRegex(), "/")
        return if (normalized.startsWith("")) {
            normalized.trimEnd(*charArrayOf())
        } else {
            // Nunca permitir que a navegação saia da raiz conhecida de gravações.
            ""
        }
    }

    private fun recordingsParentPath(path: String): String? {
        val normalized = normalizeRecordingsPath(path)
        val relative = normalized
            .removePrefix("")
            .trimStart(*charArrayOf())
        if (relative.isEmpty()) {
            return null
        }

        val parentRelative = relative.substringBeforeLast('/', "")
        return if (parentRelative.isEmpty()) {
            ""
        } else {
            "$parentRelative"
        }
    }

    fun storeConfigurationResult(
        message: String,
        rawSettingsJson: String?
    ) {
        val snapshot = _uiState.value
        viewModelScope.launch {
            val imageFile = cameraRepository.getImage().getOrNull()

            pushoverRepository.storeCameraConfigurationNotification(
                cameraIp = snapshot.ip,
                osd1 = snapshot.osd1,
                osd2 = snapshot.osd2,
                message = message,
                imageFile = imageFile,
                rawSettingsJson = rawSettingsJson,
                latitude = snapshot.latitude,
                longitude = snapshot.longitude,
                compassAzimuth = snapshot.compassAzimuth
            ).onSuccess {
                refreshStoredNotificationCount()
                _uiState.update {
                    it.copy(
                        notificationStatusMessage = "Configuração armazenada localmente.",
                        showNotificationMessage = true
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        notificationErrorMessage = "Falha ao armazenar configuração: ${throwable.message}",
                        showNotificationMessage = true
                    )
                }
            }
        }
    }

    fun sendStoredNotifications() {
        val currentState = _uiState.value
        if (currentState.isSendingStoredNotifications) {
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSendingStoredNotifications = true,
                    notificationStatusMessage = null,
                    notificationErrorMessage = null
                )
            }

            pushoverRepository.sendPendingNotifications().onSuccess { report ->
                refreshStoredNotificationCount()
                _uiState.update {
                    it.copy(
                        isSendingStoredNotifications = false,
                        notificationStatusMessage = report,
                        notificationErrorMessage = null,
                        showNotificationMessage = true
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        isSendingStoredNotifications = false,
                        notificationErrorMessage = throwable.message
                            ?: "Erro ao enviar notificações.",
                        showNotificationMessage = true
                    )
                }
            }
        }
    }

    private suspend fun refreshStoredNotificationCount() {
        val count = pushoverRepository.getStoredNotificationCount()
        _uiState.update {
            it.copy(storedNotificationCount = count)
        }
    }

}
