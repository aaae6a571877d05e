/*
 * Runs the repository's keep-power-on script on the camera over SSH and, on success, records
 * currentHost in repository.keepPowerOnEnsuredForHost.
 */
package com.example.configuradorcameras

internal suspend fun SshClient.ensureKeepPowerOnConfiguredBlock(
    repository: CameraRepository,
    currentHost: String
): Result<Unit> {
    val script = repository.keepPowerOnScript()
    // The whole script goes through repository.singleQuote and is handed to sh -c as its command
    // string.
    val command = "sh -c ${repository.singleQuote(script)}"
    val result = execute(command)
    return if (result.isSuccess) {
        repository.keepPowerOnEnsuredForHost = currentHost
        Result.success(Unit)
    } else {
        // Prefer stderr, then stdout, then the exit status as the error detail
        val errorText = result.stderr.trim().ifBlank { result.stdout.trim() }
            .ifBlank { "status ${result.exitStatus}" }
        Result.failure(IllegalStateException("Falha ao configurar Always On (U-Boot): $errorText"))
    }
}
