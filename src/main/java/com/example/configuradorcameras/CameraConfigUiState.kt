/*
 * Holds, in one immutable value, everything a camera configuration screen shows: connection
 * target, on-screen text, Wi-Fi timeout, status and error messages, dialog flags, step progress,
 * image and location data, video settings, firmware and recording state. Each field has a default,
 * so a bare constructor call gives the starting state, and changes come from copy() with only the
 * altered fields named.
 */
package com.example.configuradorcameras

/**
 * Free-text inputs such as wifiTimeoutSeconds and the custom bitrate and frame-rate values stay as
 * strings, so partly typed text can be held as entered. Nullable fields start at null until a
 * value is known. Generated equality compares imageBytes by array reference, not contents.
 */
data class CameraConfigUiState(
    val ip: String = "192.168.80.1",
    val osd1: String = "",
    val osd2: String = "",
    val wifiTimeoutSeconds: String = "600",
    val ssid: String = "",
    val isCameraConnected: Boolean = false,
    val isLoading: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val showStatusDialog: Boolean = false,
    val operationSteps: List<OperationStepStatus> = emptyList(),
    val snapshot: CameraSnapshot? = null,
    val apkUpdateState: ApkUpdateUiState = ApkUpdateUiState(),
    val storedNotificationCount: Int = 0,
    val imageBytes: ByteArray? = null,
    val isFetchingImage: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val compassAzimuth: Float? = null,
    val photoUploadState: PhotoUploadState = PhotoUploadState.Idle,
    val lastUploadedPhotoAt: Long? = null,
    val isSendingStoredNotifications: Boolean = false,
    val showOpenWifiSettingsButton: Boolean = false,
    val appVersionName: String = "2.10.2",
    val appVersionCode: Int = 21002,
    val firmwareVersionTarget: String? = null,
    val firmwareVersionCurrent: String? = null,
    val isFirmwareUpdateRecommended: Boolean = false,
    val firmwareUpdatePromptMessage: String? = null,
    val isOpenIpcUnlocked: Boolean = false,
    val mirror: Boolean? = null,
    val flip: Boolean? = null,
    val videoBitrateKbps: Int? = null,
    val bitratePreset: BitratePreset = BitratePreset.MEDIUM,
    val bitrateCustomValue: String = "",
    val videoFps: Int? = null,
    val fpsPreset: FpsPreset = FpsPreset.MEDIUM,
    val fpsCustomValue: String = "",
    val persistentConfig: CameraPersistentConfig? = null,
    val firmwareInfoText: String? = null,
    val showFirmwareInfoDialog: Boolean = false,
    val showClearConfigDialog: Boolean = false,
    val showRebootDialog: Boolean = false,
    val showUpdatePromptDialog: Boolean = false,
    val recordingStatus: RecordingStatus = RecordingStatus.UNKNOWN,
    val recordingStatusMessage: String? = null,
    val recordingsState: RecordingsBrowserState = RecordingsBrowserState(),
    val shouldScrollMessagesToBottom: Boolean = false,
    val watchdogSpecialEnabled: Boolean? = null
)
