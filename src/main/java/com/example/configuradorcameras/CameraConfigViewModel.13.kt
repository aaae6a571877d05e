package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max

class CameraConfigViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(CameraConfigUiState())

    private fun normalizeFirmwareVersionValue(value: String?): String? {
        if (value == null) {
            return null
        }
        return value
            .replace("", "\n")
            .replace("", "\n")
            .replace("", "\n")
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
    }

    private fun compareFirmwareVersions(current: String, target: String): Int {
        val currentParts = parseVersionParts(current)
        val targetParts = parseVersionParts(target)

        if (currentParts.isEmpty() || targetParts.isEmpty()) {
            return current.compareTo(target)
        }

        val maxIndex = max(currentParts.size, targetParts.size)
        for (index in 0 until maxIndex) {
            val currentSegment = currentParts.getOrNull(index) ?: 0
            val targetSegment = targetParts.getOrNull(index) ?: 0
            if (currentSegment != targetSegment) {
                return currentSegment.compareTo(targetSegment)
            }
        }
        return 0
    }

    private fun parseVersionParts(value: String): List<Int> {
        val parts = mutableListOf<Int>()
        value.split(*charArrayOf()).forEach { token ->
            val number = token.toIntOrNull()
            if (number != null) {
                parts.add(number)
            }
        }
        return parts
    }

    private fun applySnapshot(
        snapshot: CameraSnapshot,
        showDialog: Boolean,
        overrideStatusMessage: String? = null
    ) {
        _uiState.update { state ->
            val persistentConfig = snapshot.persistentConfig
            val snapshotOsd = parseOsdLabels(snapshot.osdTemplate)
            val resolvedOsd1 = persistentConfig?.osd1 ?: snapshotOsd?.first ?: state.osd1
            val resolvedOsd2 = persistentConfig?.osd2 ?: snapshotOsd?.second ?: state.osd2
            val resolvedTimeout = persistentConfig?.wifiTimeoutSeconds?.toString()
                ?: snapshot.rawWifiTimeout
                ?: "600"
            // Para OSD inicial, tenta usar SSID normalizado, ou monta a sugestão
            val resolvedSsidDisplay = persistentConfig?.ssid
                ?: snapshot.ssid
                ?: buildDefaultSsid(resolvedOsd1, resolvedOsd2)
            val resolvedSsidDisplayNormalized = normalizeSsidForDisplay(resolvedSsidDisplay)
            val resolvedBitratePreset = when {
                snapshot.videoBitrate == BitratePreset.MINIMUM.valueKbps -> BitratePreset.MINIMUM
                snapshot.videoBitrate == BitratePreset.MEDIUM.valueKbps -> BitratePreset.MEDIUM
                snapshot.videoBitrate == BitratePreset.MAXIMUM.valueKbps -> BitratePreset.MAXIMUM
                snapshot.videoBitrate != null -> BitratePreset.CUSTOM
                else -> state.bitratePreset
            }
            val resolvedBitrateCustom = if (resolvedBitratePreset == BitratePreset.CUSTOM) {
                snapshot.videoBitrate?.toString() ?: state.bitrateCustomValue
            } else {
                state.bitrateCustomValue
            }
            val resolvedFpsPreset = when {
                snapshot.videoFps == FpsPreset.MINIMUM.value -> FpsPreset.MINIMUM
                snapshot.videoFps == FpsPreset.MEDIUM.value -> FpsPreset.MEDIUM
                snapshot.videoFps == FpsPreset.MAXIMUM.value -> FpsPreset.MAXIMUM
                snapshot.videoFps != null -> FpsPreset.CUSTOM
                else -> state.fpsPreset
            }
            val resolvedFpsCustom = if (resolvedFpsPreset == FpsPreset.CUSTOM) {
                snapshot.videoFps?.toString() ?: state.fpsCustomValue
            } else {
                state.fpsCustomValue
            }
            val resolvedStatusMessage = overrideStatusMessage ?: if (showDialog) {
                "Configurações sincronizadas com a câmera."
            } else {
                state.statusMessage
            }
            val shouldShowDialog = showDialog && !resolvedStatusMessage.isNullOrBlank()
            state.copy(
                initialLoadAttempted = true,
                isLoading = false,
                statusMessage = resolvedStatusMessage,
                errorMessage = null,
                showSyncDialog = shouldShowDialog,
                metadata = snapshot,
                osd1 = resolvedOsd1,
                osd2 = resolvedOsd2,
                wifiTimeout = resolvedTimeout,
                ssid = resolvedSsidDisplayNormalized, // <-- aqui, SSID normalizado/sugestão!
                persistentConfig = persistentConfig ?: state.persistentConfig,
                mirror = snapshot.mirror,
                flip = snapshot.flip,
                videoBitrate = snapshot.videoBitrate,
                bitratePreset = resolvedBitratePreset,
                bitrateCustomValue = resolvedBitrateCustom,
                videoFps = snapshot.videoFps,
                fpsPreset = resolvedFpsPreset,
                fpsCustomValue = resolvedFpsCustom
            )
        }
    }

    // Replaces the OSD labels after the last '~' of the template, keeping the prefix before it.
    private fun resolveOsdTemplate(osd1: String?, osd2: String?, currentTemplate: String?): String? {
        val suffix = buildOsdSuffix(osd1, osd2) ?: return null
        if (currentTemplate.isNullOrBlank()) {
            return "" + suffix
        }

        val previousParsed = parseOsdLabels(currentTemplate)
        if (previousParsed != null) {
            val previousSuffix = buildOsdSuffix(previousParsed.first, previousParsed.second)
            if (!previousSuffix.isNullOrEmpty() && currentTemplate.endsWith(previousSuffix)) {
                val prefix = currentTemplate.removeSuffix(previousSuffix)
                return "$prefix$suffix"
            }
        }

        return if (currentTemplate.contains('~')) {
            val basePrefix = currentTemplate.substringBeforeLast('~') + "~"
            "${basePrefix}$suffix"
        } else {
            "" + suffix
        }
    }

    private fun parseOsdLabels(template: String?): Pair<String, String>? {
        if (template.isNullOrBlank()) {
            return null
        }
        val suffix = template.substringAfterLast('~', "").trim()
        if (suffix.isBlank()) {
            return null
        }
        val tokens = suffix.split(*charArrayOf(), limit = 2)
        if (tokens.size < 2) {
            return null
        }
        val first = tokens[0].trim()
        val second = tokens[1].trim()
        if (first.isEmpty() && second.isEmpty()) {
            return null
        }
        return first to second
    }

    companion object
}
