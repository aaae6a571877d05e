package com.example.configuradorcameras

import java.io.File

/**
 * A download prepared by ApkUpdateRepository.enqueueDownload: the APK at [url] goes to [file].
 */
data class ApkDownloadHandle(
    val id: Long,
    val url: String,
    val file: File
)
