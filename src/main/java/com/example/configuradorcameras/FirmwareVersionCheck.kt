/*
 * Pairs current and target firmware versions with a non-null update-recommendation flag.
 */
package com.example.configuradorcameras

data class FirmwareVersionCheck(
    val currentVersion: String?,
    val targetVersion: String?,
    val isUpdateRecommended: Boolean,
    val message: String?
)
