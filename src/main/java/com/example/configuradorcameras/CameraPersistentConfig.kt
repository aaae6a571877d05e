package com.example.configuradorcameras

/**
 * Settings the app keeps on the camera as JSON. Every field is nullable, so a config read back
 * from an older camera, or CameraPersistentConfig(), simply leaves the unknown values as null.
 */
data class CameraPersistentConfig(
    val osd1: String? = null,
    val osd2: String? = null,
    val wifiTimeoutSeconds: Int? = null,
    val ssid: String? = null,
    val mirrorEnabled: Boolean? = null,
    val flip: Boolean? = null
)
