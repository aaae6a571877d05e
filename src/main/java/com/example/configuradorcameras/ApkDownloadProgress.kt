package com.example.configuradorcameras

/**
 * [percent] is null and [totalBytes] is -1 when the server sends no length.
 */
data class ApkDownloadProgress(
    val percent: Int?,
    val bytesDownloaded: Long,
    val totalBytes: Long
)
