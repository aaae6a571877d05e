/*
 * Switches the watchdog flag by creating or deleting /etc/watchdogenabled over SSH.
 */
package com.example.configuradorcameras

internal suspend fun SshClient.setWatchdogSpecialEnabledBlock(
    enabled: Boolean,
    repository: CameraRepository
): Result<SshResult> {
    val command = if (enabled) {
        "touch ${repository.singleQuote("/etc/watchdogenabled")}"
    } else {
        "rm -f ${repository.singleQuote("/etc/watchdogenabled")}"
    }
    // Only exceptions from execute become a failure; a nonzero exit still returns success holding
    // the SshResult.
    return runCatching {
        execute(command)
    }
}
