/*
 * Pairs a fetched manifest with whether it is newer than this build.
 */
package com.example.configuradorcameras

data class ApkUpdateCheckResult(
    val isUpdateAvailable: Boolean,
    val manifest: ApkUpdateManifest
)
