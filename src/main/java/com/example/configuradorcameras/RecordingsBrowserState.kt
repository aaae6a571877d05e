/*
 * State of the recordings browser, which starts at the folder /mnt/mmcblk0p1.
 */
package com.example.configuradorcameras

data class RecordingsBrowserState(
    val currentPath: String = "/mnt/mmcblk0p1",
    val entries: List<CameraRecordingEntry> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
