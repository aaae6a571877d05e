/*
 * Reads the firmware version marker over SSH, giving null when the file is missing or holds only
 * whitespace.
 */
package com.example.configuradorcameras

internal suspend fun SshClient.readFirmwareVersionMarkerBlock(): Result<String?> {
    return readFile("/etc/openipc_fw_version")
        .map { text -> text.trim().ifBlank { null } }
        .recoverCatching { throwable ->
            val message = throwable.message.orEmpty()
            // A missing marker file means no version has been recorded yet
            if (message.contains("No such file", ignoreCase = true)) {
                null
            } else {
                // Any other read failure stays a failure, with the original message kept.
                throw IllegalStateException("Falha ao ler versão do firmware: $message")
            }
        }
}
