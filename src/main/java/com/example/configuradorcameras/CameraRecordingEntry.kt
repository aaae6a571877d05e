package com.example.configuradorcameras

/**
 * One file or folder of the camera's SD card; sizeBytes is null when the listing gives none.
 */
data class CameraRecordingEntry(
    val name: String,
    val path: String,
    val isDirectory: Boolean,
    val sizeBytes: Long?
)
