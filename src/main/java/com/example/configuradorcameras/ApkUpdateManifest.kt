package com.example.configuradorcameras

/**
 * The update server's manifest; [apkUrl] is already resolved against the manifest's address.
 */
data class ApkUpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String
)
