/*
 * Writes the trimmed version string to the firmware marker file over SSH.
 */
package com.example.configuradorcameras

internal suspend fun SshClient.writeFirmwareVersionMarkerBlock(version: String): Result<Unit> {
    val normalized = version.trim()
    return writeFile("/etc/openipc_fw_version", normalized, true)
}
