package com.example.configuradorcameras

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException

/**
 * One SSH session to a camera, connected on construction; close it after use.
 * The camera's host key is not checked: each camera generates its own and the app has no list of them.
 */
class SshClient(host: String, port: Int, username: String, password: String) : Closeable {

    private val session: Session = JSch().getSession(username, host, port).apply {
        setPassword(password)
        setConfig("StrictHostKeyChecking", "no")
        // Connects here, so construction throws a JSchException when the camera can't be reached
        // within the timeout.
        connect(CONNECT_TIMEOUT_MS)
    }

    /**
     * Runs [command] over an exec channel and waits for it to end. [input], when given, is sent on
     * the command's stdin followed by end-of-file. A nonzero exit status is returned, not thrown;
     * a lost connection throws.
     */
    fun execute(command: String, input: ByteArray? = null): SshResult {
        val channel = session.openChannel("exec") as ChannelExec
        val stdout = ByteArrayOutputStream()
        val stderr = ByteArrayOutputStream()
        try {
            channel.setCommand(command)
            input?.let { channel.setInputStream(ByteArrayInputStream(it)) }
            channel.setOutputStream(stdout)
            channel.setErrStream(stderr)
            channel.connect(CONNECT_TIMEOUT_MS)
            // JSch fills stdout and stderr from its own thread. This loop only waits, every 20 ms,
            // for the channel to close.
            while (!channel.isClosed) {
                // A dropped session may never close the channel, so without this check the loop
                // would not end.
                if (!session.isConnected) throw JSchException("Conexão SSH perdida durante: $command")
                Thread.sleep(POLL_INTERVAL_MS)
            }
            // exitStatus has meaning only once the channel is closed. JSch reports -1 before that.
            return SshResult(stdout.toString(Charsets.UTF_8.name()), stderr.toString(Charsets.UTF_8.name()), channel.exitStatus)
        } finally {
            // Frees only this channel. The session stays open for further commands.
            channel.disconnect()
        }
    }

    /** The file's text; a failure carries the remote stderr, e.g. "cat: ...: No such file or directory". */
    fun readFile(path: String): Result<String> = runCatching {
        val result = execute("cat ${shellSingleQuote(path)}")
        if (!result.isSuccess) throw IOException(result.errorText())
        result.stdout
    }

    /** Replaces the file with [content]; [ensureTrailingNewline] appends a final newline when missing. */
    fun writeFile(path: String, content: String, ensureTrailingNewline: Boolean): Result<Unit> = runCatching {
        // E.g. "600" is written as "600\n", and "600\n" is left unchanged.
        val text = if (ensureTrailingNewline && !content.endsWith("\n")) content + "\n" else content
        writeBytes(path, text.toByteArray(Charsets.UTF_8))
    }

    /** Streams [bytes] into the remote file through `cat >`; throws with the remote stderr on failure. */
    fun writeBytes(path: String, bytes: ByteArray) {
        // `cat >` empties the file before writing, so the old content is replaced, never appended
        // to.
        val result = execute("cat > ${shellSingleQuote(path)}", bytes)
        if (!result.isSuccess) throw IOException(result.errorText())
    }

    override fun close() {
        session.disconnect()
    }

    private companion object {
        /**
         * Milliseconds, used for both the session connect and each channel connect.
         */
        const val CONNECT_TIMEOUT_MS = 5_000
        const val POLL_INTERVAL_MS = 20L
    }
}

/** Quotes [value] as one sh word: 'it'"'"'s' style, so nothing inside is expanded. */
internal fun shellSingleQuote(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"

/** Stderr, else stdout, else the exit status: the detail shown when a camera command fails. */
internal fun SshResult.errorText(): String =
    stderr.trim().ifBlank { stdout.trim() }.ifBlank { "status $exitStatus" }
