package com.example.configuradorcameras

/**
 * Output of one remote command; a command that ran but exited nonzero is still a result, not an
 * exception, so callers check isSuccess.
 */
data class SshResult(
    val stdout: String,
    val stderr: String,
    val exitStatus: Int
) {
    /**
     * Only status 0 counts as success. Text on stderr alone does not fail it.
     */
    val isSuccess: Boolean
        get() = exitStatus == 0
}
