/*
 * Keeps a camera configuration screen's state in a single CameraConfigUiState flow and turns user
 * actions into calls on cameraRepository, pushoverRepository and apkUpdateRepository. Input
 * setters only edit that state. connectToCamera has to succeed first, because it sets
 * isCameraConnected, and most camera actions, the recordings browser, reboot and reset check that
 * flag before doing anything. Long actions run in viewModelScope: they usually set isLoading and a
 * status text, then run repository calls that return Result and unwrap them with getOrThrow. They
 * end either by applying a fresh CameraSnapshot through applySnapshot or by writing an error
 * message into the same status dialog. Multi-step flows report progress in operationSteps through
 * updateOperationStep, using a running step index that their catch blocks reuse to mark the failed
 * step.
 */
package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate

/**
 * firmwareVersionTarget is the version the camera is compared against after connecting and the
 * version executeFirmwareUpdate writes back as the camera's marker; only its normalized form is
 * kept.
 */
class CameraConfigViewModel(
    private val cameraRepository: CameraRepository,
    private val pushoverRepository: PushoverRepository,
    private val apkUpdateRepository: ApkUpdateRepository,
    firmwareVersionTarget: String?
) : ViewModel() {

    /**
     * Normalized once at construction. A null result makes evaluateFirmwareVersion return null,
     * and a null or blank one makes executeFirmwareUpdate skip writing the version marker.
     */
    private val firmwareVersionTargetValue = normalizeFirmwareVersionValue(firmwareVersionTarget)

    /**
     * Single state holder for the screen; it starts with the target version already set, so the UI
     * can show it before any connection is made.
     */
    private val _uiState = MutableStateFlow(
        CameraConfigUiState(firmwareVersionTarget = firmwareVersionTargetValue)
    )
    /**
     * Read-only view for the UI. All writes go through _uiState.update, which applies each copy
     * against the latest value, so concurrent coroutines do not lose each other's fields.
     */
    val uiState: StateFlow<CameraConfigUiState> = _uiState.asStateFlow()

    init {
        // Loads the count of locally stored notifications as soon as the ViewModel is created, so
        // the counter is right before the user stores or sends anything.
        viewModelScope.launch {
            refreshStoredNotificationCount()
        }
    }

    // A new address drops the current connection and any recording state tied to it.
    fun updateIp(ip: String) {
        // Trimmed so an address typed with spaces still passes the blank checks and reaches
        // updateBaseUrlFromIp without them.
        val normalizedIp = ip.trim()
        // Clearing isCameraConnected means every camera action is refused until connectToCamera
        // succeeds against the new address.
        _uiState.update {
            it.copy(
                ip = normalizedIp,
                isCameraConnected = false,
                recordingStatus = RecordingStatus.UNKNOWN,
                recordingsState = RecordingsBrowserState(),
            )
        }
    }

    /**
     * Stored exactly as typed; trimming happens only in applyAppDefaults, which sends and persists
     * the trimmed labels.
     */
    fun updateOsd1(value: String) {
        _uiState.update { it.copy(osd1 = value) }
    }

    fun updateOsd2(value: String) {
        _uiState.update { it.copy(osd2 = value) }
    }

    fun updateWifiTimeoutInput(value: String) {
        // Keeps only digit characters, so "1a2 0" becomes "120" and a pasted word becomes an empty
        // string; range and overflow checks are left to applyWifiTimeout.
        val sanitizedValue = buildString {
            value.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }
        _uiState.update { it.copy(wifiTimeoutSeconds = sanitizedValue) }
    }

    fun updateSsidInput(value: String) {
        // The field holds the SSID without CAMERA_SSID_PREFIX, so typing or pasting a full SSID
        // strips the prefix at once; applySsid adds it back before writing.
        _uiState.update { current ->
            current.copy(ssid = normalizeSsidForDisplay(value))
        }
    }

    fun updateLocation(latitude: Double?, longitude: Double?) {
        // Null values are stored as given; the position is read later by storeConfigurationResult
        // and uploadPhoto, which attach it to stored records.
        _uiState.update { current ->
            current.copy(
                latitude = latitude,
                longitude = longitude
            )
        }
    }

    fun updateCompass(azimuth: Float?) {
        // The heading is kept next to the position for the same two consumers,
        // storeConfigurationResult and uploadPhoto.
        _uiState.update { current ->
            current.copy(
                compassAzimuth = azimuth
            )
        }
    }

    fun updateBitrateCustomInput(value: String) {
        // Same digit filter as the Wi-Fi timeout; an empty result is refused by applyBitrate when
        // the CUSTOM preset is selected.
        val sanitizedValue = buildString {
            value.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }
        _uiState.update { it.copy(bitrateCustomValue = sanitizedValue) }
    }

    fun selectBitratePreset(preset: BitratePreset) {
        _uiState.update { current ->
            val nextValue = when (preset) {
                // Choosing CUSTOM with an empty field seeds it from the bitrate last read from the
                // camera, e.g. videoBitrateKbps 1536 gives "1536"; with neither value it stays
                // empty. Other presets leave the custom text untouched, so it comes back when
                // CUSTOM is picked again.
                BitratePreset.CUSTOM -> current.bitrateCustomValue.ifBlank {
                    current.videoBitrateKbps?.toString().orEmpty()
                }

                else -> current.bitrateCustomValue
            }
            current.copy(
                bitratePreset = preset,
                bitrateCustomValue = nextValue
            )
        }
    }

    fun updateFpsCustomInput(value: String) {
        // Same digit filter; an empty result is refused by applyFps when the CUSTOM preset is
        // selected.
        val sanitizedValue = buildString {
            value.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }
        _uiState.update { it.copy(fpsCustomValue = sanitizedValue) }
    }

    fun selectFpsPreset(preset: FpsPreset) {
        _uiState.update { current ->
            val nextValue = when (preset) {
                // Mirrors the bitrate preset logic: CUSTOM with an empty field takes the FPS last
                // read from the camera, and other presets keep the custom text as it was.
                FpsPreset.CUSTOM -> current.fpsCustomValue.ifBlank {
                    current.videoFps?.toString().orEmpty()
                }

                else -> current.fpsCustomValue
            }
            current.copy(
                fpsPreset = preset,
                fpsCustomValue = nextValue
            )
        }
    }

    fun unlockOpenIpcSettings(password: String) {
        // The input is trimmed before being compared with ADMIN_PASSWORD; on a match both message
        // fields are cleared and the status dialog is closed.
        if (password.trim() == ADMIN_PASSWORD) {
            _uiState.update {
                it.copy(
                    errorMessage = null,
                    showStatusDialog = false,
                    isOpenIpcUnlocked = true
                )
            }
            // Read after the update above. Settings are refreshed from the camera only when a
            // connection already exists; otherwise connectToCamera fills them later.
            if (_uiState.value.isCameraConnected) {
                viewModelScope.launch {
                    refreshOpenIpcSettingsFromCamera()
                }
            }
        } else {
            // A wrong password leaves isOpenIpcUnlocked unchanged and shows the error in the
            // status dialog, with any earlier status text removed.
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = "Senha incorreta.",
                    showStatusDialog = true
                )
            }
        }
    }

    fun lockOpenIpcSettings() {
        // Only clears the flag; values loaded while the settings were unlocked stay in the state.
        _uiState.update {
            it.copy(
                isOpenIpcUnlocked = false
            )
        }
    }

    fun dismissStatusDialog() {
        // Besides closing the dialog it empties operationSteps and clears isLoading. A coroutine
        // still running keeps going, its later updates can open the dialog again, and
        // updateOperationStep then ignores indexes that no longer exist.
        _uiState.update {
            it.copy(
                statusMessage = null,
                errorMessage = null,
                showStatusDialog = false,
                operationSteps = emptyList(),
                isLoading = false
            )
        }
    }

    /**
     * userInitiated decides whether the check talks to the user: a background check keeps the
     * current status and error texts, and only a manual one writes the checking, up-to-date and
     * failure messages.
     */
    fun checkForAppUpdates(userInitiated: Boolean) {
        viewModelScope.launch {
            // The previous manifest is carried into the CHECKING state; the up-to-date and error
            // states that follow build a fresh ApkUpdateUiState without it.
            _uiState.update {
                it.copy(
                    apkUpdateState = ApkUpdateUiState(
                        status = ApkUpdateStatusType.CHECKING,
                        manifest = it.apkUpdateState.manifest
                    ),
                    statusMessage = if (userInitiated) {
                        "Verificando atualizações..."
                    } else {
                        it.statusMessage
                    },
                    errorMessage = null,
                    shouldScrollMessagesToBottom = userInitiated,
                    showUpdatePromptDialog = false
                )
            }

            try {
                // Any exception thrown by the repository lands in the catch block below, which
                // records it in apkUpdateState.
                val result = apkUpdateRepository.checkForUpdate()
                // Only the available case opens the update prompt, and it clears both message
                // fields whatever userInitiated is.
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
                            showUpdatePromptDialog = true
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
                            showUpdatePromptDialog = false
                        )
                    }
                }
            } catch (error: Exception) {
                // The error detail always goes into apkUpdateState, but it reaches errorMessage
                // only for a manual check; the message list scrolls only when there is a non-blank
                // detail to show.
                _uiState.update {
                    it.copy(
                        apkUpdateState = ApkUpdateUiState(
                            status = ApkUpdateStatusType.ERROR,
                            errorMessage = error.message
                        ),
                        statusMessage = if (userInitiated) {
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
                        showUpdatePromptDialog = false
                    )
                }
            }
        }
    }

    fun downloadAndInstallUpdate(context: Context) {
        // Without a manifest from an earlier check there is nothing to download, and the call
        // returns without touching the state.
        val manifest = _uiState.value.apkUpdateState.manifest ?: return

        viewModelScope.launch {
            // All progress fields are reset before the download starts, so numbers from an earlier
            // attempt never show during this one.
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
                    showUpdatePromptDialog = false
                )
            }

            try {
                // The download id is saved in the state as soon as the download is queued, before
                // waiting for it.
                val handle = apkUpdateRepository.enqueueDownload(manifest)
                _uiState.update {
                    it.copy(
                        apkUpdateState = it.apkUpdateState.copy(downloadId = handle.id, downloadedFile = null)
                    )
                }

                // awaitDownload calls the lambda with progress updates and returns the finished
                // file; each update rewrites the status text and the progress fields.
                val downloadedFile = apkUpdateRepository.awaitDownload(handle) { progress ->
                    val progressPercent = progress.percent
                    val downloadedBytes = progress.bytesDownloaded
                    // A total of zero or less is treated as unknown. Example: 50 percent, 524288
                    // of 1048576 bytes gives "... 50% (512 KB de 1.0 MB)"; an unknown total with
                    // 524288 bytes gives "... (512 KB)"; with no bytes yet only the percent, if
                    // any, is added.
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

                // On completion the file length fills both byte counters and the percent is set to
                // 100, whatever the last progress report said.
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

                // On API level O and above, when the app may not request package installs yet, the
                // system screen for allowing installs from this package is opened first; the
                // install intent is started right after in both cases.
                val installIntent = apkUpdateRepository.buildInstallIntent(downloadedFile)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()
                ) {
                    // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an
                    // activity, and the package: URI points it at this app.
                    val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(settingsIntent)
                }
                context.startActivity(installIntent)

                // INSTALLING is set once both startActivity calls returned without throwing.
                _uiState.update {
                    it.copy(
                        apkUpdateState = it.apkUpdateState.copy(status = ApkUpdateStatusType.INSTALLING),
                        statusMessage = "Instalação em andamento.",
                        shouldScrollMessagesToBottom = true
                    )
                }
            } catch (error: Exception) {
                // Every failure, from queueing to startActivity, clears the file and progress
                // fields but copies the rest of apkUpdateState, so the manifest stays and the
                // download can be tried again.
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
        // Closes only the prompt; apkUpdateState and its manifest are kept for a later
        // downloadAndInstallUpdate.
        _uiState.update { it.copy(showUpdatePromptDialog = false) }
    }

    /**
     * Without force it loads only when the browser is idle with an empty list; with force it
     * reloads whatever path is open.
     */
    fun ensureRecordingsLoaded(force: Boolean = false) {
        val currentState = _uiState.value
        // While disconnected, only a forced call writes an explanatory error into the browser; a
        // plain call returns silently.
        if (!currentState.isCameraConnected) {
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
        // An ongoing load or an already filled list is enough to skip a plain call.
        if (!force && (recordingsState.isLoading || recordingsState.entries.isNotEmpty())) {
            return
        }

        // loadRecordings checks the connection and the loading state again before launching
        // anything.
        loadRecordings(path = recordingsState.currentPath, force = force)
    }

    fun refreshRecordings() {
        // Forces a reload of the open path; the entries already shown stay visible until the new
        // list arrives.
        loadRecordings(path = _uiState.value.recordingsState.currentPath, force = true)
    }

    fun enterRecordingDirectory(entry: CameraRecordingEntry) {
        // Entries that are files are ignored, so only directories change the open path.
        if (!entry.isDirectory) {
            return
        }
        loadRecordings(path = entry.path, force = true)
    }

    fun navigateUpRecordings() {
        val currentPath = _uiState.value.recordingsState.currentPath
        // A null parent means the relative path is empty, so navigating up does nothing.
        val parentPath = recordingsParentPath(currentPath) ?: return
        loadRecordings(path = parentPath, force = true)
    }

    fun buildRecordingStreamUrl(entry: CameraRecordingEntry): String? {
        // Any exception from the repository becomes null, so the caller has to treat null as a
        // recording that cannot be streamed.
        return runCatching {
            cameraRepository.buildRecordingStreamUrl(path = entry.path, useHttps = true)
        }.getOrNull()
    }

    fun connectToCamera() {
        // Read once here; this value is used for the blank check, the base URL and the failure
        // text even if the field changes while connecting.
        val currentIp = _uiState.value.ip
        // A blank IP fails before any coroutine starts, so isLoading is never set and no network
        // call is made.
        if (currentIp.isBlank()) {
            _uiState.update {
                it.copy(
                    statusMessage = null,
                    errorMessage = "Informe o IP da câmera.",
                    showStatusDialog = true,
                    operationSteps = emptyList(),
                    showOpenWifiSettingsButton = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingStatusMessage = null,
                )
            }
            return
        }

        viewModelScope.launch {
            // Tracks which of the seven steps is running, so the catch block marks that one as
            // failed.
            var currentStepIndex = 0
            // isCameraConnected is cleared first, so the camera actions guarded by it are refused
            // while this attempt runs.
            _uiState.update {
                it.copy(
                    isCameraConnected = false,
                    isLoading = true,
                    statusMessage = "Verificando conexão com a câmera...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = emptyList(),
                    showOpenWifiSettingsButton = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingStatusMessage = null,
                    // The saved config is read again from the camera now reached, so a camera
                    // without one is never given the previous camera's config.
                    persistentConfig = null,
                )
            }
            // The repository's base URL is set from the entered IP before the ping and every step
            // that follows.
            cameraRepository.updateBaseUrlFromIp(currentIp)
            val pingResult = cameraRepository.pingCamera()
            // On ping failure no steps are shown and showOpenWifiSettingsButton is set, since the
            // usual cause is the phone not being on the camera's network; the exception message is
            // appended only when non-blank.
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
                        isCameraConnected = false,
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = baseMessage,
                        showStatusDialog = true,
                        operationSteps = emptyList(),
                        showOpenWifiSettingsButton = true,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null,
                    )
                }
                return@launch
            }
            // The order of this list must match the indexes 0 to 6 used in the try block; adding
            // or removing a step means renumbering those calls and the currentStepIndex values.
            val steps = listOf(
                OperationStepStatus("Configurando Always On (U-Boot)"),
                OperationStepStatus("Sincronizando hora da câmera"),
                OperationStepStatus("Aplicando ajustes iniciais do Majestic"),
                OperationStepStatus("Reiniciando serviço Majestic"),
                OperationStepStatus("Verificando versão do firmware"),
                OperationStepStatus("Buscando configurações atuais"),
                OperationStepStatus("Atualizando campos do aplicativo"),
            )
            // The steps go into the state here, and updateOperationStep only changes indexes that
            // exist in this list.
            _uiState.update {
                it.copy(
                    isCameraConnected = false,
                    isLoading = true,
                    statusMessage = "Conectando à câmera...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = steps,
                    showOpenWifiSettingsButton = false,
                    recordingStatus = RecordingStatus.UNKNOWN,
                    recordingStatusMessage = null,
                )
            }
            // Declared outside try so it stays readable after step 4; it remains null when no
            // firmware target is configured.
            var firmwareCheck: FirmwareVersionCheck? = null
            try {
                currentStepIndex = 0
                updateOperationStep(0, OperationStepResult.RUNNING)
                // getOrThrow turns a failed Result into an exception, so each step either reaches
                // SUCCESS or ends the whole sequence in the catch block.
                cameraRepository.ensureKeepPowerOnConfigured().getOrThrow()
                updateOperationStep(0, OperationStepResult.SUCCESS)

                currentStepIndex = 1
                updateOperationStep(1, OperationStepResult.RUNNING)
                cameraRepository.syncCameraTime().getOrThrow()
                updateOperationStep(1, OperationStepResult.SUCCESS)

                currentStepIndex = 2
                updateOperationStep(2, OperationStepResult.RUNNING)
                // A command run that comes back unsuccessful is turned into an exception too, with
                // the command's stderr in the message.
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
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
                // This overwrites statusMessage while isLoading stays true, so the dialog shows the
                // wait instead of appearing frozen during the delay below.
                _uiState.update { it.copy(statusMessage = "Aguardando serviço Majestic reiniciar...") }
                // Give the restarted service time to come back up before querying it
                delay(5000L)

                currentStepIndex = 4
                updateOperationStep(4, OperationStepResult.RUNNING)
                // Step 4 cannot fail: an unreadable marker becomes null, which
                // evaluateFirmwareVersion treats as an outdated version when a target exists.
                val versionMarkerResult = cameraRepository.readFirmwareVersionMarker()
                firmwareCheck = evaluateFirmwareVersion(versionMarkerResult.getOrNull())
                updateOperationStep(4, OperationStepResult.SUCCESS)

                currentStepIndex = 5
                updateOperationStep(5, OperationStepResult.RUNNING)
                // The snapshot read after the restart and wait is what fills the form in step 6.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                updateOperationStep(5, OperationStepResult.SUCCESS)

                currentStepIndex = 6
                updateOperationStep(6, OperationStepResult.RUNNING)
                // false keeps this call from opening its own dialog; the success update below sets
                // the final message and dialog.
                applySnapshot(snapshot, false)
                updateOperationStep(6, OperationStepResult.SUCCESS)
                // The watchdog and recording checks run after the last step and cannot fail the
                // connection: a failed watchdog read leaves watchdogSpecialEnabled null, and a
                // failed recording check becomes the ERROR status with its message.
                val watchdogState = cameraRepository.isWatchdogSpecialEnabled()
                _uiState.update { it.copy(watchdogSpecialEnabled = watchdogState.getOrNull()) }
                // Today's date is passed as the recording folder to check, and its LocalDate text
                // form appears in the not-recording message.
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
                        // The firmware text is added only when an update is recommended; with no
                        // configured target firmwareCheck is null and the previous firmware fields
                        // are kept.
                        val updateMessage = firmwareCheck?.takeIf { it.isUpdateRecommended }?.message
                        if (!updateMessage.isNullOrBlank()) {
                            append("\n\n")
                            append(updateMessage)
                        }
                    }
                    it.copy(
                        isCameraConnected = true,
                        isLoading = false,
                        statusMessage = successMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                        showOpenWifiSettingsButton = false,
                        firmwareVersionTarget = firmwareCheck?.targetVersion ?: it.firmwareVersionTarget,
                        firmwareVersionCurrent = firmwareCheck?.currentVersion ?: it.firmwareVersionCurrent,
                        isFirmwareUpdateRecommended = firmwareCheck?.isUpdateRecommended ?: false,
                        firmwareUpdatePromptMessage = firmwareCheck?.takeIf { it.isUpdateRecommended }?.message,
                        recordingStatus = recordingStatus,
                        recordingStatusMessage = recordingDetails,
                    )
                }
                // These run after isCameraConnected is set to true, because loadRecordings returns
                // early for a disconnected camera; both launch their own coroutines and do not
                // hold up this one.
                loadRecordings(RECORDINGS_ROOT_PATH, force = true)
                fetchCameraImage()
            } catch (error: Exception) {
                // Marks only the step that was running when the exception was thrown; earlier
                // steps keep SUCCESS and later ones keep their initial status.
                updateOperationStep(currentStepIndex, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isCameraConnected = false,
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao conectar: ${error.message}",
                        showStatusDialog = true,
                        showOpenWifiSettingsButton = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null,
                    )
                }
            }
        }
    }

    // ================== Aplicar OSD padrão do app ==================

    fun applyAppDefaults() {
        val current = _uiState.value
        // The trimmed labels are the ones sent to the camera and persisted, not the raw field
        // text.
        val osd1 = current.osd1.trim()
        val osd2 = current.osd2.trim()
        // The new template keeps what the camera's current template has in front of the labels; it
        // is null only when both labels are blank.
        val template = resolveOsdTemplate(
            osd1 = osd1,
            osd2 = osd2,
            currentTemplate = current.snapshot?.osdTemplate
        )

        if (template == null) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe pelo menos um valor para OSD 1 ou OSD 2.",
                    showStatusDialog = true
                )
            }
            return
        }

        // Validation runs synchronously above; only the camera calls are launched, so an invalid
        // input never sets isLoading.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                    statusMessage = "Aplicando configurações de OSD...",
                    showStatusDialog = true
                )
            }

            try {
                // The template is passed through cameraRepository.singleQuote because it is
                // embedded in a shell command line and contains a space between the two labels.
                val result = cameraRepository.applyCommands(
                    listOf("cli -s .osd.template ${cameraRepository.singleQuote(template)}")
                ).getOrThrow()

                if (!result.isSuccess) {
                    throw IllegalStateException("Comandos SSH falharam: ${result.stderr}")
                }

                // A failed reload throws before persistConfig, so nothing is saved for a change
                // that was not reloaded; applyMirror and applyFlip follow the same apply, reload,
                // persist, snapshot order.
                val restartResult = cameraRepository.reloadMajestic().getOrThrow()

                if (!restartResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o serviço majestic: ${restartResult.stderr}")
                }

                // applySnapshot prefers the persisted labels returned with the snapshot over the
                // ones parsed from the template, so this write decides what the fields show.
                persistConfig(
                    transform = { config -> config.copy(osd1 = osd1, osd2 = osd2) }
                )

                val snapshot = cameraRepository.collectSnapshot().getOrThrow()

                // applySnapshot clears isLoading and shows the override text, which ends the
                // operation started above.
                applySnapshot(
                    snapshot = snapshot,
                    showDialog = true,
                    overrideStatusMessage = "OSD atualizado com sucesso."
                )
            } catch (error: Exception) {
                // Any failure, including a failed persistConfig, keeps the previous snapshot in
                // the state; the camera may already hold the new template when only a later call
                // failed.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao aplicar OSD: ${error.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    // ================== Tempo de desconexão Wi‑Fi ==================

    fun applyWifiTimeout() {
        val current = _uiState.value
        // The field holds only digits, so null here means it is empty or too large for an Int,
        // e.g. "99999999999".
        val timeout = current.wifiTimeoutSeconds.toIntOrNull()

        if (timeout == null) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um tempo válido em segundos.",
                    showStatusDialog = true
                )
            }
            return
        }

        // Values from 0 to 59 are refused, e.g. 45; 60 is the smallest accepted value.
        if (timeout < 60) {
            _uiState.update {
                it.copy(
                    errorMessage = "O tempo Wi-Fi deve ser de, no mínimo, 60 segundos.",
                    statusMessage = null,
                    showStatusDialog = true
                )
            }
            return
        }

        // Unlike the image settings this does not check isCameraConnected, and no reload or
        // snapshot follows; the success text uses the value that was written.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Aplicando tempo de desconexão Wi-Fi...",
                    showStatusDialog = true
                )
            }

            try {
                // The timeout is written to the camera first and persisted only after that write
                // succeeds.
                cameraRepository.writeWifiTimeout(timeout).getOrThrow()
                persistConfig(
                    transform = { config -> config.copy(wifiTimeoutSeconds = timeout) }
                )
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Tempo de desconexão atualizado para $timeout segundos.",
                        showStatusDialog = true
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao aplicar tempo de desconexão: ${error.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    fun applySsid() {
        // Normalized again in case the field still holds a prefixed value; an input that is only
        // the prefix becomes blank and is refused.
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
        // Adds CAMERA_SSID_PREFIX unless the value already starts with it in the same case, e.g.
        // "Ponto1" is written as the prefix followed by "Ponto1".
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
                cameraRepository.writeSsid(target).getOrThrow()
                // The full prefixed SSID is persisted, while the field is set back to the form
                // without the prefix.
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
        // Checked before launching, so a disconnected camera gets an immediate error and isLoading
        // never changes.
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
                // toShellValue turns the flag into the literal "true" or "false" placed in the cli
                // command.
                val commandResult = cameraRepository.applyCommands(listOf("cli -s .image.mirror ${enabled.toShellValue()}")).getOrThrow()
                if (!commandResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${commandResult.stderr}")
                }
                val reload = cameraRepository.reloadMajestic().getOrThrow()
                if (!reload.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reload.stderr}")
                }
                // mirrorEnabled is saved only after the reload succeeded; the snapshot read next
                // supplies the mirror value the UI shows.
                persistConfig { it.copy(mirrorEnabled = enabled) }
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

    fun applyFlip(enabled: Boolean) {
        if (!_uiState.value.isCameraConnected) {
            _uiState.update { it.copy(errorMessage = "Conecte-se à câmera antes de ajustar o flip.", showStatusDialog = true) }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, statusMessage = "Atualizando flip...", errorMessage = null, showStatusDialog = true)
            }

            try {
                // Same sequence as applyMirror, using the .image.flip setting and the flip field
                // of the persisted config.
                val applyResult = cameraRepository.applyCommands(
                    listOf("cli -s .image.flip ${enabled.toShellValue()}")
                ).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${applyResult.stderr}")
                }

                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }

                persistConfig { it.copy(flip = enabled) }

                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "Flip atualizado com sucesso.")
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar flip: ${exception.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    fun applyWatchdogSpecialMode(enabled: Boolean) {
        val currentState = _uiState.value
        // The unlock check comes before the connection check, so a locked and disconnected screen
        // reports the lock first.
        if (!currentState.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    errorMessage = "Desbloqueie os Ajustes Camvero antes de alterar o watchdog especial.",
                    showStatusDialog = true
                )
            }
            return
        }
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de alterar o watchdog especial.",
                    showStatusDialog = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando modo de watchdog especial...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }

            try {
                // This setting goes through its own repository call, with no reload and no
                // snapshot afterwards.
                val applyResult = cameraRepository.setWatchdogSpecialEnabled(enabled).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: ${applyResult.stderr}")
                }

                // If the state can't be read back, assume the requested value took effect.
                val persisted = cameraRepository.isWatchdogSpecialEnabled().getOrElse { enabled }
                // The dialog text and watchdogSpecialEnabled follow the read-back value, which can
                // differ from the requested one when the camera reports otherwise.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = if (persisted) {
                            "Modo de watchdog especial ativado."
                        } else {
                            "Modo de watchdog especial desativado."
                        },
                        errorMessage = null,
                        showStatusDialog = true,
                        watchdogSpecialEnabled = persisted
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar watchdog especial: ${exception.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    /**
     * Handles applying the bitrate and FPS presets: it validates the chosen value, sends the
     * change to the camera over SSH, restarts the streamer and refreshes the snapshot.
     */
    fun applyBitrate() {
        val currentState = _uiState.value
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de ajustar o bitrate.",
                    showStatusDialog = true
                )
            }
            return
        }
        // A preset maps to its fixed valueKbps; CUSTOM parses the digit-only field, where an empty
        // or too large value gives null.
        val bitrateValue = when (currentState.bitratePreset) {
            BitratePreset.MINIMUM -> BitratePreset.MINIMUM.valueKbps
            BitratePreset.MEDIUM -> BitratePreset.MEDIUM.valueKbps
            BitratePreset.MAXIMUM -> BitratePreset.MAXIMUM.valueKbps
            BitratePreset.CUSTOM -> currentState.bitrateCustomValue.toIntOrNull()
        }
        // Zero is refused along with null, e.g. a custom "0".
        if (bitrateValue == null || bitrateValue <= 0) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um bitrate válido em kbps.",
                    showStatusDialog = true
                )
            }
            return
        }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Atualizando bitrate...",
                    errorMessage = null,
                    showStatusDialog = true
                )
            }
            try {
                // Unlike mirror and flip, no persistConfig call follows, so the value lives only
                // in the camera settings read back by the snapshot.
                val bitrateCommand = "cli -s .video0.bitrate " + bitrateValue
                val applyResult = cameraRepository.applyCommands(listOf(bitrateCommand)).getOrThrow()
                if (!applyResult.isSuccess) {
                    throw IllegalStateException("Comando SSH falhou: " + applyResult.stderr)
                }
                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: " + reloadResult.stderr)
                }
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                // applySnapshot derives the preset again from the value read back: a value equal
                // to one preset's valueKbps selects that preset, any other becomes CUSTOM.
                applySnapshot(snapshot, showDialog = true, overrideStatusMessage = "Bitrate atualizado para " + bitrateValue + " kbps.")
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "Falha ao atualizar bitrate: " + e.message,
                        showStatusDialog = true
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
                    showStatusDialog = true
                )
            }
            return
        }
        // Same flow as applyBitrate, using FpsPreset.value and the .video0.fps setting, again
        // without persisting.
        val fpsValue = when (currentState.fpsPreset) {
            FpsPreset.MINIMUM -> FpsPreset.MINIMUM.value
            FpsPreset.MEDIUM -> FpsPreset.MEDIUM.value
            FpsPreset.MAXIMUM -> FpsPreset.MAXIMUM.value
            FpsPreset.CUSTOM -> currentState.fpsCustomValue.toIntOrNull()
        }
        // Zero and unparsable custom values are refused before any coroutine starts.
        if (fpsValue == null || fpsValue <= 0) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um FPS válido.",
                    showStatusDialog = true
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
                    showStatusDialog = true
                )
            }
            try {
                val fpsCommand = "cli -s .video0.fps " + fpsValue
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
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    /**
     * Aplica o perfil de vídeo avançado na câmera por meio de comandos `cli`.
     * Exige os Ajustes FratarIPC desbloqueados e a câmera conectada.
     *
     * Após aplicar: recarrega o majestic e atualiza o snapshot da câmera.
     */
    fun applyAdvancedVideoProfile() {
        val state = _uiState.value
        // Both precondition failures write to statusMessage rather than errorMessage, and so does
        // the failure in the catch block below.
        if (!state.isOpenIpcUnlocked) {
            _uiState.update {
                it.copy(
                    statusMessage = "Desbloqueie os Ajustes FratarIPC antes de aplicar os ajustes avançados.",
                    showStatusDialog = true,
                )
            }
            return
        }
        if (!state.isCameraConnected) {
            _uiState.update {
                it.copy(
                    statusMessage = "Conecte-se à câmera antes de aplicar os ajustes avançados.",
                    showStatusDialog = true,
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Aplicando ajustes avançados...",
                    showStatusDialog = true,
                )
            }

            try {
                // The nine settings go to the camera in one applyCommands call, so their combined
                // result is checked once.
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

                val commandResult = cameraRepository.applyCommands(commands).getOrThrow()
                if (!commandResult.isSuccess) {
                    throw IllegalStateException("Comandos SSH falharam: ${commandResult.stderr}")
                }

                val reloadResult = cameraRepository.reloadMajestic().getOrThrow()
                if (!reloadResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o majestic: ${reloadResult.stderr}")
                }

                // fps 15 and bitrate 512 come back in the snapshot, so the pickers switch to
                // whichever preset has that value, or to CUSTOM with "15" or "512".
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()
                applySnapshot(
                    snapshot = snapshot,
                    showDialog = true,
                    overrideStatusMessage = "Ajustes avançados aplicados com sucesso."
                )
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Falha ao aplicar ajustes avançados: ${error.message}",
                        showStatusDialog = true,
                    )
                }
            }
        }
    }

    fun requestFirmwareUpdateInfo() {
        // All three guards run before launch; a call while another operation is loading returns
        // without any message.
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    statusMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                )
            }
            return
        }

        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    statusMessage = "Conecte-se à câmera antes de verificar a atualização de firmware.",
                    showStatusDialog = true,
                )
            }
            return
        }

        if (_uiState.value.isLoading) {
            return
        }

        viewModelScope.launch {
            try {
                _uiState.update {
                    it.copy(
                        isLoading = true,
                        statusMessage = "Obtendo informações atuais do firmware...",
                        showStatusDialog = true,
                        operationSteps = emptyList(),
                        firmwareInfoText = null,
                        showFirmwareInfoDialog = false,
                    )
                }

                // The IP captured at call time is applied to the repository again before the
                // command.
                cameraRepository.updateBaseUrlFromIp(currentState.ip)
                // sysupgrade runs here with no arguments, and its output is shown as firmware
                // information.
                val commandResult = cameraRepository.runSysupgrade(arrayOf()).getOrThrow()
                val rawOutput = formatCommandOutput(commandResult)
                // A non-zero exit is shown rather than treated as failure, e.g. exit 1 adds a
                // blank line and "Código de saída: 1" after the output.
                val outputWithExit = if (commandResult.exitStatus != 0) {
                    "$rawOutput\n\nCódigo de saída: ${commandResult.exitStatus}"
                } else {
                    rawOutput
                }

                // On success the info dialog replaces the status dialog.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        showStatusDialog = false,
                        firmwareInfoText = outputWithExit,
                        showFirmwareInfoDialog = true,
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = "Falha ao ler informações de firmware: ${error.message}",
                        showStatusDialog = true,
                    )
                }
            }
        }
    }

    fun dismissFirmwareInfoDialog() {
        _uiState.update {
            it.copy(
                showFirmwareInfoDialog = false,
                firmwareInfoText = null
            )
        }
    }

    fun executeFirmwareUpdate(context: Context) {
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                )
            }
            return
        }
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de iniciar a atualização de firmware.",
                    showStatusDialog = true,
                )
            }
            return
        }
        // The isLoading check comes after the other guards, so a missing IP or connection is still
        // reported during another operation, while a busy screen otherwise ignores the call.
        if (_uiState.value.isLoading) return

        viewModelScope.launch {
            // Three steps whose order matches the indexes 0 to 2 used below.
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
                    showStatusDialog = true,
                    operationSteps = baseSteps,
                )
            }
            var currentStepIndex = 0
            try {
                currentStepIndex = 0
                updateOperationStep(currentStepIndex, OperationStepResult.RUNNING)
                // The whole rootfs asset is read into memory on the IO dispatcher before the
                // upload starts.
                val rootfsBytes = withContext(Dispatchers.IO) { loadRootfsBytes(context) }
                cameraRepository.updateBaseUrlFromIp(currentState.ip)
                // Uploaded to ROOTFS_REMOTE_PATH, the same path given to sysupgrade with --rootfs
                // below.
                cameraRepository.uploadFile(ROOTFS_REMOTE_PATH, rootfsBytes).getOrThrow()
                updateOperationStep(currentStepIndex, OperationStepResult.SUCCESS)

                currentStepIndex = 1
                updateOperationStep(currentStepIndex, OperationStepResult.RUNNING)
                val recommendedVersion = firmwareVersionTargetValue
                // With no configured target the marker step succeeds without writing anything.
                val markerResult =
                    if (recommendedVersion.isNullOrBlank()) {
                        Result.success(Unit)
                    } else {
                        cameraRepository.writeFirmwareVersionMarker(recommendedVersion)
                    }
                // A marker failure does not stop the update: the step is marked ERROR with its
                // message and the sequence goes on to sysupgrade.
                val markerError =
                    markerResult.exceptionOrNull()?.let {
                        it.message ?: "falha desconhecida ao escrever marcador de versão."
                    }
                val markerStatus = if (markerError == null) OperationStepResult.SUCCESS else OperationStepResult.ERROR
                updateOperationStep(currentStepIndex, markerStatus, markerError)
                currentStepIndex = 2
                updateOperationStep(currentStepIndex, OperationStepResult.RUNNING)
                // The uploaded rootfs path is passed with -z and -f; only exceptions from the call
                // and the exit check below stop the sequence.
                val sysupgradeResult =
                    cameraRepository.runSysupgrade(
                        arrayOf("--rootfs=$ROOTFS_REMOTE_PATH", "-z", "-f"),
                    ).getOrThrow()
                val sysupgradeOutput = formatCommandOutput(sysupgradeResult)
                val sysupgradeExit = sysupgradeResult.exitStatus
                // A missing S49ntpd init script makes sysupgrade exit non-zero without breaking the update.
                val allowedExitMessage = sysupgradeOutput.contains("S49ntpd", ignoreCase = true)
                // Example: exit 1 with S49ntpd anywhere in the output, in any case, passes with a
                // warning; exit 1 without it throws, and exit 0 passes.
                if (sysupgradeExit != 0 && !allowedExitMessage) {
                    throw IllegalStateException(
                        "sysupgrade retornou código $sysupgradeExit. Saída:\n$sysupgradeOutput",
                    )
                }
                updateOperationStep(currentStepIndex, OperationStepResult.SUCCESS)
                // The message carries the full sysupgrade output and exit code, plus a warning for
                // a tolerated non-zero exit and another for a failed marker write.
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
                // firmwareVersionCurrent moves to the target only when the marker was written, and
                // the update prompt stays on only when it was not; isCameraConnected is left as it
                // was.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = successMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                    firmwareVersionTarget = recommendedVersion ?: it.firmwareVersionTarget,
                    firmwareVersionCurrent =
                        if (markerError == null) {
                            recommendedVersion ?: it.firmwareVersionCurrent
                        } else {
                            it.firmwareVersionCurrent
                        },
                        isFirmwareUpdateRecommended = markerError != null,
                        firmwareUpdatePromptMessage =
                            if (markerError != null) {
                                "Não foi possível registrar a versão do firmware na câmera: $markerError"
                            } else {
                                null
                            },
                    )
                }
            } catch (error: Exception) {
                // Marks the step that was running; a marker failure was already marked ERROR above
                // and does not reach this block, since it does not throw.
                updateOperationStep(currentStepIndex, OperationStepResult.ERROR, error.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao atualizar firmware: ${error.message}",
                        showStatusDialog = true,
                    )
                }
            }
        }
    }

    fun requestClearCameraConfiguration() {
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                )
            }
            return
        }
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    showStatusDialog = true,
                )
            }
            return
        }
        if (_uiState.value.isLoading) return

        // Only opens the confirmation dialog; the reset itself runs in clearCameraConfiguration
        // once the user confirms.
        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = null,
                showStatusDialog = false,
                showClearConfigDialog = true,
            )
        }
    }

    fun requestCameraReboot() {
        val currentState = _uiState.value
        if (currentState.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                )
            }
            return
        }
        if (!currentState.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                    showStatusDialog = true,
                )
            }
            return
        }
        if (_uiState.value.isLoading) return

        // Only opens the confirmation dialog; rebootCamera does the work after the user confirms.
        _uiState.update {
            it.copy(
                errorMessage = null,
                statusMessage = null,
                showStatusDialog = false,
                showRebootDialog = true,
            )
        }
    }

    fun dismissCameraRebootConfirmation() {
        _uiState.update { it.copy(showRebootDialog = false) }
    }

    fun rebootCamera() {
        // Despite its name this is the current UI state; its ip and connection flag are read once
        // for the checks and for the command.
        val snapshot = _uiState.value

        // The guards repeat those of requestCameraReboot because the state may have changed while
        // the confirmation was open; each failing guard also closes the dialog.
        if (snapshot.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                    showRebootDialog = false
                )
            }
            return
        }

        if (!snapshot.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de reiniciá-la.",
                    showStatusDialog = true,
                    showRebootDialog = false
                )
            }
            return
        }

        if (_uiState.value.isLoading) return

        // The confirmation is closed before the coroutine starts, and each later update keeps it
        // closed.
        _uiState.update { it.copy(showRebootDialog = false) }

        viewModelScope.launch {
            val steps = listOf(OperationStepStatus("Executando reboot"))
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Reiniciando câmera...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = steps,
                    showRebootDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(snapshot.ip)
                val rebootResult = cameraRepository.rebootCamera().getOrThrow()
                val formatted = formatCommandOutput(rebootResult)

                // A non-zero exit fails the step with the formatted output in the message; a zero
                // exit counts as sent even though the camera goes down afterwards.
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
                // text is carried in statusMessage with isLoading false, so the dialog shows the
                // result instead of a spinner.
                _uiState.update {
                    it.copy(
                        isCameraConnected = false,
                        isLoading = false,
                        statusMessage = statusMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                        showRebootDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (e: Exception) {
                updateOperationStep(0, OperationStepResult.ERROR, e.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao reiniciar câmera: ${e.message}",
                        showStatusDialog = true,
                        showRebootDialog = false
                    )
                }
            }
        }
    }

    fun dismissClearCameraConfirmation() {
        _uiState.update { it.copy(showClearConfigDialog = false) }
    }

    fun clearCameraConfiguration() {
        // The current UI state, read once for the checks and the command, as in rebootCamera.
        val snapshot = _uiState.value

        if (snapshot.ip.isBlank()) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe o IP da câmera antes de prosseguir.",
                    showStatusDialog = true,
                    showClearConfigDialog = false
                )
            }
            return
        }

        if (!snapshot.isCameraConnected) {
            _uiState.update {
                it.copy(
                    errorMessage = "Conecte-se à câmera antes de limpar as configurações.",
                    showStatusDialog = true,
                    showClearConfigDialog = false
                )
            }
            return
        }

        // Checked last, after the guards that explain missing input, so a busy screen silently
        // ignores the confirmation.
        if (_uiState.value.isLoading) return

        _uiState.update { it.copy(showClearConfigDialog = false) }

        viewModelScope.launch {
            val steps = listOf(OperationStepStatus("Executando sysupgrade -n"))
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "Limpando configurações da câmera...",
                    errorMessage = null,
                    showStatusDialog = true,
                    operationSteps = steps,
                    showClearConfigDialog = false
                )
            }

            try {
                updateOperationStep(0, OperationStepResult.RUNNING)
                cameraRepository.updateBaseUrlFromIp(snapshot.ip)
                // sysupgrade -n is the reset command; its exit status is checked the same way as
                // the reboot command.
                val upgradeResult = cameraRepository.runSysupgrade(arrayOf("-n")).getOrThrow()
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

                // Unlike rebootCamera this leaves isCameraConnected as it was; only the recording
                // status is reset.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = statusMessage,
                        errorMessage = null,
                        showStatusDialog = true,
                        showClearConfigDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            } catch (e: Exception) {
                // The recording status is reset on failure as well, since the camera may be
                // partway through the reset.
                updateOperationStep(0, OperationStepResult.ERROR, e.message)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = null,
                        errorMessage = "Falha ao limpar configurações: ${e.message}",
                        showStatusDialog = true,
                        showClearConfigDialog = false,
                        recordingStatus = RecordingStatus.UNKNOWN,
                        recordingStatusMessage = null
                    )
                }
            }
        }
    }

    // ------------ IMAGEM -------------
    fun fetchCameraImage() {
        // There is no isFetchingImage guard, so repeated calls start parallel requests and the last
        // one to finish decides imageBytes.
        viewModelScope.launch {
            _uiState.update { it.copy(isFetchingImage = true) }

            // getImage returns a Result, so a failure is handled by onFailure instead of an
            // exception.
            val result = cameraRepository.getImage()

            // A success replaces imageBytes; a failure keeps the previous image and opens the
            // error dialog.
            result.onSuccess { bytes ->
                _uiState.update { it.copy(imageBytes = bytes, isFetchingImage = false) }
            }
            result.onFailure { error ->
                _uiState.update {
                    it.copy(
                        statusMessage = null,
                        errorMessage = "Falha ao obter imagem: ${error.message}",
                        showStatusDialog = true,
                        isFetchingImage = false
                    )
                }
            }
        }
    }

    private fun loadRecordings(path: String, force: Boolean) {
        val currentState = _uiState.value
        // Checked again here because refreshRecordings, enterRecordingDirectory and
        // navigateUpRecordings call in without checking the connection.
        if (!currentState.isCameraConnected) {
            if (force) {
                _uiState.update {
                    it.copy(
                        recordingsState = RecordingsBrowserState(
                            currentPath = "",
                            entries = emptyList(),
                            isLoading = false,
                            errorMessage = "Conecte-se à câmera para listar as gravações."
                        )
                    )
                }
            }
            return
        }

        // The requested path is normalized before it is compared with the open one.
        val targetPath = normalizeRecordingsPath(path)
        val currentRecordingsState = currentState.recordingsState
        // With force, a load is skipped only when the same path is already loading, e.g. forcing
        // "/a/b" while "/a" loads starts a new request. Without force it needs an idle browser and
        // either a different path or an empty list.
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
            // Entries of the same path stay visible during a refresh, while moving to another path
            // empties the list at once.
            _uiState.update {
                it.copy(
                    recordingsState = it.recordingsState.copy(
                        currentPath = targetPath,
                        isLoading = true,
                        errorMessage = null,
                        entries = if (it.recordingsState.currentPath == targetPath) {
                            it.recordingsState.entries
                        } else {
                            emptyList()
                        }
                    )
                )
            }

            // Requests for different paths can overlap; the guards below drop any result whose
            // path is no longer the open one.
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
                            errorMessage = null
                        )
                    )
                }
            }
            // A failure keeps the entries already shown and only adds the error text, falling back
            // to a fixed text when the exception has no message.
            result.onFailure { throwable ->
                _uiState.update {
                    val state = it.recordingsState
                    if (state.currentPath != targetPath) {
                        return@update it
                    }
                    it.copy(
                        recordingsState = state.copy(
                            isLoading = false,
                            errorMessage = throwable.message ?: "Falha ao listar gravações."
                        )
                    )
                }
            }
        }
    }

    private fun normalizeRecordingsPath(path: String): String {
        val trimmed = path.trim().ifBlank { "" }
        // Runs of slashes collapse to one, e.g. "/mnt//a///b" becomes "/mnt/a/b".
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

        // Everything before the last slash is the parent, e.g. "a/b/c" gives "a/b"; a path with no
        // slash gives an empty string.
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
        // The state is captured before launching, so the stored IP, labels and position are those
        // at call time even if the user edits them meanwhile.
        val snapshot = _uiState.value
        viewModelScope.launch {
            // A failed image read gives null, and the record is still stored without an image.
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
                // The stored count is refreshed first, then the confirmation is shown.
                refreshStoredNotificationCount()
                _uiState.update {
                    it.copy(
                        statusMessage = "Configuração armazenada localmente.",
                        showStatusDialog = true
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        errorMessage = "Falha ao armazenar configuração: ${throwable.message}",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    fun sendStoredNotifications() {
        val currentState = _uiState.value
        // viewModelScope starts on Dispatchers.Main.immediate, so a call from the main thread sets
        // isSendingStoredNotifications before returning and a repeated tap stops here.
        if (currentState.isSendingStoredNotifications) {
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSendingStoredNotifications = true,
                    statusMessage = null,
                    errorMessage = null
                )
            }

            // The repository's report text becomes the status message, and the count is refreshed
            // since sending can change how many records remain.
            pushoverRepository.sendPendingNotifications().onSuccess { report ->
                refreshStoredNotificationCount()
                _uiState.update {
                    it.copy(
                        isSendingStoredNotifications = false,
                        statusMessage = report,
                        errorMessage = null,
                        showStatusDialog = true
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    it.copy(
                        isSendingStoredNotifications = false,
                        errorMessage = throwable.message
                            ?: "Erro ao enviar notificações.",
                        showStatusDialog = true
                    )
                }
            }
        }
    }

    private suspend fun refreshStoredNotificationCount() {
        // Called at creation and after each successful store or send, so storedNotificationCount
        // follows the repository.
        val count = pushoverRepository.getStoredNotificationCount()
        _uiState.update {
            it.copy(storedNotificationCount = count)
        }
    }

    fun uploadPhoto(file: File) {
        val state = _uiState.value
        // Position, heading and time are captured when the call is made, before the coroutine
        // runs.
        val metadata = PhotoMetadata(
            latitude = state.latitude,
            longitude = state.longitude,
            compassAzimuth = state.compassAzimuth,
            capturedAtMillis = System.currentTimeMillis(),
        )
        viewModelScope.launch {
            // Saving replaces the Capturing state set by markPhotoCaptureRequested, and any
            // earlier error text is cleared.
            _uiState.update { it.copy(errorMessage = null, photoUploadState = PhotoUploadState.Saving) }
            // A failed Result and a thrown exception both end in PhotoUploadState.Failure, each
            // with its own text.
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
                    // lastUploadedPhotoAt records when storing finished, not when the photo was
                    // taken.
                    _uiState.update {
                        it.copy(
                            statusMessage = "Foto armazenada para envio posterior.",
                            errorMessage = null,
                            showStatusDialog = true,
                            photoUploadState = PhotoUploadState.Success("Foto registrada e armazenada localmente."),
                            lastUploadedPhotoAt = completedAt,
                        )
                    }
                }.onFailure {
                    val message = it.message ?: "Erro ao armazenar foto."
                    _uiState.update {
                        it.copy(
                            errorMessage = "Erro ao armazenar foto: $message",
                            showStatusDialog = true,
                            photoUploadState = PhotoUploadState.Failure(message),
                        )
                    }
                }
            } catch (e: Exception) {
                val message = e.message ?: "Erro ao processar foto."
                _uiState.update {
                    it.copy(
                        errorMessage = "Erro ao processar foto: $message",
                        showStatusDialog = true,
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
        // Set before the capture starts; uploadPhoto then moves the state on to Saving and then
        // Success or Failure.
        _uiState.update { it.copy(photoUploadState = PhotoUploadState.Capturing) }
    }

    private suspend fun refreshOpenIpcSettingsFromCamera() {
        // isLoading is set without opening a dialog; applySnapshot clears it on success and the
        // catch block on failure.
        _uiState.update { it.copy(isLoading = true) }
        try {
            val snapshot = cameraRepository.collectSnapshot().getOrThrow()
            // false keeps the sync silent, so unlocking opens no extra dialog.
            applySnapshot(snapshot, false)
            // A failed read leaves watchdogSpecialEnabled null.
            val enabled = cameraRepository.isWatchdogSpecialEnabled().getOrNull()
            _uiState.update { it.copy(watchdogSpecialEnabled = enabled) }
        } catch (error: Exception) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    errorMessage = "Falha ao carregar ajustes: ${error.message}",
                    showStatusDialog = true,
                )
            }
        }
    }

    private suspend fun persistConfig(transform: (CameraPersistentConfig) -> CameraPersistentConfig) {
        // Starts from the config read with the last snapshot, or from a default one when none is
        // held, e.g. after connectToCamera cleared it for a camera without saved config.
        val base = _uiState.value.persistentConfig ?: CameraPersistentConfig()
        val updated = transform(base)
        // The state is updated only after the camera accepted the write; a failure throws to the
        // caller's catch block and the old config stays.
        cameraRepository.writePersistentConfig(updated).getOrThrow()
        _uiState.update { it.copy(persistentConfig = updated) }
    }

    private fun formatCommandOutput(result: SshResult): String {
        // Example: stdout "ok\n" and empty stderr give "ok"; stdout "a" and stderr "b" give "a", a
        // blank line, "stderr:" and "b"; both blank give the fixed no-output text.
        val stdout = stripAnsi(result.stdout).trimEnd()
        val stderr = stripAnsi(result.stderr).trimEnd()
        return buildString {
            if (stdout.isNotBlank()) {
                append(stdout)
            }
            if (stderr.isNotBlank()) {
                if (isNotEmpty()) append("\n\n")
                append("stderr:\n")
                append(stderr)
            }
        }.ifBlank { "Nenhuma saída retornada." }
    }

    private fun stripAnsi(value: String): String {
        // Removes terminal escape sequences such as ESC[1;32m, so colored command output reads as
        // plain text in the dialog.
        return value.replace(ANSI_ESCAPE_REGEX, "")
    }

    /**
     * Used both for typed input and for values read from the camera, so the field shows the SSID
     * without the prefix.
     */
    private fun normalizeSsidForDisplay(raw: String): String = extractSsidSuffix(raw)

    private fun updateOperationStep(index: Int, status: OperationStepResult, message: String? = null) {
        _uiState.update { current ->
            if (index !in current.operationSteps.indices) return@update current
            val updatedSteps = current.operationSteps.toMutableList()
            val previous = updatedSteps[index]
            // The message is kept only for ERROR, so a later RUNNING or SUCCESS on the same step
            // clears an old error text.
            updatedSteps[index] = previous.copy(
                status = status,
                message = if (status == OperationStepResult.ERROR) message else null,
            )
            current.copy(operationSteps = updatedSteps)
        }
    }

    private fun evaluateFirmwareVersion(remoteVersionRaw: String?): FirmwareVersionCheck? {
        // No configured target means no check at all and a null result, which makes
        // connectToCamera keep its previous firmware fields.
        val target = normalizeFirmwareVersionValue(firmwareVersionTargetValue) ?: return null
        val installed = normalizeFirmwareVersionValue(remoteVersionRaw)
        // An unknown installed version counts as outdated; otherwise only a version lower than the
        // target does, and a higher one needs no update.
        val requiresUpdate = installed == null || compareFirmwareVersions(installed, target) < 0
        val message = if (requiresUpdate) {
            "Firmware desatualizado (instalado: ${installed ?: "desconhecida"}, recomendado: $target). " +
                "Abra Ajustes ExemploIPC e execute a atualização de firmware com a senha de administrador."
        } else {
            null
        }
        return FirmwareVersionCheck(
            currentVersion = installed,
            targetVersion = target,
            isUpdateRecommended = requiresUpdate,
            message = message,
        )
    }

    private fun normalizeFirmwareVersionValue(value: String?): String? {
        // A null value stays null, which callers read as no version.
        if (value == null) {
            return null
        }
        return value
            .replace("", "\n")
            .replace("", "\n")
            .replace("", "\n")
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
    }

    private fun compareFirmwareVersions(current: String, target: String): Int {
        val currentParts = parseVersionParts(current)
        val targetParts = parseVersionParts(target)

        // If either side has no numeric parts, the plain string order decides.
        if (currentParts.isEmpty() || targetParts.isEmpty()) {
            return current.compareTo(target)
        }

        // The shorter list is padded with zeros, so [1, 2] equals [1, 2, 0] and [1, 2] is lower
        // than [1, 10]; the first differing segment decides the sign.
        val maxIndex = max(currentParts.size, targetParts.size)
        for (index in 0 until maxIndex) {
            val currentSegment = currentParts.getOrNull(index) ?: 0
            val targetSegment = targetParts.getOrNull(index) ?: 0
            if (currentSegment != targetSegment) {
                return currentSegment.compareTo(targetSegment)
            }
        }
        return 0
    }

    private fun parseVersionParts(value: String): List<Int> {
        val parts = mutableListOf<Int>()
        value.split(*charArrayOf()).forEach { token ->
            val number = token.toIntOrNull()
            if (number != null) {
                parts.add(number)
            }
        }
        return parts
    }

    /**
     * showDialog decides whether the result opens the status dialog; connectToCamera and
     * refreshOpenIpcSettingsFromCamera pass false and show their own outcome.
     */
    private fun applySnapshot(
        snapshot: CameraSnapshot,
        showDialog: Boolean,
        overrideStatusMessage: String? = null
    ) {
        _uiState.update { state ->
            val persistentConfig = snapshot.persistentConfig
            val snapshotOsd = parseOsdLabels(snapshot.osdTemplate)
            // Precedence for each label: persisted config from the snapshot, then labels parsed
            // from the OSD template, then what the field already holds.
            val resolvedOsd1 = persistentConfig?.osd1 ?: snapshotOsd?.first ?: state.osd1
            val resolvedOsd2 = persistentConfig?.osd2 ?: snapshotOsd?.second ?: state.osd2
            // The timeout comes from the persisted config, then the raw camera value, and falls
            // back to "600" when neither exists.
            val resolvedTimeout = persistentConfig?.wifiTimeoutSeconds?.toString()
                ?: snapshot.rawWifiTimeout
                ?: "600"
            // Para OSD inicial, tenta usar SSID normalizado, ou monta a sugestão
            val resolvedSsidDisplay = persistentConfig?.ssid
                ?: snapshot.ssid
                ?: buildDefaultSsid(resolvedOsd1, resolvedOsd2)
            // The SSID falls back to a suggestion built from the resolved labels, then loses its
            // prefix for display.
            val resolvedSsidDisplayNormalized = normalizeSsidForDisplay(resolvedSsidDisplay)
            // A bitrate equal to a preset's valueKbps selects that preset; any other reported
            // value selects CUSTOM, and a missing one keeps the current choice.
            val resolvedBitratePreset = when {
                snapshot.videoBitrate == BitratePreset.MINIMUM.valueKbps -> BitratePreset.MINIMUM
                snapshot.videoBitrate == BitratePreset.MEDIUM.valueKbps -> BitratePreset.MEDIUM
                snapshot.videoBitrate == BitratePreset.MAXIMUM.valueKbps -> BitratePreset.MAXIMUM
                snapshot.videoBitrate != null -> BitratePreset.CUSTOM
                else -> state.bitratePreset
            }
            // The custom text is overwritten only when the reported bitrate is itself custom, so a
            // value the user typed survives a sync that lands on a standard preset.
            val resolvedBitrateCustom = if (resolvedBitratePreset == BitratePreset.CUSTOM) {
                snapshot.videoBitrate?.toString() ?: state.bitrateCustomValue
            } else {
                state.bitrateCustomValue
            }
            // Same matching for FPS against each FpsPreset.value, with the same rule for the
            // custom text below.
            val resolvedFpsPreset = when {
                snapshot.videoFps == FpsPreset.MINIMUM.value -> FpsPreset.MINIMUM
                snapshot.videoFps == FpsPreset.MEDIUM.value -> FpsPreset.MEDIUM
                snapshot.videoFps == FpsPreset.MAXIMUM.value -> FpsPreset.MAXIMUM
                snapshot.videoFps != null -> FpsPreset.CUSTOM
                else -> state.fpsPreset
            }
            val resolvedFpsCustom = if (resolvedFpsPreset == FpsPreset.CUSTOM) {
                snapshot.videoFps?.toString() ?: state.fpsCustomValue
            } else {
                state.fpsCustomValue
            }
            // The override wins; otherwise a dialog call gets the generic sync text and a silent
            // call keeps the previous status.
            val resolvedStatusMessage = overrideStatusMessage ?: if (showDialog) {
                "Configurações sincronizadas com a câmera."
            } else {
                state.statusMessage
            }
            // A blank message never opens the dialog. Every call clears isLoading and
            // errorMessage, which is how most camera actions end their loading state.
            val shouldShowDialog = showDialog && !resolvedStatusMessage.isNullOrBlank()
            state.copy(
                isLoading = false,
                statusMessage = resolvedStatusMessage,
                errorMessage = null,
                showStatusDialog = shouldShowDialog,
                snapshot = snapshot,
                osd1 = resolvedOsd1,
                osd2 = resolvedOsd2,
                wifiTimeoutSeconds = resolvedTimeout,
                ssid = resolvedSsidDisplayNormalized, // <-- aqui, SSID normalizado/sugestão!
                persistentConfig = persistentConfig ?: state.persistentConfig,
                mirror = snapshot.mirror,
                flip = snapshot.flip,
                videoBitrateKbps = snapshot.videoBitrate,
                bitratePreset = resolvedBitratePreset,
                bitrateCustomValue = resolvedBitrateCustom,
                videoFps = snapshot.videoFps,
                fpsPreset = resolvedFpsPreset,
                fpsCustomValue = resolvedFpsCustom
            )
        }
    }

    // Replaces the OSD labels after the last '~' of the template, keeping the prefix before it.
    private fun resolveOsdTemplate(osd1: String?, osd2: String?, currentTemplate: String?): String? {
        // Blank labels on both sides give null, which applyAppDefaults reports as missing input.
        val suffix = buildOsdSuffix(osd1, osd2) ?: return null
        // Without a current template the result is just the label text.
        if (currentTemplate.isNullOrBlank()) {
            return "" + suffix
        }

        val previousParsed = parseOsdLabels(currentTemplate)
        if (previousParsed != null) {
            val previousSuffix = buildOsdSuffix(previousParsed.first, previousParsed.second)
            // When the template ends with the suffix rebuilt from its own parsed labels, only that
            // ending is replaced and everything before it is kept.
            if (!previousSuffix.isNullOrEmpty() && currentTemplate.endsWith(previousSuffix)) {
                val prefix = currentTemplate.removeSuffix(previousSuffix)
                return "$prefix$suffix"
            }
        }

        // Otherwise everything up to and including the last '~' is kept, e.g. "abc~old text" with
        // labels "A" and "B" gives "abc~A B"; a template without '~' is replaced by the labels
        // alone.
        return if (currentTemplate.contains('~')) {
            val basePrefix = currentTemplate.substringBeforeLast('~') + "~"
            "${basePrefix}$suffix"
        } else {
            "" + suffix
        }
    }

    private fun parseOsdLabels(template: String?): Pair<String, String>? {
        if (template.isNullOrBlank()) {
            return null
        }
        // Only the text after the last '~' is examined; a template with no '~' or nothing after it
        // yields null.
        val suffix = template.substringAfterLast('~', "").trim()
        if (suffix.isBlank()) {
            return null
        }
        val tokens = suffix.split(*charArrayOf(), limit = 2)
        // Fewer than two tokens yields null, and so does a pair whose labels are both empty.
        if (tokens.size < 2) {
            return null
        }
        val first = tokens[0].trim()
        val second = tokens[1].trim()
        if (first.isEmpty() && second.isEmpty()) {
            return null
        }
        return first to second
    }

    private fun Boolean.toShellValue(): String = if (this) "true" else "false"

    private fun loadRootfsBytes(context: Context): ByteArray {
        // use closes the asset stream even when reading fails; the file is read from the app's
        // assets under ROOTFS_ASSET_NAME.
        return context.assets.open(ROOTFS_ASSET_NAME).use { it.readBytes() }
    }

    // The field shows the SSID without the camera prefix; the prefix is added back on write.
    private fun extractSsidSuffix(raw: String): String {
        val trimmed = raw.trim()
        // The prefix is matched in any case and the spaces after it are trimmed too, e.g. the
        // prefix in lowercase followed by " Ponto1" gives "Ponto1".
        return if (trimmed.startsWith(CAMERA_SSID_PREFIX, ignoreCase = true)) {
            trimmed.substring(CAMERA_SSID_PREFIX.length).trim()
        } else {
            trimmed
        }
    }

    private fun ensureCameraSsidPrefix(value: String): String {
        // Values from applySsid have already had one prefix stripped, so the prefix is normally
        // added here.
        return if (value.startsWith(CAMERA_SSID_PREFIX)) value else CAMERA_SSID_PREFIX + value
    }

    /**
     * Suggests an SSID from the OSD labels when the camera reports none, e.g. "Ponto 1" and
     * "Cam 2" give "FTR-Ponto1-Cam2".
     */
    private fun buildDefaultSsid(osd1: String, osd2: String): String {
        // Whitespace is removed inside each label and empty labels are skipped, so two blank
        // labels give the bare prefix, which displays as an empty field.
        val labels = listOf(osd1, osd2)
            .map { label -> label.filterNot { it.isWhitespace() } }
            .filter { it.isNotEmpty() }
        return CAMERA_SSID_PREFIX + labels.joinToString("-")
    }

    // Null when both labels are blank, otherwise the labels that are set, joined by a space.
    private fun buildOsdSuffix(osd1: String?, osd2: String?): String? {
        // Example: " A " and null give "A"; "A" and "B" give "A B".
        val labels = listOfNotNull(osd1?.trim(), osd2?.trim()).filter { it.isNotEmpty() }
        return labels.takeIf { it.isNotEmpty() }?.joinToString(" ")
    }

    companion object {
        /**
         * Compared with the trimmed input in unlockOpenIpcSettings.
         */
        private const val ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER"
        /**
         * The asset name and the remote file name match; the uploaded copy is placed under /tmp on
         * the camera.
         */
        private const val ROOTFS_ASSET_NAME = "rootfs.squashfs.gk7205v200"
        private const val ROOTFS_REMOTE_PATH = "/tmp/rootfs.squashfs.gk7205v200"
        /**
         * Matches CSI sequences: ESC, '[', numeric parameters separated by ';', optional bytes
         * from space to '/', and one final byte from '@' to '~'.
         */
        private val ANSI_ESCAPE_REGEX = Regex("\u001B\\[[;\\d]*[ -/]*[@-~]")
        /**
         * Folder the recordings browser opens after a connection or a forced load while
         * disconnected.
         */
        private const val RECORDINGS_ROOT_PATH = "/mnt/mmcblk0p1"
        /**
         * Added to SSIDs written to the camera and stripped from the SSID shown in the field.
         */
        private const val CAMERA_SSID_PREFIX = "FTR-"
    }

}

// 512 bytes give "512 B", 524288 give "512 KB" and 3250586 give "3.1 MB".
internal fun formatBytes(bytes: Long): String {
    return when {
        bytes < 1024L -> "$bytes B"
        // Integer division truncates the KB value, e.g. 1535 bytes give "1 KB"; Locale.US keeps a
        // dot as the decimal separator for MB.
        bytes < 1024L * 1024L -> "${bytes / 1024L} KB"
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
    }
}
