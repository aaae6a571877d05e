package com.example.configuradorcameras

import android.os.Looper
import androidx.core.content.FileProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (viewModelScope and the fake clock of its delays) while the repositories
 * work on real IO threads, until [predicate] holds, for up to about 20 s; [onIdle] lets a UI test
 * settle its composition after each round.
 */
fun CameraConfigViewModel.awaitState(
    onIdle: () -> Unit = {},
    predicate: (CameraConfigUiState) -> Boolean
): CameraConfigUiState {
    repeat(1000) {
        // Each round advances the fake clock 200 ms so viewModelScope delays fire; 1000 rounds
        // give about 200 s of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        onIdle()
        uiState.value.let { if (predicate(it)) return it }
        // Real time for the IO threads to make progress between rounds.
        Thread.sleep(20)
    }
    throw AssertionError("State not reached: ${uiState.value}")
}

/**
 * MainActivity's start-up update check goes to the manifest URL the app names; a proxy on this
 * machine with nothing behind it keeps every request on loopback (it fails at once).
 */
fun keepHttpOnLoopback(on: Boolean = true) = listOf("http", "https").forEach {
    if (on) {
        System.setProperty("$it.proxyHost", "127.0.0.1")
        System.setProperty("$it.proxyPort", "9")
    } else {
        System.clearProperty("$it.proxyHost")
        System.clearProperty("$it.proxyPort")
    }
}

/** FileProvider caches each authority's roots statically, while each test has its own data dir. */
fun clearFileProviderCache() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>)
        .clear()
}
