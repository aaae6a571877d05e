/*
 * Bundles a camera's full JSON config with typed settings; every field except config is nullable,
 * so callers must handle absent values.
 */
package com.example.configuradorcameras

import com.google.gson.JsonObject

data class CameraSnapshot(
    val config: JsonObject,
    val wifiTimeoutSeconds: Int?,
    val rawWifiTimeout: String?,
    val ssid: String?,
    val osdTemplate: String?,
    val mirror: Boolean?,
    val flip: Boolean?,
    val videoBitrate: Int?,
    val videoFps: Int?,
    val persistentConfig: CameraPersistentConfig?
)
