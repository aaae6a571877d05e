package com.example.configuradorcameras

import java.io.File

/**
 * State of the app's own update; totalBytes stays null while the download size is unknown.
 */
data class ApkUpdateUiState(
    val status: ApkUpdateStatusType = ApkUpdateStatusType.IDLE,
    val manifest: ApkUpdateManifest? = null,
    val errorMessage: String? = null,
    val downloadId: Long? = null,
    val downloadedFile: File? = null,
    val downloadProgressPercent: Int? = null,
    val downloadedBytes: Long? = null,
    val totalBytes: Long? = null
)
