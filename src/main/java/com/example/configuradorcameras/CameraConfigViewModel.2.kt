package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val apkUpdateRepository: ApkUpdateRepository,
    private val _uiState: MutableStateFlow<CameraConfigUiState>
) : ViewModel() {

    companion object {
        private const val RECORDINGS_ROOT_PATH = "/mnt/mmcblk0p1"
    }

    fun checkForAppUpdates(userInitiated: Boolean) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    apkUpdateState = ApkUpdateUiState(
                        status = ApkUpdateStatusType.CHECKING,
                        manifest = it.apkUpdateState.manifest
                    ),
                    statusMessage = if (userInitiated) {
                        "Verificando atualizações..."
                    } else {
                        // Background checks keep whatever message is already shown, so an
                        // automatic check never overwrites the user's current status text.
                        it.statusMessage
                    },
                    errorMessage = null,
                    shouldScrollMessagesToBottom = userInitiated,
                    isApkUpdateDialogVisible = false
                )
            }

            try {
                val result = apkUpdateRepository.checkForUpdate()
                if (result.isUpdateAvailable) {
                    _uiState.update {
                        it.copy(
                            statusMessage = null,
                            errorMessage = null,
                            shouldScrollMessagesToBottom = false,
                            apkUpdateState = ApkUpdateUiState(
                                status = ApkUpdateStatusType.AVAILABLE,
                                manifest = result.manifest
                            ),
                            isApkUpdateDialogVisible = true
                        )
                    }
                } else {
                    _uiState.update {
                        it.copy(
                            apkUpdateState = ApkUpdateUiState(status = ApkUpdateStatusType.UP_TO_DATE),
                            statusMessage = if (userInitiated) {
                                "Aplicativo já está na versão mais recente."
                            } else {
                                it.statusMessage
                            },
                            shouldScrollMessagesToBottom = userInitiated,
                            isApkUpdateDialogVisible = false
                        )
                    }
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        apkUpdateState = ApkUpdateUiState(
                            status = ApkUpdateStatusType.ERROR,
                            errorMessage = error.message
                        ),
                        statusMessage = if (userInitiated) {
                            // A user-started check that fails swaps the status line for the error
                            // line; a background failure leaves both untouched and records the
                            // error only in the update state.
                            null
                        } else {
                            it.statusMessage
                        },
                        errorMessage = if (userInitiated) {
                            "Falha ao verificar atualização: ${error.message}"
                        } else {
                            it.errorMessage
                        },
                        shouldScrollMessagesToBottom = userInitiated && !error.message.isNullOrBlank(),
                        isApkUpdateDialogVisible = false
                    )
                }
            }
        }
    }

    fun downloadAndInstallUpdate(context: Context) {
        // Without a manifest from a prior successful check there is nothing to download, so the
        // call does nothing; no state changes and no coroutine is started.
        val manifest = _uiState.value.apkUpdateState.manifest ?: return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    apkUpdateState = it.apkUpdateState.copy(
                        status = ApkUpdateStatusType.DOWNLOADING,
                        errorMessage = null,
                        downloadedFile = null,
                        downloadProgressPercent = 0,
                        downloadedBytes = 0,
                        totalBytes = null
                    ),
                    statusMessage = "Baixando atualização ${manifest.versionName}...",
                    shouldScrollMessagesToBottom = true,
                    isApkUpdateDialogVisible = false
                )
            }

            try {
                val handle = apkUpdateRepository.enqueueDownload(manifest)
                _uiState.update {
                    it.copy(
                        apkUpdateState = it.apkUpdateState.copy(downloadId = handle.id, downloadedFile = null)
                    )
                }

                val downloadedFile = apkUpdateRepository.awaitDownload(handle) { progress ->
                    val progressPercent = progress.percent
                    val downloadedBytes = progress.bytesDownloaded
                    // A non-positive total means the size is unknown; it becomes null so the text
                    // shows only the bytes so far, e.g. "Baixando atualização 2.1... (3 MB)"
                    // instead of "3 MB de 0 B".
                    val totalBytes = progress.totalBytes.takeIf { it > 0L }
                    val progressText = buildString {
                        append("Baixando atualização ${manifest.versionName}...")
                        if (progressPercent != null) {
                            append(" $progressPercent%")
                        }
                        if (totalBytes != null) {
                            append(" (")
                            append(formatBytes(downloadedBytes))
                            append(" de ")
                            append(formatBytes(totalBytes))
                            append(")")
                        } else if (downloadedBytes > 0L) {
                            append(" (")
                            append(formatBytes(downloadedBytes))
                            append(")")
                        }
                    }

                    _uiState.update {
                        it.copy(
                            apkUpdateState = it.apkUpdateState.copy(
                                downloadProgressPercent = progressPercent,
                                downloadedBytes = downloadedBytes,
                                totalBytes = totalBytes
                            ),
                            statusMessage = progressText,
                            shouldScrollMessagesToBottom = true
                        )
                    }
                }

                // Progress is forced to 100 and both byte counts to the file length, so the final
                // figures match the file on disk even if the last progress callback reported less.
                _uiState.update {
                    it.copy(
                        apkUpdateState = it.apkUpdateState.copy(
                            status = ApkUpdateStatusType.READY_TO_INSTALL,
                            downloadProgressPercent = 100,
                            downloadedBytes = downloadedFile.length(),
                            totalBytes = downloadedFile.length(),
                            downloadedFile = downloadedFile
                        ),
                        statusMessage = "Atualização baixada. Iniciando instalação...",
                        shouldScrollMessagesToBottom = true
                    )
                }

                val installIntent = apkUpdateRepository.buildInstallIntent(downloadedFile)
                // On API 26+ an unknown-sources permission is needed; the settings screen is
                // opened first, but the install intent is still started right after, without
                // waiting for the user to grant it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()
                ) {
                    val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(settingsIntent)
                }
                // Reached only when both activities start without throwing; a failure in either
                // lands in the catch block and marks the update as ERROR.
                context.startActivity(installIntent)

                _uiState.update {
                    it.copy(
                        apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.INSTALLING),
                        statusMessage = "Instalação em andamento.",
                        shouldScrollMessagesToBottom = true
                    )
                }
            } catch (error: Exception) {
                // Any failure clears the downloaded file and progress so a later retry starts from
                // an empty download state, while the manifest is kept for that retry.
                _uiState.update {
                    it.copy(
                        apkUpdateState = it.apkUpdateState.copy(
                            status = ApkUpdateStatusType.ERROR,
                            errorMessage = error.message,
                            downloadedFile = null,
                            downloadProgressPercent = null,
                            downloadedBytes = null,
                            totalBytes = null
                        ),
                        errorMessage = "Falha ao atualizar aplicativo: ${error.message}",
                        shouldScrollMessagesToBottom = true
                    )
                }
            }
        }
    }

    fun dismissUpdatePrompt() {
        _uiState.update { it.copy(isApkUpdateDialogVisible = false) }
    }

    fun ensureRecordingsLoaded(force: Boolean = false) {
        val currentState = _uiState.value
        if (!currentState.isCameraConnected) {
            // When disconnected, only a forced load resets the browser to the root with a hint; an
            // unforced call leaves the old listing as it is.
            if (force) {
                _uiState.update {
                    it.copy(
                        recordingsState = RecordingsBrowserState(
                            currentPath = RECORDINGS_ROOT_PATH,
                            entries = emptyList(),
                            isLoading = false,
                            errorMessage = "Conecte-se à câmera para listar as gravações."
                        )
                    )
                }
            }
            return
        }

        val recordingsState = currentState.recordingsState
        // Without force, a listing already loaded or in progress is left alone; an empty directory
        // therefore reloads on every call.
        if (!force && (recordingsState.isLoading || recordingsState.entries.isNotEmpty())) {
            return
        }

        loadRecordings(path = recordingsState.currentPath, force = force)
    }

    fun refreshRecordings() {
        loadRecordings(path = _uiState.value.recordingsState.currentPath, force = true)
    }

    fun enterRecordingDirectory(entry: CameraRecordingEntry) {
        // Files cannot be entered; only directory entries trigger a new listing.
        if (!entry.isDirectory) {
            return
        }
        loadRecordings(path = entry.path, force = true)
    }

    fun navigateUpRecordings() {
        val currentPath = _uiState.value.recordingsState.currentPath
        // At the top of the tree there is no parent path, so navigation stops there.
        val parentPath = recordingsParentPath(currentPath) ?: return
        loadRecordings(path = parentPath, force = true)
    }

    fun buildRecordingStreamUrl(entry: CameraRecordingEntry): String? {
        return runCatching {
            // Any exception while building the URL yields null, so callers must handle a missing
            // URL instead of a thrown error.
            cameraRepository.buildRecordingStreamUrl(path = entry.path, useHttps = true)
        }.getOrNull()
    }

}
