package com.example.configuradorcameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the OSD and Wi-Fi timeout settings of a camera through CameraRepository and exposes
 * progress and errors through a single UI state.
 */
class CameraConfigViewModel(
    private val cameraRepository: CameraRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(CameraConfigUiState())

    // ================== Aplicar OSD padrão do app ==================

    fun applyAppDefaults() {
        val current = _uiState.value
        val osd1 = current.osd1.trim()
        val osd2 = current.osd2.trim()
        // A null template means both OSD fields are blank after trimming; the user is then told to
        // fill one in and nothing is sent to the camera.
        val template = resolveOsdTemplate(
            osd1 = osd1,
            osd2 = osd2,
            currentTemplate = current.snapshot?.osdTemplate
        )

        if (template == null) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe pelo menos um valor para OSD 1 ou OSD 2.",
                    dialogVisible = true
                )
            }
            return
        }

        // Validation runs synchronously above; only the camera calls are launched, so an invalid
        // input never sets busy.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    busy = true,
                    errorMessage = null,
                    statusMessage = "Aplicando configurações de OSD...",
                    dialogVisible = true
                )
            }

            try {
                // The template is single-quoted so spaces or shell characters in the OSD text
                // reach cli as one argument.
                val result = cameraRepository.applyCommands(
                    listOf("cli -s .osd.template ${template.singleQuoted()}")
                ).getOrThrow()

                if (!result.isSuccess) {
                    throw IllegalStateException("Comandos SSH falharam: ${result.stderr}")
                }

                // Majestic is reloaded only after the command succeeded; the new template takes
                // effect only after this restart.
                val restartResult = cameraRepository.reloadMajestic().getOrThrow()

                if (!restartResult.isSuccess) {
                    throw IllegalStateException("Falha ao reiniciar o serviço majestic: ${restartResult.stderr}")
                }

                // The OSD values are saved locally only after the camera accepted them, so a
                // failed apply leaves the stored config unchanged.
                persistConfig(
                    transform = { config -> config.copy(osd1 = osd1, osd2 = osd2) }
                )

                // Re-reading the camera makes the screen show what the device now reports, not
                // just what was typed.
                val snapshot = cameraRepository.collectSnapshot().getOrThrow()

                applySnapshot(
                    snapshot = snapshot,
                    showDialog = true,
                    overrideStatusMessage = "OSD atualizado com sucesso."
                )
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        busy = false,
                        errorMessage = "Falha ao aplicar OSD: ${error.message}",
                        dialogVisible = true
                    )
                }
            }
        }
    }

    // ================== Tempo de desconexão Wi‑Fi ==================

    fun applyWifiTimeout() {
        val current = _uiState.value
        // Non-numeric or empty text gives null here and is rejected before any camera call.
        val timeout = current.wifiTimeoutSeconds.toIntOrNull()

        if (timeout == null) {
            _uiState.update {
                it.copy(
                    errorMessage = "Informe um tempo válido em segundos.",
                    dialogVisible = true
                )
            }
            return
        }

        // Values below 60 seconds are refused; 60 itself is accepted.
        if (timeout < 60) {
            _uiState.update {
                it.copy(
                    errorMessage = "O tempo Wi-Fi deve ser de, no mínimo, 60 segundos.",
                    statusMessage = null,
                    dialogVisible = true
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    busy = true,
                    statusMessage = "Aplicando tempo de desconexão Wi-Fi...",
                    dialogVisible = true
                )
            }

            try {
                cameraRepository.writeWifiTimeout(timeout).getOrThrow()
                persistConfig(
                    transform = { config -> config.copy(wifiTimeoutSeconds = timeout) }
                )
                _uiState.update {
                    it.copy(
                        busy = false,
                        statusMessage = "Tempo de desconexão atualizado para $timeout segundos.",
                        dialogVisible = true
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        busy = false,
                        errorMessage = "Falha ao aplicar tempo de desconexão: ${error.message}",
                        dialogVisible = true
                    )
                }
            }
        }
    }
}
